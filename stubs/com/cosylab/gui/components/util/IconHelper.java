/* Stand-in for the Cosylab widget library (not available): loads icons from the class path. */
package com.cosylab.gui.components.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads images named by their class path resource. A missing or unreadable resource gives a blank
 * placeholder of icon size, so buttons and windows can always be built.
 */
public final class IconHelper {

	private static final int ICON_SIZE = 16;

	private IconHelper() {
	}

	/**
	 * The named resource as an icon, or a blank icon when it cannot be loaded.
	 */
	public static Icon createIcon(String path) {
		return new ImageIcon(createImage(path));
	}

	/**
	 * The named resource as an image, or a blank transparent image of icon size when it cannot
	 * be loaded.
	 */
	public static Image createImage(String path) {
		URL url = IconHelper.class.getClassLoader().getResource(path);
		if (url != null) {
			try {
				Image image = ImageIO.read(url);
				if (image != null) {
					return image;
				}
			} catch (IOException unreadable) {
				// falls through to the placeholder
			}
		}
		return new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
	}

}
