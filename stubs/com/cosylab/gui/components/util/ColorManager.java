/* Stand-in for the Cosylab widget library (not available): hands out distinct trace colours. */
package com.cosylab.gui.components.util;

import java.awt.Color;

/**
 * Hands out clearly distinct colours one after the other, so traces drawn together can be told
 * apart; starts again from the first when all have been used.
 */
public class ColorManager {

	private static final Color[] COLORS = {
			Color.BLUE, Color.RED, new Color(0, 150, 0), Color.MAGENTA, new Color(255, 140, 0),
			new Color(0, 170, 170), Color.BLACK, new Color(128, 0, 128), new Color(139, 69, 19), Color.GRAY };

	private int next;

	/**
	 * The next colour of the set.
	 */
	public Color pickColor() {
		Color color = COLORS[next];
		next = (next + 1) % COLORS.length;
		return color;
	}

}
