/* Stand-in for the display beans library (not available): the address of one control-system property. */
package de.pellerio.acop.transport;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Context, server, device and property of a connection, plus how it is read: data size, format
 * name (null = the property's own), monitor mode and polling period. Handed between the engine, the
 * video bean and drag and drop, hence serializable.
 */
public class ConnectionParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String context;
	private final String server;
	private final String device;
	private final String property;
	private int dataSize = 1;
	private String dataFormat;
	private int accessMode = 3;
	private int pollingRate = 1000;

	public ConnectionParameters(String context, String server, String device, String property) {
		this.context = context;
		this.server = server;
		this.device = device;
		this.property = property;
	}

	/**
	 * Parses "[TINE]/ctx/srv/dev/prop": the last part is the property and everything between the
	 * server and the property the device. A part reading "null" is null, as String.valueOf wrote it.
	 */
	public ConnectionParameters(String address) {
		String text = address.trim();
		if (text.startsWith("TINE/")) {
			text = text.substring(4);
		}
		if (text.startsWith("/")) {
			text = text.substring(1);
		}
		String[] parts = text.split("/");
		if (parts.length < 4) {
			throw new IllegalArgumentException("Not an address /context/server/device/property: " + address);
		}
		context = part(parts[0]);
		server = part(parts[1]);
		device = part(String.join("/", Arrays.copyOfRange(parts, 2, parts.length - 1)));
		property = part(parts[parts.length - 1]);
	}

	private static String part(String text) {
		return "null".equals(text) ? null : text;
	}

	public String getContext() {
		return context;
	}

	public String getServer() {
		return server;
	}

	public String getDevice() {
		return device;
	}

	public String getProperty() {
		return property;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public int getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(int accessMode) {
		this.accessMode = accessMode;
	}

	public int getPollingRate() {
		return pollingRate;
	}

	public void setPollingRate(int pollingRate) {
		this.pollingRate = pollingRate;
	}

	/**
	 * The device address as the client library takes it: without a context (or with the default
	 * one) the library resolves "srv/dev" against its default context.
	 */
	public String getDeviceName() {
		if (context == null || context.isEmpty() || "DEFAULT".equals(context)) {
			return server + "/" + device;
		}
		return "/" + context + "/" + server + "/" + device;
	}

	@Override
	public String toString() {
		return "TINE/" + context + "/" + server + "/" + device + "/" + property;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConnectionParameters)) {
			return false;
		}
		ConnectionParameters other = (ConnectionParameters) obj;
		return Objects.equals(context, other.context) && Objects.equals(server, other.server)
				&& Objects.equals(device, other.device) && Objects.equals(property, other.property)
				&& dataSize == other.dataSize && Objects.equals(dataFormat, other.dataFormat)
				&& accessMode == other.accessMode && pollingRate == other.pollingRate;
	}

	@Override
	public int hashCode() {
		return Objects.hash(context, server, device, property, dataSize, dataFormat, accessMode, pollingRate);
	}
}
