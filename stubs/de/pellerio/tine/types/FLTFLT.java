/* Stand-in for the control-system client library (not available): a value pair of floats. */
package de.pellerio.tine.types;

/**
 * A doublet: f1val is the value, f2val its x (for history the time in UTC seconds).
 */
public class FLTFLT {
	public float f1val;
	public float f2val;
}
