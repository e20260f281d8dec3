/*
 * Turns plain consumers or listeners into an ItemListener that treats selection and deselection
 * separately. Each factory fills one or both of two slots, and itemStateChanged picks the slot
 * that matches the event's state change.
 */
package de.pellerio.tine.apps.common.function;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.function.Consumer;

public class ItemListenerAdapter implements ItemListener {
	
	private final ItemListener onSelected;
	
	private final ItemListener onDeSelected;
	
	public static <T> ItemListener sel(Consumer<T> consumer) {
		// Passes the selected item itself to the consumer; deselection is ignored.
		return new ItemListenerAdapter(e -> ((Consumer) consumer).accept(e.getItem()), null);
	}
	
	public static ItemListener stateChanged(Consumer<Boolean> consumer) {
		return new ItemListenerAdapter(e -> consumer.accept(true), e -> consumer.accept(false));
	}
	
	public static ItemListener not(Consumer<Boolean> consumer) {
		// Inverted form: selecting reports false and deselecting reports true.
		return new ItemListenerAdapter(e -> consumer.accept(false), e -> consumer.accept(true));
	}
	
	public static ItemListener selected(ItemListener listener) {
		return new ItemListenerAdapter(listener, null);
	}
	
	public static ItemListener deselected(ItemListener listener) {
		return new ItemListenerAdapter(null, listener);		
	}
	
	private ItemListenerAdapter(ItemListener onSelected, ItemListener onDeselected) {
		this.onSelected = onSelected;
		this.onDeSelected = onDeselected;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// A null slot means that kind of change is dropped without any call.
		if (e.getStateChange() == ItemEvent.SELECTED && onSelected != null) {
			onSelected.itemStateChanged(e);
		}
		else if (e.getStateChange() == ItemEvent.DESELECTED && onDeSelected != null) {
			onDeSelected.itemStateChanged(e);
		}
	}

}
