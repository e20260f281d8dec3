/* Stand-in for the Cosylab widget library (not available): the state of the data a consumer holds. */
package com.cosylab.gui.displayers;

/**
 * State of data, such as "Normal"; states are compared by their type.
 */
public class DataState {

	/**
	 * Name of the state, for example "Normal".
	 */
	public final String type;

	public DataState(String type) {
		this.type = type;
	}

}
