/* Stand-in for the control-system client library (not available): a link to one property of one device, served by the in-process stand-in servers. */
package de.pellerio.tine.client;

import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.exceptions.UnresolvedAddressException;
import de.pellerio.tine.stub.StandInServer;
import de.pellerio.tine.stub.StandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Binds a device address ("/CONTEXT/SERVER/DEVICE", or "SERVER/DEVICE" in the default context; the
 * device may be "#n", the n-th device) and a property to an output buffer, filled in place, and an
 * optional input. Access 1 reads, 2 writes the input, 3 writes and reads back.
 */
public class TLink {
	private static final AtomicInteger IDS = new AtomicInteger();
	private static final List<Consumer<String>> DEBUG_LISTENERS = new CopyOnWriteArrayList<>();
	private static volatile int debugLevel;

	private final int id = IDS.incrementAndGet();
	private final StandInServer server;
	private final String device;
	private final String property;
	private final TDataType dataOut;
	private final TDataType dataIn;
	private final short access;
	private final Object wakeUp = new Object();
	private volatile int linkStatus;
	private volatile String lastError = "";
	private volatile boolean closed;

	/**
	 * @throws UnresolvedAddressException for an unknown context, server or device
	 */
	public TLink(String devName, String property, TDataType dataOut, TDataType dataIn, short access) {
		String[] parts = (devName.startsWith("/") ? devName.substring(1) : "/" + devName).split("/", 3);
		server = StandIn.getServer(parts[0], parts.length > 1 ? parts[1] : "");
		device = server == null ? null : server.resolveDevice(parts.length > 2 ? parts[2] : "#0");
		if (server == null) {
			throw new UnresolvedAddressException("no server " + parts[parts.length > 1 ? 1 : 0] + " in context " + parts[0]);
		} else if (device == null) {
			throw new UnresolvedAddressException("no device " + (parts.length > 2 ? parts[2] : "") + " on " + server.name);
		}
		this.property = property;
		this.dataOut = dataOut;
		this.dataIn = dataIn;
		this.access = access;
		debug("create " + this + " access " + access);
	}

	/**
	 * One synchronous request.
	 *
	 * @param mode transfer-mode bits (the in-process stand-in needs none)
	 * @return the status: 0 success, 45 when the server did not answer within timeout ms
	 */
	public int execute(int timeout, short mode) {
		debug("execute " + this + " timeout " + timeout + " ms");
		return transfer(timeout);
	}

	private int transfer(int timeout) {
		Future<Integer> answer = server.submit(() -> server.request(device, property, dataOut, dataIn, access));
		try {
			linkStatus = answer.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException | InterruptedException e) {
			answer.cancel(true);
			linkStatus = TErrorList.LINK_TIMEOUT;
		} catch (ExecutionException e) {
			throw new IllegalStateException(e.getCause());
		}
		lastError = linkStatus == 0 ? "" : TErrorList.toString(linkStatus) + ": " + getFullDeviceName() + " " + property;
		return linkStatus;
	}

	/**
	 * Calls back on the link's own thread: mode 1 once, 3 every period ms, 2 when the data changed, 6 on the
	 * server's events (its cycle and writes); both checked every period ms. Bits above the low four (the
	 * transfer mode) are only recorded with the attachment.
	 *
	 * @return the link id (not negative)
	 */
	public int attach(int mode, TLinkCallback callback, int period) {
		int monitor = mode & 0x0f;
		debug("attach " + this + " mode " + monitor + " period " + period + " ms");
		server.attached(new StandInServer.Attachment(id, device, property, dataOut == null ? "NULL"
				: TFormat.toString(dataOut.dFormat), dataOut == null ? 0 : dataOut.dArrayLength, mode, period));
		Thread thread = new Thread(() -> {
			String lastData = null;
			int lastEvent = -1;
			while (!closed) {
				int event = server.getEvents();
				transfer(Math.max(period, 1000));
				String data = monitor == 2 ? linkStatus + String.valueOf(dataOut) : null;
				boolean deliver = monitor == 2 ? !data.equals(lastData) : monitor != 6 || event != lastEvent;
				lastData = data;
				lastEvent = event;
				if (deliver && !closed) {
					callback.callback(this);
				}
				synchronized (wakeUp) {
					if (monitor == 1 || closed) {
						return;
					}
					try {
						wakeUp.wait(Math.max(period, 10));
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "TLink " + id + " " + getFullDeviceName() + " " + property);
		thread.setDaemon(true);
		thread.start();
		return id;
	}

	/** Stops callbacks; safe to call again and from inside the callback. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		debug("close " + this);
		server.detached(id);
		synchronized (wakeUp) {
			wakeUp.notifyAll();
		}
	}

	public int getLinkStatus() {
		return linkStatus;
	}

	public String getLastError() {
		return lastError;
	}

	/** "/CONTEXT/SERVER/DEVICE" */
	public String getFullDeviceName() {
		return "/" + server.context + "/" + server.name + "/" + device;
	}

	@Override
	public String toString() {
		return "link " + id + " " + getFullDeviceName() + " " + property;
	}

	/** @param level 0 (off) to 4; from 1 on, every create, execute, attach and close is reported */
	public static void setDebugLevel(int level) {
		debugLevel = level;
	}

	public static int getDebugLevel() {
		return debugLevel;
	}

	public static void addDebugListener(Consumer<String> listener) {
		DEBUG_LISTENERS.add(listener);
	}

	public static void removeDebugListener(Consumer<String> listener) {
		DEBUG_LISTENERS.remove(listener);
	}

	private static void debug(String line) {
		if (debugLevel >= 1) {
			DEBUG_LISTENERS.forEach(listener -> listener.accept(line));
		}
	}
}
