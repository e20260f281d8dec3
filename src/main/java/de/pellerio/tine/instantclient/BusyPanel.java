package de.pellerio.tine.instantclient;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.painter.BusyPainter;

/**
 * This class shows a loading animation during long requests to the InstantClient
 */
public class BusyPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JXBusyLabel busyLabel;

	private JLabel busyTextLabel;

	private Engine engine;

	/**
	 * Creates the busy panel
	 * @param engine the instant client engine that gives feedback on its current load
	 */
	public BusyPanel(Engine engine) {
		this.engine = engine;
		initialize();
		initializeConnections();
	}

	/**
	 * Initialize the connections/listeners
	 */
	private void initializeConnections() {
		engine.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				String propertyName = evt.getPropertyName();
				if ("busy".equals(propertyName)) {
					// This reads the engine's current busy state instead of the event's new value.
					getBusyLabel().setBusy(BusyPanel.this.engine.isBusy());
				}
			}
		});
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Each resize recomputes the animation size so it stays in proportion to the
				// panel.
				initializeBusyLabel();
			}
		});
	}

	/**
	 * Initialize the GUI components
	 */
	private void initialize() {
		setLayout(new GridBagLayout());
		setOpaque(false);
		add(getBusyLabel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// The smaller vertical weight gives the text row less of the spare height than the
		// animation row.
		add(getBusyTextLabel(), new GridBagConstraints(0, 1, 1, 1, 1.0, .7, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
	}

	/*
	 * @see javax.swing.JComponent#paintChildren(java.awt.Graphics)
	 */
	@Override
	protected void paintChildren(Graphics g) {
		// Children are painted only while the engine reports busy. Because the panel is not
		// opaque, it draws nothing at all when idle.
		if (engine.isBusy()) {
			super.paintChildren(g);
		}
	}

	/**
	 * @return the textual counterpart of the busy label
	 */
	private JLabel getBusyTextLabel() {
		if (busyTextLabel == null) {
			busyTextLabel = new JLabel("Query in Progress. Please Wait...");
			busyTextLabel.setFont(busyTextLabel.getFont().deriveFont(15.0f));
			busyTextLabel.setFont(busyTextLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC));
			busyTextLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			busyTextLabel.setVerticalTextPosition(SwingConstants.TOP);
			busyTextLabel.setHorizontalAlignment(SwingConstants.CENTER);
			busyTextLabel.setVerticalAlignment(SwingConstants.TOP);
		}
		return busyTextLabel;
	}

	/**
	 * @return the label with the animation that shows when the client is busy
	 */
	private JXBusyLabel getBusyLabel() {
		if (busyLabel == null) {
			busyLabel = new JXBusyLabel(new Dimension(150, 150));
			busyLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
			busyLabel.setVerticalAlignment(SwingConstants.BOTTOM);
			busyLabel.setHorizontalAlignment(SwingConstants.CENTER);
			busyLabel.setOpaque(false);
			// This does not recurse, because busyLabel is already assigned above. The panel has no
			// size yet, so the animation's preferred size starts at 0x0 until the first resize.
			initializeBusyLabel();
		}
		return busyLabel;
	}

	/**
	 * Initialize the animation within the busy label, to prevent it from being too large
	 */
	private void initializeBusyLabel() {
		Dimension dim = getSize();
		// The animation takes a third of the panel's shorter side. For example, a 600x450 panel
		// gives 150x150.
		final int min = Math.min(dim.height, dim.width) / 3;
		getBusyLabel().setPreferredSize(new Dimension(min, min));
		BusyPainter painter = getBusyLabel().getBusyPainter();
		Ellipse2D.Double ellipse = new Ellipse2D.Double(0, 0, 20, 20);
		painter.setPointShape(ellipse);
		painter.setPoints(12);
		getBusyLabel().setBusyPainter(painter);
	}
}
