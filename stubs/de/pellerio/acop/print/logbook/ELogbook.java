/* Stand-in for the electronic logbook (not available): files entries in a local folder instead. */
package de.pellerio.acop.print.logbook;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Each post becomes one file in the folder of the system property "elogbook.dir" (default
 * ~/elogbook): a .txt with the title and the text, or a .png of the image. The name starts with
 * the time of posting so entries sort in order.
 */
public class ELogbook {

	public static File post(String title, String text) throws IOException {
		File file = newEntry(title, "txt");
		Files.write(file.toPath(), (title + "\n\n" + text).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static File post(String title, BufferedImage image) throws IOException {
		File file = newEntry(title, "png");
		if (!ImageIO.write(image, "png", file)) {
			throw new IOException("No PNG writer for this image");
		}
		return file;
	}

	private static File newEntry(String title, String extension) throws IOException {
		File folder = new File(System.getProperty("elogbook.dir",
				System.getProperty("user.home") + File.separator + "elogbook"));
		Files.createDirectories(folder.toPath());
		String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "_"
				+ String.valueOf(title).replaceAll("[^A-Za-z0-9._-]+", "_");
		return new File(folder, name + "." + extension);
	}
}
