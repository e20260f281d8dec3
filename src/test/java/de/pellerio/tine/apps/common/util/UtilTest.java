/*
 * Checks the util package's helpers: Interpolation on the union of sample times and on a fixed
 * raster, including values before a series starts; the TooltipDialog's title, read-only text,
 * copy, drag and size cap; AdvancedButtonGroup; and EventHeader's channel naming. Series are maps
 * from a name to a two-row array, with times in row 0 and values in row 1.
 */
package de.pellerio.tine.apps.common.util;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import org.junit.Test;

import de.pellerio.tine.apps.common.util.Interpolation.InterpolationType;
import de.pellerio.tine.eventArchive.DHS;

/**
 * The helper classes of the util package: interpolation, the tooltip dialog, the button group and
 * the event header.
 */
public class UtilTest {

	private static Map<String, double[][]> series() {
		// A LinkedHashMap keeps A, B, C in insertion order, so the key order of the output can be
		// checked.
		Map<String, double[][]> input = new LinkedHashMap<>();
		input.put("A", new double[][] { { 0, 1, 2, 3 }, { 0, 10, 20, 30 } });
		input.put("B", new double[][] { { 0.5, 2.5 }, { 100, 300 } });
		// Ended before the start: extrapolated or held.
		input.put("C", new double[][] { { -2, -1 }, { 1, 2 } });
		return input;
	}

	@Test
	public void interpolatesSeveralSeriesOnTheUnionOfTheirTimestamps() {
		// Between 0 and 2 the union of the sample times is 0, 0.5, 1 and 2, since C's times lie
		// before the range.
		Map<String, double[][]> poly = Interpolation.interpolate(series(), InterpolationType.POLYLINE, 0, 2);
		assertArrayEquals(new Object[] { "A", "B", "C" }, poly.keySet().toArray());
		assertArrayEquals(new double[] { 0, 0.5, 1, 2 }, poly.get("B")[0], 0);
		assertArrayEquals(new double[] { 0, 5, 10, 20 }, poly.get("A")[1], 1e-9);
		// B rises 100 per unit, so 0 extrapolates back to 50 and 2 gives 250; C's line through
		// (-2, 1) and (-1, 2) gives 3 at 0 and 5 at 2.
		assertArrayEquals(new double[] { 50, 100, 150, 250 }, poly.get("B")[1], 1e-9);
		assertArrayEquals(new double[] { 3, 3.5, 4, 5 }, poly.get("C")[1], 1e-9);

		// Barline takes the last value at or before each time, or the first value before the first
		// sample: A at 0.5 is 0, B stays 100, C holds 2.
		Map<String, double[][]> bar = Interpolation.interpolate(series(), InterpolationType.BARLINE, 0, 2);
		assertArrayEquals(new double[] { 0, 0, 10, 20 }, bar.get("A")[1], 0);
		assertArrayEquals(new double[] { 100, 100, 100, 100 }, bar.get("B")[1], 0);
		assertArrayEquals(new double[] { 2, 2, 2, 2 }, bar.get("C")[1], 0);
	}

	@Test
	public void interpolatesOnAFixedRaster() {
		// Three raster points from 0 to 3 give a step of 1.5: A becomes 0, 15, 30, and B's line
		// gives 50, 200, 350.
		Map<String, double[][]> poly = Interpolation.interpolateWithFixedRaster(series(), 3, InterpolationType.POLYLINE, 0, 3);
		assertArrayEquals(new double[] { 0, 1.5, 3 }, poly.get("A")[0], 0);
		assertArrayEquals(new double[] { 0, 15, 30 }, poly.get("A")[1], 1e-9);
		assertArrayEquals(new double[] { 50, 200, 350 }, poly.get("B")[1], 1e-9);
	}

	@Test
	public void holdsASingleSampleAndKeepsAnEmptySeries() {
		Map<String, double[][]> input = new LinkedHashMap<>();
		// A single sample gives no slope, so both types hold its value 4 on both raster points,
		// and an empty series stays empty.
		input.put("one", new double[][] { { -1 }, { 4 } });
		input.put("none", new double[2][0]);
		for (InterpolationType type : InterpolationType.values()) {
			Map<String, double[][]> out = Interpolation.interpolateWithFixedRaster(input, 2, type, 0, 1);
			assertArrayEquals(new double[] { 4, 4 }, out.get("one")[1], 0);
			assertEquals(0, out.get("none")[0].length);
		}
	}

	@Test
	public void showsTheFirstLineAsDraggableTitleAndLetsOnlyCopyChangeTheText() throws Exception {
		// The first line, Name, becomes the title label, and the remaining lines fill the text
		// area with <br> turned into newlines.
		TooltipDialog tip = edt(() -> new TooltipDialog("<html>Name<br>a<br>b</html>"));
		JLabel title = find(tip, JLabel.class, l -> "Name".equals(l.getText()));
		JTextArea area = find(tip, JTextArea.class, a -> true);
		assertEquals("a\nb", area.getText());
		assertTrue(tip.isUndecorated() && tip.isAlwaysOnTop());
		edt(() -> {
			tip.setVisible(true);
			area.selectAll();
			// Delete and a typed x must leave the text unchanged, while Ctrl+C puts it on the
			// system clipboard.
			area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
			area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c'));
			int x = tip.getX();
			int y = tip.getY();
			// A press at screen point 100,100 and a drag to 130,120 must move the dialog by 30 and
			// 20.
			title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 100, 100, 1, false, MouseEvent.BUTTON1));
			title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 130, 120, 0, false, MouseEvent.BUTTON1));
			assertEquals(x + 30, tip.getX());
			assertEquals(y + 20, tip.getY());
			return null;
		});
		assertEquals("a\nb", area.getText());
		assertEquals("a\nb", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// The X button disposes the dialog, so it is no longer displayable.
		click(button(tip, "X"));
		assertFalse(tip.isDisplayable());

		// Sixty wide lines: the test expects the size to be capped at 430 by 400.
		TooltipDialog big = edt(() -> new TooltipDialog("T<br>" + "a line of tooltip text that is much wider than four hundred pixels, in any font and at any size<br>".repeat(60)));
		assertEquals(430, big.getWidth());
		assertEquals(400, big.getHeight());
		edt(() -> {
			big.dispose();
			return null;
		});
	}

	@Test
	public void groupsTheButtonsSoOnlyOneIsSelected() {
		JRadioButton a = new JRadioButton();
		JRadioButton b = new JRadioButton();
		AdvancedButtonGroup group = AdvancedButtonGroup.of(a, b);
		// of groups a and b, and add appends two more; selecting b clears a, and the group counts
		// all four buttons.
		group.add(new JRadioButton(), new JRadioButton());
		a.setSelected(true);
		b.setSelected(true);
		assertFalse(a.isSelected());
		assertEquals(4, group.getButtonCount());
	}

	@Test
	public void namesTheAddressOfTheHeaderOrElseOfTheDevice() {
		// Without a DHS, the name joins the four parts with slashes.
		EventHeader plain = new EventHeader(null, 7, "C", "S", "D", "P", "text");
		assertEquals("C/S/D/P", plain.getChannelName());
		assertFalse(plain.isVideo());
		DHS dhs = new DHS();
		// The channel ID's trailing space is dropped; with the DHS, the device part of the name
		// becomes that ID, getRemoteName keeps D, and datatype 55 makes isVideo true.
		dhs.channelID = "CH ";
		dhs.datatype = 55;
		EventHeader video = new EventHeader(dhs, 7, "C", "S", "D", "P", "text");
		assertEquals("C/S/CH/P", video.getChannelName());
		assertEquals("C/S/D/P", video.getRemoteName());
		assertTrue(video.isVideo());
	}
}
