package de.pellerio.tine.apps.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current "state" and notifies listeners when it changes. A state
 * has these attributes: <li>A message (<string>)
 * <li>A flag, if this message is an error.
 * <li>A time stamp [ms].
 */
public class StateMachine {
	protected List<StateMachineListener> listeners = new CopyOnWriteArrayList<>();

	private State state;

	public StateMachine() {
		state = new State(State.ApplicationState.NORMAL, "", System.currentTimeMillis());
	}

	/**
	 * Register listener for state changes.
	 * 
	 * @param listener
	 */
	public void addStateMachineListener(StateMachineListener listener) {
		listeners.add(listener);
	}

	public void removeStateMachineListener(StateMachineListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fire the event.
	 */
	private synchronized void fireStateChanged() {
		StateMachineEvent e = new StateMachineEvent(this, getState());
		for (StateMachineListener l: listeners) {
			l.stateChanged(e);
		}
	}

	/**
	 * Sets a state and notifies the listeners if it is a different object.
	 * 
	 * @param state
	 */
	public synchronized void setState(State state) {
		if (this.state == state) {
			// Ignore it.
			return;
		}

		this.state = state;

		// Ok, the new state was accepted. Fire an event.
		fireStateChanged();

	}

	public void setState(State.ApplicationState state, String message) {
		setState(new State(state, message));
	}

	public void setState(State.ApplicationState state, String message, boolean isError) {
		setState(new State(state, message, isError));
	}

	public synchronized State getState() {
		return state;
	}
}
