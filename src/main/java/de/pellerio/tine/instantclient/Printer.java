package de.pellerio.tine.instantclient;

import de.pellerio.tine.types.IMAGE;

/**
 * This interface represents an object which can be used to print various
 * information - text or images.
 */
public interface Printer {
	/**
	 * This method is called when the string {@code message} is to be printed
	 * for the case where the client is in string mode to print.
	 *
	 * @param message the message to be printed
	 */
	void printString(String message);

	/**
	 * This method is called when the image {@code image} is to be printed for
	 * the case where the client is in image mode.
	 *
	 * @param image the image to be printed
	 */
	void printImage(IMAGE image);
}
