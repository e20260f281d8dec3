/* Stand-in for the display beans library (not available): the drag-and-drop flavor of one connection's address. */
package de.pellerio.acop.displayers.tools;

import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.datatransfer.DataFlavor;

/**
 * The payload is one {@link ConnectionParameters}, as a serialized object so drops between programs work.
 */
public class ConnectionParametersFlavor {

	public static final DataFlavor FLAVOR = new DataFlavor(ConnectionParameters.class, "ConnectionParameters");
}
