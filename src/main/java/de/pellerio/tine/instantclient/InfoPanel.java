/*
 * Shows and edits the request settings held by an Engine: data size, data type, timeout, property
 * description and a button that toggles the property overload. Edits flow from the text fields and
 * combo box into Engine setters, and Engine property-change events flow back to refresh the same
 * widgets, so the two directions must not feed each other endlessly. Widgets are built lazily by
 * their getters, and the enabled state of the inputs tracks the engine's busy and polling flags.
 */
package de.pellerio.tine.instantclient;

import com.cosylab.gui.components.numberfield.IntegerDocument;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class InfoPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Each widget field stays null until its getter first runs; in compact mode the description
     * field and toggle button are only created when a listener first touches them, and they are
     * never added to the panel.
     */
    private JTextField propertyDescriptionText;
	private JTextField dataSizeInput;
	private JComboBox<String> dataTypeCombo;
	private JTextField timeoutInput;
	private JButton devicePropertyToggleButton;

    private final Engine engine;
    private final boolean compactMode;

    /**
     * The layout is built before the listeners are registered, so every engine event finds its
     * widgets already in place.
     */
    InfoPanel(final Engine engine, final boolean compactMode) {
        this.engine = engine;
        this.compactMode = compactMode;
        this.initialize();
        this.initializeConnections();
    }

    private void initializeConnections() {
        // Propagate to field
        this.engine.addPropertyChangeListener("selectedDataType", PropertyChangeListenerAdapter.s(this.getDataTypeCombo()::setSelectedItem));
        // The text is only replaced when it differs, because setText moves the caret and the caret
        // listener would then post the same size back to the engine.
        this.engine.addPropertyChangeListener("dataSize", PropertyChangeListenerAdapter.i(size -> {
            String s = String.valueOf(size);
            if (!this.getDataSizeInput().getText().equals(s)) {
                this.getDataSizeInput().setText(s);
            }
        }));

        this.engine.addPropertyChangeListener("propertyInfo", PropertyChangeListenerAdapter.p((TPropertyQuery info) -> {
            // For example, with a format of 7 and a tag "  BPM " the field reads "[BPM] " plus the
            // description; with an empty tag, or any other format, it reads a single space plus
            // the description.
            String tag = info.prpTag.trim();
            String pfix = " ";
            // structured properties show their tag in front of the description
            if (info.prpFormat == 7) {
                pfix = tag.length() > 0 ? "[" + tag + "] " : " ";
            }
            this.getPropertyDescriptionText().setText(pfix + info.prpDescription);
            // The toggle is enabled only when the property has more than one overload, and as in
            // the listener below, only while the engine is neither polling nor busy.
            this.getDevicePropertyToggleButton().setEnabled(!this.engine.isPollingProperty() && !this.engine.isBusy()
                    && this.engine.getPropertyInfo().prpNumOverloads > 1);
        }));

        // The same equality check as for the data size keeps the timeout field and its caret
        // listener from echoing values back and forth.
        this.engine.addPropertyChangeListener("timeout", PropertyChangeListenerAdapter.i(timeout -> {
            String s = String.valueOf(timeout);
            if (!this.getTimeoutInput().getText().equals(s)) {
                this.getTimeoutInput().setText(s);
            }
        }));

        // Side effects
        this.engine.addPropertyChangeListener("historySelected",
            PropertyChangeAdapter.condition(
                evt -> (boolean)evt.getNewValue(),
                PropertyChangeListenerAdapter.b(selected -> this.getDevicePropertyToggleButton().setEnabled(this.engine.getPropertyInfo().prpNumOverloads > 1))));

        // Unlike the propertyInfo listener, this one checks for a missing property query before
        // reading the overload count, since busy or polling events can arrive before any property
        // info has been set.
        PropertyChangeListener listener = PropertyChangeListenerAdapter.p(v -> {
            boolean b = !this.engine.isPollingProperty() && !this.engine.isBusy();
            Arrays.asList(this.getDataTypeCombo(), this.getDataSizeInput(), this.getTimeoutInput()).forEach(c -> c.setEnabled(b));
            TPropertyQuery tpq = this.engine.getPropertyInfo();
            this.getDevicePropertyToggleButton().setEnabled(b && tpq != null && tpq.prpNumOverloads > 1);
        });
        this.engine.addPropertyChangeListener("busy", listener);
        this.engine.addPropertyChangeListener("pollingProperty", listener);
    }

	/**
	 * Compact mode adds only the size field and the type combo, with no labels; the full layout
	 * puts each label above its input and adds the description field, the toggle button and the
	 * timeout input.
	 */
	private void initialize() {
        this.setLayout(new GridBagLayout());

        if (this.compactMode) {
            this.add(this.getDataSizeInput(), Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, 0, 0, 10));
            this.add(this.getDataTypeCombo(), Utilities.gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 0, 0, 10));
        } else {
            this.add(new TextLabel("Data Size"), Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 1, 10));
            this.add(this.getDataSizeInput(), Utilities.gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, 0, 0, 10));
            this.add(new TextLabel("Data Type"), Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 1, 10));
            this.add(this.getDataTypeCombo(), Utilities.gbc(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 0, 0, 10));
            JScrollPane scroll = new JScrollPane(this.getPropertyDescriptionText(), ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scroll.setBorder(null);
            this.add(scroll, Utilities.gbc(2, 0, 1, 2, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, 4, 0, 0, 10));
            this.add(this.getDevicePropertyToggleButton(), Utilities.gbc(3, 0, 1, 2, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, 4, 0, 0, 10));
            this.add(new TextLabel("Timeout"), Utilities.gbc(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 1, 0));
            this.add(this.getTimeoutInput(), Utilities.gbc(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, 0, 0, 0));
        }
	}

	/**
	 * The caret listener fires on every edit and caret move; empty or non-numeric text throws
	 * NumberFormatException and is skipped, so the engine keeps its last valid size. The engine
	 * update runs later through invokeLater rather than inside the caret event.
	 */
	private JTextField getDataSizeInput() {
		if (this.dataSizeInput == null) {
			this.dataSizeInput = new JTextField(new IntegerDocument(), "1", 6);
			this.dataSizeInput.setToolTipText("Requested Data Size");
			this.dataSizeInput.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
			this.dataSizeInput.addCaretListener(e -> {
                try {
                    int dataSize = Integer.valueOf(this.dataSizeInput.getText());
                    SwingUtilities.invokeLater(() -> this.engine.setDataSize(dataSize));
                } catch (NumberFormatException ignored) {
                }
            });
		}
		return this.dataSizeInput;
	}

	/**
	 * The item listener is attached before the items are added, so the first item added becomes
	 * selected and that selection reaches the engine. The items are the available formats plus
	 * "DEFAULT", sorted alphabetically, so "DEFAULT" lands in sort order rather than first.
	 */
	private JComboBox<String> getDataTypeCombo() {
		if (this.dataTypeCombo == null) {
			this.dataTypeCombo = new JComboBox<>();
			this.dataTypeCombo.setToolTipText("Select Requested Data Type");
			this.dataTypeCombo.setLightWeightPopupEnabled(false);
			this.dataTypeCombo.addItemListener(ItemListenerAdapter.sel(this.engine::setSelectedDataType));
            List<String> list = new ArrayList<>(Arrays.asList(TFormat.availableFormats));
            list.add("DEFAULT");
            list.stream().sorted().forEach(this.dataTypeCombo::addItem);
		}
		return this.dataTypeCombo;
	}

	/**
	 * The field is read-only and shows "Description" until the first propertyInfo event replaces
	 * it.
	 */
	private JTextField getPropertyDescriptionText() {
		if (this.propertyDescriptionText == null) {
			this.propertyDescriptionText = new JTextField();
			this.propertyDescriptionText.setText("Description");
			this.propertyDescriptionText.setEditable(false);
			this.propertyDescriptionText.setFont(this.propertyDescriptionText.getFont().deriveFont(Font.PLAIN));
		}
		return this.propertyDescriptionText;
	}

	/**
	 * Starts at 1000 and, like the size field, sends each parsed value to the engine through
	 * invokeLater; it catches any exception, not just a failed parse.
	 */
	private JTextField getTimeoutInput() {
		if (this.timeoutInput == null) {
			this.timeoutInput = new JTextField(new IntegerDocument(), "1000", 6);
			this.timeoutInput.setBounds(499, 112, 42, 18);
			this.timeoutInput.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
			this.timeoutInput.addCaretListener(e -> {
                try {
                    int timeout = Integer.valueOf(this.timeoutInput.getText());
                    SwingUtilities.invokeLater(() -> this.engine.setTimeout(timeout));
                } catch (Exception ignored) {
                }
            });
		}
		return this.timeoutInput;
	}

	/**
	 * Each click asks the engine to switch overloads; whether the button is enabled is decided
	 * entirely by the engine listeners above.
	 */
	private JButton getDevicePropertyToggleButton() {
		if (this.devicePropertyToggleButton == null) {
			this.devicePropertyToggleButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowLeft16.gif"));
			this.devicePropertyToggleButton.setToolTipText("Toggle Property Overload");
			this.devicePropertyToggleButton.setMargin(new Insets(2, 9, 2, 9));
			this.devicePropertyToggleButton.addActionListener(e -> this.engine.toggleDeviceProperty());
		}
		return this.devicePropertyToggleButton;
	}

}
