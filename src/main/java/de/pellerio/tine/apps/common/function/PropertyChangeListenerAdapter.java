/*
 * Builds PropertyChangeListeners from small lambdas through short-named static factories. Each
 * listener holds an object consumer, which gets the property name with the old and new values cast
 * to T, or a boolean consumer, which gets the name and the new value as a Boolean; propertyChange
 * calls whichever one is present. The narrower factories wrap their argument in one of these two
 * forms and pass on only the new value, or convert it first.
 */
package de.pellerio.tine.apps.common.function;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

public class PropertyChangeListenerAdapter<T> implements PropertyChangeListener {
	
	private final Optional<TriConsumer<T>> consumer;
	private final Optional<StringBooleanConsumer> booleanConsumer;
		
	@FunctionalInterface
	public interface TriConsumer<T> {
		void accept(String propertyName, T oldValue, T newValue);
	}
	
	@FunctionalInterface
	public interface BooleanConsumer {
		void accept(boolean value);
	}
	
	@FunctionalInterface
	public interface StringBooleanConsumer {
		void accept(String propName, boolean value);
	}
	
	/**
	 * Gives the consumer all of the event data: property name, old value and new value.
	 */
	public static <T> PropertyChangeListener pt(TriConsumer<T> objectConsumer) {
		return new PropertyChangeListenerAdapter<T>(objectConsumer, null);
	}
	
	public static <T> PropertyChangeListener p(Consumer<T> objectConsumer) {
		return new PropertyChangeListenerAdapter<T>((name, oldValue, newValue) -> objectConsumer.accept(newValue), null);		
	}
	
	public static <T> PropertyChangeListener pNotNull(Consumer<T> objectConsumer) {
		// Events whose new value is null are skipped, so this consumer never receives null.
		return new PropertyChangeListenerAdapter<T>((name, oldValue, newValue) -> { 
			if (newValue != null) 
				objectConsumer.accept(newValue); 
			}, null);		
	}
	
	public static PropertyChangeListener s(Consumer<String> objectConsumer) {
		return new PropertyChangeListenerAdapter<String>((name, oldValue, newValue) -> objectConsumer.accept(newValue), null);		
	}
	
	public static PropertyChangeListener sa(Consumer<String[]> objectConsumer) {
		return new PropertyChangeListenerAdapter<String[]>((name, oldValue, newValue) -> objectConsumer.accept(newValue), null);		
	}
	
	public static PropertyChangeListener d(DoubleConsumer objectConsumer) {
		// The new value must be a Double; any other type, such as an Integer, makes the cast throw
		// a ClassCastException.
		return new PropertyChangeListenerAdapter<Object>((name, oldValue, newValue) -> objectConsumer.accept(((Double) newValue).doubleValue()), null);		
	}
	
	public static PropertyChangeListener i(IntConsumer objectConsumer) {
		// In the same way, the new value must be an Integer here.
		return new PropertyChangeListenerAdapter<Object>((name, oldValue, newValue) -> objectConsumer.accept(((Integer) newValue).intValue()), null);		
	}
	
	public static PropertyChangeListener pb(StringBooleanConsumer booleanConsumer) {
		return new PropertyChangeListenerAdapter<>(null, booleanConsumer);		
	}

	public static PropertyChangeListener b(BooleanConsumer booleanConsumer) {
		return new PropertyChangeListenerAdapter<>(null, (name, value) -> booleanConsumer.accept(value));		
	}
	
	public static PropertyChangeListener notb( BooleanConsumer booleanConsumer) {
		// Negates the new value, so a change to true reaches the consumer as false.
		return new PropertyChangeListenerAdapter<>(null, (name, value) -> booleanConsumer.accept(!value));				
	}

	private PropertyChangeListenerAdapter(TriConsumer<T> objectConsumer) {
		this(objectConsumer, null);
	}
	
	private PropertyChangeListenerAdapter(StringBooleanConsumer booleanConsumer) {
		this(null, booleanConsumer);
	}
	
	private PropertyChangeListenerAdapter(TriConsumer<T> objectConsumer, StringBooleanConsumer booleanConsumer) {
		this.consumer = Optional.ofNullable(objectConsumer);
		this.booleanConsumer = Optional.ofNullable(booleanConsumer);
	} 

	@SuppressWarnings("unchecked")
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The casts to T are unchecked and erased, so a value of the wrong type only fails later,
		// where the consumer uses it.
		consumer.ifPresent(c -> c.accept(evt.getPropertyName(), (T) evt.getOldValue(), (T) evt.getNewValue()));
		booleanConsumer.ifPresent(c -> c.accept(evt.getPropertyName(), (Boolean) evt.getNewValue()));
	}
}
