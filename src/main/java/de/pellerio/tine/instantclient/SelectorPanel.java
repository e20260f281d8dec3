/*
 * Builds the Swing panel where a user picks an address level by level: context, server, subsystem,
 * device and property. Each pick goes to the Engine, through rememberSelection, setSelected… and
 * reselect… calls. The Engine's property-change events flow back to fill and select the combo
 * boxes. While such an event is handled, the updatingFromSelector flag is raised so the property
 * combo's action listener ignores changes it did not cause. Components are built lazily by their
 * getters, so initialize and initializeConnections can ask for them in any order. The property
 * combo can also swap its list for "decorated" properties when the typed text contains a dot.
 */
package de.pellerio.tine.instantclient;

import com.cosylab.gui.components.util.CosyTransferHandler;
import com.cosylab.gui.components.util.IconHelper;

import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

public class SelectorPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Editable, auto-completing combo used for the context, server, subsystem and device levels;
	 * both the Enter key and the popup closing push the shown item to the engine.
	 */
	private static class Combo extends JComboBox<String> {

		private static final long serialVersionUID = -5193396471270890796L;

		/**
		 * supplier yields the engine's current value for this level, reselect reloads it, select
		 * sets a new one, and selection tags the level passed to rememberSelection.
		 */
		public Combo(Engine engine, String tooltip, Supplier<String> supplier, Consumer<Boolean> reselect, BiConsumer<String, Boolean> select, Engine.Selection selection) {
			setModel(new AcopComboBoxModel<>(String.class));
			setEditable(true);
			setToolTipText(tooltip);
			AutoCompleteDecorator.decorate(this);
			setMaximumRowCount(8);
			// A heavyweight popup is used so the list can be drawn above heavyweight (AWT)
			// components.
			setLightWeightPopupEnabled(false);
			setAutoscrolls(true);
			setFocusCycleRoot(false);
			getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						String s = (String) getSelectedItem();
						// Pressing Enter on the value the engine already holds reloads it rather
						// than selecting it again; e.g. with "A" selected, Enter on "A" calls
						// reselect(true), while Enter on "B" clears the remembered value and calls
						// select("B", true).
						if (s != null && s.equals(supplier.get())) {
							engine.rememberSelection(selection, s);
							reselect.accept(true);
						}
						else {
							engine.rememberSelection(selection, null);
							select.accept(s, true);
						}
					}
				}
			});
			addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// Runs whenever the popup hides, so the shown item is remembered and selected
					// again even when it did not change.
					engine.rememberSelection(selection, (String) getSelectedItem());
					select.accept((String) getSelectedItem(), true);
				}
			});
			// Called after AutoCompleteDecorator.decorate so that the bindings it installed exist
			// to be removed.
			removeBackspaceHandler(this);
		}
		
		/**
		 * Removes the Backspace key binding from the editor's own InputMap and the
		 * "nonstrict-backspace" action from its ActionMap; the key then falls to any binding in
		 * the editor's parent maps. Shared with the property combo.
		 */
		private static void removeBackspaceHandler(JComboBox<?> comboBox) {
			ActionMap editorActionMap = ((JTextComponent) comboBox.getEditor().getEditorComponent()).getActionMap();
			InputMap editorInputMap = ((JTextComponent) comboBox.getEditor().getEditorComponent()).getInputMap();
			editorInputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
			editorActionMap.remove("nonstrict-backspace");
		}


	}
	
	/**
	 * The only flavor offered by the address label's drag handler: plain strings.
	 */
	private static final DataFlavor[] FLAVORS = new DataFlavor[] { DataFlavor.stringFlavor };

	private JCheckBox stockPropertiesCheckBox;
	private JCheckBox metaPropertiesCheckBox;
	private JComboBox<String> deviceContextCombo;
	private JComboBox<String> deviceServerCombo;
	private JComboBox<String> deviceSubsystemCombo;
	private JComboBox<String> deviceNameCombo;
	private JComboBox<String> devicePropertyCombo;
	private JButton serverAliasesButton;
	private JButton refreshServerButton;
	private JButton refreshContextButton;
	private JButton refreshDeviceButton;
	private JButton refreshPropertyButton;
	private JLabel addressLabel;
	private AcopComboBoxModel<String> propertyModel;
	private final Engine engine;
	private final boolean compactMode;
	/**
	 * True while an engine event or a model swap is writing into the combos; the property combo's
	 * action listener returns at once while it is set.
	 */
	private boolean updatingFromSelector = false;

	SelectorPanel(Engine engine, boolean compactMode) {
		this.engine = engine;
		this.compactMode = compactMode;
		initialize();
		initializeConnections();
	}

	private void initializeConnections() {
		Consumer<PropertyChangeEvent> preAction = e -> updatingFromSelector = true;
		Consumer<PropertyChangeEvent> postAction = e -> updatingFromSelector = false;
		// Every engine listener below is passed through lsn, which wraps it with the two actions
		// that set and clear updatingFromSelector.
		Function<PropertyChangeListener, PropertyChangeListener> lsn = listener -> PropertyChangeAdapter.prePost(preAction, postAction, listener);
		// Each level has a pair of events: the plural one replaces the combo's item list through
		// setElements, and the "selected…" one selects an item.
		engine.addPropertyChangeListener("properties", lsn.apply(PropertyChangeListenerAdapter.sa(((AcopComboBoxModel<String>) getDevicePropertyCombo().getModel())::setElements)));
		engine.addPropertyChangeListener("selectedProperty", lsn.apply(PropertyChangeListenerAdapter.s(getDevicePropertyCombo()::setSelectedItem)));
		engine.addPropertyChangeListener("devices", lsn.apply(PropertyChangeListenerAdapter.sa(((AcopComboBoxModel<String>) getDeviceNameCombo().getModel())::setElements)));
		engine.addPropertyChangeListener("selectedDevice", lsn.apply(PropertyChangeListenerAdapter.s(getDeviceNameCombo()::setSelectedItem)));
		engine.addPropertyChangeListener("servers", lsn.apply(PropertyChangeListenerAdapter.sa(((AcopComboBoxModel<String>) getDeviceServerCombo().getModel())::setElements)));
		engine.addPropertyChangeListener("selectedServer", lsn.apply(PropertyChangeListenerAdapter.s(getDeviceServerCombo()::setSelectedItem)));
		engine.addPropertyChangeListener("subsystems", lsn.apply(PropertyChangeListenerAdapter.sa(((AcopComboBoxModel<String>) getDeviceSubsystemCombo().getModel())::setElements)));
		engine.addPropertyChangeListener("selectedSubsystem", lsn.apply(PropertyChangeListenerAdapter.s(getDeviceSubsystemCombo()::setSelectedItem)));
		engine.addPropertyChangeListener("contexts", lsn.apply(PropertyChangeListenerAdapter.sa(((AcopComboBoxModel<String>) getDeviceContextCombo().getModel())::setElements)));
		engine.addPropertyChangeListener("selectedContext", lsn.apply(PropertyChangeListenerAdapter.s(getDeviceContextCombo()::setSelectedItem)));
		Arrays.asList("busy", "pollingProperty").forEach(name -> {
			engine.addPropertyChangeListener(name, lsn.apply(PropertyChangeListenerAdapter.b(val -> {
				// Recomputed from both engine flags, not from the event value, so either flag
				// alone keeps the selectors disabled; e.g. busy turning false while polling is
				// still true leaves enable false. The address label is not in the list and stays
				// draggable.
				boolean enable = !(engine.isPollingProperty() || engine.isBusy());
				Arrays.asList(getDeviceContextCombo(), getDeviceSubsystemCombo(), getDeviceServerCombo(), getDeviceNameCombo(), getDevicePropertyCombo(), getStockPropertiesCheckBox(), getMetaPropertiesCheckBox(), getContextRefreshButton(), getServerRefreshButton(), getDeviceRefreshButton(), getPropertyRefreshButton(), getServerAliasesButton()).forEach(c -> c.setEnabled(enable));
			})));
		});
		engine.addPropertyChangeListener("decorationsSelected", lsn.apply(PropertyChangeListenerAdapter.notb(notselected -> {
			// When the value handed in is true, the property list goes back to
			// engine.getProperties() and decorationsModelUsed is cleared.
			if (notselected) {
				updatePropertyModel(false, null);
			}
		})));
        engine.addPropertyChangeListener("stockPropertiesSelected", lsn.apply(PropertyChangeListenerAdapter.b(getStockPropertiesCheckBox()::setSelected)));
        engine.addPropertyChangeListener("metaPropertiesSelected", lsn.apply(PropertyChangeListenerAdapter.b(getMetaPropertiesCheckBox()::setSelected)));
		// A null or empty alias array hides the button; only a non-empty one shows it.
		engine.addPropertyChangeListener("serverAliases", lsn.apply(PropertyChangeListenerAdapter.sa(aliases -> getServerAliasesButton().setVisible(aliases != null && aliases.length > 0))));
		// Events whose new value is null are skipped, so the tooltip keeps its last text.
		engine.addPropertyChangeListener("propertyInfo", lsn.apply(PropertyChangeAdapter.condition(p -> p.getNewValue() != null, PropertyChangeListenerAdapter.p((de.pellerio.tine.queryUtils.TPropertyQuery info) -> {
			String tag = info.prpTag.trim();
			String pfix = " ";
			// Only for format 7 with a non-blank tag is the trimmed tag shown in brackets; e.g.
			// tag " mA " gives "Selected Property Info: [mA] desc", and any other case gives a
			// single space before the description.
			if(info.prpFormat == 7) {
				pfix = tag.length() > 0 ? "["+tag+"] " : " ";
			}
			getDevicePropertyCombo().setToolTipText("Selected Property Info: "+pfix+info.prpDescription);
		}))));
	}
	
	private void initialize() {
		// Compact mode shows one row: the device combo, the property combo and the checkbox strip.
		// The context, server and subsystem combos and the refresh buttons are still created by
		// initializeConnections and receive updates, but are never laid out.
		if (compactMode) {
			setLayout(new java.awt.GridLayout(1, 3, 5, 2));
			JPanel p6 = new JPanel(new java.awt.GridBagLayout());
			p6.add(getStockPropertiesCheckBox(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 1, 1, 1, 0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 1, 0, 0, 5));
			p6.add(getMetaPropertiesCheckBox(), de.pellerio.tine.apps.common.util.Utilities.gbc(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 1, 0, 0, 0));
			p6.add(getAddressLabel(), de.pellerio.tine.apps.common.util.Utilities.gbc(3, 1, 1, 1, 0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 1, 1, 0, 0));
			de.pellerio.tine.apps.common.util.Utilities.addToGridPanel(this, getDeviceNameCombo(), getDevicePropertyCombo(),p6);
		}
		else {
	        setLayout(new java.awt.GridLayout(2, 3, 5, 2));
			JPanel p1 = new JPanel(new java.awt.GridBagLayout());
			p1.add(new TextLabel("Context"), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 1, 0));
			p1.add(getDeviceContextCombo(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 0, 0, 0));
			p1.add(getContextRefreshButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			JPanel p2 = new JPanel(new java.awt.GridBagLayout());
			p2.add(new TextLabel("Server"), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 1, 0));
			JPanel pp = new JPanel(new java.awt.GridBagLayout());
			pp.add(getDeviceServerCombo(), de.pellerio.tine.apps.common.util.Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0, 0, 0,1));
			pp.add(getServerRefreshButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
			pp.add(getServerAliasesButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 1, 0, 0));
			p2.add(pp, de.pellerio.tine.apps.common.util.Utilities.gbc(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 0, 0, 0));
			JPanel p3 = new JPanel(new java.awt.GridBagLayout());
			p3.add(new TextLabel("Subsystem"), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 1, 0));
			p3.add(getDeviceSubsystemCombo(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 0, 0, 0));
			JPanel p4 = new JPanel(new java.awt.GridBagLayout());
			p4.add(new TextLabel("Device"), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 1, 0));
			p4.add(getDeviceNameCombo(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 0, 0, 0));
			p4.add(getDeviceRefreshButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 1, 0, 0));
			JPanel p5 = new JPanel(new java.awt.GridBagLayout());
			p5.add(getStockPropertiesCheckBox(), de.pellerio.tine.apps.common.util.Utilities.gbc(1, 1, 1, 1, 0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 1, 0, 0, 5));
			p5.add(getMetaPropertiesCheckBox(), de.pellerio.tine.apps.common.util.Utilities.gbc(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 1, 0, 0, 0));
			p5.add(getAddressLabel(), de.pellerio.tine.apps.common.util.Utilities.gbc(3, 1, 1, 1, 0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 1, 1, 0, 0));
			JPanel p6 = new JPanel(new java.awt.GridBagLayout());
			p6.add(new TextLabel("Property"), de.pellerio.tine.apps.common.util.Utilities.gbc(2, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 2, 1, 0));
			p6.add(getDevicePropertyCombo(), de.pellerio.tine.apps.common.util.Utilities.gbc(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 0, 0, 0));
			p6.add(getPropertyRefreshButton(), de.pellerio.tine.apps.common.util.Utilities.gbc(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 1, 0, 0));
			// Panels are passed as context, subsystem, checkboxes, then server, device, property;
			// with a row-by-row fill of the 2-by-3 grid, the top row holds the first three.
			de.pellerio.tine.apps.common.util.Utilities.addToGridPanel(this, p1, p3, p5, p2, p4, p6);
		}
	}
	
	/**
	 * Lazily builds the draggable address label; the dragged text is read at drag time, not when
	 * the label is built.
	 */
	private JLabel getAddressLabel() {
		if (addressLabel == null) {
			addressLabel = new JLabel(" A ");
			addressLabel.setBorder(BorderFactory.createLineBorder(Color.BLUE , 1));
			addressLabel.setFont(addressLabel.getFont().deriveFont(Font.ITALIC));
			addressLabel.setToolTipText("Drag the selected address from here and drop it wherever you wish");
			CosyTransferHandler transferHandler = new CosyTransferHandler(false, true) {

				private static final long serialVersionUID = -5401730124715249699L;

				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
					if (flavor.isFlavorTextType()) {
						// Produces "TINE/context/server/device/property" from the combos' current
						// items; the subsystem is not part of the text.
						return new StringBuilder(150)
							.append("TINE/")
							.append(deviceContextCombo.getSelectedItem())
							.append('/')
							.append(deviceServerCombo.getSelectedItem())
							.append('/')
							.append(deviceNameCombo.getSelectedItem())
							.append('/')
							.append(devicePropertyCombo.getSelectedItem())
							.toString();
					}
					else {
						// Any non-text flavor is refused.
						throw new UnsupportedFlavorException(flavor);
					}
				}

				public DataFlavor[] getTransferDataFlavors() {
					return FLAVORS;
				}
			};
			transferHandler.hookTransferHandler(addressLabel, false, true);
		}
		return addressLabel;
	}

	/**
	 * Each refresh button asks the engine to reload its level with reselect…(true).
	 */
	private JButton getContextRefreshButton() {
		if (refreshContextButton == null) {
			refreshContextButton = createButton("Reload the context");
			refreshContextButton.addActionListener(e -> engine.reselectContext(true));
		}
		return refreshContextButton;
	}

	private JButton getDeviceRefreshButton() {
		if (refreshDeviceButton == null) {
			refreshDeviceButton = createButton("Reload the device");
			refreshDeviceButton.addActionListener(e -> engine.reselectDevice(true));
		}
		return refreshDeviceButton;
	}

	private JButton getPropertyRefreshButton() {
		if (refreshPropertyButton == null) {
			refreshPropertyButton = createButton("Reload the property");
			refreshPropertyButton.addActionListener(e -> engine.reselectProperty(true));
		}
		return refreshPropertyButton;
	}

	private JButton getServerRefreshButton() {
		if (refreshServerButton == null) {
			refreshServerButton = createButton("Reload the server");
			refreshServerButton.addActionListener(e -> engine.reselectServer(true));
		}
		return refreshServerButton;
	}

	/**
	 * Hidden until a "serverAliases" event reports a non-empty array; it reuses createButton for
	 * sizing and then replaces the refresh icon.
	 */
	private JButton getServerAliasesButton() {
		if (serverAliasesButton == null) {
			serverAliasesButton = createButton("This Server Has Aliases");
			serverAliasesButton.setIcon(IconHelper.createIcon("icons/misc/OldLeaf16.gif"));
			serverAliasesButton.addActionListener(e -> engine.showFecInfo());
			serverAliasesButton.setVisible(false);
		}
		return serverAliasesButton;
	}

	/**
	 * Makes a square refresh button whose side is the server combo's preferred height minus one;
	 * e.g. a 24-pixel combo gives 23×23. Minimum, maximum and preferred sizes are all set so the
	 * layout does not stretch it. Because of that size lookup, creating any button first creates
	 * the server combo.
	 */
	private JButton createButton(String tooltip) {
		JButton button = new JButton(IconHelper.createIcon("icons/general/Refresh16.gif"));
		button.setMargin(new Insets(2, 2, 2, 2));
		Dimension dim = getDeviceServerCombo().getPreferredSize();
		dim = new Dimension(dim.height - 1, dim.height - 1);
		button.setMinimumSize(dim);
		button.setMaximumSize(dim);
		button.setPreferredSize(dim);
		button.setToolTipText(tooltip);
		return button;
	}

	private JComboBox<String> getDeviceContextCombo() {
		if (deviceContextCombo == null) {
			// Each combo getter binds that level's engine getter, reselect and setter methods,
			// plus its Selection tag.
			deviceContextCombo = new Combo(engine, "Select Context", engine::getSelectedContext, engine::reselectContext, engine::setSelectedContext, Engine.Selection.CONTEXT);
		}
		return deviceContextCombo;
	}

	private JComboBox<String> getDeviceServerCombo() {
		if (deviceServerCombo == null) {
			deviceServerCombo = new Combo(engine, "Select Server", engine::getSelectedServer, engine::reselectServer, engine::setSelectedServer, Engine.Selection.SERVER);
		}
		return deviceServerCombo;
	}

	private JComboBox<String> getDeviceSubsystemCombo() {
		if (deviceSubsystemCombo == null) {
			deviceSubsystemCombo = new Combo(engine, "Select Subsystem", engine::getSelectedSubsystem, engine::reselectSubsystem, engine::setSelectedSubsystem, Engine.Selection.SUBSYSTEM);
		}
		return deviceSubsystemCombo;
	}

	private JComboBox<String> getDeviceNameCombo() {
		if (deviceNameCombo == null) {
			// The device level passes Selection.NONE to rememberSelection.
			deviceNameCombo = new Combo(engine, "Select Device", engine::getSelectedDevice, engine::reselectDevice, engine::setSelectedDevice, Engine.Selection.NONE);
		}
		return deviceNameCombo;
	}
	
	/**
	 * True while propertyModel holds the decorated list instead of engine.getProperties(); it
	 * stops repeated keystrokes from requesting the decorated list again.
	 */
	private boolean decorationsModelUsed = false;
	/**
	 * Set from setSelectedProperty's return value so that the one action event following an Enter
	 * press or popup close is swallowed.
	 */
	private boolean ignoreFirstAction = false;

	/**
	 * A plain JComboBox rather than Combo, because the property level needs decorated-list
	 * switching and its own selection handling.
	 */
	private JComboBox<String> getDevicePropertyCombo() {
		if (devicePropertyCombo == null) {
			devicePropertyCombo = new JComboBox<>();
			propertyModel = new AcopComboBoxModel<>(String.class);
			devicePropertyCombo.setModel(propertyModel);
			devicePropertyCombo.setToolTipText("Selected Property");
			devicePropertyCombo.setEditable(true);
			AutoCompleteDecorator.decorate(devicePropertyCombo);
			devicePropertyCombo.setLightWeightPopupEnabled(false);
			devicePropertyCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						// Forwards the selection straight to the engine; the engine's answer
						// decides whether the following action event is ignored.
						ignoreFirstAction = engine.setSelectedProperty((String) devicePropertyCombo.getSelectedItem(), true);
					}
				}

				@Override
				public void keyReleased(KeyEvent e) {
					// Decorated-list switching happens only while the engine has decorations
					// selected.
					if (!engine.isDecorationsSelected()) {
						return;
					}
					String s = ((JTextField) devicePropertyCombo.getEditor().getEditorComponent()).getText();
					// Text with a dot that Utilities.contentExistsPartially finds no match for in
					// the plain list loads the decorated list, once. Any other text restores the
					// plain list if the decorated one is showing.
					if (s != null && s.indexOf('.') >= 0 && !Utilities.contentExistsPartially(s, engine.getProperties())) {
						if (!decorationsModelUsed) {
							updatePropertyModel(true, s);
						}
					}
					else if (decorationsModelUsed) {
						updatePropertyModel(false, null);
					}
				}
			});
			devicePropertyCombo.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					if (!engine.isDecorationsSelected()) {
						return;
					}
					String s = ((JTextField) devicePropertyCombo.getEditor().getEditorComponent()).getText();
					// The same check is run before the list opens, so the popup already shows the
					// right list.
					if (s != null && s.indexOf('.') >= 0 && !Utilities.contentExistsPartially(s, engine.getProperties())) {
						if (!decorationsModelUsed) {
							updatePropertyModel(true, s);
						}
					}
					else if (decorationsModelUsed) {
						updatePropertyModel(false, null);
					}
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					// Closing the popup commits the selection first, then goes back to the plain
					// list if the decorated one was in use.
					ignoreFirstAction = engine.setSelectedProperty((String) devicePropertyCombo.getSelectedItem(), true);
					if (!engine.isDecorationsSelected()) {
						return;
					}
					if (decorationsModelUsed) {
						updatePropertyModel(false, null);
					}
				}
			});
			devicePropertyCombo.addActionListener(e -> {
				// The guards run in this order: engine-driven updates first, then the single
				// action event already handled by Enter or popup close, then modifier filtering.
				if (updatingFromSelector) {
					// we need to ignore this call
					return;
				}
				if (ignoreFirstAction) {
					// the selection has already been processed (ENTER key or popup closing)
					// ignore this single ActionListener callback
					ignoreFirstAction = false;
					return;
				}
				// Only events whose modifiers are exactly 0 or exactly BUTTON1_MASK go on; e.g. a
				// Ctrl-modified event returns here.
				if (!(e.getModifiers() == InputEvent.BUTTON1_MASK || e.getModifiers() == 0)) {
					return;
				}
				// if the user re-selects the same property, reset the info
				String s = (String) devicePropertyCombo.getSelectedItem();
				// Re-picking the property already selected in the engine resets its info instead
				// of selecting it again.
				if (s != null && s.equals(engine.getSelectedProperty())) {
					engine.resetInfo(true);
				}
			});
			Combo.removeBackspaceHandler(devicePropertyCombo);
		}
		return devicePropertyCombo;
	}

	/**
	 * With decorations true, property must contain a dot; the callers check this before calling.
	 * The cached list from getLastDecoratedProperties is reused when Utilities.isDecoratedProperty
	 * accepts it. Otherwise a lookup is started with the text before the last dot; e.g. "A.B.C"
	 * asks for "A.B".
	 */
	private void updatePropertyModel(boolean decorations, String property) {
		if (decorations) {
			// Set before any asynchronous result arrives, so further keystrokes do not start
			// another lookup.
			decorationsModelUsed = true;
			if (Utilities.isDecoratedProperty(property, engine.getLastDecoratedProperties())) {
				// no need to retrieve the properties from the data source!!!
				updatingFromSelector = true;
				propertyModel.setElements(engine.getLastDecoratedProperties());
				updatingFromSelector = false;
			}
			else {
				String s = property.substring(0, property.lastIndexOf('.'));
				engine.getDecoratedProperties(s, properties -> {
					// The callback is posted to the event-dispatch thread before touching the
					// model, and the flag is raised around setElements so the action listener
					// ignores the list swap.
					SwingUtilities.invokeLater(() -> {
						updatingFromSelector = true;
						propertyModel.setElements(properties);
						updatingFromSelector = false;
					});
				});
			}
		}
		else {
			// The flag is raised here too, because replacing the elements can change the selection
			// and fire an action event.
			updatingFromSelector = true;
			decorationsModelUsed = false;
			propertyModel.setElements(engine.getProperties());
			updatingFromSelector = false;
		}
	}
	
	/**
	 * Each checkbox reports changes to the engine; the engine's "stockPropertiesSelected" and
	 * "metaPropertiesSelected" events set them back under the updatingFromSelector guard. The
	 * label is shortened in compact mode.
	 */
	private JCheckBox getStockPropertiesCheckBox() {
		if (stockPropertiesCheckBox == null) {
			stockPropertiesCheckBox = new JCheckBox();
			stockPropertiesCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
			stockPropertiesCheckBox.setText(compactMode ? "Stock" : "Stock Properties");
			stockPropertiesCheckBox.setToolTipText("Include Stock Properties in the Properties List");
			stockPropertiesCheckBox.addItemListener(ItemListenerAdapter.stateChanged(engine::setStockPropertiesSelected));
		}
		return stockPropertiesCheckBox;
	}

	private JCheckBox getMetaPropertiesCheckBox() {
		if (metaPropertiesCheckBox == null) {
			metaPropertiesCheckBox = new JCheckBox();
			metaPropertiesCheckBox.setHorizontalTextPosition(SwingConstants.LEADING);
			metaPropertiesCheckBox.setText(compactMode ? "Meta" : "Meta Properties");
			metaPropertiesCheckBox.setToolTipText("Include Meta Properties in the Properties List");
			metaPropertiesCheckBox.addItemListener(ItemListenerAdapter.stateChanged(engine::setMetaPropertiesSelected));
		}
		return metaPropertiesCheckBox;
	}

}
