/* Stand-in for the control-system client library (not available): a text of fixed capacity in a structure. */
package de.pellerio.tine.structUtils;

/**
 * A structure field holding text in a fixed number of characters.
 */
public class TString {
	private final int capacity;
	private final String text;

	public TString(int capacity, String text) {
		this.capacity = capacity;
		this.text = text.length() > capacity ? text.substring(0, capacity) : text;
	}

	public int getCapacity() {
		return capacity;
	}

	public String get() {
		return text;
	}
}
