/*
 * Turns a subclass into a double-sequence data consumer that serves itself as its own consumer and
 * tracks a data state with change events. getDataConsumer returns this only when the requested
 * type is assignable from the runtime class, else null.
 */
package de.pellerio.tine.apps.common.channel;

import com.cosylab.gui.displayers.DataConsumer;
import com.cosylab.gui.displayers.DataState;
import com.cosylab.gui.displayers.DataStateProvider;
import com.cosylab.gui.displayers.DoubleSeqConsumer;

import de.pellerio.acop.transport.adapters.TineDoubleSeqConsumer;
import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;

import java.util.Map;

public abstract class DoubleConsumerAdapter extends PropertyChangeSupportAdapter
		implements TineDoubleSeqConsumer, DataStateProvider {

	private DataState dataState = new DataState("Normal");

	public <D extends DataConsumer> D getDataConsumer(Class<D> type) {
		if (type.isAssignableFrom(getClass())) {
			return (D) this;
		}

		return null;
	}

	public DataConsumer getDefaultDataConsumer() {
		return this;
	}

	public String getName() {
		return null;
	}

	public String[] getSupportedCharacteristics() {
		return new String[0];
	}

	public Class<DataConsumer>[] getSupportedConsumerTypes() {
		// Only DoubleSeqConsumer is advertised as a supported consumer type.
		return (Class<DataConsumer>[]) new Class[] { DoubleSeqConsumer.class };
	}

	public void setCharacteristics(Map<String, Object> parameters) {
		// ignore
	}

	public void updateDataState(DataState state) {
		// Only the type field is compared, so a new state with the same type is dropped and no
		// "dataState" event fires.
		if (state.type.equals(dataState.type)) {
			return;
		}

		DataState old = this.dataState;
		this.dataState = state;
		firePropertyChange("dataState", old, state);
	}

	public DataState getDataState() {
		return dataState;
	}

}
