/*
 * Drag-and-drop handler that moves AcopGraphParameters in and out of a component implementing
 * DnDReceiver. The superclass calls the overridden hooks: one to get the parameters to export for
 * a drag, two to turn dropped displayer or connection parameters into graph parameters, and one to
 * apply them to the component. A drag only starts when at least one exported parameter carries
 * connection parameters. On an AbstractChart, Control must also be held.
 */
package de.pellerio.tine.apps.common.util;

import com.cosylab.gui.displayers.DisplayerParameters;
import com.cosylab.gui.util.DisplayerParametersFlavor;
import com.cosylab.gui.util.MultipleDisplayerParametersFlavor;

import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopDisplayerParametersFlavor;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParametersFlavor;
import de.pellerio.acop.displayers.tools.ConnectionParametersFlavor;
import de.pellerio.acop.displayers.tools.GraphParametersTransferHandler;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.beans.AbstractChart;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;

import javax.swing.JComponent;

public class AppTransferHandler extends GraphParametersTransferHandler {

	private static final long serialVersionUID = 1L;

	public AppTransferHandler(DnDReceiver comp) {
		this(comp, true);
	}

	public AppTransferHandler(DnDReceiver comp, boolean dropEnabled) {
		// The receiver must also be a JComponent, or this cast throws ClassCastException.
		super((JComponent) comp, dropEnabled, true,
				new DataFlavor[] {
						AcopGraphParametersFlavor.FLAVOR,
						AcopDisplayerParametersFlavor.FLAVOR,
						// multiple parameters
						MultipleDisplayerParametersFlavor.FLAVOR,
						DisplayerParametersFlavor.FLAVOR, ConnectionParametersFlavor.FLAVOR,
						DataFlavor.stringFlavor },
				true);
	}

	@Override
	protected AcopGraphParameters[] exportMultipleDisplayerParameters() {
		// Casts the inherited displayer to DnDReceiver and asks it for its current parameters;
		// isMouseDragGesture iterates this array.
		return ((DnDReceiver) displayer).exportParameters();
	}

	@Override
	protected AcopGraphParameters convertParameters(AcopDisplayerParameters adp) {
		return new AcopGraphParameters(adp);
	}

	@Override
	protected AcopGraphParameters convertParameters(ConnectionParameters adp) {
		return new AcopGraphParameters(adp);
	}

	public boolean setParametersToDisplayer(Object disp, DisplayerParameters parameters)
			throws PropertyVetoException {
		// Only AcopGraphParameters are applied to the displayer; any other type returns false and
		// leaves it untouched.
		if (parameters instanceof AcopGraphParameters) {
			((DnDReceiver) displayer).importParameters((AcopGraphParameters) parameters);
			return true;
		}
		return false;
	}

	@Override
	protected boolean isMouseDragGesture(MouseEvent e) {
		AcopGraphParameters[] agp = exportMultipleDisplayerParameters();

		boolean ok = false;

		// Null entries are skipped, and an empty array leaves ok false, so no drag can start.
		for (AcopGraphParameters p : agp) {
			if (p != null)
				if (p.getConnectionParameters() != null)
					ok = true;
		}

		// The non-short-circuit & means the superclass gesture check runs even when ok is already
		// false.
		ok = ok & super.isMouseDragGesture(e);

		if (displayer instanceof AbstractChart)
			return e.isControlDown() && ok;
		else
			return ok;
	}

}
