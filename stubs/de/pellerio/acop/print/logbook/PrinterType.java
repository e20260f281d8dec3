/* Stand-in for the display beans library (not available): where a print goes. */
package de.pellerio.acop.print.logbook;

/**
 * DEFAULT prints to the default printer, LOGBOOK files the print in the e-logbook, CHOOSABLE asks
 * for a printer.
 */
public enum PrinterType {
	DEFAULT, LOGBOOK, CHOOSABLE
}
