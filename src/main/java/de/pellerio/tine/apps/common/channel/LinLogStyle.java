package de.pellerio.tine.apps.common.channel;

/**
 * Displayer styles.
 */
public enum LinLogStyle {
	/** Linear displayer */
	LIN,
	
	/** Logarithmic displayer */
	LOG,
	
	/** Real logarithmic displayer */
	REAL_LOG;

	/**
	 * Lists only LIN and LOG; unlike values(), REAL_LOG is left out.
	 */
	public static LinLogStyle[] getValues() {
		return new LinLogStyle[] {LIN, LOG};
	}
}
