/* Stand-in for the Cosylab widget library (not available): a text document that holds only int numbers. */
package com.cosylab.gui.components.numberfield;

/**
 * Accepts an optional sign and digits that fit in an int; empty text and a lone sign are allowed
 * because they are on the way to a number.
 */
public class IntegerDocument extends LongDocument {

	private static final long serialVersionUID = 1L;

	@Override
	boolean fits(long value) {
		return value == (int) value;
	}

}
