/* Stand-in for the control-system client library (not available): a spectrum as a structure field. */
package de.pellerio.tine.types;

/**
 * A spectrum as a field value of a tagged structure.
 */
public class ASPECTRUM implements TCompoundDataObject {
	public float[] d_spect_array = new float[0];
}
