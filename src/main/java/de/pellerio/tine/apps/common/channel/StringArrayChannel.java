package de.pellerio.tine.apps.common.channel;

/**
 * A channel with a String array value.
 */
public interface StringArrayChannel extends ArrayChannel {

	/**
	 * Tells whether the values of this channel are to be treated as text.
	 */
	boolean isTextType();

	/**
	 * Sets the value of the channel as an array of associated strings.
	 * 
	 * @param stringValues
	 *            the array with the data
	 */
	public void setArrayStringData(String[] stringValues);

	/**
	 * Returns the value of the channel as an array of associated strings.
	 * 
	 * @return the value of the channel
	 */
	public String[] getArrayStringData();

}
