/* Stand-in for the control-system client library (not available): one source of history data. */
package de.pellerio.tine.histUtils;

/**
 * A history source: whether it is the default one, and how many points it holds.
 */
public class HstSrc {
	private final boolean isDefault;
	private final int numberOfPoints;

	public HstSrc(boolean isDefault, int numberOfPoints) {
		this.isDefault = isDefault;
		this.numberOfPoints = numberOfPoints;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public int getNumberOfPoints() {
		return numberOfPoints;
	}
}
