/* Stand-in for the Cosylab widget library (not available): the common part of the number documents. */
package com.cosylab.gui.components.numberfield;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * Plain document that refuses every edit whose resulting text is not acceptable. The whole
 * resulting text is checked, so a replace is judged by its outcome and not by the removal alone.
 */
abstract class NumberDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	NumberDocument() {
		setDocumentFilter(new DocumentFilter() {

			@Override
			public void insertString(FilterBypass bypass, int offset, String string, AttributeSet attributes)
					throws BadLocationException {
				replace(bypass, offset, 0, string, attributes);
			}

			@Override
			public void remove(FilterBypass bypass, int offset, int length) throws BadLocationException {
				if (isAcceptable(resultOf(offset, length, ""))) {
					bypass.remove(offset, length);
				}
			}

			@Override
			public void replace(FilterBypass bypass, int offset, int length, String text, AttributeSet attributes)
					throws BadLocationException {
				if (isAcceptable(resultOf(offset, length, text == null ? "" : text))) {
					bypass.replace(offset, length, text, attributes);
				}
			}
		});
	}

	private String resultOf(int offset, int length, String text) throws BadLocationException {
		String current = getText(0, getLength());
		return current.substring(0, offset) + text + current.substring(offset + length);
	}

	/**
	 * Whether the text is a number of this document's kind or on its way to one.
	 */
	protected abstract boolean isAcceptable(String text);

}
