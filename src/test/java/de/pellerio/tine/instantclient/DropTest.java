/*
 * Starts one client for the class on TEST/SINEGEN/SINEDEV_0/SINE, hands data to the chart's
 * transfer handler as a drop would, and reads the engine's selection once the engine has settled.
 * The client is shared, so each test asserts the whole address, size and type it expects rather
 * than a change from the previous state.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler.TransferSupport;

import org.junit.BeforeClass;
import org.junit.Test;

import de.pellerio.acop.displayers.tools.ConnectionParametersFlavor;
import de.pellerio.acop.transport.ConnectionParameters;

/**
 * An address dropped onto the chart, as text or as connection parameters, is selected.
 */
public class DropTest {

	private static InstantClient client;

	@BeforeClass
	public static void startClient() throws Exception {
		client = start("context=TEST", "server=SINEGEN", "device=SINEDEV_0", "property=SINE");
	}

	/** Drops the data on the chart through its transfer handler and returns the address then selected. */
	private static String drop(Transferable data) throws Exception {
		JComponent chart = field(client, "acopChart");
		// importData must return true, so a refused drop fails here rather than later as a wrong
		// address. It runs on the event thread because it works on the Swing component.
		assertTrue(edt(() -> chart.getTransferHandler().importData(new TransferSupport(chart, data))));
		// Settling lets the engine finish the selection the drop queued before the getters are
		// read.
		settle(client);
		Engine engine = client.getEngine();
		// The result has the form context/server/device/property size type, e.g.
		// TEST/SINEGEN/SINEDEV_1/WAVE 16 DOUBLE.
		return engine.getSelectedContext() + "/" + engine.getSelectedServer() + "/" + engine.getSelectedDevice() + "/"
				+ engine.getSelectedProperty() + " " + engine.getDataSize() + " " + engine.getSelectedDataType();
	}

	@Test
	public void aDroppedAddressTextIsSelected() throws Exception {
		// The leading TINE segment of the text is not part of the expected selection. The text
		// carries no size or type, so the 1 and DOUBLE come from the engine.
		assertEquals("DEMO/HEATER/HEATER_3/POWER 1 DOUBLE", drop(new StringSelection("TINE/DEMO/HEATER/HEATER_3/POWER")));
	}

	@Test
	public void droppedConnectionParametersBringTheirSizeAndFormat() throws Exception {
		ConnectionParameters parameters = new ConnectionParameters("TEST", "SINEGEN", "SINEDEV_1", "WAVE");
		parameters.setDataSize(16);
		parameters.setDataFormat("DOUBLE");
		// Only the connection parameters flavor is offered, so the handler must take the
		// ConnectionParameters object and not text. The size 16 and format DOUBLE set above must
		// reach the engine.
		assertEquals("TEST/SINEGEN/SINEDEV_1/WAVE 16 DOUBLE", drop(new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { ConnectionParametersFlavor.FLAVOR };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return ConnectionParametersFlavor.FLAVOR.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) {
				return parameters;
			}
		}));
	}
}
