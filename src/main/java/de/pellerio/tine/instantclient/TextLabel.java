package de.pellerio.tine.instantclient;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * The plain text label.
 */
public class TextLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	/**
	 * Formats and displays the text label using the font {@link Font#PLAIN}.
	 * 
	 * @param text
	 *            the text to be displayed
	 */
	public TextLabel(String text) {
		setText(text);
		// Derives the font from the label's default font, keeping its family and size but dropping
		// any bold or italic style.
		setFont(getFont().deriveFont(Font.PLAIN));
	}
}
