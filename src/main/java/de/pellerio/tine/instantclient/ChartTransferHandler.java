/*
 * Lets an AcopChart start a drag only while Control is held and some connection parameters exist.
 * When the chart has no parameters of its own, the engine's connection parameters are exported in
 * their place. A drop onto the chart replaces the engine's connection parameters instead of
 * changing the chart's display.
 */
package de.pellerio.tine.instantclient;

import com.cosylab.gui.displayers.DisplayerParameters;

import de.pellerio.acop.displayers.AcopChart;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.displayers.tools.GraphParametersTransferHandler;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.Arrays;

/**
 * 
 * AcopChart dragging handler implementation.
 * Overrides the GraphParametersTransferHandler and adds the console export.
 */
public class ChartTransferHandler extends GraphParametersTransferHandler {
	private static final long serialVersionUID = 1L;
	/**
	 * Gives fallback connection parameters for export and receives the parameters dropped onto the
	 * chart.
	 */
	private final Engine engine;
	
	public ChartTransferHandler(AcopChart comp, boolean reciveEnabled, boolean exportEnabled
			, DataFlavor flavors[], boolean resetFlavors, Engine engine)
	{
		super(comp, reciveEnabled, exportEnabled, flavors, resetFlavors);
		this.engine = engine;
	}
	/**
	 * A drag starts only when the base class sees a drag gesture, Control is down, and connection
	 * parameters exist, either in the exported array or from the engine.
	 */
	protected boolean isMouseDragGesture(MouseEvent e) { 
		AcopGraphParameters[] agp = exportMultipleDisplayerParameters();
		boolean ok = Arrays.stream(agp).anyMatch(p -> p.getConnectionParameters() != null);
		if(!ok) {
			// fall back to the engine's connection parameters for the console export
			ConnectionParameters parameters = engine.getConnectionParameters(true);
			if(parameters != null) {
				ok = true;
			}
		}
		return super.isMouseDragGesture(e) && e.isControlDown() && ok;
	};
	
	protected AcopGraphParameters[] exportMultipleDisplayerParameters() {
		AcopGraphParameters[] parameters = ((AcopChart)displayer).getDisplayerParameters();
		// A non-empty chart array is exported as it is. A null or empty one falls back to the
		// engine, and with no engine parameters the result is an empty array, which leaves
		// isMouseDragGesture false.
		if(parameters != null && parameters.length > 0) {
			return parameters;
		}
		// no chart parameters: export the engine's connection parameters instead
		ConnectionParameters param = engine.getConnectionParameters(true);
		if(param == null) {
			return new AcopGraphParameters[0];
		}
		// Wraps the engine's parameters in a single black trace that copies the chart's draw
		// style, display mode and draw width.
		AcopGraphParameters p = new AcopGraphParameters(param, Color.BLACK, 0, (((AcopChart)displayer).getDrawStyle()), (((AcopChart)displayer).getDisplayMode()), (((AcopChart)displayer).getDrawWidth()), false, 1);
		return new AcopGraphParameters[]{p};
	}
	public boolean setParametersToDisplayer(Object disp,
			DisplayerParameters parameters) throws PropertyVetoException {
		// The argument must be an AcopGraphParameters, or the cast throws a ClassCastException.
		engine.setConnectionParameters(((AcopGraphParameters)parameters).getConnectionParameters());
		return false;
	}
}
