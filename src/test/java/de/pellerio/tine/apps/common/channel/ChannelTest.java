/*
 * Checks that the double consumer adapter fires a dataState change only when the type of the new
 * state differs from the current one, passing the old state and the new state object.
 */
package de.pellerio.tine.apps.common.channel;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.cosylab.gui.displayers.DataState;

/**
 * The data consumer adapter tells its listeners when the type of its data state changes.
 */
public class ChannelTest {

	@Test
	public void firesDataStateWhenTheTypeOfTheStateChanges() {
		DoubleConsumerAdapter adapter = new DoubleConsumerAdapter() {
			@Override
			public void updateValue(long timestamp, long systemstamp, long userstamp, double[] data) {
			}
		};
		List<PropertyChangeEvent> events = new ArrayList<>();
		adapter.addPropertyChangeListener("dataState", events::add);
		// Fires nothing: the old value of the later event shows that the current state already has
		// type Normal.
		adapter.updateDataState(new DataState("Normal"));
		assertTrue(events.isEmpty());
		DataState timeout = new DataState("Timeout");
		adapter.updateDataState(timeout);
		assertEquals(1, events.size());
		assertEquals("Normal", ((DataState) events.get(0).getOldValue()).type);
		assertSame(timeout, events.get(0).getNewValue());
		assertSame(timeout, adapter.getDataState());
	}
}
