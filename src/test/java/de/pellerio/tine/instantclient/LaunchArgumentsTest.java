package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import javax.swing.WindowConstants;

import org.junit.Test;

/**
 * The client reads its arguments as the launcher parses them: a later argument wins over an
 * earlier one, and an argument over a system property of the same name.
 */
public class LaunchArgumentsTest {

	@Test
	public void laterArgumentsWinAndArgumentsOverrideSystemProperties() throws Exception {
		System.setProperty("device", "SINEDEV_1");
		System.setProperty("property", "STATUS");
		System.setProperty("TINE_INSTANT_CLIENT_CONFIRM_CLOSE", "true");
		InstantClient client = start("server=SINEGEN", "device=SINEDEV_0", "compactMode=true", "device=SINEDEV_3",
				"compactMode=false", "exitOnClose=true");
		Engine engine = client.getEngine();
		assertEquals("SINEDEV_3", engine.getSelectedDevice());
		assertEquals("STATUS", engine.getSelectedProperty());
		assertTrue(SettingsManager.getInstance().isPromptOnClose());
		assertNotNull(client.getJMenuBar());
		// main appends exitOnClose=false and installSizeHandler=true after the user's arguments
		assertEquals(WindowConstants.DO_NOTHING_ON_CLOSE, client.getDefaultCloseOperation());
		assertNotNull(button(client.getJMenuBar(), "Size"));
	}
}
