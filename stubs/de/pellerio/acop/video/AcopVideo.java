/* Stand-in for the display beans library (not available): the video bean that shows camera images. */
package de.pellerio.acop.video;

import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.video.displayer.ImageDisplayer;
import de.pellerio.acop.video.displayer.LinkData;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.types.IMAGE;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows the images it is given ({@link #updateValue}) or, in live mode, the images it polls itself
 * from its connection. Fires "value" on the event dispatch thread whenever the shown image changes.
 */
public class AcopVideo extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Bytes of the image buffer of a live link unless the connection asks for more: room for a
	 * 2048 x 2048 frame of 2 bytes per pixel.
	 */
	private static final int IMAGE_BUFFER_LENGTH = 2048 * 2048 * 2;

	private ImageDisplayer imageDisplayer;
	private ConnectionParameters connectionParameters;
	private LinkData linkData;
	private TLink liveLink;
	private boolean liveMode;

	public AcopVideo() {
		super(new BorderLayout());
		add(getImageDisplayer(), BorderLayout.CENTER);
	}

	public ImageDisplayer getImageDisplayer() {
		if (imageDisplayer == null) {
			imageDisplayer = new ImageDisplayer();
		}
		return imageDisplayer;
	}

	public void setConnectionParameters(ConnectionParameters connectionParameters) {
		this.connectionParameters = connectionParameters;
	}

	/**
	 * Polls images from the connection at its polling rate until {@link #stop()}. Without a
	 * connection there is nothing to poll, but the bean is still in live mode.
	 */
	public void start() {
		stop();
		liveMode = true;
		if (connectionParameters == null) {
			return;
		}
		ConnectionParameters parameters = connectionParameters;
		IMAGE buffer = new IMAGE(Math.max(parameters.getDataSize(), IMAGE_BUFFER_LENGTH));
		TDataType dataOut = new TDataType(buffer);
		TLink link = new TLink(parameters.getDeviceName(), parameters.getProperty(), dataOut, null, (short) 1);
		liveLink = link;
		int result = link.attach(3, new TLinkCallback() {

			@Override
			public void callback(TLink delivering) {
				deliver(delivering, dataOut);
			}
		}, parameters.getPollingRate());
		if (result < 0) {
			System.err.println("AcopVideo: cannot poll " + parameters + ": " + link.getLastError());
			stop();
		}
	}

	/**
	 * Called on the library's thread with the link's buffer filled in place. The buffer is reused
	 * by the next delivery, so the image is copied before it is handed to Swing.
	 */
	private void deliver(TLink link, TDataType dataOut) {
		int status = link.getLinkStatus();
		if (status != 0 && (status & 0x4000) == 0) {
			return;
		}
		IMAGE image = copy(dataOut);
		LinkData data = new LinkData(link.getFullDeviceName(), dataOut.dTimestamp, dataOut.sysDataStamp,
				dataOut.usrDataStamp);
		SwingUtilities.invokeLater(() -> {
			if (liveLink == link) {
				updateValue(image, data);
			}
		});
	}

	private static IMAGE copy(TDataType source) {
		IMAGE image = new IMAGE();
		new TDataType(image).putData(source);
		return image;
	}

	public void stop() {
		liveMode = false;
		if (liveLink != null) {
			liveLink.close();
			liveLink = null;
		}
	}

	public boolean isLiveMode() {
		return liveMode;
	}

	/**
	 * Shows the image without link data; null clears the view.
	 */
	public void updateValue(IMAGE image) {
		updateValue(image, null);
	}

	public void updateValue(IMAGE image, LinkData data) {
		linkData = data;
		getImageDisplayer().setIMAGE(image);
		firePropertyChange("value", null, image);
	}

	public LinkData getLinkData() {
		return linkData;
	}
}
