/* Stand-in for the display beans library (not available): a chart trace and what it is connected to. */
package de.pellerio.acop.displayers.tools;

import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Color;

/**
 * The connection of one chart trace with the way it is drawn, so that a drop can show it alike.
 */
public class AcopGraphParameters extends AcopDisplayerParameters {

	private static final long serialVersionUID = 1L;

	private final Color color;
	private final int trendLength;
	private final int drawStyle;
	private final int displayMode;
	private final int drawWidth;
	private final boolean secondaryYAxis;
	private final int fftMode;

	public AcopGraphParameters(ConnectionParameters connectionParameters, Color color, int trendLength,
			int drawStyle, int displayMode, int drawWidth, boolean secondaryYAxis, int fftMode) {
		super(connectionParameters);
		this.color = color;
		this.trendLength = trendLength;
		this.drawStyle = drawStyle;
		this.displayMode = displayMode;
		this.drawWidth = drawWidth;
		this.secondaryYAxis = secondaryYAxis;
		this.fftMode = fftMode;
	}

	/**
	 * Black, polyline, width 1 for a bare connection.
	 */
	public AcopGraphParameters(ConnectionParameters connectionParameters) {
		this(connectionParameters, Color.BLACK, 0, 0, 0, 1, false, 1);
	}

	public AcopGraphParameters(AcopDisplayerParameters parameters) {
		this(parameters.getConnectionParameters());
	}

	@Override
	public String toString() {
		return getConnectionParameters() + " [color=" + color + ", trendLength=" + trendLength + ", drawStyle="
				+ drawStyle + ", displayMode=" + displayMode + ", drawWidth=" + drawWidth + ", secondaryYAxis="
				+ secondaryYAxis + ", fftMode=" + fftMode + "]";
	}
}
