/*
 * Holds, without setters, an archive event header (DHS) together with the event number and the
 * context, server, device and property it was fetched for. EventArchiveConnector builds it and
 * later reads its DHS and event number to size and address data reads. Identity is the event
 * number plus the channel name, which uses the header's trimmed channel ID in place of the device
 * whenever a header is present, so equals and hashCode agree. toString renders the header fields
 * as labeled lines.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.eventArchive.DHS;

import java.util.Objects;

public class EventHeader {

	private DHS dhs;
	private int event;
	private String context;
	private String server;
	private String device;
	private String property;
	private String description;

	public EventHeader( DHS dhs, int event, String context, String server, String device, String property, String description ) {
		this.dhs = dhs;
		this.event = event;
		this.context = context;
		this.server = server;
		this.device = device;
		this.property = property;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public DHS getDhs() {
		return dhs;
	}

	public int getEvent() {
		return event;
	}

	public String getContext() {
		return context;
	}

	public String getDevice() {
		return device;
	}

	public String getProperty() {
		return property;
	}

	public String getServer() {
		return server;
	}

	/**
	 * With a header, context "CTX", server "SRV", channel ID " CH1 " and property "P" give
	 * "CTX/SRV/CH1/P"; without a header it falls back to getRemoteName.
	 */
	public String getChannelName() {
		if (dhs != null) {
			return context + "/" + server + "/" + dhs.channelID.trim() + "/" + property;
		} else {
			return getRemoteName();
		}
	}

	public String getRemoteName() {
		return context + "/" + server + "/" + device + "/" + property;
	}

	@Override
	public int hashCode() {
		return Objects.hash(event, getChannelName());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Compares channel name and event number, matching hashCode, so two headers for the same
		// channel and event are equal even when their devices differ.
		if (obj != null && obj instanceof EventHeader) {
			return getChannelName().equals(((EventHeader) obj).getChannelName()) && event == ((EventHeader) obj).getEvent();
		}
		return false;
	}

	public boolean isVideo() {
		if (dhs == null)
			return false;
		// 55 is the image data format
		return dhs.datatype == 55;
	}

	/**
	 * Requires a non-null header; Array Size shows datalength when positive, else arraysize.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append("ChannelID: ").append(dhs.channelID);
		sb.append("\nEvent Code: ").append(dhs.eventCode);
		sb.append("\nArray Size: ").append(dhs.datalength > 0 ? dhs.datalength : dhs.arraysize);
		sb.append("\nData Type: ").append(TFormat.toString(dhs.datatype));
		sb.append("\nSampling Rate: ").append(dhs.SamplingRate);
		sb.append("\nnPreTrigVals: ").append(dhs.numPreTriggerValues);
		sb.append("\nTime Offset: ").append(dhs.TimeOffset);
		sb.append("\nLow Count: ").append(dhs.LowCount);
		sb.append("\nHigh Count: ").append(dhs.HighCount);
		sb.append("\nEGU: ").append(dhs.egu);
		sb.append("\nLow EGU: ").append(dhs.LowEGU);
		sb.append("\nHigh EGU: ").append(dhs.HighEGU);
		sb.append("\nComment: ").append(dhs.comment);

		return sb.toString();
	}

}
