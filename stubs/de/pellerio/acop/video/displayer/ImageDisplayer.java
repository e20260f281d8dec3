/* Stand-in for the display beans library (not available): the component that paints a camera image. */
package de.pellerio.acop.video.displayer;

import de.pellerio.tine.types.IMAGE;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import javax.swing.JComponent;

/**
 * Paints the last image, scaled to fit with its aspect ratio kept, centred; "No image" without one.
 */
public class ImageDisplayer extends JComponent {

	private static final long serialVersionUID = 1L;

	private IMAGE image;
	private BufferedImage bufferedImage;

	public IMAGE getIMAGE() {
		return image;
	}

	public void setIMAGE(IMAGE image) {
		this.image = image;
		this.bufferedImage = toBufferedImage(image);
		repaint();
	}

	/**
	 * Turns the grayscale frame (1 or 2 bytes per pixel, little-endian, row-major) into an 8-bit
	 * gray image, shifting the effective bits to 8. Pixels missing from a short buffer stay black.
	 * Null for no image or an empty one.
	 */
	public static BufferedImage toBufferedImage(IMAGE image) {
		if (image == null) {
			return null;
		}
		IMAGE.FrameHeader header = image.getFrameHeader();
		byte[] buffer = image.getImageFrameBuffer();
		int width = header.sourceWidth;
		int height = header.sourceHeight;
		if (width <= 0 || height <= 0 || buffer == null || buffer.length == 0) {
			return null;
		}
		int bytesPerPixel = header.bytesPerPixel == 2 ? 2 : 1;
		int bits = header.effectiveBitsPerPixel > 0 ? header.effectiveBitsPerPixel : 8 * bytesPerPixel;
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		byte[] pixels = ((DataBufferByte) result.getRaster().getDataBuffer()).getData();
		int count = Math.min(width * height, buffer.length / bytesPerPixel);
		for (int i = 0; i < count; i++) {
			int value = buffer[i * bytesPerPixel] & 0xff;
			if (bytesPerPixel == 2) {
				value |= (buffer[i * bytesPerPixel + 1] & 0xff) << 8;
			}
			value = bits > 8 ? value >> (bits - 8) : value << (8 - bits);
			pixels[i] = (byte) Math.min(value, 255);
		}
		return result;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.setColor(getForeground());
		if (bufferedImage == null) {
			String text = "No image";
			g.drawString(text, (getWidth() - g.getFontMetrics().stringWidth(text)) / 2, getHeight() / 2);
			return;
		}
		double scale = Math.min((double) getWidth() / bufferedImage.getWidth(),
				(double) getHeight() / bufferedImage.getHeight());
		int width = (int) (bufferedImage.getWidth() * scale);
		int height = (int) (bufferedImage.getHeight() * scale);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(bufferedImage, (getWidth() - width) / 2, (getHeight() - height) / 2, width, height, null);
	}
}
