/*
 * Shows an animated busy indicator with a caption underneath, and draws them only while the panel
 * is busy. The indicator is sized to a third of the panel's smaller side, and its twelve dots are
 * sized by the current scale factor. That sizing is redone on every resize and each time busy is
 * switched on. The AutoScalable annotation names initializeBusyLabel as the scale method, which
 * also stores the factor for later resizes.
 */
package de.pellerio.tine.apps.common;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.painter.BusyPainter;

@AutoScalable(scaleMethodName="initializeBusyLabel")
public class BusyPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JXBusyLabel busyLabel;
	private JLabel busyTextLabel;

	/**
	 * Read by paintChildren: while false, the children stay laid out but are not drawn.
	 */
	private boolean busy = false;
	
	private float scale = 1;
	
	public BusyPanel(){
		initialize();
		initializeConnections();
	}
	
	
	private void initializeConnections(){
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e){
				initializeBusyLabel(scale);
			}
		});
	}
	
	public void setBusy(boolean busy){
		this.busy = busy;
		getBusyLabel().setBusy(busy);			
		if (busy){
			// Deferred with invokeLater so that events already queued, such as a pending resize,
			// are handled before the size is read.
			SwingUtilities.invokeLater(() -> initializeBusyLabel(scale));
		}
	}
	
	private void initialize(){
		setLayout(new GridBagLayout());
		setOpaque(false);

		add(getBusyLabel(), Utilities.gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.BOTH));
		add(getBusyTextLabel(), Utilities.gbc(0, 1, 1, 1, 1, 0.7, GridBagConstraints.NORTH, GridBagConstraints.NONE, 
				10, 0, 0, 0));
	}
	
	/**
	 * Painting children only when busy hides both labels without removing them from the layout.
	 */
	@Override
	protected void paintChildren(Graphics g){
		if (busy){
			super.paintChildren(g);
		}
	}
	
	private JLabel getBusyTextLabel(){
		if (busyTextLabel==null){
			busyTextLabel = new JLabel("Query in Progress. Please Wait...");
			busyTextLabel.setFont(busyTextLabel.getFont().deriveFont(busyTextLabel.getFont().getSize()*1.4f));
			busyTextLabel.setFont(busyTextLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC));
			busyTextLabel.setHorizontalTextPosition(JLabel.CENTER);
			busyTextLabel.setVerticalTextPosition(JLabel.TOP);
			busyTextLabel.setHorizontalAlignment(JLabel.CENTER);
			busyTextLabel.setVerticalAlignment(JLabel.TOP);
		}
		return busyTextLabel;
	}
	
	private JXBusyLabel getBusyLabel(){
		if (busyLabel==null){
			busyLabel = new JXBusyLabel(new Dimension(150,150));
			busyLabel.setVerticalTextPosition(JLabel.BOTTOM);
			busyLabel.setVerticalAlignment(JLabel.BOTTOM);
			busyLabel.setHorizontalAlignment(JLabel.CENTER);
			busyLabel.setOpaque(false);
			// During construction the panel has no size yet, so getSize is 0x0 and the preferred
			// size becomes 0x0 until the first resize. This call does not recurse, because
			// busyLabel is already assigned.
			initializeBusyLabel(scale);
		}
		return busyLabel;
	}

	private void initializeBusyLabel(float scale){
		this.scale = scale;
		Dimension dim = getSize();
		// For example, a 600x450 panel gives min(450, 600)/3 = 150, so the indicator prefers
		// 150x150.
		int min = Math.min(dim.height, dim.width)/3;
		//size the busy label to a third of the panel's smaller dimension
		getBusyLabel().setPreferredSize(new Dimension(min, min));
		BusyPainter painter = getBusyLabel().getBusyPainter();
		// Each of the 12 dots is a circle 20*scale across, so a scale of 1.5 gives 30 px dots.
		Ellipse2D.Double ellipse = new Ellipse2D.Double(0, 0, 20*scale, 20*scale);
		painter.setPointShape(ellipse);
		painter.setPoints(12);
		getBusyLabel().setBusyPainter(painter);
	}
}
