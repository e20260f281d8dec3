/*
 * Wraps a PropertyChangeListener so that each event must first pass a condition and then runs
 * between optional pre and post actions. The delegate is called whenever the condition holds;
 * prePost sets both actions with a condition that accepts everything, and condition sets a filter
 * with no actions.
 */
package de.pellerio.tine.apps.common.function;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class PropertyChangeAdapter implements PropertyChangeListener {
	
	private final PropertyChangeListener delegate;
	
	private final Predicate<PropertyChangeEvent> condition;
	
	private final Optional<Consumer<PropertyChangeEvent>> preAction;

	private final Optional<Consumer<PropertyChangeEvent>> postAction;
	
	public static PropertyChangeListener prePost(Consumer<PropertyChangeEvent> preAction, Consumer<PropertyChangeEvent> postAction, PropertyChangeListener delegate) {
		// Both actions must be non-null, since Optional.of rejects null.
		return new PropertyChangeAdapter(Optional.of(preAction), Optional.of(postAction), Optional.empty(), delegate);
	}
	
	public static PropertyChangeListener condition(Predicate<PropertyChangeEvent> condition, PropertyChangeListener delegate) {
		return new PropertyChangeAdapter(Optional.empty(), Optional.empty(), Optional.of(condition), delegate);
	}
	
	private PropertyChangeAdapter(Optional<Consumer<PropertyChangeEvent>> preAction, Optional<Consumer<PropertyChangeEvent>> postAction, Optional<Predicate<PropertyChangeEvent>> condition, PropertyChangeListener delegate) {
		this.delegate = delegate;
		this.preAction = preAction;
		this.postAction = postAction;
		// A missing condition becomes a predicate that accepts every event.
		this.condition = condition.orElse(e -> true);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (condition.test(evt)) {
			preAction.ifPresent(c -> c.accept(evt));
			
			// The order is fixed as pre action, delegate, post action; if the condition fails,
			// none of them runs.
			delegate.propertyChange(evt);
			
			postAction.ifPresent(c -> c.accept(evt));
		}
	}

}
