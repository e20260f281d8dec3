/* Stand-in for the display beans library (not available): the Acop chart as a displayer bean. */
package de.pellerio.acop.displayers;

import de.pellerio.acop.chart.Acop;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;

/**
 * The chart as a displayer that drag and drop can ask for what it shows.
 */
public class AcopChart extends Acop {

	private static final long serialVersionUID = 1L;

	/**
	 * This chart is drawn on by its owner and connected to nothing, so it has no parameters.
	 */
	public AcopGraphParameters[] getDisplayerParameters() {
		return new AcopGraphParameters[0];
	}
}
