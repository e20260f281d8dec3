/* Stand-in for the Cosylab widget library (not available): a transfer handler that is its own transferable. */
package com.cosylab.gui.components.util;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler whose subclass supplies the flavors and the data; the handler itself is the
 * transferable it exports. Dropping onto the hooked component is not offered: no caller receives.
 */
public abstract class CosyTransferHandler extends TransferHandler implements Transferable {

	private static final long serialVersionUID = 1L;

	private boolean exportEnabled;

	/**
	 * @param receiveEnabled not used, dropping is not offered
	 * @param exportEnabled whether dragging out of the component copies the data
	 */
	public CosyTransferHandler(boolean receiveEnabled, boolean exportEnabled) {
		this.exportEnabled = exportEnabled;
	}

	/**
	 * Installs this handler on the component. With export the component also gets a drag gesture,
	 * because components such as JLabel have none of their own.
	 */
	public void hookTransferHandler(JComponent component, boolean receiveEnabled, boolean exportEnabled) {
		this.exportEnabled = exportEnabled;
		component.setTransferHandler(this);
		if (exportEnabled) {
			MouseAdapter dragStarter = new MouseAdapter() {
				private Point pressedAt;

				@Override
				public void mousePressed(MouseEvent e) {
					pressedAt = e.getPoint();
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					pressedAt = null;
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (pressedAt != null && pressedAt.distance(e.getPoint()) > DragSource.getDragThreshold()) {
						pressedAt = null;
						exportAsDrag(component, e, COPY);
					}
				}
			};
			component.addMouseListener(dragStarter);
			component.addMouseMotionListener(dragStarter);
		}
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor supported : getTransferDataFlavors()) {
			if (supported.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getSourceActions(JComponent component) {
		return exportEnabled ? COPY : NONE;
	}

	@Override
	protected Transferable createTransferable(JComponent component) {
		return this;
	}

}
