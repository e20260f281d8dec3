/* Stand-in for the Cosylab widget library (not available): a text document that holds only int numbers. */
package com.cosylab.gui.components.numberfield;

import java.util.regex.Pattern;

/**
 * Accepts an optional sign and digits that fit in a int; empty text and a lone sign are allowed
 * because they are on the way to a number.
 */
public class IntegerDocument extends NumberDocument {

	private static final long serialVersionUID = 1L;

	private static final Pattern PARTIAL = Pattern.compile("[+-]?\\d*");

	@Override
	protected boolean isAcceptable(String text) {
		if (!PARTIAL.matcher(text).matches()) {
			return false;
		}
		if (text.isEmpty() || text.equals("-") || text.equals("+")) {
			return true;
		}
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException tooLarge) {
			return false;
		}
	}

}
