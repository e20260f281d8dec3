/* Stand-in for the Cosylab widget library (not available): the data state provider interface. */
package com.cosylab.gui.displayers;

/**
 * Something that tells the state of the data it holds.
 */
public interface DataStateProvider {

	DataState getDataState();

}
