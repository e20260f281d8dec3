/*
 * Writes time inputs to DEMO/HEATER/HEATER_1/POWER as DOUBLE and reads back the value sent. The
 * setup turns on the input pane and write access first. A typed "time: d.M.yyyy H:mm" expression
 * and a pick in the UTC dialog must both come back as epoch seconds of that local date and time. A
 * malformed expression read in table mode must leave a "Cannot parse" message in its row.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXDatePicker;
import de.pellerio.acop.chart.AcopDisplayMode;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Time inputs, typed as "time:" expressions or picked with the UTC button, reach the server as UTC
 * seconds; a malformed one in a table row is reported there and not sent.
 */
public class TimeInputTest {

	private static InstantClient client;

	@BeforeClass
	public static void startOnAWritableDouble() throws Exception {
		client = start("context=DEMO", "server=HEATER", "device=HEATER_1", "property=POWER");
		// box clicks only when the state differs, so it works whatever the current state is.
		box("Input Pane", true);
		box("Write Access", true);
		edt(() -> {
			ClientFixture.<JComboBox<?>>field(client, "inputDataTypeCombo").setSelectedItem("DOUBLE");
			return null;
		});
	}

	private static void box(String text, boolean selected) throws Exception {
		if (button(client.getContentPane(), text).isSelected() != selected) {
			click(button(client.getContentPane(), text));
		}
	}

	/**
	 * Epoch seconds of a local date and time in the system zone, as a double for comparison with a
	 * delta of 0.
	 */
	private static double seconds(int year, int month, int day, int hour, int minute, int second) {
		return LocalDateTime.of(year, month, day, hour, minute, second).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	private static void input(String text) throws Exception {
		edt(() -> {
			ClientFixture.<JEditorPane>field(client, "inputPanelText").setText(text);
			return null;
		});
		// Checks that the engine already holds the text before anything is sent.
		assertEquals(text, client.getEngine().getInputText());
	}

	/** Clicks the read button, whatever it reads now, and returns the value read back. */
	private static double writeAndRead() throws Exception {
		click(field(client, "readButton"));
		settle(client);
		// On a failure, the chart text becomes the assertion message.
		assertEquals(chartText(client), 0, client.getEngine().getLastLinkStatus());
		return ((double[]) client.getEngine().getDataOut().getDataObject())[0];
	}

	@Test
	public void sendsTimeExpressionsAndPickedTimesAsUtcSeconds() throws Exception {
		input("time: 15.7.2010 14:22");
		assertEquals(seconds(2010, 7, 15, 14, 22, 0), writeAndRead(), 0);

		input("");
		AbstractButton utc = field(client, "utcButton");
		// The UTC dialog is modal, so the click runs later on the event thread while the test
		// waits for the dialog.
		SwingUtilities.invokeLater(utc::doClick);
		JDialog editor = dialog("Select UTC Timestamp");
		edt(() -> {
			// The date is taken from the picker and the time of day from the spinner. The 1.1.2000
			// date given to the spinner plays no part, so the result is 15.7.2011 14:22:05.
			find(editor, JXDatePicker.class, p -> true).setDate(new Date((long) seconds(2011, 7, 15, 0, 0, 0) * 1000));
			find(editor, JSpinner.class, s -> true).setValue(new Date((long) seconds(2000, 1, 1, 14, 22, 5) * 1000));
			button(editor, "OK").doClick();
			return null;
		});
		waitFor(() -> "time: 15.7.2011 14:22:05".equals(client.getEngine().getInputText()));
		assertEquals(seconds(2011, 7, 15, 14, 22, 5), writeAndRead(), 0);
	}

	@Test
	public void tableRowKeepsTheMessageOfAMalformedTimeExpressionAndReadsNothing() throws Exception {
		input("time: 15 Foo");
		drawMode(InstantClient.TABLE_TAG);
		click(field(client, "readButton"));
		settle(client);
		Thread.sleep(300);
		JTable table = field(field(client, "table"), "table");
		// Column 4 of row 0 holds the value or message and is read on the event thread.
		String value = edt(() -> String.valueOf(table.getValueAt(0, 4)));
		// The Textbox mode is restored before the assertion, so a failure does not leave the table
		// view for the next test.
		drawMode(AcopDisplayMode.Textbox);
		assertTrue(value, value.startsWith("Cannot parse \"time: 15 Foo\""));
	}

	private static void drawMode(Object mode) throws Exception {
		edt(() -> {
			ClientFixture.<JComboBox<?>>field(client, "drawModeCombo").setSelectedItem(mode);
			return null;
		});
	}
}
