/* Stand-in for the control-system client library (not available): a camera image with its frame header. */
package de.pellerio.tine.types;

/**
 * A grayscale image: row-major pixels of bytesPerPixel bytes (2 = little-endian) in the frame buffer.
 */
public class IMAGE implements TCompoundDataObject {

	/**
	 * Describes the frame held in the buffer.
	 */
	public static class FrameHeader {
		public int sourceWidth;
		public int sourceHeight;
		public int bytesPerPixel;
		public int effectiveBitsPerPixel;
		public int frameNumber;
		public long timestampSeconds;
		public int timestampMicroseconds;
		public String cameraPortName = "";
	}

	private final FrameHeader frameHeader = new FrameHeader();
	private byte[] imageFrameBuffer;

	public IMAGE() {
		this(0);
	}

	public IMAGE(int bufferLength) {
		imageFrameBuffer = new byte[bufferLength];
	}

	public FrameHeader getFrameHeader() {
		return frameHeader;
	}

	public byte[] getImageFrameBuffer() {
		return imageFrameBuffer;
	}

	public void setImageFrameBuffer(byte[] imageFrameBuffer) {
		this.imageFrameBuffer = imageFrameBuffer;
	}

	@Override
	public String toString() {
		return "IMAGE " + frameHeader.sourceWidth + "x" + frameHeader.sourceHeight + " frame " + frameHeader.frameNumber
				+ " from " + frameHeader.cameraPortName;
	}
}
