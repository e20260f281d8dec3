package de.pellerio.tine.apps.common.channel;

/**
 * Interface that define the minimal contract for a trend like channel.
 */
public interface ScatterChannel extends Channel, StatisticsChannel {
	/**
	 * Returns the data values for the channel.
	 * 
	 * @return double[][] the values currently in the channel - an empty or null
	 *         array is possible.
	 */
	public double[][] getTineData();

	/**
	 * Sets the data values for the channel.
	 * 
	 * @param data
	 *            the array with the data
	 */
	public void setTineData(double[][] data);

	/**
	 * Returns the measurement units for the each axis (x and y). If the axis is
	 * of Time, it should return "time" for x axis. It could return null if there
	 * are no units defined for the chart
	 * <p>
	 * The measurement units for the x axis.
	 * 
	 * @return String the measurement units for the axis or null
	 */
	public String getXUnits();

	/**
	 * Returns the visible data values for the channel.
	 * 
	 * @return double[][] the values currently in the channel or an empty or null
	 *         array if now the buffer has no data.
	 */
	public double[][] getVisibleData();

	/**
	 * Sets the last touched value.
	 * 
	 * @param touchedValue
	 *            double - the last value touched
	 */
	public void updateTouchedValue(double touchedValue);

	/** Returns the last touched value. */
	public double getLastTouchedValue();

	/**
	 * Sets the lowlevel changel selected index in its data and notifies the
	 * listeners for this channel.
	 * 
	 * @param index
	 *            the new index
	 */
	public void setSelectedIndex(int index);

	/**
	 * Returns the selection index.
	 * 
	 * @return int - the selection index
	 */
	public int getSelectedIndex();

	/**
	 * Checks if a previous aquisition has been made and returns the state in
	 * respect of that aquisition.
	 * 
	 * @return <code>boolean</code> <code>true</code> if data
	 *         available from a previous aquisition.
	 */
	public boolean hasData();

	/**
	 * Upper tolerance curve values
	 * 
	 * @return <code>double[]</code> the curve values
	 */
	public double[] getUpperTolerance();

	/**
	 * Lower tolerance curve values
	 * 
	 * @return <code>double[]</code> the curve values
	 */
	public double[] getLowerTolerance();

	/**
	 * Sets the reference value notifying listeners
	 * 
	 * @param refValue
	 *            the new reference value
	 */
	public void setReferenceValue(double refValue);

	/**
	 * Sets the reference channel notifying listeners
	 * 
	 * @param refChannel
	 *            the new reference channel
	 */
	public void setReferenceChannel(ScatterChannel refChannel);

	/**
	 * Gets the reference channel
	 * 
	 * @return the refference channel
	 */
	public ScatterChannel getReferenceChannel();

	/**
	 * Returns the reference value
	 * 
	 * @return <code>double</code> the reference value
	 */
	public double getReferenceValue();

	/**
	 * Returns a detailed description of the channel
	 * 
	 * @return the detailed description of the channel
	 */
	public String getDetailedDescription();

	/**
	 * Where the reference value of a channel comes from. toString() gives the short label,
	 * getDescription() the longer text.
	 */
	public enum Reference {
		/** No reference */
		NO_REFERENCE("None", "No reference value"),
		/** Maximum value of currently displayed data points */
		MAX("Max", "Maximum value of currently displayed data points"),
		/** Minimum value of currently displayed data points */
		MIN("Min", "Minimum value of currently displayed data points"),
		/** Average value of currently displayed data points */
		AVERAGE("Average", "Average value of currently displayed data points"),
		/** Custom value provided by user */
		CUSTOM("Custom", "Custom value"),
		/** Data from another channel */
		CHANNEL("Channel", "Data from another channel");

		/**
		 * The short label returned by toString(), kept apart from the constant's name.
		 */
		private final String toString;
		private final String description;

		Reference(String toString, String description) {
			this.toString = toString;
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Returns the short label, not the constant name, so valueOf() cannot parse this text
		 * back.
		 */
		public String toString() {
			return toString;
		}
	}
}
