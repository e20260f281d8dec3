/* Stand-in for the display beans library (not available): what a trend channel reads of a history. */
package de.pellerio.acop.displayers.chart;

import java.io.Serializable;

/**
 * The sub index picks the element of a multi-value reading that is trended; the history index
 * picks the history device.
 */
public class HistoryParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int subIndex;
	private int historyIndex;

	public HistoryParameters() {
		this(0, 0);
	}

	public HistoryParameters(int subIndex, int historyIndex) {
		this.subIndex = subIndex;
		this.historyIndex = historyIndex;
	}

	public int getSubIndex() {
		return subIndex;
	}

	public int getHistoryIndex() {
		return historyIndex;
	}

	public void setHistoryIndex(int historyIndex) {
		this.historyIndex = historyIndex;
	}
}
