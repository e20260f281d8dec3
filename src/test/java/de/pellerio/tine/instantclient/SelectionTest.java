/*
 * Selects addresses through the SelectorPanel's combos and checks both the Engine's selection and
 * each combo's item list. The combos are context, subsystem, server, device and property. Values
 * reach them in three ways: typed with ENTER (enter), picked with the popup open (pick), or typed
 * as a key release (type). The tests cover subsystem filtering, the server remembered per context,
 * the stock and meta property checkboxes, dotted decoration names and the two query precedence
 * options. The client starts with no arguments and is shared, so each test begins by entering a
 * context.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Selecting an address through the selector's combos, and filtering its property list.
 */
public class SelectionTest {

	private static InstantClient client;
	private static Engine engine;
	private static SelectorPanel selector;

	@BeforeClass
	public static void startClient() throws Exception {
		// No address arguments, so the tests reach every address through the combos.
		client = start();
		engine = client.getEngine();
		selector = find(client.getContentPane(), SelectorPanel.class, p -> true);
	}

	@Test
	public void selectsAnAddressLevelByLevel() throws Exception {
		// Entering DEMO alone selects HEATER and fills the device and property lists.
		enter("deviceContextCombo", "DEMO");
		assertEquals("HEATER", engine.getSelectedServer());
		assertEquals(List.of("HEATER_1", "HEATER_2", "HEATER_3"), items("deviceNameCombo"));
		assertEquals(List.of("TEMPERATURE", "POWER"), items("devicePropertyCombo"));
		enter("deviceContextCombo", "TEST");
		pick("deviceServerCombo", "CAMERA");
		assertEquals(List.of("CAM_0", "CAM_1"), items("deviceNameCombo"));
		enter("deviceNameCombo", "CAM_1");
		pick("devicePropertyCombo", "FRAMECOUNT");
		assertEquals("/TEST/CAMERA/CAM_1/FRAMECOUNT", "/" + engine.getSelectedContext() + "/"
				+ engine.getSelectedServer() + "/" + engine.getSelectedDevice() + "/" + engine.getSelectedProperty());
		assertEquals("FRAMECOUNT", selected("devicePropertyCombo"));
		assertEquals("CAM_1", selected("deviceNameCombo"));
		assertEquals("Frames since the camera started", engine.getPropertyInfo().prpDescription);
		// Reload Names must keep both the shown device and the selected property.
		click(menuItem(client, "Reload Names"));
		settle(client);
		assertEquals("CAM_1", selected("deviceNameCombo"));
		assertEquals("FRAMECOUNT", engine.getSelectedProperty());
	}

	@Test
	public void filtersServersBySubsystemAndKeepsThePickedServer() throws Exception {
		enter("deviceContextCombo", "TEST");
		// The VIDEO subsystem leaves only CAMERA in the list, and CAMERA becomes the selected
		// server.
		enter("deviceSubsystemCombo", "VIDEO");
		assertEquals(List.of("CAMERA"), items("deviceServerCombo"));
		assertEquals("CAMERA", engine.getSelectedServer());
		// Empty subsystem text lifts the filter and shows all three servers in this order.
		enter("deviceSubsystemCombo", "");
		assertEquals(List.of("SINEGEN", "CAMERA", "ARCHIVER"), items("deviceServerCombo"));
		// A picked server comes back when its context is selected again; ENTER on the shown
		// name reloads it, and another typed name is not remembered.
		pick("deviceServerCombo", "ARCHIVER");
		enter("deviceContextCombo", "DEMO");
		enter("deviceContextCombo", "TEST");
		assertEquals("ARCHIVER", engine.getSelectedServer());
		AbstractButton aliases = field(selector, "serverAliasesButton");
		// The aliases button is hidden for ARCHIVER and shown again for SINEGEN.
		assertFalse(edt(aliases::isVisible));
		enter("deviceServerCombo", "ARCHIVER");
		assertEquals(List.of("LOCAL"), items("deviceNameCombo"));
		// After CAMERA is typed, TEST falls back to SINEGEN, so neither CAMERA nor the earlier
		// pick of ARCHIVER is kept.
		enter("deviceServerCombo", "CAMERA");
		enter("deviceContextCombo", "DEMO");
		enter("deviceContextCombo", "TEST");
		assertEquals("SINEGEN", engine.getSelectedServer());
		assertTrue(edt(aliases::isVisible));
	}

	@Test
	public void addsStockAndMetaPropertiesWithTheCheckboxes() throws Exception {
		enter("deviceContextCombo", "DEMO");
		JCheckBox stock = field(selector, "stockPropertiesCheckBox");
		JCheckBox meta = field(selector, "metaPropertiesCheckBox");
		click(stock);
		settle(client);
		// The stock properties come after the server's own properties.
		assertEquals(List.of("TEMPERATURE", "POWER", "SRVVERSION", "SRVSTARTTIME", "SRVCYCLES"),
				items("devicePropertyCombo"));
		click(meta);
		settle(client);
		// Meta names are property.SUFFIX; TEMPERATURE has a HIST entry and POWER has none.
		assertTrue(items("devicePropertyCombo").containsAll(List.of("TEMPERATURE.HIST", "POWER.EGU", "SRVCYCLES")));
		assertFalse(items("devicePropertyCombo").contains("POWER.HIST"));
		// Turning this item off adds query properties such as DEVICES and PROPERTIES. The second
		// click turns it back on before the checkboxes are cleared.
		click(menuItem(client, "Suppress Query Properties"));
		settle(client);
		assertTrue(items("devicePropertyCombo").containsAll(List.of("DEVICES", "PROPERTIES")));
		click(menuItem(client, "Suppress Query Properties"));
		settle(client);
		click(stock);
		settle(client);
		click(meta);
		settle(client);
		// With both boxes cleared, only the two plain properties remain.
		assertEquals(List.of("TEMPERATURE", "POWER"), items("devicePropertyCombo"));
		assertFalse(engine.isStockPropertiesSelected() || engine.isMetaPropertiesSelected());
	}

	@Test
	public void typingADottedNameShowsTheDecoratedProperties() throws Exception {
		enter("deviceContextCombo", "TEST");
		pick("deviceServerCombo", "SINEGEN");
		assertTrue(engine.isDecorationsSelected());
		// "SINE.M" lists all five decorations of SINE in a fixed order, not only names starting
		// with M.
		type("SINE.M");
		assertEquals(List.of("SINE.EGU", "SINE.MAX", "SINE.MIN", "SINE.DESC", "SINE.HIST"), items("devicePropertyCombo"));
		enter("devicePropertyCombo", "SINE.MAX");
		assertEquals("SINE.MAX", engine.getSelectedProperty());
		// Reloading the property keeps it, though the plain list does not hold it.
		click(field(selector, "refreshPropertyButton"));
		settle(client);
		assertEquals("SINE.MAX", engine.getSelectedProperty());
		// A name without a dot brings back the plain property list.
		type("WAV");
		assertEquals(List.of(engine.getProperties()), items("devicePropertyCombo"));
	}

	@Test
	public void followsTheQueryPrecedenceOfTheOptionsMenu() throws Exception {
		enter("deviceContextCombo", "TEST");
		// With property precedence, the property is entered before the device, and the device
		// entry must keep FRAMECOUNT.
		click(menuItem(client, "Property Query Precedence"));
		settle(client);
		pick("deviceServerCombo", "CAMERA");
		assertEquals(List.of("CAM_0", "CAM_1"), items("deviceNameCombo"));
		enter("devicePropertyCombo", "FRAMECOUNT");
		enter("deviceNameCombo", "CAM_1");
		assertEquals("CAM_1/FRAMECOUNT", engine.getSelectedDevice() + "/" + engine.getPropertyInfo().prpName);
		// Choosing device precedence must clear the property precedence flag in both the engine
		// and the menu.
		click(menuItem(client, "Device Query Precedence"));
		settle(client);
		assertFalse(engine.isPropertyQueryPrecedence() || menuItem(client, "Property Query Precedence").isSelected());
		pick("deviceServerCombo", "SINEGEN");
		enter("deviceNameCombo", "SINEDEV_3");
		enter("devicePropertyCombo", "AMPLITUDES");
		assertEquals("SINEDEV_3/AMPLITUDES", engine.getSelectedDevice() + "/" + engine.getPropertyInfo().prpName);
		// With device precedence, the combo lists exactly the properties the engine holds for the
		// device.
		assertEquals(List.of(engine.getProperties()), items("devicePropertyCombo"));
		click(menuItem(client, "Device Query Precedence"));
		settle(client);
	}


	/** Types the text into the property combo's editor, as keys released one by one would. */
	private static void type(String text) throws Exception {
		JComboBox<?> combo = field(selector, "devicePropertyCombo");
		edt(() -> {
			JTextField editor = (JTextField) combo.getEditor().getEditorComponent();
			editor.setText(text);
			editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_UNDEFINED, text.charAt(text.length() - 1)));
			return null;
		});
		settle(client);
	}

	/** Puts the text into the combo's editor and presses ENTER there. */
	private static void enter(String combo, String text) throws Exception {
		JComboBox<?> box = field(selector, combo);
		edt(() -> {
			JTextField editor = (JTextField) box.getEditor().getEditorComponent();
			editor.setText(text);
			editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					KeyEvent.VK_ENTER, '\n'));
			return null;
		});
		settle(client);
	}

	/** Opens the combo's popup, picks the item and closes it. */
	private static void pick(String combo, String item) throws Exception {
		JComboBox<?> box = field(selector, combo);
		edt(() -> {
			box.showPopup();
			box.setSelectedItem(item);
			box.hidePopup();
			return null;
		});
		settle(client);
	}

	/**
	 * Reads every item on the event thread as String.valueOf, so a null item shows as "null".
	 */
	private static List<String> items(String combo) throws Exception {
		JComboBox<?> box = field(selector, combo);
		return edt(() -> {
			List<String> items = new ArrayList<>();
			for (int i = 0; i < box.getItemCount(); i++) {
				items.add(String.valueOf(box.getItemAt(i)));
			}
			return items;
		});
	}

	private static Object selected(String combo) throws Exception {
		JComboBox<?> box = field(selector, combo);
		return edt(box::getSelectedItem);
	}
}
