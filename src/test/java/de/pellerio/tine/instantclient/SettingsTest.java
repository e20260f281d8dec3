/*
 * Checks that settings persist through instantclient.properties in HOME. Save writes the monitor
 * mode, protocol and selection, and a fresh client loads them. Default Settings removes the file,
 * and the client after that falls back to the defaults. Further tests start from settings given as
 * arguments and from the compact window. Each test starts its own clients, and the first test ends
 * with the file gone.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Saving, reverting and loading the settings, settings given as start arguments, and the compact
 * window.
 */
public class SettingsTest {

	/**
	 * Its appearance is awaited after Save and its removal after Default Settings.
	 */
	private static final File SETTINGS = new File(HOME, "instantclient.properties");

	@Test
	public void savesRevertsAndReloadsTheSettingsFile() throws Exception {
		InstantClient first = start("context=TEST", "server=SINEGEN", "device=SINEDEV_2", "property=SETPOINT");
		click(menuItem(first, "EVENT"));
		click(menuItem(first, "Use TCP"));
		click(button(first.getContentPane(), "Autoscale"));
		answer(first, "Save Settings", "Confirm Save");
		waitFor(SETTINGS::exists);
		settle(first);
		Properties saved = new Properties();
		try (FileReader reader = new FileReader(SETTINGS)) {
			saved.load(reader);
		}
		// The EVENT monitor mode is saved as code 6.
		assertEquals("6", saved.getProperty("monitor"));
		assertEquals("TCP", saved.getProperty("protocol"));
		assertEquals("SINEDEV_2", saved.getProperty("selected.device"));
		assertEquals("SETPOINT", saved.getProperty("selected.property"));

		InstantClient second = start();
		Engine engine = second.getEngine();
		assertEquals("SINEDEV_2", engine.getSelectedDevice());
		assertEquals("SETPOINT", engine.getSelectedProperty());
		assertTrue(engine.isAutoScale());
		assertTrue(button(second.getContentPane(), "Autoscale").isSelected());
		assertTrue(menuItem(second, "EVENT").isSelected());
		// The status bar shows protocol then monitor mode.
		assertTrue(status(second), status(second).startsWith("Settings: TCP, EVENT"));

		answer(second, "Default Settings", "Confirm Reversal");
		waitFor(() -> !SETTINGS.exists());
		InstantClient third = start();
		// The defaults are monitor mode 3, UDP and autoscale off.
		assertEquals(3, third.getEngine().getMonitorMode());
		assertEquals(Engine.DataTransferMode.UDP, third.getEngine().getAppendMode());
		assertFalse(third.getEngine().isAutoScale());
	}

	@Test
	public void startsWithTheSettingsOfTheArguments() throws Exception {
		// The arguments use the file's own keys. The lowercase "stream" shows as STREAM, and
		// monitor 2 shows as DATACHANGE.
		InstantClient client = start("loadSettings=true", "monitor=2", "protocol=stream", "acop.autoscale=true",
				"selected.context=TEST", "selected.server=CAMERA", "selected.device=CAM_1",
				"selected.property=FRAMECOUNT");
		Engine engine = client.getEngine();
		assertEquals("CAMERA", engine.getSelectedServer());
		assertEquals("CAM_1", engine.getSelectedDevice());
		assertEquals("FRAMECOUNT", engine.getSelectedProperty());
		assertEquals(2, engine.getMonitorMode());
		assertTrue(engine.isAutoScale());
		assertTrue(status(client), status(client).startsWith("Settings: STREAM, DATACHANGE"));
	}

	@Test
	public void compactWindowHasNoMenuBarAndStillReadsAndPolls() throws Exception {
		InstantClient client = start("compactMode=true", "context=TEST", "server=SINEGEN", "device=SINEDEV_0",
				"property=COUNTER");
		// The compact window has neither a menu bar nor a "Settings:" status label.
		assertNull(client.getJMenuBar());
		assertNull(find(client.getContentPane(), JLabel.class, l -> String.valueOf(l.getText()).startsWith("Settings:")));
		assertNotNull(button(client.getContentPane(), "Write"));
		click(button(client.getContentPane(), "Read"));
		settle(client);
		assertEquals(0, client.getEngine().getLastLinkStatus());
		assertTrue(caption(client), caption(client).contains("SINEDEV_0 COUNTER"));
		click(button(client.getContentPane(), "Poll"));
		String first = caption(client);
		// A changed caption shows that polling updates without a further click.
		waitFor(() -> !caption(client).equals(first));
		click(button(client.getContentPane(), "Stop"));
		assertFalse(client.getEngine().isPollingProperty());
	}

	/** Picks the File menu item, which asks first, and answers Yes. */
	private static void answer(InstantClient client, String item, String title) throws Exception {
		SwingUtilities.invokeLater(menuItem(client, item)::doClick);
		click(button(dialog(title), "Yes"));
	}

	/**
	 * Reads the status bar label that starts with "Settings:".
	 */
	private static String status(InstantClient client) {
		return find(client.getContentPane(), JLabel.class, l -> String.valueOf(l.getText()).startsWith("Settings:"))
				.getText();
	}

}
