/*
 * Forwards only window-closed or window-closing events to a consumer and ignores all other window
 * events. Each factory fills exactly one of the two slots, so a listener reacts to only one of
 * these events.
 */
package de.pellerio.tine.apps.common.function;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Optional;
import java.util.function.Consumer;

public class WindowCloseAdapter extends WindowAdapter {

	private final Optional<Consumer<WindowEvent>> closed;
	private final Optional<Consumer<WindowEvent>> closing;
	
	public static WindowListener closed(Consumer<WindowEvent> listener) {
		return new WindowCloseAdapter(listener, null);
	}

	public static WindowListener closing(Consumer<WindowEvent> listener) {
		return new WindowCloseAdapter(null, listener);
	}

	private WindowCloseAdapter(Consumer<WindowEvent> closed, Consumer<WindowEvent> closing) {
		this.closed = Optional.ofNullable(closed);
		this.closing = Optional.ofNullable(closing);
	}

	@Override
	public void windowClosed(WindowEvent e) {
		closed.ifPresent(c -> c.accept(e));
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Closing fires when the user asks to close the window, before it is gone; closed fires
		// after the window is disposed.
		closing.ifPresent(c -> c.accept(e));
	}
}
