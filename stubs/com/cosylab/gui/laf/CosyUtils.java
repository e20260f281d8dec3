/* Stand-in for the Cosylab widget library (not available): look and feel helpers. */
package com.cosylab.gui.laf;

/**
 * Look and feel helpers.
 */
public final class CosyUtils {

	private CosyUtils() {
	}

	/**
	 * Accepts the menu opacity (0 transparent to 255 opaque). The stand-in paints menus opaque:
	 * translucent popup windows are not supported on every platform, and an opaque menu is only
	 * less see-through, never broken.
	 */
	public static void setMenuOpacity(int alpha) {
	}

}
