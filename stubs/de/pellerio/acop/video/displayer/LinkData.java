/* Stand-in for the display beans library (not available): the link and stamps of a shown image. */
package de.pellerio.acop.video.displayer;

/**
 * Which link delivered an image and when: the time stamp in ms, the system stamp (cycle number)
 * and the user stamp.
 */
public class LinkData {

	private final String linkName;
	private final long timestamp;
	private final long systemstamp;
	private final long userstamp;

	public LinkData(String linkName, long timestamp, long systemstamp, long userstamp) {
		this.linkName = linkName;
		this.timestamp = timestamp;
		this.systemstamp = systemstamp;
		this.userstamp = userstamp;
	}

	public String getLinkName() {
		return linkName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getSystemstamp() {
		return (int) systemstamp;
	}

	public int getUserstamp() {
		return (int) userstamp;
	}
}
