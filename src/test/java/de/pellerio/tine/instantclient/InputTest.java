/*
 * Exercises the input pane on one client started at TEST/SINEGEN/SINEDEV_3/SETPOINT. Text is set
 * on the pane's editor, write access is toggled with its button, and Write, Write & Read or Read
 * results are checked through the engine's last link status and the chart text. Device and
 * property are selected in two settled steps. Each test ends by toggling write access off before a
 * final read-back, so later tests start read-only.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.pellerio.tine.instantclient.PostFixPanel.PostFix;

/**
 * Writing and executing with input from the input pane, as text and as a structure.
 */
public class InputTest {

	private static InstantClient client;
	private static Engine engine;

	@BeforeClass
	public static void startClient() throws Exception {
		client = start("context=TEST", "server=SINEGEN", "device=SINEDEV_3", "property=SETPOINT");
		engine = client.getEngine();
	}

	@Test
	public void writesAndExecutesWithInputAndReadsTheValueBack() throws Exception {
		select("SINEDEV_3", "SETPOINT");
		assertTrue(button(client.getContentPane(), "Input Pane").isSelected());
		// Write Access is a toggle, so it is clicked only when the engine reports it off; a blind
		// click could turn it off instead.
		if (!engine.isWriteAccess()) {
			click(button(client.getContentPane(), "Write Access"));
		}
		input("4.25");
		click(button(client.getContentPane(), "Write & Read"));
		settle(client);
		assertEquals(0, engine.getLastLinkStatus());
		assertTrue(chartText(client), chartText(client).contains("4.25"));

		engine.setDataSize(0);
		input("6.5");
		// The LF toggle is found by its exact text, and clicking it must set the engine's
		// post-fix.
		click(find(client.getContentPane(), javax.swing.AbstractButton.class, b -> "LF".equals(b.getText())));
		assertEquals(PostFix.LF, engine.getPostFix());
		click(button(client.getContentPane(), "Write"));
		settle(client);
		assertEquals(0, engine.getLastLinkStatus());
		input("");
		assertNotNull(button(client.getContentPane(), "Execute"));

		click(button(client.getContentPane(), "Write Access"));
		// With write access off again and data size back to 1, a plain Read must show the 6.5
		// written above.
		engine.setDataSize(1);
		click(button(client.getContentPane(), "Read"));
		settle(client);
		assertTrue(chartText(client), chartText(client).contains("6.5"));
	}

	@Test
	public void inputThatCannotBeConvertedShowsAnErrorAndWritesNothing() throws Exception {
		select("SINEDEV_2", "SETPOINT");
		if (!engine.isWriteAccess()) {
			click(button(client.getContentPane(), "Write Access"));
		}
		input("3.5");
		click(button(client.getContentPane(), "Write & Read"));
		settle(client);
		// Neither text can be converted. Each must leave a nonzero link status and an Error
		// caption, and the 3.5 written first must still be read back afterwards.
		for (String bad : new String[] { "time: nonsense o'clock", "abc" }) {
			input(bad);
			click(button(client.getContentPane(), "Write & Read"));
			settle(client);
			assertNotEquals(0, engine.getLastLinkStatus());
			assertTrue(caption(client), caption(client).startsWith("Error: "));
		}
		click(button(client.getContentPane(), "Write Access"));
		input("");
		click(button(client.getContentPane(), "Read"));
		settle(client);
		assertTrue(chartText(client), chartText(client).contains("3.5"));
	}

	@Test
	public void sendsAStructureCopiedFromTheReadAndReadsItBack() throws Exception {
		select("SINEDEV_0", "CONFIG");
		if (engine.isWriteAccess()) {
			click(button(client.getContentPane(), "Write Access"));
		}
		assertEquals("STRUCT", engine.getSelectedInputDataType());
		// The structure table is recognised by its first column heading, Field; for CONFIG it has
		// four rows.
		JTable structure = find(client.getContentPane(), JTable.class, t -> "Field".equals(t.getColumnName(0)));
		assertTrue(structure.isShowing());
		assertEquals(4, structure.getRowCount());

		// Posted with invokeLater because, with nothing read yet, the button opens a warning
		// dialog that this thread must then find.
		SwingUtilities.invokeLater(button(client.getContentPane(), "Read Contents From Property")::doClick);
		JDialog warning = dialog("Invalid Structure");
		assertEquals("Please read a valid structure from the server", message(warning));
		edt(() -> {
			warning.dispose();
			return null;
		});

		click(button(client.getContentPane(), "Read"));
		settle(client);
		// After a Read, the same button copies the read values into the table, so the value column
		// is no longer empty.
		click(button(client.getContentPane(), "Read Contents From Property"));
		int setpoint = -1;
		// Finds the SETPOINT row by name rather than by position; it stays -1 if no row matches.
		for (int row = 0; row < 4; row++) {
			setpoint = "SETPOINT".equals(structure.getValueAt(row, 0)) ? row : setpoint;
		}
		assertNotEquals("", structure.getValueAt(0, 1));
		// Copied into a final local so the lambdas below can use it.
		int row = setpoint;
		edt(() -> {
			structure.setValueAt("7.5", row, 1);
			return null;
		});
		click(button(client.getContentPane(), "Write Access"));
		click(button(client.getContentPane(), "Write & Read"));
		settle(client);
		assertEquals(0, engine.getLastLinkStatus());
		// The pattern allows text mode's closing bracket after the field name and any spaces
		// before the value, e.g. "SETPOINT] 7.5".
		assertTrue(chartText(client), chartText(client).matches("(?s).*SETPOINT\\]? *7\\.5.*"));

		click(button(client.getContentPane(), "Write Access"));
		edt(() -> {
			// A 0 typed with write access off must not be sent, so the Read must still show 7.5.
			structure.setValueAt("0", row, 1);
			return null;
		});
		click(button(client.getContentPane(), "Read"));
		settle(client);
		assertTrue(chartText(client), chartText(client).matches("(?s).*SETPOINT\\]? *7\\.5.*"));
	}

	/**
	 * Device and property are each set and settled in turn, so the property change is applied only
	 * after the device change has finished.
	 */
	private static void select(String device, String property) throws Exception {
		engine.setSelectedDevice(device, true);
		settle(client);
		engine.setSelectedProperty(property, true);
		settle(client);
	}

	/** Types the text as the input pane's editor does: its caret listener hands it to the engine. */
	private static void input(String text) throws Exception {
		edt(() -> {
			find(client.getContentPane(), JEditorPane.class,
					p -> String.valueOf(p.getToolTipText()).contains("Enter input data")).setText(text);
			return null;
		});
		settle(client);
		// Checking the engine's input text confirms that the editor passed the text on before any
		// button is clicked.
		assertEquals(text, engine.getInputText());
	}
}
