/* Stand-in for the control-system client library (not available): one sample of a complex history. */
package de.pellerio.tine.types;

import de.pellerio.tine.dataUtils.TDataType;

/**
 * One history sample: its value, whose data time stamp is the sample time.
 */
public class HISTORY {
	private final TDataType value;

	public HISTORY(TDataType value) {
		this.value = value;
	}

	public TDataType getDataObject() {
		return value;
	}
}
