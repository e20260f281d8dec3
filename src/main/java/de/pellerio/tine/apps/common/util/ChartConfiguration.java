/*
 * Serializable holder of chart appearance settings: six colors, five boolean switches and a
 * display mode. The no-argument constructor keeps the field defaults: null colors, grid and best
 * scale on, extra digits, text and chubby lines off, and PolyLine mode. The other constructor sets
 * every field at once. Getters and setters store and return values exactly as given, with no null
 * checks or validation.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.acop.chart.AcopDisplayMode;

import java.awt.Color;
import java.io.Serializable;

public class ChartConfiguration implements Serializable {
	/**
	 * The colors start as null and the class never substitutes a color, so code reading them must
	 * handle null.
	 */
	private Color backgroundColor = null;
	private Color cursorMarkerColor = null;
	private Color gridColor = null;
	private Color frameColor = null;
	private Color xTickLabelColor = null;
	private Color yTickLabelColor = null;
	private boolean extraDigits = false;
	private boolean text = false;
	private boolean chubbyLines = false;
	/**
	 * When a stored configuration lacks this field, deserialization leaves it false rather than
	 * true, because field initializers do not run for Serializable classes.
	 */
	private boolean showGrid = true;
	private boolean bestScale = true;

	/**
	 * As with showGrid, an older stream without this field deserializes to null, not PolyLine.
	 */
	private AcopDisplayMode displayMode = AcopDisplayMode.PolyLine;

	/**
	 * The most important is serial ID! <code>Old configurations will be compatible only with original
	 * class with same serialUUID</code>
	 */
	private static final long serialVersionUID = -4817586312876472868L;

	/**
	 * Keeps all field initializer defaults.
	 */
	public ChartConfiguration() {
	}

	/**
	 * Assigns every argument unchecked, so a null displayMode or color passed here replaces the
	 * default.
	 */
	public ChartConfiguration(Color backgroundColor, Color cursorMarkerColor, Color gridColor, Color frameColor,
			Color xTickLabelColor, Color yTickLabelColor, boolean extraDigits, boolean text, boolean chubbyLines,
			boolean showGrid, boolean bestScale, AcopDisplayMode displayMode) {
		super();
		this.backgroundColor = backgroundColor;
		this.cursorMarkerColor = cursorMarkerColor;
		this.gridColor = gridColor;
		this.frameColor = frameColor;
		this.xTickLabelColor = xTickLabelColor;
		this.yTickLabelColor = yTickLabelColor;
		this.extraDigits = extraDigits;
		this.text = text;
		this.chubbyLines = chubbyLines;
		this.showGrid = showGrid;
		this.bestScale = bestScale;
		this.displayMode = displayMode;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Color getCursorMarkerColor() {
		return cursorMarkerColor;
	}

	public void setCursorMarkerColor(Color cursorMarkerColor) {
		this.cursorMarkerColor = cursorMarkerColor;
	}

	public Color getGridColor() {
		return gridColor;
	}

	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
	}

	public Color getFrameColor() {
		return frameColor;
	}

	public void setFrameColor(Color frameColor) {
		this.frameColor = frameColor;
	}

	public Color getXTickLabelColor() {
		return xTickLabelColor;
	}

	public void setXTickLabelColor(Color xTickLabelColor) {
		this.xTickLabelColor = xTickLabelColor;
	}

	public Color getYTickLabelColor() {
		return yTickLabelColor;
	}

	public void setYTickLabelColor(Color yTickLabelColor) {
		this.yTickLabelColor = yTickLabelColor;
	}

	public boolean isExtraDigits() {
		return extraDigits;
	}

	public void setExtraDigits(boolean extraDigits) {
		this.extraDigits = extraDigits;
	}

	public boolean isText() {
		return text;
	}

	public void setText(boolean text) {
		this.text = text;
	}

	public boolean isChubbyLines() {
		return chubbyLines;
	}

	public void setChubbyLines(boolean chubbyLines) {
		this.chubbyLines = chubbyLines;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public boolean isBestScale() {
		return bestScale;
	}

	public void setBestScale(boolean bestScale) {
		this.bestScale = bestScale;
	}

	public AcopDisplayMode getDisplayMode() {
		return displayMode;
	}

	/**
	 * Null is stored as given, replacing PolyLine.
	 */
	public void setDisplayMode(AcopDisplayMode displayMode) {
		this.displayMode = displayMode;
	}
}
