/* Stand-in for the control-system client library (not available): the network address of a device server. */
package de.pellerio.tine.addrUtils;

/**
 * Host address and port offset of a server; its FEC console listens on port 10503 + offset.
 */
public class SrvAddr {
	public String ipAddr;
	private final int portOffset;

	public SrvAddr(String ipAddr, int portOffset) {
		this.ipAddr = ipAddr;
		this.portOffset = portOffset;
	}

	public int getPortOffset() {
		return portOffset;
	}
}
