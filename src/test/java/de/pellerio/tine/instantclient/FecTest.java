/*
 * Drives the Information menu's dialogs on one client started for the class. Each test selects an
 * address through the engine, clicks menu items and dialog buttons, and reads the result from the
 * chart's text or from the console's text area. Steps that start engine work are followed by
 * settle, so the chart text is complete before it is read. The selection is shared, so each test
 * first selects what it needs, and the error test restores SINEGEN/SINEDEV_0/SINE at its end.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.pellerio.acop.transport.ConnectionParameters;

/**
 * The Information menu: stress test, FEC information and server report, the FEC console (also
 * started on its own) and the debug console.
 */
public class FecTest {

	private static InstantClient client;

	@BeforeClass
	public static void startClient() throws Exception {
		client = start("context=TEST", "server=SINEGEN", "device=SINEDEV_0", "property=SINE");
	}

	private static void select(String server, String device, String property) throws Exception {
		client.getEngine().setConnectionParameters(new ConnectionParameters("TEST", server, device, property));
		settle(client);
	}

	private static String stressTest(String requests, boolean stopOnError) throws Exception {
		// The click is posted with invokeLater, not with click, so this thread does not wait for
		// it to return and can go on to look for the dialog.
		SwingUtilities.invokeLater(menuItem(client, "Stress Test")::doClick);
		JDialog dialog = dialog("Stress Test");
		edt(() -> {
			// The dialog's first text field takes the request count. The check box is found by its
			// full label, including the trailing colon and space.
			find(dialog, JTextField.class, f -> true).setText(requests);
			button(dialog, "Stop on first error: ").setSelected(stopOnError);
			button(dialog, "OK").doClick();
			return null;
		});
		// Waiting for the dialog to close and then settling lets the results reach the chart
		// before they are read.
		waitFor(() -> !dialog.isShowing());
		settle(client);
		return text();
	}

	/** The chart's text without the line numbers of text mode. */
	private static String text() throws Exception {
		// (?m) makes ^ match at each line start, so the prefix is stripped from every line. For
		// example, "[1] Number of errors: 0" becomes "Number of errors: 0".
		return chartText(client).replaceAll("(?m)^\\[\\d+\\] ", "");
	}

	@Test
	public void stressTestShowsItsResultsAsText() throws Exception {
		select("SINEGEN", "SINEDEV_0", "SINE");
		String results = stressTest("50", false);
		// The whole text must be exactly these two lines, with no error list when there are no
		// errors.
		assertTrue(results, results.matches("Average round trip: [0-9.]+ ms\nNumber of errors: 0\n"));
	}

	@Test
	public void stressTestListsTheErrorsStopsOnTheFirstWhenAskedAndNeedsALink() throws Exception {
		select("SINEGEN", "SINEDEV_0", "SINE");
		// Selecting a property the server lacks makes every request fail, giving one numbered
		// error per request.
		edt(() -> client.getEngine().setSelectedProperty("NOSUCHPROPERTY", true));
		settle(client);
		String all = stressTest("3", false);
		assertTrue(all, all.contains("Number of errors: 3\n"));
		assertTrue(all, all.endsWith("1. illegal property\n2. illegal property\n3. illegal property\n"));
		String first = stressTest("3", true);
		// With stop on first error set, the count stops at 1 and the list below the dashed line
		// holds only that error.
		assertTrue(first, first.endsWith("Number of errors: 1\n------------------------------------\n1. illegal property\n"));
		edt(() -> {
			client.getEngine().setSelectedDevice("NOSUCHDEVICE", true);
			return null;
		});
		settle(client);
		// With a device that does not exist no link can be made, so the results begin with this
		// line.
		assertTrue(stressTest("3", false).startsWith("Error creating a link.\n"));
		// Puts back the shared selection for the tests that follow.
		select("SINEGEN", "SINEDEV_0", "SINE");
	}

	@Test
	public void stressTestAsksAgainForAMissingCount() throws Exception {
		SwingUtilities.invokeLater(menuItem(client, "Stress Test")::doClick);
		JDialog dialog = dialog("Stress Test");
		SwingUtilities.invokeLater(() -> {
			// The empty count is posted with invokeLater because OK opens the Invalid Number
			// warning. The Stress Test dialog stays open, so Cancel is needed to close it
			// afterwards.
			find(dialog, JTextField.class, f -> true).setText("");
			button(dialog, "OK").doClick();
		});
		JDialog invalid = dialog("Invalid Number");
		assertEquals("Enter a number greater than 0.", message(invalid));
		click(button(invalid, "OK"));
		click(button(dialog, "Cancel"));
	}

	@Test
	public void showsFecInformationFromTheMenuAndTheAliasesButton() throws Exception {
		select("SINEGEN", "SINEDEV_0", "SINE");
		click(menuItem(client, "Show FEC Information"));
		settle(client);
		String info = text();
		assertTrue(info, info.contains("Server: /TEST/SINEGEN\n"));
		assertTrue(info, info.contains("Port offset: 1\n"));
		assertTrue(info, info.contains("Console port: 10504\n"));
		assertTrue(info, info.contains("Aliases: SINE, SINEGENERATOR\n"));

		// After a Read, the aliases button is found by its tooltip because it has no text.
		// Clicking it must produce exactly the same FEC information text as the menu did.
		click(button(client.getContentPane(), "Read"));
		settle(client);
		AbstractButton aliases = find(client.getContentPane(), AbstractButton.class,
				b -> "This Server Has Aliases".equals(b.getToolTipText()));
		assertTrue(aliases.isVisible());
		click(aliases);
		settle(client);
		assertEquals(info, text());

		select("ARCHIVER", "LOCAL", "RECORDS");
		// ARCHIVER is expected to have no aliases, so changing the selection alone must hide the
		// button.
		assertFalse(aliases.isVisible());
	}

	@Test
	public void generatesTheServerReport() throws Exception {
		select("ARCHIVER", "LOCAL", "RECORDS");
		click(menuItem(client, "Generate Server Report"));
		settle(client);
		String report = text();
		assertTrue(report, report.contains("Server: /TEST/ARCHIVER\n"));
		assertTrue(report, report.contains("Devices (1): LOCAL\n"));
		assertTrue(report, report.contains("RECORDS: out INT[1]"));
		assertTrue(report, report.contains("Stock properties (5):\n"));
	}

	/** Sends commands through the console's buttons and command field, and waits for the answer. */
	private static void console(JDialog console, String answer, String... commands) throws Exception {
		JTextArea area = find(console, JTextArea.class, a -> true);
		edt(() -> {
			for (String command : commands) {
				// A command that matches a button label is clicked. Anything else is typed into
				// the editable combo box's editor field and sent with Send.
				if (button(console, command) != null) {
					button(console, command).doClick();
				} else {
					JComboBox<?> combo = find(console, JComboBox.class, c -> true);
					((JTextField) combo.getEditor().getEditorComponent()).setText(command);
					button(console, "Send").doClick();
				}
			}
			return null;
		});
		// Polls the text area for up to 20 seconds, because the answer arrives in the console
		// itself and not on the chart.
		waitFor(() -> area.getText().contains(answer));
	}

	@Test
	public void attachFecSendsCommandsAndShowsTheConsoleAnswers() throws Exception {
		select("SINEGEN", "SINEDEV_0", "SINE");
		click(menuItem(client, "Attach FEC"));
		JDialog console = dialog("Attach FEC for TEST/SINEGEN");
		console(console, "stand-in device server SINEGEN 1.0", "Version");
		console(console, "debug level set to 2", "set debug 2");
		// The debug level buttons follow the level the server confirms. 2 selects the button
		// labelled 2, and the requested 7 is answered with level 0, which selects Off.
		assertTrue(button(console, "2").isSelected());
		console(console, "debug level set to 0", "set debug 7");
		assertTrue(button(console, "Off").isSelected());
		String text = find(console, JTextArea.class, a -> true).getText();
		// The area also echoes each command as sent, with a $ prefix; the Version button goes out
		// as get version.
		assertTrue(text, text.contains("$get version\n") && text.contains("$set debug = 2\n"));
		edt(() -> {
			console.dispose();
			return null;
		});
	}

	@Test
	public void theStandaloneConsoleConnectsToTheArchiver() throws Exception {
		// Started on its own, AttachFEC opens a console for TEST/ARCHIVER. Disposing that console
		// must leave the test client's window displayable.
		AttachFEC.main(new String[0]);
		JDialog console = dialog("Attach FEC for TEST/ARCHIVER");
		console(console, "commands: help", "Help");
		edt(() -> {
			console.dispose();
			return null;
		});
		assertTrue(client.isDisplayable());
	}

	@Test
	public void theDebugConsoleShowsTheLibrarysDebugOutput() throws Exception {
		select("SINEGEN", "SINEDEV_0", "SINE");
		click(menuItem(client, "Debug"));
		JDialog console = dialog("Debug Console");
		JComboBox<?> level = find(console, JComboBox.class, c -> true);
		edt(() -> {
			// Level 1 is selected by value so that debug output is on during the Read; its lines
			// containing execute must then appear in the console.
			level.setSelectedItem(1);
			return null;
		});
		click(button(client.getContentPane(), "Read"));
		settle(client);
		JTextArea text = find(console, JTextArea.class, a -> true);
		waitFor(() -> text.getText().contains("execute"));
		edt(() -> {
			// Turning the level back to 0 stops the debug output before later tests read.
			level.setSelectedItem(0);
			console.setVisible(false);
			return null;
		});
	}
}
