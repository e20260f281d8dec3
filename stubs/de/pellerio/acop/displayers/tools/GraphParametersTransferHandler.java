/* Stand-in for the display beans library (not available): drag and drop of connections on a displayer. */
package de.pellerio.acop.displayers.tools;

import com.cosylab.gui.displayers.DisplayerParameters;
import com.cosylab.gui.util.MultipleDisplayerParametersFlavor;

import de.pellerio.acop.displayers.AcopChart;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Installs itself on a displayer. A drop turns whatever arrives (graph or displayer parameters, an
 * array of them, connection parameters or an address text "TINE/ctx/srv/dev/prop") into
 * {@link AcopGraphParameters} and hands each to {@link #setParametersToDisplayer}. A drag offers
 * {@link #exportMultipleDisplayerParameters()} in the handler's flavors, the address as text too.
 */
public class GraphParametersTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	private static final DataFlavor[] DEFAULT_FLAVORS = { AcopGraphParametersFlavor.FLAVOR,
			MultipleDisplayerParametersFlavor.FLAVOR, AcopDisplayerParametersFlavor.FLAVOR,
			ConnectionParametersFlavor.FLAVOR, DataFlavor.stringFlavor };

	protected Object displayer;
	private final boolean receiveEnabled;
	private final boolean exportEnabled;
	private final DataFlavor[] flavors;
	private Point pressPoint;

	/**
	 * With resetFlavors the handler uses exactly the given flavors (in order of preference), else
	 * the default ones followed by the given ones.
	 */
	public GraphParametersTransferHandler(JComponent displayer, boolean receiveEnabled, boolean exportEnabled,
			DataFlavor[] flavors, boolean resetFlavors) {
		this.displayer = displayer;
		this.receiveEnabled = receiveEnabled;
		this.exportEnabled = exportEnabled;
		if (resetFlavors) {
			this.flavors = flavors.clone();
		} else {
			Set<DataFlavor> all = new LinkedHashSet<DataFlavor>(Arrays.asList(DEFAULT_FLAVORS));
			all.addAll(Arrays.asList(flavors));
			this.flavors = all.toArray(new DataFlavor[all.size()]);
		}
		displayer.setTransferHandler(this);
		if (exportEnabled) {
			DragStarter starter = new DragStarter();
			displayer.addMouseListener(starter);
			displayer.addMouseMotionListener(starter);
		}
	}

	/**
	 * A component has no drag gesture of its own, so a press and drag on it starts the export.
	 */
	private class DragStarter extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			pressPoint = e.getPoint();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			pressPoint = null;
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (isMouseDragGesture(e)) {
				pressPoint = null;
				exportAsDrag((JComponent) e.getSource(), e, COPY);
			}
		}
	}

	/**
	 * A left-button drag beyond the platform's drag threshold from where the button was pressed.
	 */
	protected boolean isMouseDragGesture(MouseEvent e) {
		return SwingUtilities.isLeftMouseButton(e) && pressPoint != null
				&& pressPoint.distance(e.getPoint()) > DragSource.getDragThreshold();
	}

	/**
	 * The chart's parameters; never null.
	 */
	protected AcopGraphParameters[] exportMultipleDisplayerParameters() {
		if (displayer instanceof AcopChart) {
			AcopGraphParameters[] parameters = ((AcopChart) displayer).getDisplayerParameters();
			if (parameters != null) {
				return parameters;
			}
		}
		return new AcopGraphParameters[0];
	}

	protected AcopGraphParameters convertParameters(AcopDisplayerParameters parameters) {
		return new AcopGraphParameters(parameters);
	}

	protected AcopGraphParameters convertParameters(ConnectionParameters parameters) {
		return new AcopGraphParameters(parameters);
	}

	/**
	 * Applies dropped parameters to the displayer; this base knows no displayer to apply them to,
	 * subclasses do. Returns whether they were applied.
	 */
	public boolean setParametersToDisplayer(Object displayer, DisplayerParameters parameters)
			throws PropertyVetoException {
		return false;
	}

	@Override
	public int getSourceActions(JComponent component) {
		return exportEnabled ? COPY : NONE;
	}

	@Override
	protected Transferable createTransferable(JComponent component) {
		AcopGraphParameters[] parameters = exportMultipleDisplayerParameters();
		if (parameters.length == 0) {
			return null;
		}
		return new ParametersTransferable(parameters);
	}

	/**
	 * Offers the exported parameters in those of the handler's flavors that can carry them.
	 */
	private class ParametersTransferable implements Transferable {

		private final AcopGraphParameters[] parameters;
		private final ConnectionParameters connection;

		ParametersTransferable(AcopGraphParameters[] parameters) {
			this.parameters = parameters;
			this.connection = Arrays.stream(parameters).map(AcopGraphParameters::getConnectionParameters)
					.filter(c -> c != null).findFirst().orElse(null);
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return Arrays.stream(flavors).filter(this::isDataFlavorSupported).toArray(DataFlavor[]::new);
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if (flavor.equals(ConnectionParametersFlavor.FLAVOR) || flavor.equals(DataFlavor.stringFlavor)) {
				return connection != null;
			}
			return flavor.equals(AcopGraphParametersFlavor.FLAVOR) || flavor.equals(AcopDisplayerParametersFlavor.FLAVOR)
					|| flavor.equals(MultipleDisplayerParametersFlavor.FLAVOR);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			if (flavor.equals(MultipleDisplayerParametersFlavor.FLAVOR)) {
				return Arrays.copyOf(parameters, parameters.length, DisplayerParameters[].class);
			}
			if (flavor.equals(ConnectionParametersFlavor.FLAVOR)) {
				return connection;
			}
			if (flavor.equals(DataFlavor.stringFlavor)) {
				return connection.toString();
			}
			return parameters[0];
		}
	}

	@Override
	public boolean canImport(TransferSupport support) {
		if (!receiveEnabled || firstSupportedFlavor(support) == null) {
			return false;
		}
		if (support.isDrop() && (support.getSourceDropActions() & COPY) != 0) {
			support.setDropAction(COPY);
		}
		return true;
	}

	private DataFlavor firstSupportedFlavor(TransferSupport support) {
		for (DataFlavor flavor : flavors) {
			if (support.isDataFlavorSupported(flavor)) {
				return flavor;
			}
		}
		return null;
	}

	/**
	 * Takes the first offered flavor in the order of preference.
	 */
	@Override
	public boolean importData(TransferSupport support) {
		if (!canImport(support)) {
			return false;
		}
		try {
			Object data = support.getTransferable().getTransferData(firstSupportedFlavor(support));
			List<AcopGraphParameters> parameters = toGraphParameters(data);
			for (AcopGraphParameters p : parameters) {
				setParametersToDisplayer(displayer, p);
			}
			return !parameters.isEmpty();
		} catch (UnsupportedFlavorException | IOException | PropertyVetoException
				| IllegalArgumentException e) {
			return false;
		}
	}

	private List<AcopGraphParameters> toGraphParameters(Object data) {
		List<AcopGraphParameters> parameters = new ArrayList<AcopGraphParameters>();
		if (data instanceof Object[]) {
			for (Object element : (Object[]) data) {
				parameters.addAll(toGraphParameters(element));
			}
		} else if (data instanceof AcopGraphParameters) {
			parameters.add((AcopGraphParameters) data);
		} else if (data instanceof AcopDisplayerParameters) {
			parameters.add(convertParameters((AcopDisplayerParameters) data));
		} else if (data instanceof ConnectionParameters) {
			parameters.add(convertParameters((ConnectionParameters) data));
		} else if (data instanceof String) {
			parameters.add(convertParameters(new ConnectionParameters((String) data)));
		}
		return parameters;
	}
}
