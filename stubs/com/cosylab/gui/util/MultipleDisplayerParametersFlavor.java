/* Stand-in for the Cosylab widget library (not available): the flavor of several displayer parameters. */
package com.cosylab.gui.util;

import java.awt.datatransfer.DataFlavor;

import com.cosylab.gui.displayers.DisplayerParameters;

/**
 * Holds the flavor whose payload is a DisplayerParameters[] (a serialized object, so it also
 * crosses between programs).
 */
public final class MultipleDisplayerParametersFlavor {

	public static final DataFlavor FLAVOR = new DataFlavor(DisplayerParameters[].class, "Multiple Displayer Parameters");

	private MultipleDisplayerParametersFlavor() {
	}

}
