/* Stand-in for the control-system client library (not available): server entries of the name service, answered by the in-process stand-in servers. */
package de.pellerio.tine.addrUtils;

import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.stub.StandIn;
import de.pellerio.tine.stub.StandInServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves server addresses and caches them; resolving a server starts its FEC console.
 */
public class TSrvEntry {
	private static final Map<String, SrvAddr> CACHE = new ConcurrentHashMap<>();

	/** Resolves (and caches) the server's address. */
	public TSrvEntry(String server, String context) {
		getSrvAddrFromENS(server, context);
	}

	/**
	 * @throws UnresolvedAddressException for an unknown context or server
	 */
	public static SrvAddr getSrvAddrFromENS(String server, String context) {
		StandInServer s = StandIn.getServer(context, server);
		if (s == null) {
			throw new UnresolvedAddressException("no server " + server + " in context " + context);
		}
		return CACHE.computeIfAbsent(s.context + "/" + s.name, key -> {
			s.startConsole();
			return new SrvAddr(StandIn.getHost(), s.portOffset);
		});
	}

	/** Forgets the resolved addresses, so they are resolved again. */
	public static void flushAddressCache() {
		CACHE.clear();
	}
}
