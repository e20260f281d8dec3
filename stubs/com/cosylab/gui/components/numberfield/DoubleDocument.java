/* Stand-in for the Cosylab widget library (not available): a text document that holds only double numbers. */
package com.cosylab.gui.components.numberfield;

import java.util.regex.Pattern;

/**
 * Accepts an optional sign, digits with one decimal point and an exponent, or the beginning of
 * NaN or Infinity (Double.toString writes these, and a cell editor starts with that text). Empty
 * text, a lone sign and a lone point are allowed because they are on the way to a number.
 */
public class DoubleDocument extends NumberDocument {

	private static final long serialVersionUID = 1L;

	private static final Pattern PARTIAL = Pattern.compile("((\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d*)?|\\.)?");

	@Override
	protected boolean isAcceptable(String text) {
		String unsigned = text.startsWith("-") || text.startsWith("+") ? text.substring(1) : text;
		if (PARTIAL.matcher(unsigned).matches()) {
			return true;
		}
		return "NaN".startsWith(unsigned) || "Infinity".startsWith(unsigned);
	}

}
