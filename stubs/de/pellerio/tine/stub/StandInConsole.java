/* Stand-in for the control-system device servers (not available): the FEC console of a stand-in server, a TCP text console. */
package de.pellerio.tine.stub;

import de.pellerio.tine.definitions.TFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Listens on the stand-in host, port 10503 + the server's port offset, and answers one command per line
 * from the server's own state. Each answer ends with an empty line. At debug level 1 the server's writes
 * and errors, at level 2 and up all its requests are sent to the connected sessions.
 */
class StandInConsole {
	private static final int PORT = 10503;
	private final StandInServer server;
	private final List<PrintWriter> sessions = new CopyOnWriteArrayList<>();
	private final int port;

	StandInConsole(StandInServer server) {
		this.server = server;
		this.port = PORT + server.portOffset;
		try {
			ServerSocket socket = new ServerSocket(port, 10, InetAddress.getByName(StandIn.getHost()));
			daemon(() -> {
				while (true) {
					try {
						Socket client = socket.accept();
						daemon(() -> session(client), "console session");
					} catch (IOException e) {
						return;
					}
				}
			}, "console " + server.name);
		} catch (IOException e) {
			System.err.println("FEC console of " + server.name + " not started on port " + port + ": " + e);
		}
	}

	private static void daemon(Runnable task, String name) {
		Thread t = new Thread(task, name);
		t.setDaemon(true);
		t.start();
	}

	/** Answers the client's lines until it disconnects. */
	private void session(Socket client) {
		try (client;
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8)) {
			sessions.add(out);
			for (String line; (line = in.readLine()) != null;) {
				if (!line.isBlank()) {
					synchronized (out) {
						out.print(answer(line.trim()) + "\n\n");
						out.flush();
					}
				}
			}
			sessions.remove(out);
		} catch (IOException e) {
			// the client went away
		}
	}

	void broadcast(String line) {
		for (PrintWriter out : sessions) {
			synchronized (out) {
				out.print(Instant.now() + " " + line + "\n");
				out.flush();
			}
		}
	}

	private String answer(String command) {
		String c = command.replaceAll("\\s+", " ").toLowerCase();
		if (c.startsWith("set debug")) {
			String level = c.replaceAll("[^0-9]", "");
			if (level.isEmpty() || Integer.parseInt(level) > 4) {
				return "usage: set debug = 0..4";
			}
			server.debugLevel = Integer.parseInt(level);
			return "debug level set to " + server.debugLevel;
		}
		Map<String, Integer> contracts = new TreeMap<>();
		for (StandInServer.Attachment a : server.attachments.values()) {
			contracts.merge(a.property() + " " + a.format() + "[" + a.size() + "] " + mode(a.mode()) + " " + a.period()
					+ " ms", 1, Integer::sum);
		}
		switch (c) {
		case "help":
			return "commands: help, get clients, get contracts, get connections, get stats, get modules, get time,\n"
					+ "get version, get settings, get debug, set debug = 0..4";
		case "get clients":
			return server.attachments.isEmpty() ? "no clients"
					: System.getProperty("user.name") + " (process " + ProcessHandle.current().pid() + "): "
							+ server.attachments.size() + " link(s)";
		case "get contracts":
			return contracts.isEmpty() ? "no contracts"
					: contracts.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue() + " link(s)")
							.collect(Collectors.joining("\n"));
		case "get connections":
			return server.attachments.isEmpty() ? "no connections"
					: server.attachments.values().stream().map(a -> "link " + a.id() + ": /" + server.context + "/"
							+ server.name + "/" + a.device() + " " + a.property() + " " + mode(a.mode()) + " "
							+ a.period() + " ms").collect(Collectors.joining("\n"));
		case "get stats":
			return "requests " + server.requests + ", writes " + server.writes + ", errors " + server.errors + ", cycles "
					+ server.cycles + ", up " + (System.currentTimeMillis() - server.startMillis) / 1000 + " s";
		case "get modules":
			return "module " + server.name + " (subsystem " + server.subsystem + "): " + server.devices.size()
					+ " devices, " + server.regular.size() + " properties\n" + server.regular.stream()
							.map(p -> "  " + p.name + " " + TFormat.toString(p.format) + "[" + p.size + "] " + p.kind
									+ (p.writable ? " writable" : "") + (p.historyDepth > 0 ? " history " + p.historyDepth : ""))
							.collect(Collectors.joining("\n"));
		case "get time":
			return "time " + Instant.now() + " (" + System.currentTimeMillis() / 1000 + " UTC s)";
		case "get version":
			return server.version();
		case "get settings":
			return "context " + server.context + ", server " + server.name + ", aliases " + server.aliases
					+ ", subsystem " + server.subsystem + "\nhost " + StandIn.getHost() + ", port " + port + " (offset "
					+ server.portOffset + "), cycle " + StandIn.CYCLE_MILLIS + " ms, debug level " + server.debugLevel;
		case "get debug":
			return "debug level: " + server.debugLevel;
		default:
			return "unknown command: " + command + " (type help)";
		}
	}

	private static String mode(int attachMode) {
		int mode = attachMode & 0x0f;
		return mode == 1 ? "single" : mode == 2 ? "data change" : mode == 6 ? "event" : "timer";
	}
}
