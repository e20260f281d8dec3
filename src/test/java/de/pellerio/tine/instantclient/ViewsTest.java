/*
 * Checks the views beside plain reading on one shared client. These are the trend while polling,
 * the trend buffer's limit, the camera image and its header as text, history, and the table of
 * watched addresses with its CSV save and load. Each test first selects its address through
 * select(), which sets server, device and property on the Engine in that order and settles after
 * each. drawMode picks the view in the draw mode combo, and points() measures the last trace.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.video.AcopVideo;
import de.pellerio.tine.types.IMAGE;

/**
 * The views beside plain reading: trend, image and image header, history, and the table with its
 * CSV file.
 */
public class ViewsTest {

	private static InstantClient client;
	private static Engine engine;

	@BeforeClass
	public static void startClient() throws Exception {
		client = start("context=TEST", "server=SINEGEN", "device=SINEDEV_1", "property=SINE");
		engine = client.getEngine();
	}

	@Test
	public void trendsAScalarWhilePolling() throws Exception {
		select(engine, "SINEGEN", "SINEDEV_1", "SINE");
		drawMode("Trend");
		click(button(client.getContentPane(), "Poll"));
		waitFor(() -> points() >= 4);
		click(button(client.getContentPane(), "Stop"));
		double[] y = traces(client).get(0);
		for (double v : y) {
			// SINEDEV_1's sine has amplitude 2, so every trend value lies within the looser ±4.
			assertTrue(v >= -4 && v <= 4);
		}
		assertEquals("Time", edt(() -> field(field(client, "acopChart"), "xAxisLabel")));
	}

	@Test
	public void trendBufferDropsTheOldestSampleAndKeepsTheNewest() throws Exception {
		// Before each append, trendData is set by reflection to the previous result, so the buffer
		// grows by one call at a time.
		double[][] data = new double[2][0];
		for (int i = 0; i < 600; i++) {
			java.lang.reflect.Field trend = InstantClient.class.getDeclaredField("trendData");
			trend.setAccessible(true);
			trend.set(client, data);
			data = client.appendToBuffer(i, i * 1000L);
			// After 600 appends the length is still at most 501, so the oldest samples have been
			// dropped.
			assertTrue(data[0].length <= 501);
			assertEquals(i, data[0][data[0].length - 1], 0);
			assertEquals(i, data[1][data[1].length - 1], 0);
			// The second-to-last entry being i - 1 shows that the order is kept as samples drop
			// off.
			if (i > 0) {
				assertEquals(i - 1, data[0][data[0].length - 2], 0);
			}
		}
	}

	@Test
	public void showsTheCameraImageAndItsHeader() throws Exception {
		// Coming from an array property, the image's size 1 must not override the suggested Image.
		select(engine, "SINEGEN", "SINEDEV_1", "WAVE");
		select(engine, "CAMERA", "CAM_0", "FRAME");
		assertEquals("Image", combo().getSelectedItem());
		click(button(client.getContentPane(), "Read"));
		AcopVideo video = field(client, "acopVideo");
		waitFor(() -> video.getImageDisplayer().getIMAGE() != null);
		IMAGE.FrameHeader header = video.getImageDisplayer().getIMAGE().getFrameHeader();
		assertEquals(128, header.sourceWidth);
		assertEquals(96, header.sourceHeight);

		click(button(client.getContentPane(), "Poll"));
		// A higher frame number while polling shows that new frames arrive; after Stop, live mode
		// must be off.
		waitFor(() -> video.getImageDisplayer().getIMAGE().getFrameHeader().frameNumber > header.frameNumber);
		click(button(client.getContentPane(), "Stop"));
		assertFalse(video.isLiveMode());

		drawMode(AcopDisplayMode.Textbox);
		assertEquals("IMAGE", engine.getSelectedDataType());
		click(button(client.getContentPane(), "Read"));
		// In Textbox mode an IMAGE read shows its header fields as text.
		assertTrue(chartText(client), chartText(client).contains("sourceWidth: 128"));
		click(button(client.getContentPane(), "Poll"));
		String first = chartText(client);
		waitFor(() -> !chartText(client).equals(first) && chartText(client).contains("sourceHeight: 96"));
		click(button(client.getContentPane(), "Stop"));
	}

	@Test
	public void readsHistoryOnlyWherePropertiesKeepIt() throws Exception {
		select(engine, "SINEGEN", "SINEDEV_1", "STATUS");
		// History is disabled for STATUS.
		assertFalse(button(client.getContentPane(), "History").isEnabled());
		select(engine, "SINEGEN", "SINEDEV_1", "SINE");
		Thread.sleep(2500);
		click(button(client.getContentPane(), "History"));
		assertTrue(engine.isHistorySelected());
		// Choosing History switches the view to PolyLine.
		assertEquals(AcopDisplayMode.PolyLine, combo().getSelectedItem());
		click(button(client.getContentPane(), "Read"));
		settle(client);
		assertEquals(0, engine.getLastLinkStatus());
		assertTrue(caption(client), caption(client).contains("SINE"));
		assertTrue(points() >= 2);

		select(engine, "SINEGEN", "SINEDEV_1", "STATUS");
		// Selecting a property without history clears the history choice.
		assertFalse(engine.isHistorySelected());
	}

	@Test
	public void watchesAddressesInTheTableAndSavesAndLoadsThemAsCsv() throws Exception {
		select(engine, "SINEGEN", "SINEDEV_1", "COUNTER");
		drawMode("Table");
		ICTable table = field(client, "table");
		JTable rows = field(table, "table");
		List<?> items = field(field(table, "model"), "items");
		assertEquals(1, items.size());
		edt(() -> {
			// With row 1 selected, selecting another device adds a second row and keeps the first.
			rows.setRowSelectionInterval(1, 1);
			return null;
		});
		engine.setSelectedDevice("SINEDEV_2", true);
		settle(client);
		assertEquals(2, items.size());
		click(button(client.getContentPane(), "Read"));
		// Column 4 holds each row's value once it has been read.
		waitFor(() -> rows.getValueAt(0, 4) != null && rows.getValueAt(1, 4) != null);
		assertTrue(String.valueOf(rows.getValueAt(1, 0)).endsWith("SINEDEV_2/COUNTER"));

		File csv = new File(HOME, "table");
		fileChooser(button(table, "Save"), csv);
		settle(client);
		// The file was saved as "table", so the file read here shows that ".csv" was added to the
		// name.
		List<String> lines = Files.readAllLines(new File(HOME, "table.csv").toPath());
		// One header line and a line per watched address.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("CONTEXT,SERVER,DEVICE,PROPERTY,SIZE,FORMAT"));
		assertTrue(lines.get(2), lines.get(2).startsWith("TEST,SINEGEN,SINEDEV_2,COUNTER,1,INT,"));

		click(button(table, "Clear Table"));
		assertEquals(0, items.size());
		fileChooser(button(table, "Load"), new File(HOME, "table.csv"));
		settle(client);
		assertEquals(2, items.size());
		// Row 0 is SINEDEV_1 COUNTER, the same property as the engine's SINEDEV_2 COUNTER, so the
		// loaded description must equal the engine's.
		assertEquals(rows.getValueAt(0, 1), engine.getPropertyInfo().prpDescription);
		assertNotNull(rows.getValueAt(1, 4));

		// Empty fields: no post fix for an input, no description for an unknown server.
		File emptyFields = new File(HOME, "empty-fields.csv");
		// The first row leaves the post fix and other fields empty; the second names a server that
		// does not exist. After loading, row 1 must show the unknown server in its result.
		Files.write(emptyFields.toPath(), List.of(lines.get(0), "TEST,SINEGEN,SINEDEV_1,SETPOINT,1,FLOAT,,,FLOAT,\"2.5\",,",
				"TEST,NOSUCH,DEV,PROP,1,FLOAT,,,,,,"));
		fileChooser(button(table, "Load"), emptyFields);
		settle(client);
		click(button(client.getContentPane(), "Read"));
		waitFor(() -> rows.getValueAt(0, 4) != null && rows.getValueAt(1, 4) != null);
		assertTrue(String.valueOf(rows.getValueAt(1, 4)).contains("NOSUCH"));
		// A value of several lines shows them as lines in its tool tip.
		assertEquals("<HTML>one<br/>two<br/></HTML>", edt(() -> ((JLabel) rows.getCellRenderer(0, 4)
				.getTableCellRendererComponent(rows, "one\ntwo", false, false, 0, 4)).getToolTipText()));
		fileChooser(button(table, "Save"), csv);
		settle(client);
		// Saving again writes one header line and two rows.
		assertEquals(3, Files.readAllLines(new File(HOME, "table.csv").toPath()).size());
	}

	/** Clicks a button that opens a file chooser, and picks the file in it. */
	private static void fileChooser(javax.swing.AbstractButton button, File file) throws Exception {
		SwingUtilities.invokeLater(button::doClick);
		JFileChooser[] chooser = new JFileChooser[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w != client) {
					chooser[0] = find(w, JFileChooser.class, c -> true);
				}
			}
			return chooser[0] != null;
		});
		edt(() -> {
			chooser[0].setSelectedFile(file);
			chooser[0].approveSelection();
			return null;
		});
	}

	private static void select(Engine engine, String server, String device, String property) throws Exception {
		engine.setSelectedServer(server, true);
		settle(client);
		engine.setSelectedDevice(device, true);
		settle(client);
		engine.setSelectedProperty(property, true);
		settle(client);
	}

	private static void drawMode(Object mode) throws Exception {
		edt(() -> {
			combo().setSelectedItem(mode);
			return null;
		});
		settle(client);
	}

	/**
	 * The draw mode combo is found as the combo with more than 3 items whose last item is "Image".
	 */
	@SuppressWarnings("unchecked")
	private static JComboBox<Object> combo() {
		return find(client.getContentPane(), JComboBox.class, c -> ((JComboBox<Object>) c).getItemCount() > 3
				&& "Image".equals(c.getItemAt(c.getItemCount() - 1)));
	}

	/**
	 * Returns the length of the last trace, or 0 when there is no trace.
	 */
	private static int points() throws Exception {
		List<double[]> traces = traces(client);
		return traces.isEmpty() ? 0 : traces.get(traces.size() - 1).length;
	}
}
