package de.pellerio.tine.apps.common.beans;

import java.util.EventListener;

/**
 * The interface for the listener that wants to receive {@link ChartMouseEvent}s.
 */
public interface ChartMouseListener extends EventListener {

	/**
	 * Signals that the mouse has been clicked on a chart.
	 * 
	 * @param event Information about the event.
	 */
	void chartMouseClicked(ChartMouseEvent event);

	/**
	 * Signals that the chart has been zoomed.
	 * 
	 * @param event Information about the event.
	 */
	void chartZoomed(ChartMouseEvent event);

	/**
	 * Signals that the mouse has been moved on a chart.
	 * 
	 * @param event Information about the event.
	 */
	void chartMouseMoved(ChartMouseEvent event);

	/**
	 * Signals that a mouse-drag has occurred on a chart.
	 * 
	 * @param event Information about the event.
	 */
	default void chartMouseDragged(ChartMouseEvent event) {
	}

	/**
	 * Signals that the mouse button has been pressed (but not yet released)
	 * on a chart.
	 * 
	 * @param event Information about the event.
	 */
	default void chartMousePressed(ChartMouseEvent event) {
	}

}
