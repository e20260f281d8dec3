/* Stand-in for the display beans library (not available): the draw modes of the Acop chart. */
package de.pellerio.acop.chart;

/**
 * How {@link Acop} shows what it is given. The order is the order of the draw-mode combo, whose
 * first entry is the fallback, so PolyLine comes first.
 */
public enum AcopDisplayMode {
	PolyLine, PolyLineDots, SimpleHistogram, Textbox
}
