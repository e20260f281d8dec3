/* Stand-in for the control-system device servers (not available): one device server with its devices, properties, counters and FEC console. */
package de.pellerio.tine.stub;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A device server: it answers requests one at a time on its own thread, samples the history of its
 * properties once per cycle, and raises a scheduled event each cycle and on each write.
 */
public class StandInServer {

	/** A link attached to this server, as its FEC console lists it; its mode has the transfer bits above the low four. */
	public record Attachment(int id, String device, String property, String format, int size, int mode, int period) {
	}

	public final String context;
	public final String name;
	public final String subsystem;
	public final int portOffset;
	public final List<String> aliases;
	public final List<String> devices = new ArrayList<>();
	/** Regular properties, in file order. */
	public final List<StandInProperty> regular = new ArrayList<>();
	/** Built-in properties every server has. */
	public final List<StandInProperty> stock = new ArrayList<>();
	/** Every property (regular, stock and meta) by upper-case name. */
	private final Map<String, StandInProperty> properties = new ConcurrentHashMap<>();
	final Map<Integer, Attachment> attachments = new ConcurrentHashMap<>();
	final long startMillis = System.currentTimeMillis();
	final AtomicInteger cycles = new AtomicInteger();
	final AtomicInteger events = new AtomicInteger();
	final AtomicInteger requests = new AtomicInteger();
	final AtomicInteger writes = new AtomicInteger();
	final AtomicInteger errors = new AtomicInteger();
	volatile int debugLevel;
	private final ExecutorService thread;
	private StandInConsole console;

	StandInServer(String context, String name, String subsystem, int portOffset, List<String> aliases) {
		this.context = context;
		this.name = name;
		this.subsystem = subsystem;
		this.portOffset = portOffset;
		this.aliases = aliases;
		thread = Executors.newSingleThreadExecutor(task -> {
			Thread t = new Thread(task, "stand-in server " + context + "/" + name);
			t.setDaemon(true);
			return t;
		});
	}

	void addProperty(StandInProperty property) {
		if (getProperty(property.name) != null) {
			getProperty(property.name).overloads.add(property);
			return;
		}
		regular.add(property);
		properties.put(property.name.toUpperCase(), property);
		for (StandInProperty meta : property.meta) {
			properties.put(meta.name.toUpperCase(), meta);
		}
	}

	void addStockProperties() {
		stock.add(new StandInProperty(this, "SRVVERSION", 24, 1, "version", null, "Version of the server"));
		stock.add(new StandInProperty(this, "SRVSTARTTIME", 3, 1, "starttime", null, "Start time of the server (UTC s)"));
		stock.add(new StandInProperty(this, "SRVCYCLES", 3, 1, "cycles", null, "Cycles the server has run"));
		stock.add(new StandInProperty(this, "DEVICES", 24, devices.size(), "devices", null, "Device names"));
		stock.add(new StandInProperty(this, "PROPERTIES", 24, regular.size(), "properties", null, "Property names"));
		for (StandInProperty p : stock) {
			properties.put(p.name, p);
		}
	}

	/** @return the property of any kind so named, null if there is none */
	public StandInProperty getProperty(String property) {
		return property == null ? null : properties.get(property.toUpperCase());
	}

	/** @return the device name, for "#n" the n-th device; null if there is no such device */
	public String resolveDevice(String device) {
		if (device.startsWith("#")) {
			int index = Integer.parseInt(device.substring(1));
			return index >= 0 && index < devices.size() ? devices.get(index) : null;
		}
		return devices.stream().filter(device::equalsIgnoreCase).findFirst().orElse(null);
	}

	/** Runs a task on the server's own thread. */
	public <T> Future<T> submit(Callable<T> task) {
		return thread.submit(task);
	}

	/**
	 * Serves one request: access bit 2 writes the input (the property keeps it), bit 1 (or no write)
	 * reads into out; the result is a status code.
	 */
	public int request(String device, String property, TDataType out, TDataType in, int access) {
		requests.incrementAndGet();
		StandInProperty p = getProperty(property);
		int cc = 0;
		if (p == null) {
			cc = TErrorList.ILLEGAL_PROPERTY;
		} else if ((access & 2) != 0) {
			if (!p.writable) {
				cc = TErrorList.ACCESS_DENIED;
			} else if (in == null) {
				cc = TErrorList.INVALID_DATA;
			} else {
				p.write(device, in);
				writes.incrementAndGet();
				events.incrementAndGet();
				log(1, "write " + device + " " + property + " <- " + in);
			}
		}
		if (cc == 0 && out != null && ((access & 2) == 0 || (access & 1) != 0)) {
			out.putData(p.read(device, in, out.dArrayLength));
			out.dTimestamp = System.currentTimeMillis();
			out.sysDataStamp = cycles.get();
		}
		if (cc != 0) {
			errors.incrementAndGet();
		}
		log(cc == 0 ? 2 : 1, "access " + access + " " + device + " " + property + ": " + TErrorList.toString(cc));
		return cc;
	}

	/** One server cycle: counts it, raises the scheduled event and samples the history. */
	void cycle() {
		cycles.incrementAndGet();
		events.incrementAndGet();
		for (StandInProperty p : regular) {
			for (String device : devices) {
				p.sample(device);
			}
		}
	}

	public int getEvents() {
		return events.get();
	}

	public void attached(Attachment attachment) {
		attachments.put(attachment.id(), attachment);
	}

	public void detached(int id) {
		attachments.remove(id);
	}

	String version() {
		return "stand-in device server " + name + " 1.0 (Java " + System.getProperty("java.version") + ")";
	}

	/** Starts the FEC console on the stand-in host, port 10503 + port offset, once. */
	public synchronized void startConsole() {
		if (console == null) {
			console = new StandInConsole(this);
		}
	}

	/** Sends a debug line to the console sessions if the server's debug level is at least level. */
	void log(int level, String line) {
		StandInConsole c = console;
		if (c != null && debugLevel >= level) {
			c.broadcast(line);
		}
	}
}
