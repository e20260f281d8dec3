/* Stand-in for the display beans library (not available): the axis styles of the Acop chart. */
package de.pellerio.acop.chart;

/**
 * Kind of the x axis (linear, or UTC seconds shown as time of day) and of the y axis (linear or
 * logarithmic).
 */
public enum AcopGraphStyleEnum {
	LinLin, LinLog, TimeLin, TimeLog
}
