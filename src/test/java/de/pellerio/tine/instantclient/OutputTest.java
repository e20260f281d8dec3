/*
 * Tests the File menu's output on one client started at TEST/SINEGEN/SINEDEV_2/STATUS. Each test
 * selects an address and a draw mode, reads once, then exports or prints and checks the resulting
 * file or dialog. Exports answer the file chooser with a new file under the fixture's home folder,
 * and logbook entries are read back from the elogbook folder there. The trend test lowers the
 * engine timeout to 100 and sets it to 1000 at its end.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.transport.ConnectionParameters;

/**
 * The shown data exported to a file (text, table, trend) and printed to the default printer and
 * the e-logbook, from the File menu.
 */
public class OutputTest {

	private static InstantClient client;

	@BeforeClass
	public static void startClient() throws Exception {
		client = start("context=TEST", "server=SINEGEN", "device=SINEDEV_2", "property=STATUS");
	}

	private static void select(String server, String device, String property, Object drawMode) throws Exception {
		client.getEngine().setConnectionParameters(new ConnectionParameters("TEST", server, device, property));
		settle(client);
		edt(() -> {
			// The combo holds both display modes and the client's table, trend and image tags, so
			// its item type is Object. The explicit type argument lets field return it as a combo.
			ClientFixture.<JComboBox<Object>> field(client, "drawModeCombo").setSelectedItem(drawMode);
			return null;
		});
		click(button(client.getContentPane(), "Read"));
		settle(client);
	}

	/** Exports through File > Export Data, answering the file chooser, and returns the file's text. */
	private static String export() throws Exception {
		// nanoTime in the name gives each export a new file, so the exists check below cannot pass
		// on an earlier export.
		File file = new File(HOME, "export-" + System.nanoTime() + ".txt");
		// invokeLater leaves this thread free to find the chooser's dialog while the menu action
		// is still running.
		SwingUtilities.invokeLater(menuItem(client, "Export Data")::doClick);
		JFileChooser chooser = find(dialog("Export Data"), JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(file);
			// approveSelection answers the chooser as its approve button would, and settle then
			// waits for the file to be written.
			chooser.approveSelection();
			return null;
		});
		settle(client);
		assertTrue(file.exists());
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void exportsTheShownTextToAFile() throws Exception {
		select("SINEGEN", "SINEDEV_2", "STATUS", AcopDisplayMode.Textbox);
		String text = export();
		assertTrue(text, text.startsWith("SINEDEV_2 of SINEGEN running for"));
		// Text mode shows the single text block prefixed with [0]. Export writes the same text
		// without that prefix and without a trailing newline, so exporting X means the chart shows
		// "[0] X" plus a newline.
		assertEquals("[0] " + text + "\n", chartText(client));
	}

	@Test
	public void exportsTheTableToAFile() throws Exception {
		select("SINEGEN", "SINEDEV_1", "SINE", InstantClient.TABLE_TAG);
		// The table model's items are read by reflection. The wait lasts until one item has a
		// nonempty value, so the export cannot run before the read has filled the table.
		List<?> items = field(field(field(client, "table"), "model"), "items");
		waitFor(() -> items.stream().anyMatch(i -> {
			try {
				return !String.valueOf(ClientFixture.<Object> field(i, "value")).isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}));
		String text = export();
		assertTrue(text, text.matches("(?s).*TEST/SINEGEN/SINEDEV_1/SINE: -?\\d.*"));
	}

	@Test
	public void exportsTheTrendToAFile() throws Exception {
		client.getEngine().setTimeout(100);
		select("SINEGEN", "SINEDEV_1", "SINE", InstantClient.TREND_TAG);
		click(button(client.getContentPane(), "Poll"));
		// Polling must have drawn exactly one trace of at least three samples before it is
		// stopped.
		waitFor(() -> traces(client).size() == 1 && traces(client).get(0).length >= 3);
		click(button(client.getContentPane(), "Stop"));
		settle(client);
		// A sample that arrives after Stop, here from Read, keeps the shown trend.
		click(button(client.getContentPane(), "Read"));
		settle(client);
		double[] values = traces(client).get(0);
		String[] lines = export().split("\n");
		assertEquals("Time;Value", lines[0]);
		// One header line plus one Time;Value line per sample, e.g. 5 samples give 6 lines. Each
		// time must exceed 1e9, as epoch seconds do, and each value must match the trace within
		// 1e-6.
		assertEquals(values.length + 1, lines.length);
		for (int i = 0; i < values.length; i++) {
			String[] timeValue = lines[i + 1].split(";");
			assertTrue(lines[i + 1], Double.parseDouble(timeValue[0]) > 1e9);
			assertEquals(values[i], Double.parseDouble(timeValue[1]), 1e-6);
		}
		client.getEngine().setTimeout(1000);
	}

	@Test
	public void printingToTheDefaultPrinterWithoutOneReportsAnError() throws Exception {
		// Runs only where no print service exists; with a printer the job could succeed and no
		// error dialog would open.
		Assume.assumeTrue(PrinterJob.getPrinterJob().getPrintService() == null);
		select("SINEGEN", "SINEDEV_2", "STATUS", AcopDisplayMode.Textbox);
		click(menuItem(client, "Default Printer"));
		JDialog error = dialog("Error");
		assertTrue(message(error), message(error).startsWith("Cannot print."));
		click(button(error, "OK"));
	}

	@Test
	public void filesTheShownTextInTheLogbookOrReportsWhyNot() throws Exception {
		select("SINEGEN", "SINEDEV_2", "STATUS", AcopDisplayMode.Textbox);
		File entry = logbook();
		String text = new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8);
		assertTrue(entry.getName(), entry.getName().endsWith(".txt"));
		assertTrue(text, text.startsWith("Instant Client: /TEST/SINEGEN/SINEDEV_2 STATUS\n\nSINEDEV_2 of SINEGEN"));

		// A plain file is used as the logbook's parent folder, so the elogbook folder under it
		// cannot be created and filing must report an error. The property is cleared in finally so
		// later prints use the home elogbook folder again.
		File blocked = new File(HOME, "not-a-folder");
		Files.write(blocked.toPath(), new byte[0]);
		System.setProperty("elogbook.dir", new File(blocked, "elogbook").getPath());
		try {
			click(menuItem(client, "Logbook print..."));
			JDialog error = dialog("Error");
			assertTrue(message(error), message(error).startsWith("Cannot file the logbook entry."));
			click(button(error, "OK"));
		} finally {
			System.clearProperty("elogbook.dir");
		}
	}

	@Test
	public void filesTheShownImageInTheLogbookAsAPicture() throws Exception {
		select("CAMERA", "CAM_0", "FRAME", InstantClient.IMAGE_TAG);
		File entry = logbook();
		// ImageIO.read returns null for a file in no image format it can read, so a text entry
		// would fail the size checks.
		BufferedImage picture = ImageIO.read(entry);
		assertEquals(128, picture.getWidth());
		assertEquals(96, picture.getHeight());
	}

	/** Prints through File > Logbook print..., closes the notice and returns the entry it names. */
	private static File logbook() throws Exception {
		click(menuItem(client, "Logbook print..."));
		JDialog notice = dialog("Instant Client");
		String message = message(notice);
		click(button(notice, "OK"));
		// The notice names the entry after a fixed prefix, and the name must lie in the elogbook
		// folder under the fixture's home. The rest of the message is taken as the file's path.
		assertTrue(message, message.startsWith("Logbook entry filed as " + new File(HOME, "elogbook")));
		return new File(message.substring("Logbook entry filed as ".length()));
	}
}
