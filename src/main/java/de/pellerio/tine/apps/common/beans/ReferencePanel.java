package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.RunnerHelper;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Reference panel offering buttons to save reference, show reference and subtract reference, as well as showing reference acquisition time
 * 
 *
 */
public class ReferencePanel extends JPanel implements PropertyChangeListener{

	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Buttons, checkboxes and labels
	 */
	private JButton saveReferenceButton;
	private JCheckBox displayRefCheckBox, subtractRefCheckBox;
	private JLabel referenceLabel;

	/**
	 * Display and substract flags
	 */
	private boolean display, subtract;

	/**
	 * Bean main channel
	 */
	private ArrayChannel channel;

	/**
	 * If channel has reference values
	 */
	private boolean hasValues;

	/**
	 * Flag forcing reference components to be displayed
	 */
	private boolean forceHasReference;

	/**
	 * Creates new panel and shows frame for testing
	 * @param args not used
	 */
	public static void main(String[] args) {
		ReferencePanel p = new ReferencePanel();
		RunnerHelper.runComponent(p, 300, 300);
	}

	/**
	 * Creates new panel and initializes GUI
	 */
	public ReferencePanel() {
		initialize();
	}

	/**
	 * Creates GUI components
	 */
	private void initialize() {
		setLayout(new GridBagLayout());

		displayRefCheckBox = new JCheckBox("Display Ref");
		displayRefCheckBox.addItemListener(e -> 
			setDisplayReference(displayRefCheckBox.isSelected()));
		displayRefCheckBox.setToolTipText("Displays Reference Value");

		subtractRefCheckBox = new JCheckBox("Sub Ref");
		subtractRefCheckBox.addItemListener(e -> 
			setSubtractReference(subtractRefCheckBox.isSelected()));
		subtractRefCheckBox.setToolTipText("Subtracts Reference Value from Current Value");


		add(displayRefCheckBox, Utilities.gbc(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2,4,0,4));

		add(subtractRefCheckBox, Utilities.gbc(0, 1,2,1,0.0,0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,2,4,2,4));

		saveReferenceButton = new JButton("Save Ref");
		saveReferenceButton.addActionListener(e -> {
			// Requires a channel. With none set, the panel starts disabled, as setChannel(null) leaves it.
			channel.grabArrayReferenceValues();
		});
		saveReferenceButton.setToolTipText("Save Reference Value");

		add(saveReferenceButton,Utilities.gbc(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, 2,2,2,4));

		referenceLabel = new JLabel();
		referenceLabel.setText("Ref: ");
		referenceLabel.setBackground(getBackground());

		add(referenceLabel,Utilities.gbc(0, 3, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,2,6,4,4));

		setEnabled(false);
	}

	/**
	 * Sets channel to be displayed as main by this panel
	 * @param c channel
	 * @param forceHasReference force to display channel's reference
	 */
	public void setChannel(ArrayChannel c, boolean forceHasReference) {
		// Stored first because the setEnabled call below reads it.
		this.forceHasReference = forceHasReference;
		if (channel!=null) {
			channel.removePropertyChangeListener("arrayReferenceTimestamp", this);
			channel.removePropertyChangeListener("arrayReferenceValues", this);
		}
		ArrayChannel oldChannel = channel;
		channel = c;
		if (c!=null) {
			channel.addPropertyChangeListener("arrayReferenceTimestamp", this);
			channel.addPropertyChangeListener("arrayReferenceValues", this);
			setEnabled(true);
			// A reference counts only when it is non-empty and as long as the current data, e.g.
			// 100 reference values for 100 points but not for 50.
			hasValues = channel.getArrayReferenceValues()!=null && channel.getArrayReferenceValues().length==channel.getArrayData().length && channel.getArrayReferenceValues().length!=0;
			// forceHasReference enables the checkboxes even without a matching reference.
			displayRefCheckBox.setEnabled(isEnabled() && (hasValues || forceHasReference));
			subtractRefCheckBox.setEnabled(isEnabled() && (hasValues || forceHasReference));
			referenceLabel.setEnabled(isEnabled() && (hasValues));
			// When forced, the label text and the checkbox selections are left untouched.
			if (!forceHasReference) {
				if (hasValues) {
					setReferenceLabel("Ref: "+Utilities.format(new Date(channel.getArrayReferenceTimestamp())));
				}else {
					setReferenceLabel("Ref: ");
					// Clearing a checkbox fires its item listener, which resets the flag and fires
					// the matching property change.
					displayRefCheckBox.setSelected(false);
					subtractRefCheckBox.setSelected(false);
				}
			}
		} else {
			hasValues = false;
			setEnabled(false);
			setReferenceLabel("Ref: ");
		}
		firePropertyChange("channel", oldChannel,channel);
	}

	/**
	 * Returns channel owned by this panel
	 * @return channel
	 */
	public ArrayChannel getChannel() {
		return channel;
	}

	/**
	 * Handles reference timestamp and reference value changes for owned channel
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		String name = evt.getPropertyName();

		if ("arrayReferenceTimestamp".equals(name)) {
			// The timestamp is read as milliseconds since the epoch.
			setReferenceLabel("Ref: "+Utilities.format(new Date(channel.getArrayReferenceTimestamp())));
		} else if ("arrayReferenceValues".equals(name)) {
			// This is the same rule as in setChannel, applied again when the reference values
			// change.
			hasValues = channel.getArrayReferenceValues()!=null && channel.getArrayReferenceValues().length==channel.getArrayData().length && channel.getArrayReferenceValues().length!=0;
			displayRefCheckBox.setEnabled(isEnabled() && (hasValues || forceHasReference));
			subtractRefCheckBox.setEnabled(isEnabled() && (hasValues || forceHasReference));
			referenceLabel.setEnabled(isEnabled() && (hasValues || forceHasReference));
		}

	}

	/**
	 * Sets enabled all controls
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Checkboxes also need a reference or forceHasReference; the save button depends only on
		// enabled.
		displayRefCheckBox.setEnabled(enabled && (hasValues || forceHasReference));
		subtractRefCheckBox.setEnabled(enabled && (hasValues || forceHasReference) );
		saveReferenceButton.setEnabled(enabled);
		referenceLabel.setEnabled(enabled && (hasValues || forceHasReference));
	}

	/**
	 * Sets display reference flag
	 * @param display display reference flag
	 */
	public void setDisplayReference(boolean display) {
		// The early return ends the loop where setSelected fires the item listener, which calls
		// this method again with the same value.
		if (this.display==display) return;
		boolean oldDisplay = this.display;
		this.display = display;
		displayRefCheckBox.setSelected(display);
		firePropertyChange("displayReference", oldDisplay, display);
	}


	/**
	 * Returns display reference flag
	 * @return display reference flag
	 */
	public boolean isDisplayReference() {
		// This reads the checkbox, which the setter and the item listener keep equal to the field.
		return displayRefCheckBox.isSelected();
	}


	/**
	 * The state set here is overwritten by later setEnabled, setChannel or reference value
	 * changes.
	 */
	public void setSubtractReferenceEnabled(boolean enabled) {
		if (enabled==subtractRefCheckBox.isEnabled()) return;
		boolean oldEnabled = subtractRefCheckBox.isEnabled();
		subtractRefCheckBox.setEnabled(enabled);
		firePropertyChange("subtractReferenceEnabled", oldEnabled, enabled);
	}

	public boolean isSubtractReferenceEnabled() {
		return subtractRefCheckBox.isEnabled();
	}

	/**
	 * Sets subtract reference flag
	 * @param subtract subtract reference flag
	 */
	public void setSubtractReference(boolean subtract) {
		// The early return ends the loop through the checkbox's item listener.
		if (this.subtract==subtract) return;
		boolean oldSubtract = this.subtract;
		this.subtract = subtract;
		subtractRefCheckBox.setSelected(subtract);
		firePropertyChange("subtractReference", oldSubtract, subtract);
	}

	/**
	 * Returns subtract reference flag
	 * @return subtract reference
	 */
	public boolean isSubtractReference() {
		return subtractRefCheckBox.isSelected();
	}

	/**
	 * Sets reference label text
	 * @param label reference label text
	 */
	private void setReferenceLabel(String label) {
		// Component.firePropertyChange sends nothing when the old and new text are equal.
		String oldLabel =  referenceLabel.getText();
		referenceLabel.setText(label);
		firePropertyChange("referenceLabel", oldLabel, label);
	}

	/**
	 * Gets reference label text
	 * @return reference label text
	 */
	public String getReferenceLabel() {
		return referenceLabel.getText();
	}

}
