/* Stand-in for the display beans library (not available): a thread factory for control-system work. */
package de.pellerio.acop.displayers.tools;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads after a prefix, numbered if asked ("AttachFEC-1"), and makes them daemons if
 * asked, so they never keep the program alive.
 */
public class TINEThreadFactory implements ThreadFactory {

	private final String namePrefix;
	private final boolean daemon;
	private final boolean numbered;
	private final AtomicInteger count = new AtomicInteger();

	public TINEThreadFactory(String namePrefix, boolean daemon, boolean numbered) {
		this.namePrefix = namePrefix;
		this.daemon = daemon;
		this.numbered = numbered;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, numbered ? namePrefix + "-" + count.incrementAndGet() : namePrefix);
		thread.setDaemon(daemon);
		return thread;
	}
}
