/*
 * Asks the user for an interpolation type and a time raster in a modal dialog. The defaults are
 * Polyline, all available timestamps, and 1000 points in a disabled field. The caller shows the
 * dialog, which blocks until OK or Cancel disposes it. The caller then checks isOkPressed before
 * reading getInterpolationType and getNumberOfPoints. setVisible clears okPressed before showing,
 * so an OK from an earlier session does not carry over.
 */
package de.pellerio.tine.apps.common;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.IntegerDocument;

import de.pellerio.tine.apps.common.util.Interpolation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

@AutoScalable
public class InterpolationDialog extends JDialog{
	private static final long serialVersionUID = -66801754681699204L;
	
	private JRadioButton barlineButton;
	private JRadioButton polylineButton;

	private JRadioButton channelUnionButton;
	private JRadioButton fixedRasterButton;
	private JTextField numberOfPointsField;
	
	/**
	 * Set only by the OK and Cancel buttons, so closing the window from its title bar leaves it
	 * false.
	 */
	private boolean okPressed = false;
	
	public InterpolationDialog(Window owner) {
		super(owner);
		setContentPane(getContent());
		// Being modal, setVisible(true) does not return until the dialog is disposed.
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Interpolation Settings");
		pack();
		// Widens the packed width by half, for example 300 px to 450 px, and keeps the height.
		setSize((int)(getSize().width*1.5), getSize().height);
		setLocationRelativeTo(owner);
		setResizable(false);
	}
	
	private JPanel getContent(){
		JPanel typePanel = new JPanel(new GridLayout(2, 1));
		
		barlineButton = new JRadioButton("Barline");
		polylineButton = new JRadioButton("Polyline");

		ButtonGroup bg = new ButtonGroup();
		bg.add(barlineButton);
		bg.add(polylineButton);
		
		polylineButton.setSelected(true);
		
		typePanel.add(barlineButton);
		typePanel.add(polylineButton);
		
		typePanel.setBorder(BorderFactory.createTitledBorder("Interpolation Type"));

		JPanel rasterPanel = new JPanel(new GridBagLayout());

		channelUnionButton = new JRadioButton("All Available Timestamps");
		fixedRasterButton = new JRadioButton("Fixed Raster");
		numberOfPointsField = new JTextField();
		numberOfPointsField.setDocument(new IntegerDocument());
		
		// The listener fires on both selection and deselection, so the field is enabled exactly
		// while Fixed Raster is selected.
		fixedRasterButton.addItemListener(e -> numberOfPointsField.setEnabled(e.getStateChange()==ItemEvent.SELECTED));
		
		// A second, independent group, so the type choice and the raster choice do not exclude
		// each other.
		bg = new ButtonGroup();
		bg.add(channelUnionButton);
		bg.add(fixedRasterButton);
		
		channelUnionButton.setSelected(true);
		
		// Selecting channelUnionButton does not fire the Fixed Raster listener, so the field has
		// to be disabled explicitly here.
		numberOfPointsField.setEnabled(false);
		numberOfPointsField.setText("1000");

		rasterPanel.add(channelUnionButton, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		rasterPanel.add(fixedRasterButton, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 1), 0, 0));
		rasterPanel.add(new JLabel("Number Of Points"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 1, 1, 5), 0, 0));
		rasterPanel.add(numberOfPointsField, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
	
		rasterPanel.setBorder(BorderFactory.createTitledBorder("Time Raster"));
		
		JPanel panel = new JPanel(new GridBagLayout());
		
		panel.add(typePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 3, 5), 0, 0));
		panel.add(rasterPanel, new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(7, 0, 3, 5), 0, 0));
		
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e ->{
			// The flag is set before dispose, so the value is in place when the blocked setVisible
			// call returns.
			okPressed = true;
			dispose();
		});
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e ->{
			okPressed = false;
			dispose();
		});
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		panel.add(buttonPanel, new GridBagConstraints(0, 1, 2, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		
		return panel;
	}
	
	@Override
	public void setVisible(boolean b){
		// Cleared before the blocking super call, so isOkPressed reflects only the session that is
		// about to start.
		okPressed = false;
		super.setVisible(b);
	}
	
	public boolean isOkPressed() {
		return okPressed;
	}

	public Interpolation.InterpolationType getInterpolationType(){
		// Barline only when its button is selected; any other state means polyline.
		return barlineButton.isSelected() ? Interpolation.InterpolationType.BARLINE : Interpolation.InterpolationType.POLYLINE;
	}
	
	public int getNumberOfPoints(){
		// -1 means no fixed raster, so all available timestamps are used; so does a point count
		// that is not a number, e.g. an empty field.
		try {
			// For example, Fixed Raster with "250" gives 250, and a parsed value such as 0 is
			// returned unchanged.
			return fixedRasterButton.isSelected() ? Integer.parseInt(numberOfPointsField.getText()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
