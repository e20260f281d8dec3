/* Stand-in for the control-system client library (not available): the history sources of a property. */
package de.pellerio.tine.histUtils;

/**
 * The central archive and the local history of a property; either may be null.
 */
public class THistorySource {
	private final HstSrc localHistory;
	private final HstSrc centralArchive;

	public THistorySource(HstSrc localHistory, HstSrc centralArchive) {
		this.localHistory = localHistory;
		this.centralArchive = centralArchive;
	}

	public HstSrc getLocalHistory() {
		return localHistory;
	}

	public HstSrc getCentralArchive() {
		return centralArchive;
	}
}
