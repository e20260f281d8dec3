/* Stand-in for the Cosylab widget library (not available): a growable list of ints. */
package com.cosylab.util;

import java.util.Arrays;

/**
 * Growable list of int values without boxing, in insertion order.
 */
public class PrimitiveIntList {

	private int[] values;
	private int size;

	public PrimitiveIntList(int initialCapacity) {
		values = new int[Math.max(initialCapacity, 1)];
	}

	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public int size() {
		return size;
	}

	/**
	 * A copy of the values in insertion order.
	 */
	public int[] toArray() {
		return Arrays.copyOf(values, size);
	}

}
