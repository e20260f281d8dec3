/* Stand-in for the control-system device servers (not available): the in-process servers that the stand-in client library reaches, defined by tine-servers.txt. */
package de.pellerio.tine.stub;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.structUtils.TStructDescription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in name space: contexts with their servers, and the structure layouts, read from
 * tine-servers.txt on the class path. A daemon thread runs the servers' one-second cycle.
 */
public class StandIn {
	/** Milliseconds of one server cycle (history sample, scheduled event). */
	public static final int CYCLE_MILLIS = 1000;
	private static final Map<String, Map<String, StandInServer>> CONTEXTS = new LinkedHashMap<>();
	private static final Map<String, TStructDescription> STRUCTS = new LinkedHashMap<>();

	static {
		load();
		Thread cycle = new Thread(() -> {
			while (true) {
				for (Map<String, StandInServer> servers : CONTEXTS.values()) {
					servers.values().forEach(StandInServer::cycle);
				}
				try {
					Thread.sleep(CYCLE_MILLIS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "stand-in server cycle");
		cycle.setDaemon(true);
		cycle.start();
	}

	private static void load() {
		InputStream stream = StandIn.class.getResourceAsStream("/tine-servers.txt");
		if (stream == null) {
			throw new IllegalStateException("tine-servers.txt is not on the class path");
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			Map<String, StandInServer> servers = null;
			StandInServer server = null;
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				String[] w = line.split("\\s+");
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				} else if (w[0].equals("context")) {
					servers = new LinkedHashMap<>();
					CONTEXTS.put(w[1], servers);
				} else if (w[0].equals("struct")) {
					List<TStructDescription.Field> fields = new ArrayList<>();
					for (int i = 2; i < w.length; i++) {
						String[] f = w[i].split(":");
						fields.add(new TStructDescription.Field(f[0], TFormat.getFormatCode(f[1]), Integer.parseInt(f[2])));
					}
					STRUCTS.put(w[1], new TStructDescription(w[1], fields));
				} else if (w[0].equals("server")) {
					String context = new ArrayList<>(CONTEXTS.keySet()).get(CONTEXTS.size() - 1);
					server = new StandInServer(context, w[1], w[2], Integer.parseInt(w[3]),
							Arrays.asList(w).subList(4, w.length));
					servers.put(w[1], server);
				} else if (w[0].equals("devices")) {
					server.devices.addAll(Arrays.asList(w).subList(1, w.length));
				} else if (w[0].equals("property")) {
					server.addProperty(new StandInProperty(server, line));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		CONTEXTS.values().forEach(servers -> servers.values().forEach(StandInServer::addStockProperties));
	}

	/** The stand-in host: system property tine.stub.host, by default this machine's loopback address. */
	public static String getHost() {
		return System.getProperty("tine.stub.host", InetAddress.getLoopbackAddress().getHostAddress());
	}

	public static String[] getContexts() {
		return CONTEXTS.keySet().toArray(new String[0]);
	}

	/** The first context of the file. */
	public static String getDefaultContext() {
		return CONTEXTS.keySet().iterator().next();
	}

	/** @param context null, "" or "DEFAULT" for the default context */
	public static Collection<StandInServer> getServers(String context) {
		if (context == null || context.isEmpty() || context.equalsIgnoreCase("DEFAULT")) {
			context = getDefaultContext();
		}
		for (Map.Entry<String, Map<String, StandInServer>> e : CONTEXTS.entrySet()) {
			if (e.getKey().equalsIgnoreCase(context)) {
				return e.getValue().values();
			}
		}
		return Collections.emptyList();
	}

	/** @return the server named (or aliased) so in the context, null if there is none */
	public static StandInServer getServer(String context, String server) {
		for (StandInServer s : getServers(context)) {
			if (s.name.equalsIgnoreCase(server) || s.aliases.stream().anyMatch(a -> a.equalsIgnoreCase(server))) {
				return s;
			}
		}
		return null;
	}

	public static TStructDescription getStruct(String tag) {
		return tag == null ? null : STRUCTS.get(tag);
	}
}
