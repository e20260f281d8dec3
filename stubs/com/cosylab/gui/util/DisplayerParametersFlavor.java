/* Stand-in for the Cosylab widget library (not available): the flavor of one displayer parameters object. */
package com.cosylab.gui.util;

import java.awt.datatransfer.DataFlavor;

import com.cosylab.gui.displayers.DisplayerParameters;

/**
 * Holds the flavor whose payload is one DisplayerParameters (a serialized object, so it also
 * crosses between programs).
 */
public final class DisplayerParametersFlavor {

	public static final DataFlavor FLAVOR = new DataFlavor(DisplayerParameters.class, "Displayer Parameters");

	private DisplayerParametersFlavor() {
	}

}
