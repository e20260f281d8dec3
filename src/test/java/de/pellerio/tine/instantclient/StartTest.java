/*
 * Starts the client with arguments naming TEST, SINEGEN, SINEDEV_2 and COUNTER, and checks the
 * window title and that the engine selected that address. A single Read must then end with link
 * status 0, the property in the caption and at least one digit in the chart text.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The client starts from main with arguments that select an address, and a read shows its value.
 */
public class StartTest {

	@Test
	public void startsOnTheAddressOfTheArgumentsAndReadsIt() throws Exception {
		InstantClient client = start("context=TEST", "server=SINEGEN", "device=SINEDEV_2", "property=COUNTER");
		Engine engine = client.getEngine();
		assertEquals("Java Instant Client", client.getTitle());
		assertEquals("SINEGEN", engine.getSelectedServer());
		assertEquals("SINEDEV_2", engine.getSelectedDevice());
		assertEquals("COUNTER", engine.getSelectedProperty());

		click(button(client.getContentPane(), "Read"));
		settle(client);
		assertEquals(0, engine.getLastLinkStatus());
		assertTrue(caption(client), caption(client).contains("COUNTER"));
		assertTrue(chartText(client), chartText(client).matches("(?s).*\\d+.*"));
	}
}
