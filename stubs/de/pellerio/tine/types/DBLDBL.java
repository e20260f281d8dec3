/* Stand-in for the control-system client library (not available): a value pair of doubles. */
package de.pellerio.tine.types;

/**
 * A doublet: d1val is the value, d2val its x (for history the time in UTC seconds).
 */
public class DBLDBL {
	public double d1val;
	public double d2val;
}
