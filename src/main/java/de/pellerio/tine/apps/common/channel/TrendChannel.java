package de.pellerio.tine.apps.common.channel;

import de.pellerio.acop.transport.adapters.TineDoubleSeqConsumer;

/**
 * This interface defines the tine specific trend chart channel behaviour. A
 * trend channel is a channel that always updates a visual component depending
 * on the timeframe it is represented in. The badic (low level functionality)
 * for a trend channel is provided by a <code>ScatterChannel</code>.
 */
public interface TrendChannel extends ScatterChannel, TineDoubleSeqConsumer {

	/**
	 * Sets the last touched value from the timestamp last read from tine.
	 * 
	 * @param touchedValue
	 *            long - the last value touched
	 */
	public void updateTouchedValue(long touchedValue);

	/**
	 * Returns the total number of native data points for the channel for the
	 * central archiver.
	 * 
	 * @return <code>int</code> that depicts the number of points.
	 */
	public int getTotalNumberOfPointsCentral();

	/**
	 * Sets the total number of native data points for the channel for the
	 * central archiver.
	 * 
	 * @param totalNumberOfPoints
	 *            <code>int</code> that depicts the number of points.
	 */
	public void setTotalNumberOfPointsCentral(int totalNumberOfPoints);

	/**
	 * Returns the total number of native data points for the channel locally.
	 * 
	 * @return <code>int</code> that depicts the number of points.
	 */
	public int getTotalNumberOfPointsLocal();

	/**
	 * Sets the total number of native data points for the channel locally.
	 * 
	 * @param numberOfPoints
	 *            <code>int</code> that depicts the number of points.
	 */
	public void setTotalNumberOfPointsLocal(int numberOfPoints);

	/**
	 * Returns whether the channel has data in the central archiver.
	 * 
	 * @return <code>boolean</code> whether the channel has data in the central
	 *         archiver.
	 */
	public boolean getHasCentralData();

	/**
	 * Sets whether the channel has data in the central archiver.
	 * 
	 * @param central
	 *            <code>boolean</code> whether the channel has data in the
	 *            central archiver.
	 */
	public void setHasCentralData(boolean central);

	/**
	 * Returns the data device index used for this channel
	 * 
	 * @return <code>int</code> the data device index
	 */
	public int getDataDeviceIndex();

	/**
	 * Returns the data subindex to be used for this channel
	 * 
	 * @return <code>int</code> the data device subIndex
	 */
	public int getDataSubindex();

	/**
	 * Returns the visible data values for the channel.
	 * 
	 * @return <code>double[][]</code> the values currently in the channel or an
	 *         empty or null array if now the buffer has no data.
	 */
	public double[][] getVisibleData();

	/**
	 * Returns the data values for the channel.
	 * 
	 * @return double[][] the values currently in the channel - an empty or null
	 *         array is possible.
	 */
	public double[][] getTineData();

	/**
	 * Sets the live flag and the live span value. If the live flag is given and
	 * the data buffer is not complete a reload is started that will fill up the
	 * buffer from the history data
	 * 
	 * @param l
	 *            <code>true</code> if live data is wanted
	 * @param liveSpan
	 *            <code>long</code> the live span in milliseconds for which the
	 *            data should be shown
	 */
	public void setLive(boolean l, long liveSpan);

	/**
	 * Returns the live span value expressed in milliseconds.
	 * 
	 * @return <code>long</code> the live span value expressed in milliseconds.
	 */
	public long getLiveSpan();

	/**
	 * Sets the live span and the loads the necessary data for that span if live
	 * is enabled.
	 * 
	 * @param span
	 *            <code>long</code> the amount of time from now that should be
	 *            shown on the chart.
	 */
	public void setLiveSpan(long span);

	/**
	 * Returns the last value received from the data source or NaN if no data
	 * was read from the data source.
	 * 
	 * @return <code>double</code>
	 */
	public double getLastReceivedValue();

	/**
	 * Returns the last timestamp the value was received at. If no value has
	 * been read the result is zero.
	 * 
	 * @return <code>long</code> last received timestamp
	 */
	public long getLastReceivedTimestamp();

	/**
	 * Returns true if this channels currently contains time data. False
	 * otherwise.
	 * 
	 * @return true if this channels currently contains time data. False
	 *         otherwise.
	 */
	public boolean isUTCType();

	/**
	 * @param systemStamps
	 *            the systemStamps to set
	 */
	void setSystemStamps(double[] systemStamps);

	/**
	 * @return the systemStamps
	 */
	double[] getSystemStamps();

}
