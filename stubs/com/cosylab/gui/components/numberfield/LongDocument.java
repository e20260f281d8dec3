/* Stand-in for the Cosylab widget library (not available): a text document that holds only long numbers. */
package com.cosylab.gui.components.numberfield;

/**
 * Accepts an optional sign and digits that fit in a long; empty text and a lone sign are allowed
 * because they are on the way to a number.
 */
public class LongDocument extends NumberDocument {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean isAcceptable(String text) {
		if (text.isEmpty() || text.equals("-") || text.equals("+")) {
			return true;
		}
		try {
			return fits(Long.parseLong(text));
		} catch (NumberFormatException notANumberOrTooLarge) {
			return false;
		}
	}

	/**
	 * Whether the number fits this document's kind.
	 */
	boolean fits(long value) {
		return true;
	}

}
