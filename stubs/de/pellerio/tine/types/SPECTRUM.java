/* Stand-in for the control-system client library (not available): a spectrum value. */
package de.pellerio.tine.types;

/**
 * A spectrum: its channel values.
 */
public class SPECTRUM implements TCompoundDataObject {
	public float[] d_spect_array;

	public SPECTRUM(int size) {
		d_spect_array = new float[size];
	}
}
