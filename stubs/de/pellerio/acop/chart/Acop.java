/* Stand-in for the display beans library (not available): the Acop chart, a plain renderer of text, lines and histograms. */
package de.pellerio.acop.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JPanel;

/**
 * Shows what it is given. In Textbox mode the texts of {@link #draw(String)} as lines (optionally
 * numbered, scrolled with the mouse wheel); in the other modes the traces of the numeric draw
 * methods as lines, lines with dots or histogram bars inside a frame with axes. The caption sits
 * above in every mode, and printed messages lie over the frame in every mode.
 * <p>
 * Each draw returns a handle, starting at 1 and increasing; -1 means nothing was drawn. A trace
 * takes the foreground colour at the time it is drawn. Everything runs on the event dispatch thread.
 */
public class Acop extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Room for the tick labels left and right of the frame, before the offsets are added. */
	private static final int LEFT_MARGIN = 70;
	private static final int RIGHT_MARGIN = 40;
	/** Room above the frame besides the caption, and below it for tick and axis labels. */
	private static final int TOP_MARGIN = 20;
	private static final int BOTTOM_MARGIN = 45;
	/** Pixels per tick an axis aims at: room for a number, or for a time of day. */
	private static final int PIXELS_PER_TICK = 60;
	private static final int PIXELS_PER_TIME_TICK = 80;
	private static final int PIXELS_PER_Y_TICK = 40;
	private static final int WHEEL_LINES = 3;

	/**
	 * One drawn trace: x null means the element index is the x value; labels name the elements.
	 */
	private static class Trace {
		final int handle;
		final double[] x;
		final double[] y;
		final String[] labels;
		final Color color;

		Trace(int handle, double[] x, double[] y, String[] labels, Color color) {
			this.handle = handle;
			this.x = x;
			this.y = y;
			this.labels = labels;
			this.color = color;
		}

		double x(int i) {
			return x == null ? i : x[i];
		}
	}

	private AcopDisplayMode displayMode = AcopDisplayMode.PolyLine;
	private AcopGraphStyleEnum graphStyle = AcopGraphStyleEnum.LinLin;
	private int drawWidth = 1;
	private int screenDepth = 1;
	private int textDepth = 1;
	private boolean appendLineIndexInTextMode = true;
	private String caption = "";
	private final List<Trace> traces = new ArrayList<Trace>();
	private final List<String[]> texts = new ArrayList<String[]>();
	private final List<String> printedTexts = new ArrayList<String>();
	private int nextHandle = 1;
	private int firstTextLine;

	private double xMin = 0;
	private double xMax = 1;
	private double yMin = 0;
	private double yMax = 1;
	private boolean xBestScale;
	private boolean yBestScale;
	private String xAxisLabel = "";
	private String yAxisLabel = "";
	private boolean leftTimeLabel;
	private Font frameFont;
	private Color frameForeColor = Color.BLACK;
	private int frameTopOffset;
	private int frameBottomOffset;
	private int frameLeftOffset;
	private int frameRightOffset;

	public Acop() {
		setOpaque(true);
		addMouseWheelListener(e -> {
			if (displayMode == AcopDisplayMode.Textbox) {
				firstTextLine = Math.max(0, firstTextLine + e.getWheelRotation() * WHEEL_LINES);
				repaint();
			}
		});
	}

	// ---------------------------------------------------------------- drawing

	/**
	 * One trace, y against x; x may be null (the element index).
	 */
	public int draw(double[] y, double[] x) {
		return draw(y, x, null, null, -1, -1);
	}

	/**
	 * Text lines, split at '\n'.
	 */
	public int draw(String text) {
		if (text == null) {
			return -1;
		}
		return draw(text.split("\n"));
	}

	/**
	 * Text, one element a line; numbered "[i] " when line indices are on at the time of drawing.
	 */
	public int draw(String[] lines) {
		if (lines == null) {
			return -1;
		}
		String[] shown = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			shown[i] = appendLineIndexInTextMode ? "[" + i + "] " + lines[i] : lines[i];
		}
		texts.add(shown);
		while (texts.size() > Math.max(textDepth, 1)) {
			texts.remove(0);
		}
		repaint();
		return nextHandle++;
	}

	/**
	 * Text for a String or String[], a trace against the index for numbers; anything else is shown
	 * as its text.
	 */
	public int draw(Object data) {
		if (data instanceof String) {
			return draw((String) data);
		}
		if (data instanceof String[]) {
			return draw((String[]) data);
		}
		double[] values = toDoubles(data, 0);
		if (values == null) {
			return data == null ? -1 : draw(String.valueOf(data));
		}
		return addTrace(values, null, null, -1, -1);
	}

	/**
	 * A trace with one label per element (the device names of a multi-channel array).
	 */
	public int draw(Object y, Object x, Object unused, String[] labels) {
		return draw(y, x, unused, labels, -1, -1);
	}

	/**
	 * A trace of any numeric data: primitive arrays, numbers, arrays of them (first element of
	 * each), or compound values (first public number field by name, e.g. the value of a doublet;
	 * for x the second one, e.g. its x part; an object holding a number array gives that array).
	 * length and xLength (if above 0) limit the points used.
	 */
	public int draw(Object y, Object x, Object unused, String[] labels, int length, int xLength) {
		double[] yValues = toDoubles(y, 0);
		if (yValues == null) {
			return -1;
		}
		return addTrace(yValues, x == null ? null : toDoubles(x, 1), labels, length, xLength);
	}

	private int addTrace(double[] yValues, double[] xValues, String[] labels, int length, int xLength) {
		int n = length > 0 ? Math.min(length, yValues.length) : yValues.length;
		if (xValues != null) {
			n = Math.min(n, xLength > 0 ? Math.min(xLength, xValues.length) : xValues.length);
			xValues = Arrays.copyOf(xValues, n);
		}
		int handle = nextHandle++;
		traces.add(new Trace(handle, xValues, Arrays.copyOf(yValues, n), labels, getForeground()));
		while (traces.size() > Math.max(screenDepth, 1)) {
			traces.remove(0);
		}
		repaint();
		return handle;
	}

	private static double[] toDoubles(Object data, int component) {
		if (data == null) {
			return null;
		}
		if (data instanceof double[]) {
			return (double[]) data;
		}
		if (data instanceof Number) {
			return new double[] { ((Number) data).doubleValue() };
		}
		if (data.getClass().isArray()) {
			if (data.getClass().getComponentType() == boolean.class) {
				return null;
			}
			double[] values = new double[Array.getLength(data)];
			for (int i = 0; i < values.length; i++) {
				values[i] = toDouble(Array.get(data, i), component);
			}
			return values;
		}
		for (Field field : publicFields(data)) {
			if (field.getType().isArray() && field.getType().getComponentType().isPrimitive()) {
				try {
					return toDoubles(field.get(data), component);
				} catch (IllegalAccessException e) {
					return null;
				}
			}
		}
		return null;
	}

	private static double toDouble(Object element, int component) {
		if (element instanceof Number) {
			return ((Number) element).doubleValue();
		}
		if (element instanceof Character) {
			return (Character) element;
		}
		if (element instanceof String) {
			try {
				return Double.parseDouble(((String) element).trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		if (element == null) {
			return Double.NaN;
		}
		if (element.getClass().isArray()) {
			return Array.getLength(element) > 0 ? toDouble(Array.get(element, 0), 0) : Double.NaN;
		}
		List<Field> numbers = new ArrayList<Field>();
		for (Field field : publicFields(element)) {
			if (field.getType().isPrimitive() && field.getType() != boolean.class) {
				numbers.add(field);
			}
		}
		if (numbers.isEmpty()) {
			return Double.NaN;
		}
		try {
			return toDouble(numbers.get(Math.min(component, numbers.size() - 1)).get(element), 0);
		} catch (IllegalAccessException e) {
			return Double.NaN;
		}
	}

	/**
	 * Public instance fields sorted by name, so "d1val" comes before "d2val".
	 */
	private static List<Field> publicFields(Object object) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : object.getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		fields.sort(Comparator.comparing(Field::getName));
		return fields;
	}

	/**
	 * Removes all traces; the texts stay.
	 */
	public void clearScreen() {
		traces.clear();
		repaint();
	}

	public void clearScreen(int handle) {
		traces.removeIf(trace -> trace.handle == handle);
		repaint();
	}

	/**
	 * Removes the drawn texts and the printed messages.
	 */
	public void clearText() {
		texts.clear();
		printedTexts.clear();
		repaint();
	}

	/**
	 * A message over the frame in any mode, kept until {@link #clearText()}; as many as the text
	 * depth are kept.
	 */
	public void printText(String message) {
		printedTexts.add(String.valueOf(message));
		while (printedTexts.size() > Math.max(textDepth, 1)) {
			printedTexts.remove(0);
		}
		repaint();
	}

	/**
	 * The title above the frame; '\n' starts another line.
	 */
	public void setCaption(String caption) {
		this.caption = caption == null ? "" : caption;
		repaint();
	}

	// ---------------------------------------------------------------- modes and styles

	/**
	 * The ordinal of an {@link AcopDisplayMode}.
	 */
	public void setDisplayMode(int displayMode) {
		this.displayMode = AcopDisplayMode.values()[displayMode];
		repaint();
	}

	public int getDisplayMode() {
		return displayMode.ordinal();
	}

	/**
	 * The ordinal of the {@link AcopGraphStyleEnum} in use.
	 */
	public int getDrawStyle() {
		return graphStyle.ordinal();
	}

	/**
	 * The ordinal of an {@link AcopGraphStyleEnum}.
	 */
	public void setGraphStyle(int graphStyle) {
		this.graphStyle = AcopGraphStyleEnum.values()[graphStyle];
		repaint();
	}

	public void setDrawWidth(int drawWidth) {
		this.drawWidth = drawWidth;
		repaint();
	}

	public int getDrawWidth() {
		return drawWidth;
	}

	/**
	 * How many traces are kept; a further draw drops the oldest.
	 */
	public void setScreenDepth(int screenDepth) {
		this.screenDepth = screenDepth;
	}

	/**
	 * How many drawn texts, and how many printed messages, are kept.
	 */
	public void setTextDepth(int textDepth) {
		this.textDepth = textDepth;
	}

	public boolean isAppendLineIndexInTextMode() {
		return appendLineIndexInTextMode;
	}

	public void setAppendLineIndexInTextMode(boolean appendLineIndexInTextMode) {
		this.appendLineIndexInTextMode = appendLineIndexInTextMode;
	}

	// ---------------------------------------------------------------- ranges

	public void setXMin(double xMin) {
		this.xMin = xMin;
		repaint();
	}

	public void setXMax(double xMax) {
		this.xMax = xMax;
		repaint();
	}

	public void setYMin(double yMin) {
		this.yMin = yMin;
		repaint();
	}

	public void setYMax(double yMax) {
		this.yMax = yMax;
		repaint();
	}

	public void setYRange(double yMin, double yMax) {
		this.yMin = yMin;
		this.yMax = yMax;
		repaint();
	}

	/**
	 * Fits the chosen ends of the axes to the finite values of the trace with that handle (of all
	 * traces if there is none); on a log axis only positive values count.
	 */
	public void autoScale(boolean fitXMin, boolean fitXMax, boolean fitYMin, boolean fitYMax, int handle) {
		List<Trace> fitted = new ArrayList<Trace>();
		for (Trace trace : traces) {
			if (trace.handle == handle) {
				fitted.add(trace);
			}
		}
		if (fitted.isEmpty()) {
			fitted.addAll(traces);
		}
		double[] xRange = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
		double[] yRange = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
		boolean log = isLogY();
		for (Trace trace : fitted) {
			for (int i = 0; i < trace.y.length; i++) {
				if (Double.isFinite(trace.x(i))) {
					xRange[0] = Math.min(xRange[0], trace.x(i));
					xRange[1] = Math.max(xRange[1], trace.x(i));
				}
				if (Double.isFinite(trace.y[i]) && (!log || trace.y[i] > 0)) {
					yRange[0] = Math.min(yRange[0], trace.y[i]);
					yRange[1] = Math.max(yRange[1], trace.y[i]);
				}
			}
		}
		if (xRange[0] <= xRange[1]) {
			xMin = fitXMin ? xRange[0] : xMin;
			xMax = fitXMax ? xRange[1] : xMax;
		}
		if (yRange[0] <= yRange[1]) {
			yMin = fitYMin ? yRange[0] : yMin;
			yMax = fitYMax ? yRange[1] : yMax;
		}
		repaint();
	}

	/**
	 * Round the axis ends out to whole ticks.
	 */
	public void setXBestScale(boolean xBestScale) {
		this.xBestScale = xBestScale;
		repaint();
	}

	public void setYBestScale(boolean yBestScale) {
		this.yBestScale = yBestScale;
		repaint();
	}

	/**
	 * This chart does not zoom.
	 */
	public boolean isZoomed() {
		return false;
	}

	// ---------------------------------------------------------------- labels and frame

	public void setXAxisLabel(String xAxisLabel) {
		this.xAxisLabel = xAxisLabel == null ? "" : xAxisLabel;
		repaint();
	}

	public void setYAxisLabel(String yAxisLabel) {
		this.yAxisLabel = yAxisLabel == null ? "" : yAxisLabel;
		repaint();
	}

	/**
	 * On a time axis, shows the date of the left end below it.
	 */
	public void setLeftTimeLabel(boolean leftTimeLabel) {
		this.leftTimeLabel = leftTimeLabel;
		repaint();
	}

	/**
	 * Font of the caption, ticks, axis labels and printed messages; the component font is that of
	 * the text mode.
	 */
	public void setFrameFont(Font frameFont) {
		this.frameFont = frameFont;
		repaint();
	}

	public void setFrameForeColor(Color frameForeColor) {
		this.frameForeColor = frameForeColor;
		repaint();
	}

	/**
	 * The offsets are added to the default margins around the frame (negative ones narrow them).
	 */
	public void setFrameTopOffset(int frameTopOffset) {
		this.frameTopOffset = frameTopOffset;
		repaint();
	}

	public void setFrameBottomOffset(int frameBottomOffset) {
		this.frameBottomOffset = frameBottomOffset;
		repaint();
	}

	public void setFrameLeftOffset(int frameLeftOffset) {
		this.frameLeftOffset = frameLeftOffset;
		repaint();
	}

	public int getFrameLeftOffset() {
		return frameLeftOffset;
	}

	public void setFrameRightOffset(int frameRightOffset) {
		this.frameRightOffset = frameRightOffset;
		repaint();
	}

	public int getFrameRightOffset() {
		return frameRightOffset;
	}

	/**
	 * The default horizontal margin around the frame, without the offsets: the width minus this
	 * minus the offsets is the room the caption has.
	 */
	public int getFrameWidth() {
		return LEFT_MARGIN + RIGHT_MARGIN;
	}

	// ---------------------------------------------------------------- painting

	private boolean isLogY() {
		return graphStyle == AcopGraphStyleEnum.LinLog || graphStyle == AcopGraphStyleEnum.TimeLog;
	}

	private boolean isTimeX() {
		return graphStyle == AcopGraphStyleEnum.TimeLin || graphStyle == AcopGraphStyleEnum.TimeLog;
	}

	private Font getFrameFont() {
		return frameFont == null ? getFont() : frameFont;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setFont(getFrameFont());
		FontMetrics fm = g.getFontMetrics();
		String[] captionLines = caption.isEmpty() ? new String[0] : caption.split("\n");
		g.setColor(frameForeColor);
		for (int i = 0; i < captionLines.length; i++) {
			int width = fm.stringWidth(captionLines[i]);
			g.drawString(captionLines[i], Math.max(2, (getWidth() - width) / 2), 4 + fm.getAscent() + i * fm.getHeight());
		}
		int top = Math.max(0, TOP_MARGIN + captionLines.length * fm.getHeight() + frameTopOffset);

		Rectangle area;
		if (displayMode == AcopDisplayMode.Textbox) {
			area = new Rectangle(8, Math.max(top, 4 + captionLines.length * fm.getHeight()), getWidth() - 16, 0);
			area.height = getHeight() - area.y - 4;
			paintTexts(g, area);
		} else {
			int left = Math.max(0, LEFT_MARGIN + frameLeftOffset);
			int right = Math.max(0, RIGHT_MARGIN + frameRightOffset);
			int bottom = Math.max(0, BOTTOM_MARGIN + frameBottomOffset);
			area = new Rectangle(left, top, getWidth() - left - right, getHeight() - top - bottom);
			if (area.width > 10 && area.height > 10) {
				paintChart(g, area);
			}
		}
		paintPrintedTexts(g, area);
		g.dispose();
	}

	private void paintTexts(Graphics2D g, Rectangle area) {
		List<String> lines = new ArrayList<String>();
		for (String[] text : texts) {
			lines.addAll(Arrays.asList(text));
		}
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		int visible = Math.max(1, area.height / fm.getHeight());
		firstTextLine = Math.max(0, Math.min(firstTextLine, lines.size() - visible));
		g.setColor(getForeground());
		Graphics2D clipped = (Graphics2D) g.create(area.x, area.y, area.width, area.height);
		for (int i = 0; i < visible && firstTextLine + i < lines.size(); i++) {
			clipped.drawString(lines.get(firstTextLine + i), 0, fm.getAscent() + i * fm.getHeight());
		}
		clipped.dispose();
		if (lines.size() > visible) {
			// a scroll bar of its own, to show where in the text the view is
			int x = getWidth() - 6;
			g.setColor(Color.LIGHT_GRAY);
			g.fillRect(x, area.y, 4, area.height);
			g.setColor(Color.GRAY);
			g.fillRect(x, area.y + area.height * firstTextLine / lines.size(), 4,
					Math.max(4, area.height * visible / lines.size()));
		}
	}

	private void paintPrintedTexts(Graphics2D g, Rectangle area) {
		if (printedTexts.isEmpty()) {
			return;
		}
		g.setFont(getFrameFont());
		FontMetrics fm = g.getFontMetrics();
		List<String> lines = new ArrayList<String>();
		for (String text : printedTexts) {
			lines.addAll(Arrays.asList(text.split("\n")));
		}
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, fm.stringWidth(line));
		}
		int x = area.x + 10;
		int y = area.y + 10;
		g.setColor(getBackground());
		g.fillRect(x - 4, y - 2, width + 8, lines.size() * fm.getHeight() + 4);
		g.setColor(frameForeColor);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString(lines.get(i), x, y + fm.getAscent() + i * fm.getHeight());
		}
	}

	private void paintChart(Graphics2D g, Rectangle area) {
		boolean log = isLogY();
		boolean time = isTimeX();
		int xTicks = Math.max(2, Math.min(10, area.width / (time ? PIXELS_PER_TIME_TICK : PIXELS_PER_TICK)));
		int yTicks = Math.max(2, Math.min(10, area.height / PIXELS_PER_Y_TICK));
		double[] xRange = range(xMin, xMax, false, xBestScale && !time, xTicks);
		double[] yRange = range(yMin, yMax, log, yBestScale, yTicks);
		Axis xAxis = new Axis(xRange[0], xRange[1], false, area.x, area.x + area.width, xTicks);
		Axis yAxis = new Axis(yRange[0], yRange[1], log, area.y + area.height, area.y, yTicks);

		g.setFont(getFrameFont());
		FontMetrics fm = g.getFontMetrics();
		g.setColor(frameForeColor);
		g.setStroke(new BasicStroke(1));
		g.drawRect(area.x, area.y, area.width, area.height);

		// y ticks and labels
		for (double value : yAxis.ticks()) {
			int y = (int) Math.round(yAxis.toPixel(value));
			g.drawLine(area.x - 4, y, area.x, y);
			String label = log ? String.format("%.0e", value) : yAxis.format(value);
			g.drawString(label, area.x - 6 - fm.stringWidth(label), y + fm.getAscent() / 2 - 1);
		}
		// x ticks and labels
		int labelY = area.y + area.height + 4 + fm.getAscent();
		SimpleDateFormat timeFormat = new SimpleDateFormat(xAxis.step < 1 ? "HH:mm:ss.SSS" : "HH:mm:ss");
		for (double value : time ? xAxis.timeTicks() : xAxis.ticks()) {
			int x = (int) Math.round(xAxis.toPixel(value));
			g.drawLine(x, area.y + area.height, x, area.y + area.height + 4);
			String label = time ? timeFormat.format(new Date(Math.round(value * 1000))) : xAxis.format(value);
			g.drawString(label, x - fm.stringWidth(label) / 2, labelY);
		}
		String xLabel = xAxisLabel;
		if (time && leftTimeLabel) {
			String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Math.round(xRange[0] * 1000)));
			g.drawString(day, area.x, labelY + fm.getHeight());
		}
		g.drawString(xLabel, area.x + (area.width - fm.stringWidth(xLabel)) / 2, labelY + fm.getHeight());
		if (!yAxisLabel.isEmpty()) {
			AffineTransform transform = g.getTransform();
			g.rotate(-Math.PI / 2);
			g.drawString(yAxisLabel, -(area.y + (area.height + fm.stringWidth(yAxisLabel)) / 2),
					Math.max(fm.getAscent(), area.x - 56));
			g.setTransform(transform);
		}

		Graphics2D plot = (Graphics2D) g.create();
		plot.clip(area);
		plot.setStroke(new BasicStroke(Math.max(1, drawWidth), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (Trace trace : traces) {
			plot.setColor(trace.color);
			if (displayMode == AcopDisplayMode.SimpleHistogram) {
				paintBars(plot, trace, xAxis, yAxis);
			} else {
				paintLine(plot, trace, xAxis, yAxis, displayMode == AcopDisplayMode.PolyLineDots);
			}
			if (trace.labels != null) {
				paintLabels(plot, trace, xAxis, area);
			}
		}
		plot.dispose();
	}

	private void paintLine(Graphics2D g, Trace trace, Axis xAxis, Axis yAxis, boolean dots) {
		Path2D.Double path = new Path2D.Double();
		boolean drawing = false;
		int dot = drawWidth + 3;
		for (int i = 0; i < trace.y.length; i++) {
			double x = xAxis.toPixel(trace.x(i));
			double y = yAxis.toPixel(trace.y[i]);
			if (!Double.isFinite(x) || !Double.isFinite(y)) {
				drawing = false;
				continue;
			}
			// far outside values would overflow the path's integer rasterizer
			x = Math.max(-1e6, Math.min(1e6, x));
			y = Math.max(-1e6, Math.min(1e6, y));
			if (drawing) {
				path.lineTo(x, y);
			} else {
				path.moveTo(x, y);
				drawing = true;
			}
			if (dots) {
				g.fillRect((int) x - dot / 2, (int) y - dot / 2, dot, dot);
			}
		}
		g.draw(path);
	}

	/**
	 * A bar per element from the base line (zero, or the axis bottom if zero is not shown) up to
	 * the value, as wide as the distance to the next element.
	 */
	private void paintBars(Graphics2D g, Trace trace, Axis xAxis, Axis yAxis) {
		double base = yAxis.toPixel(yAxis.min <= 0 && yAxis.max >= 0 && !yAxis.log ? 0 : yAxis.min);
		Color fill = new Color(trace.color.getRed(), trace.color.getGreen(), trace.color.getBlue(), 96);
		Color line = trace.color;
		g.setStroke(new BasicStroke(1));
		int n = trace.y.length;
		for (int i = 0; i < n; i++) {
			double width = n > 1 ? (i + 1 < n ? trace.x(i + 1) - trace.x(i) : trace.x(i) - trace.x(i - 1)) : 1;
			double x0 = xAxis.toPixel(trace.x(i));
			double x1 = xAxis.toPixel(trace.x(i) + width);
			double y = yAxis.toPixel(trace.y[i]);
			if (!Double.isFinite(x0) || !Double.isFinite(x1) || !Double.isFinite(y)) {
				continue;
			}
			y = Math.max(-1e6, Math.min(1e6, y));
			Rectangle bar = new Rectangle((int) Math.min(x0, x1), (int) Math.min(y, base),
					(int) Math.max(1, Math.abs(x1 - x0)), (int) Math.abs(base - y));
			g.setColor(fill);
			g.fill(bar);
			g.setColor(line);
			g.draw(bar);
		}
	}

	/**
	 * Element names written upwards from the bottom of the frame, skipping names that would overlap.
	 */
	private void paintLabels(Graphics2D g, Trace trace, Axis xAxis, Rectangle area) {
		FontMetrics fm = g.getFontMetrics();
		AffineTransform transform = g.getTransform();
		double last = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < trace.labels.length && i < trace.y.length; i++) {
			double width = trace.y.length > 1 && i + 1 < trace.y.length ? trace.x(i + 1) - trace.x(i) : 1;
			double x = (xAxis.toPixel(trace.x(i)) + xAxis.toPixel(trace.x(i) + width)) / 2;
			if (!Double.isFinite(x) || x - last < fm.getHeight() || trace.labels[i] == null) {
				continue;
			}
			last = x;
			g.setTransform(transform);
			g.translate(x + fm.getAscent() / 2.0, area.y + area.height - 4);
			g.rotate(-Math.PI / 2);
			g.drawString(trace.labels[i], 0, 0);
		}
		g.setTransform(transform);
	}

	/**
	 * Makes a range drawable: finite, ordered, not empty, positive on a log axis; with best scale
	 * rounded out to whole ticks (decades on a log axis).
	 */
	private static double[] range(double min, double max, boolean log, boolean bestScale, int ticks) {
		if (!Double.isFinite(min) || !Double.isFinite(max)) {
			min = log ? 1 : 0;
			max = 10;
		}
		if (min > max) {
			double swap = min;
			min = max;
			max = swap;
		}
		if (log) {
			if (max <= 0) {
				max = 10;
			}
			if (min <= 0) {
				min = max / 1000;
			}
			if (min == max) {
				min /= 10;
				max *= 10;
			}
			if (bestScale) {
				min = Math.pow(10, Math.floor(Math.log10(min)));
				max = Math.pow(10, Math.ceil(Math.log10(max)));
			}
			return new double[] { min, max };
		}
		if (min == max) {
			double delta = min == 0 ? 1 : Math.abs(min) * 0.1;
			min -= delta;
			max += delta;
		}
		if (bestScale) {
			double step = niceStep((max - min) / ticks);
			min = Math.floor(min / step) * step;
			max = Math.ceil(max / step) * step;
		}
		return new double[] { min, max };
	}

	/**
	 * 1, 2 or 5 times a power of ten, at least the rough step.
	 */
	private static double niceStep(double rough) {
		double power = Math.pow(10, Math.floor(Math.log10(rough)));
		double fraction = rough / power;
		return (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * power;
	}

	/**
	 * Maps values of one axis to pixels between two pixel ends and picks its ticks.
	 */
	private static class Axis {
		final double min;
		final double max;
		final boolean log;
		final double pixelMin;
		final double pixelMax;
		final int tickCount;
		final double step;

		Axis(double min, double max, boolean log, double pixelMin, double pixelMax, int tickCount) {
			this.min = min;
			this.max = max;
			this.log = log;
			this.pixelMin = pixelMin;
			this.pixelMax = pixelMax;
			this.tickCount = tickCount;
			this.step = niceStep((max - min) / tickCount);
		}

		double toPixel(double value) {
			double fraction = log ? (Math.log10(value) - Math.log10(min)) / (Math.log10(max) - Math.log10(min))
					: (value - min) / (max - min);
			return pixelMin + fraction * (pixelMax - pixelMin);
		}

		List<Double> ticks() {
			List<Double> ticks = new ArrayList<Double>();
			if (log) {
				int first = (int) Math.ceil(Math.log10(min) - 1e-9);
				int last = (int) Math.floor(Math.log10(max) + 1e-9);
				int every = Math.max(1, (last - first + 1) / tickCount + 1);
				for (int decade = first; decade <= last; decade += every) {
					ticks.add(Math.pow(10, decade));
				}
				return ticks;
			}
			for (double value = Math.ceil(min / step - 1e-9) * step; value <= max + step * 1e-9; value += step) {
				ticks.add(Math.abs(value) < step * 1e-9 ? 0 : value);
			}
			return ticks;
		}

		/**
		 * Ticks on whole seconds, minutes or hours for a time axis in UTC seconds, in local time.
		 */
		List<Double> timeTicks() {
			double[] steps = { 1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600, 7200, 10800, 21600, 43200, 86400 };
			double rough = (max - min) / tickCount;
			if (rough < 1) {
				return ticks();
			}
			double timeStep = rough;
			for (double candidate : steps) {
				if (candidate >= rough) {
					timeStep = candidate;
					break;
				}
			}
			double offset = TimeZone.getDefault().getOffset((long) (min * 1000)) / 1000.0;
			List<Double> ticks = new ArrayList<Double>();
			for (double value = Math.ceil((min + offset) / timeStep) * timeStep - offset; value <= max; value += timeStep) {
				ticks.add(value);
			}
			return ticks;
		}

		String format(double value) {
			double size = Math.max(Math.abs(min), Math.abs(max));
			if (size >= 1e6 || (size < 1e-3 && size > 0)) {
				return String.format("%.2e", value);
			}
			int decimals = Math.max(0, (int) -Math.floor(Math.log10(step)));
			return String.format("%." + decimals + "f", value);
		}
	}
}
