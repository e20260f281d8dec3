/* Stand-in for the Cosylab widget library (not available): the data consumer interface. */
package com.cosylab.gui.displayers;

import java.util.Map;

/**
 * Something that takes data from a source; it names the consumer types it can act as and hands
 * out the consumer of a requested type.
 */
public interface DataConsumer {

	/**
	 * This consumer, or a consumer it holds, of the requested type; null if there is none.
	 */
	<D extends DataConsumer> D getDataConsumer(Class<D> type);

	DataConsumer getDefaultDataConsumer();

	String getName();

	String[] getSupportedCharacteristics();

	Class<DataConsumer>[] getSupportedConsumerTypes();

	/**
	 * Characteristics (units, limits, ...) of the data source, by name.
	 */
	void setCharacteristics(Map<String, Object> characteristics);

	void updateDataState(DataState state);

}
