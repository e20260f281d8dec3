/*
 * Adapts one MouseEvent consumer to one kind of mouse action, chosen by a static factory: press,
 * release, popup trigger, click or double click. The factory decides which of three consumer slots
 * is filled, sets two mode flags and a button mask, and the overridden handlers check these to
 * decide whether to forward an event.
 */
package de.pellerio.tine.apps.common.function;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class MouseClickAdapter extends MouseAdapter {
	
	private static final int LEFT =		0x01;
	private static final int MIDDLE =	0x02;
	private static final int RIGHT =	0x04;
	/**
	 * Mask with all three buttons set; factories that do not restrict the button pass this, so a
	 * left, middle or right press passes the checks.
	 */
	private static final int ANY =		LEFT | MIDDLE | RIGHT;

	private final Optional<Consumer<MouseEvent>> click;
	private final Optional<Consumer<MouseEvent>> press;
	private final Optional<Consumer<MouseEvent>> release;
	private final boolean doubleClick;
	private final boolean popupTrigger;
	private final int mask; 
	
	public static MouseListener press(Consumer<MouseEvent> consumer) {
		return new MouseClickAdapter(null, consumer, null, false, false,ANY);		
	}
	
	public static MouseListener lpress(Consumer<MouseEvent> consumer) {
		return new MouseClickAdapter(null, consumer, null, false, false,LEFT);		
	}
	
	public static MouseListener rpress(Consumer<MouseEvent> consumer) {
		return new MouseClickAdapter(null, consumer, null, false, false,RIGHT);		
	}
	
	public static MouseListener release( Consumer<MouseEvent> consumer) {
		return new MouseClickAdapter(null, null, consumer, false, false, ANY);		
		
	}

	public static MouseListener  popup( Consumer<MouseEvent> consumer) {
		// Popup mode keeps the consumer in the release slot, and both mousePressed and
		// mouseReleased forward to it when the event is a popup trigger, because platforms differ
		// in which of the two carries the trigger.
		return new MouseClickAdapter(null, null, consumer, false, true, ANY);		
		
	}

	public static MouseListener click( Consumer<MouseEvent> consumer) {
		return new MouseClickAdapter(consumer, null, null, false, false, ANY);
		
	}

	public static MouseListener doubleClick( Consumer<MouseEvent> consumer) {
		return new MouseClickAdapter(consumer, null, null, true, false, ANY);		
		
	}

	private MouseClickAdapter(Consumer<MouseEvent> click, Consumer<MouseEvent> press, Consumer<MouseEvent> release, boolean doubleClick, boolean popupTrigger, int mask) {
		this.click = Optional.ofNullable(click);
		this.press = Optional.ofNullable(press);
		this.release = Optional.ofNullable(release);
		this.doubleClick = doubleClick;
		this.popupTrigger = popupTrigger;
		this.mask = mask;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		if (click.isPresent()) {
			if (doubleClick) {
				// In double-click mode only a click count of exactly two is forwarded, so a triple
				// click, which arrives with count three, is skipped.
				if (e.getClickCount() == 2) {
					click.get().accept(e);
				}
			}
			else {
				click.get().accept(e);
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (popupTrigger) {
			if (! e.isPopupTrigger()) {
				return;
			}
			// In popup mode the button mask is not checked.
			release.ifPresent(p -> p.accept(e));
		}
		else if ((mask & LEFT) == LEFT && SwingUtilities.isLeftMouseButton(e)) {
			press.ifPresent(p -> p.accept(e));
		}
		else if ((mask & RIGHT) == RIGHT &&SwingUtilities.isRightMouseButton(e)) {
			press.ifPresent(p -> p.accept(e));
		}
		else if ((mask & MIDDLE) == MIDDLE && SwingUtilities.isMiddleMouseButton(e)) {
			press.ifPresent(p -> p.accept(e));
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (popupTrigger && ! e.isPopupTrigger()) {
			return;
		}
		release.ifPresent(p -> p.accept(e));
	}
}
