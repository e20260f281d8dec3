package de.pellerio.tine.apps.common.channel;

import de.pellerio.tine.apps.common.util.StringDouble;
import de.pellerio.tine.definitions.TFormat;

/**
 * This interface defines the tine string trend channel specific behaviour. It
 * is a trend channel with extended information regarding strings.
 * <p>
 * For making a string channel you need to provide a keyed array.
 */
public interface StringTrendChannel extends TrendChannel {
	/**
	 * Tells whether the values of this channel are to be treated as text. The same method is also
	 * declared in StringArrayChannel.
	 */
	boolean isTextType();

	/**
	 * Returns the format of the channel value.
	 * 
	 * @return TFormat
	 */
	public TFormat getFormat();

	/**
	 * Sets the string data values for the channel.
	 * 
	 * @param data
	 *            the array with the data
	 */
	public void setStringTineData(StringDouble[] data);

	/**
	 * Returns the data values + string values for the channel.
	 * 
	 * @return StringDouble[] the values currently in the channel - an empty or
	 *         null array is possible.
	 */
	public StringDouble[] getStringTineData();

	/**
	 * Returns the value that was last touched in an X axis that is represented
	 * by strings. (the displayed value, not the index). If the X axis does not
	 * represent a string (not this type of channel) then this method will
	 * return null.
	 * <dl>
	 * <dt><b>Precondition:</b></dt>
	 * <dd>N/A</dd>
	 * <dt><b>Postcondition:</b></dt>
	 * <dd>Returns value or null.</dd>
	 * </dl>
	 * 
	 * @return String - the displayed string in the X axis.
	 */
	public String getLastTouchedStringValue();

	/**
	 * Returns the value last received from the device.
	 * 
	 * @return String - value for X axis.
	 */
	public String getLastReceivedStringValue();

}
