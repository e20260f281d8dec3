/* Stand-in for the Cosylab widget library (not available): a growable list of doubles. */
package com.cosylab.util;

import java.util.Arrays;

/**
 * Growable list of double values without boxing, in insertion order.
 */
public class PrimitiveDoubleList {

	private double[] values = new double[16];
	private int size;

	public void add(double value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	/**
	 * Whether the value is in the list; compared as Double.equals does, so NaN finds NaN.
	 */
	public boolean contains(double value) {
		for (int i = 0; i < size; i++) {
			if (Double.compare(values[i], value) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A copy of the values in insertion order.
	 */
	public double[] toArray() {
		return Arrays.copyOf(values, size);
	}

}
