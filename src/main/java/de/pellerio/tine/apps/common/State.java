/*
 * Holds one application state as a value: an ApplicationState, a message, an error flag and a
 * millisecond timestamp, set only by the constructor. The shorter constructors all delegate to the
 * four-argument one, filling in the current time, an empty message or false. equals and hashCode
 * compare all four fields, so two states built from the same arguments in different milliseconds
 * are not equal.
 */
package de.pellerio.tine.apps.common;

/**
 * Bundles state message, state enum and error flag into one object.
 */
public class State {
	public enum ApplicationState {
		WAITING_FOR_RESPONSE, LOADING_DATA, NORMAL;

		/**
		 * Gives readable labels, e.g. LOADING_DATA prints as "Loading data".
		 */
		@Override
		public String toString() {
			if (this == WAITING_FOR_RESPONSE)
				return "Waiting for response";
			else if (this == LOADING_DATA)
				return "Loading data";
			else if (this == NORMAL)
				return "Normal";
			else
				return super.toString();
		}
	}

	// <state message
	private String message;
	// Flag, if this is an error message.
	private boolean error;
	// A time stamp [ms]
	private long timestamp;
	// <Actual state value>.
	private ApplicationState stateEnum;

	public State(ApplicationState state) {
		this(state, "", System.currentTimeMillis(), false);
	}

	public State(ApplicationState state, String message) {
		this(state, message, System.currentTimeMillis(), false);
	}

	public State(ApplicationState state, String message, boolean isError) {
		this(state, message, System.currentTimeMillis(), isError);
	}

	public State(ApplicationState stateEnum, String message, long timestamp) {
		this(stateEnum, message, timestamp, false);
	}

	/**
	 * The message is stored as given and may be null; equals and hashCode both handle a null
	 * message.
	 */
	public State(ApplicationState stateEnum, String message, long timestamp,
			boolean isError) {
		this.message = message;
		this.timestamp = timestamp;
		this.stateEnum = stateEnum;
		this.error = isError;

	}

	/**
	 * @return Flag, if this is an error message.
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * @return The message associated with this state.
	 */
	public String getMessage() {
		return message;
	}

	public ApplicationState getMachineState() {
		return stateEnum;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (error ? 1231 : 1237);
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + ((stateEnum == null) ? 0 : stateEnum.hashCode());
		// Folds the 64-bit timestamp into an int by XORing its upper and lower halves, the same
		// way Long.hashCode does.
		result = prime * result + (int)(timestamp ^ (timestamp >>> 32));
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because the classes must match exactly, an instance of a subclass never equals a plain
		// State.
		if (getClass() != obj.getClass())
			return false;
		final State other = (State)obj;
		if (error != other.error)
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		// Enum constants are singletons, so comparing them by identity is enough.
		if (stateEnum == null) {
			if (other.stateEnum != null)
				return false;
		} else if (stateEnum != other.stateEnum)
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}

}
