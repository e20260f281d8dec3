/*
 * Sets the request in the info panel and reads once, checking the view that each kind of data ends
 * in. The kinds are a scalar, an array, an integer in three notations, a structure, per-device
 * values, a matrix and a bad address. One client, its engine and its InfoPanel are found once in
 * @BeforeClass and shared by all tests. Each test first calls select(), which types the device and
 * then the property into the selector's editable combos and presses ENTER. read() clicks Read and
 * settles, so later assertions see the finished result.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.definitions.TFormat;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Setting the request in the info panel, and reading once into the view that fits the data.
 */
public class ReadTest {

	private static InstantClient client;
	private static Engine engine;
	private static InfoPanel info;

	@BeforeClass
	public static void startClient() throws Exception {
		client = start("context=TEST", "server=SINEGEN", "device=SINEDEV_1", "property=STATUS");
		engine = client.getEngine();
		info = find(client.getContentPane(), InfoPanel.class, p -> true);
	}

	@Test
	public void setsSizeTypeAndTimeoutInTheInfoPanel() throws Exception {
		select("SINEDEV_0", "WAVE");
		// The list must be thread safe, because debug lines may be added off the test thread. The
		// listener collects them at debug level 1, so that the timeout typed into the panel can be
		// found in an "execute … timeout 2500 ms" line.
		List<String> lines = new CopyOnWriteArrayList<>();
		Consumer<String> debug = lines::add;
		TLink.addDebugListener(debug);
		TLink.setDebugLevel(1);
		try {
			// The panel's fields are Swing components, so they are changed on the event thread
			// through edt.
			edt(() -> {
				((JTextField) field(info, "dataSizeInput")).setText("16");
				((JComboBox<?>) field(info, "dataTypeCombo")).setSelectedItem("DOUBLE");
				((JTextField) field(info, "timeoutInput")).setText("2500");
				return null;
			});
			read();
		} finally {
			// The level is reset and the listener removed even when the read fails, so no later
			// test keeps collecting debug lines.
			TLink.setDebugLevel(0);
			TLink.removeDebugListener(debug);
		}
		// Format, completion length and the first trace's length together show that the typed type
		// and size reached both the request and the chart.
		assertEquals(TFormat.getFormatCode("DOUBLE"), engine.getDataOut().getFormat());
		assertEquals(16, engine.getDataOut().getCompletionLength());
		assertEquals(16, traces(client).get(0).length);
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("execute") && l.endsWith("timeout 2500 ms")));
		// Another device keeps the size and type; another property brings its own.
		select("SINEDEV_1", "WAVE");
		assertEquals(16, engine.getDataSize());
		// Leaving WAVE and coming back drops the typed values for WAVE's own 256 and FLOAT.
		select("SINEDEV_1", "STATUS");
		select("SINEDEV_1", "WAVE");
		assertEquals("256", edt(() -> ((JTextField) field(info, "dataSizeInput")).getText()));
		assertEquals("FLOAT", engine.getSelectedDataType());
		// DEFAULT reads the property's own format.
		edt(() -> {
			((JComboBox<?>) field(info, "dataTypeCombo")).setSelectedItem("DEFAULT");
			return null;
		});
		read();
		assertEquals(TFormat.getFormatCode("FLOAT"), engine.getDataOut().getFormat());
	}

	@Test
	public void togglesThePropertyOverload() throws Exception {
		AbstractButton toggle = field(info, "devicePropertyToggleButton");
		// Info that arrives while the engine is still busy leaves the toggle off.
		List<Boolean> whileBusy = new CopyOnWriteArrayList<>();
		// Records whether the toggle is enabled at each propertyInfo change; the assertion below
		// needs at least one record and no true among them.
		PropertyChangeListener seen = e -> whileBusy.add(toggle.isEnabled());
		engine.addPropertyChangeListener("propertyInfo", seen);
		select("SINEDEV_0", "WAVE");
		engine.removePropertyChangeListener("propertyInfo", seen);
		assertFalse(whileBusy.isEmpty() || whileBusy.contains(true));
		assertTrue(edt(toggle::isEnabled));
		// The first click switches to the overloaded property, which reads as 64 DOUBLE values;
		// the second click brings back 256 FLOAT.
		click(toggle);
		settle(client);
		assertEquals("64", edt(() -> ((JTextField) field(info, "dataSizeInput")).getText()));
		assertEquals("DOUBLE", edt(((JComboBox<?>) field(info, "dataTypeCombo"))::getSelectedItem));
		read();
		assertEquals(64, traces(client).get(0).length);
		click(toggle);
		settle(client);
		assertEquals(256, engine.getDataSize());
		assertEquals("FLOAT", engine.getSelectedDataType());
	}

	@Test
	public void readsAScalarAsText() throws Exception {
		select("SINEDEV_1", "STATUS");
		read();
		assertEquals(AcopDisplayMode.Textbox, engine.getSelectedDrawMode());
		// The caption starts with the full address followed by " @ ", and the scalar text starts
		// with its index in brackets.
		assertTrue(caption(client), caption(client).startsWith("/TEST/SINEGEN/SINEDEV_1 STATUS @ "));
		assertTrue(chartText(client), chartText(client).startsWith("[0] SINEDEV_1 of SINEGEN running for "));
	}

	@Test
	public void readsAnArrayAsAChart() throws Exception {
		select("SINEDEV_2", "WAVE");
		read();
		assertEquals(AcopDisplayMode.PolyLine, engine.getSelectedDrawMode());
		double[] y = traces(client).get(0);
		assertEquals(256, y.length);
		// WAVE is read as FLOAT, so the data object is a float array; each plotted point must
		// match its sample within 1e-6.
		float[] data = (float[]) engine.getDataOut().getDataObject();
		for (int i = 0; i < y.length; i++) {
			assertEquals(data[i], y[i], 1e-6);
		}
	}

	@Test
	public void showsIntegersInTheChosenNotation() throws Exception {
		select("SINEDEV_0", "COUNTER");
		read();
		// The first int of the COUNTER read is widened to long for the formatting below.
		long value = ((int[]) engine.getDataOut().getDataObject())[0];
		JComboBox<?> notation = field(client, "intTypeCombo");
		assertTrue(edt(notation::isEnabled));
		assertEquals("[0] " + value + "\n", chartText(client));
		edt(() -> {
			notation.setSelectedItem(IntType.HEXADECIMAL);
			return null;
		});
		settle(client);
		// Hexadecimal pads to eight digits: a value of 255 must show as "[0] 0x000000FF" and a
		// line separator.
		assertEquals(String.format("[0] 0x%08X%n", value), chartText(client));
		edt(() -> {
			notation.setSelectedItem(IntType.BINARY);
			return null;
		});
		settle(client);
		// Binary pads to 32 characters with spaces, which then become zeros: 5 gives 29 zeros
		// followed by "101".
		assertEquals("[0] " + String.format("%32s%n", Long.toBinaryString(value)).replace(' ', '0'), chartText(client));
	}

	@Test
	public void readsAStructureAsOneLinePerField() throws Exception {
		select("SINEDEV_3", "INFO");
		read();
		assertEquals("[SineInfo] Sine, counter, set point and status of the device in one structure",
				edt(() -> ((JTextField) field(info, "propertyDescriptionText")).getText()));
		String text = chartText(client);
		// One line per structure field, each prefixed "[0 -> NAME]". SINE may carry a sign, a
		// fraction and an exponent, and SETPOINT must be exactly 1.5.
		assertTrue(text, text.matches("(?s)\\[0 -> SINE\\] -?[\\d.]+(E-?\\d+)?\n\\[0 -> COUNTER\\] \\d+\n"
				+ "\\[0 -> SETPOINT\\] 1\\.5\n\\[0 -> STATUS\\] SINEDEV_3 of SINEGEN .*"));
	}

	@Test
	public void labelsPerDeviceValuesWithTheDeviceNames() throws Exception {
		// "#2" is the device at index 2 of the list.
		for (String device : new String[] { "SINEDEV_2", "#2" }) {
			select(device, "AMPLITUDES");
			read();
			assertEquals(AcopDisplayMode.SimpleHistogram, engine.getSelectedDrawMode());
			Object trace = edt(() -> ((List<?>) field(field(client, "acopChart"), "traces")).get(0));
			String[] labels = field(trace, "labels");
			double[] y = field(trace, "y");
			assertArrayEquals(new String[] { "SINEDEV_2", "SINEDEV_3", "SINEDEV_0", "SINEDEV_1" }, labels);
			// The amplitude of a device's sine is its number plus one.
			for (int i = 0; i < y.length; i++) {
				// The last character of the name is the device number: "SINEDEV_3" gives 3 - 0 + 1
				// = 4, so its value must lie within ±4.
				int amplitude = labels[i].charAt(labels[i].length() - 1) - '0' + 1;
				assertTrue(labels[i] + ": " + y[i], Math.abs(y[i]) <= amplitude);
			}
		}
	}

	@Test
	public void readsAMatrixAsOverlappedRows() throws Exception {
		select("SINEDEV_0", "MATRIX");
		AbstractButton overlap = button(client.getContentPane(), "Overlap");
		// The Overlap button is enabled for a matrix before any read.
		assertTrue(edt(overlap::isEnabled));
		read();
		List<double[]> rows = traces(client);
		// Without overlap, the matrix shows as 4 traces of 16 values.
		assertEquals(4, rows.size());
		assertEquals(16, rows.get(3).length);
		click(overlap);
		settle(client);
		// With overlap, the rows join into one trace of 4 × 16 = 64 values. The second click turns
		// overlap off again, so later tests see separate rows.
		assertEquals(1, traces(client).size());
		assertEquals(64, traces(client).get(0).length);
		click(overlap);
	}

	@Test
	public void showsTheErrorOfABadAddress() throws Exception {
		select("NODEVICE", "STATUS");
		read();
		assertEquals("Error: address not found", caption(client));
		assertTrue(chartText(client), chartText(client).contains("no device NODEVICE on SINEGEN"));
		select("SINEDEV_0", "NOPROPERTY");
		read();
		// Flags (?is) make the match case-insensitive and let it span lines.
		assertTrue(chartText(client), chartText(client).matches("(?is).*illegal property.*NOPROPERTY.*"));
	}

	/** Types device and property into the selector's combos, each with ENTER, and waits. */
	private static void select(String device, String property) throws Exception {
		// Settles after each level, so the property is typed only after the device selection has
		// been handled.
		SelectorPanel selector = find(client.getContentPane(), SelectorPanel.class, p -> true);
		for (String[] level : new String[][] { { "deviceNameCombo", device }, { "devicePropertyCombo", property } }) {
			JComboBox<?> combo = field(selector, level[0]);
			edt(() -> {
				JTextField editor = (JTextField) combo.getEditor().getEditorComponent();
				editor.setText(level[1]);
				// A KEY_PRESSED of VK_ENTER on the editor sends ENTER as a key would; setText
				// alone does not.
				editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
						KeyEvent.VK_ENTER, '\n'));
				return null;
			});
			settle(client);
		}
	}

	/**
	 * Settles after the click, so that callers see the finished read.
	 */
	private static void read() throws Exception {
		click(button(client.getContentPane(), "Read"));
		settle(client);
	}
}
