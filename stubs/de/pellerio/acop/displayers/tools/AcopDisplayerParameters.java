/* Stand-in for the display beans library (not available): what a displayer is connected to. */
package de.pellerio.acop.displayers.tools;

import com.cosylab.gui.displayers.DisplayerParameters;

import de.pellerio.acop.transport.ConnectionParameters;

/**
 * The connection of a displayer; moved by drag and drop, hence serializable.
 */
public class AcopDisplayerParameters implements DisplayerParameters {

	private static final long serialVersionUID = 1L;

	private final ConnectionParameters connectionParameters;

	public AcopDisplayerParameters(ConnectionParameters connectionParameters) {
		this.connectionParameters = connectionParameters;
	}

	/**
	 * May be null when the displayer is connected to nothing.
	 */
	public ConnectionParameters getConnectionParameters() {
		return connectionParameters;
	}

	@Override
	public String toString() {
		return String.valueOf(connectionParameters);
	}
}
