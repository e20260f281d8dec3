/* Stand-in for the display beans library (not available): the drag-and-drop flavor of one chart trace's parameters. */
package de.pellerio.acop.displayers.tools;

import java.awt.datatransfer.DataFlavor;

/**
 * The payload is one {@link AcopGraphParameters}, as a serialized object so drops between programs work.
 */
public class AcopGraphParametersFlavor {

	public static final DataFlavor FLAVOR = new DataFlavor(AcopGraphParameters.class, "AcopGraphParameters");
}
