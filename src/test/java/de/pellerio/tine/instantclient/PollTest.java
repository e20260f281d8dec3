/*
 * Drives polling from the Poll button against the SINEGEN server of context TEST and checks it on
 * both ends. Each of three monitor and transfer mode pairs is checked on the server's attachment
 * list, in the Read button, the chart and the status bar, and then Stop must detach again. A
 * second test checks that a device that does not resolve leaves polling off and puts an error in
 * the caption. Both tests share one client, so the error test puts SINEDEV_1 back before it
 * returns.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.util.Map;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import de.pellerio.tine.stub.StandIn;
import de.pellerio.tine.stub.StandInServer;

/**
 * Polling from the Poll button in each monitor and transfer mode, shown in the status bar, and Stop.
 */
public class PollTest {

	/**
	 * Shared by both tests; since JUnit 4 fixes no test order, each test must leave it on
	 * SINEDEV_1 COUNTER.
	 */
	private static InstantClient client;

	@BeforeClass
	public static void startClient() throws Exception {
		client = start("context=TEST", "server=SINEGEN", "device=SINEDEV_1", "property=COUNTER");
	}

	@Test
	public void pollsInEachMonitorModeAndTransferModeUntilStopped() throws Exception {
		// The stand-in server lists the attached links as its FEC console would.
		Map<Integer, StandInServer.Attachment> attached = field(StandIn.getServer("TEST", "SINEGEN"), "attachments");
		// Each row holds the monitor menu item, the transfer menu item, the transfer name as the
		// status bar and Engine.DataTransferMode spell it, and the mode code that the server
		// should see in the low bits.
		String[][] modes = { { "DATACHANGE", "Use TCP", "TCP", "2" }, { "EVENT", "Use STREAM", "STREAM", "6" },
				{ "TIMER", "Use NETWORK (multicast)", "NETWORK", "3" } };
		for (String[] mode : modes) {
			click(menuItem(client, mode[0]));
			click(menuItem(client, mode[1]));
			assertEquals("Settings: " + mode[2] + ", " + mode[0] + " | Suppress Query Properties",
					label("Settings:").getText());
			click(button(client.getContentPane(), "Poll"));
			// The expected attachment mode packs the row's code into the low four bits and the
			// transfer mode's getMode value above them. For example, the EVENT row expects 6 |
			// STREAM.getMode() << 4.
			waitFor(() -> attached.values().stream()
					.anyMatch(a -> a.property().equals("COUNTER") && a.mode() == (Integer.parseInt(mode[3])
							| Engine.DataTransferMode.valueOf(mode[2]).getMode() << 4)));
			assertFalse(button(client.getContentPane(), "Read").isEnabled());
			// Waiting first for any digit and then for a different text shows repeated updates
			// rather than a single value.
			waitFor(() -> chartText(client).matches("(?s).*\\d+.*"));
			String first = chartText(client);
			waitFor(() -> !chartText(client).equals(first));
			waitFor(() -> label("t=") != null && label("t=").isShowing());
			click(button(client.getContentPane(), "Stop"));
			// An empty map shows that Stop detached every link, so each row starts with no link
			// left from the row before.
			waitFor(attached::isEmpty);
			assertTrue(button(client.getContentPane(), "Poll").isEnabled());
			assertTrue(button(client.getContentPane(), "Read").isEnabled());
		}
	}

	@Test
	public void pollOfAnAddressThatDoesNotResolveShowsTheErrorAndDoesNotStart() throws Exception {
		Engine engine = client.getEngine();
		engine.setSelectedDevice("NO_SUCH_DEVICE", true);
		settle(client);
		click(button(client.getContentPane(), "Poll"));
		settle(client);
		assertFalse(engine.isPollingProperty());
		assertNotNull(button(client.getContentPane(), "Poll"));
		assertTrue(caption(client), caption(client).startsWith("Error: "));
		engine.setSelectedDevice("SINEDEV_1", true);
		settle(client);
	}

	/**
	 * Returns the first label whose text starts with the prefix. The t= wait checks for null
	 * because that label may not exist yet.
	 */
	private static JLabel label(String start) {
		return find(client.getContentPane(), JLabel.class, l -> l.getText() != null && l.getText().startsWith(start));
	}

}
