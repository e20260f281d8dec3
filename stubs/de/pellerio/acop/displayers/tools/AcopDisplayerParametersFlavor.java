/* Stand-in for the display beans library (not available): the drag-and-drop flavor of one displayer's parameters. */
package de.pellerio.acop.displayers.tools;

import java.awt.datatransfer.DataFlavor;

/**
 * The payload is one {@link AcopDisplayerParameters}, as a serialized object so drops between programs work.
 */
public class AcopDisplayerParametersFlavor {

	public static final DataFlavor FLAVOR = new DataFlavor(AcopDisplayerParameters.class, "AcopDisplayerParameters");
}
