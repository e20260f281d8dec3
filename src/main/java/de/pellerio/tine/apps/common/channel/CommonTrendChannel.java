package de.pellerio.tine.apps.common.channel;

import com.cosylab.util.CommonException;
import com.cosylab.util.DateSpan;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.histUtils.THistorySource;

/**
 * Base class for trend channel implementations.
 */
public abstract class CommonTrendChannel extends CommonScatterChannel implements
		TrendChannel {

	/** The device index value for this channel */
	private int deviceIndex;

	/**
	 * The subindex for <code>deviceValue</code> ( to get to the
	 * <code>data</code> value)
	 */
	private int dataSubindex;

	/** The runnable for loading the history data for the live span. */
	protected class LiveThread implements Runnable {
		/** The live span for which data should be loaded */
		private long liveSpan;

		/** Should the data be merged. */
		private boolean merge;

		/**
		 * Default constructor with the live span and merge flag.
		 * 
		 * @param liveSpan
		 *            the live span for which data should be loaded
		 * @param merge
		 *            should the loaded data be merge with already existing data
		 */
		public LiveThread(long liveSpan, boolean merge) {
			// mark the channel as waiting for the history load
			setStatus(new ChannelStatus(ChannelStatus.Status.PendingLoad,
					"Waiting for history data to be loaded.",
					CommonTrendChannel.this));
			// The status is set before the task is queued, so callers that check for Loading or
			// PendingLoad do not start a second load meanwhile.
			this.liveSpan = liveSpan;
			this.merge = merge;
		}

		/**
		 * Loads the history data for the live span up to the current time and
		 * resumes the channel.
		 */
		public void run() {
			// get current time
			long stop = System.currentTimeMillis();
			// load the data
			engine.loadHistory(CommonTrendChannel.this, stop - liveSpan, stop,
					merge);

			// Balances the suspend() that every caller makes before creating this task.
			resume();
		}
	}

	/**
	 * The live span. The period is measured in milliseconds from the current
	 * time.
	 */
	private long liveSpan = 0;

	/** Whether the channel has data in the central archiver. */
	private boolean hasCentralData;

	/** The total number of native points for this channel on the central. */
	private int totalNumberOfPointsCentral = 0;

	/** The total number of native points for this channel locally. */
	private int totalNumberOfPointsLocal = 0;

	/** Has the component been initialized. */
	private boolean initialized = false;

	/** The span of the loaded history data. */
	private DateSpan loadedHistoryDateSpan;

	private THistorySource src;

	/**
	 * Leaves engine and indices unset but still marks the channel as initialized, so value and
	 * visible-data updates are not filtered out.
	 */
	protected CommonTrendChannel() {
		this.initialized = true;
	}

	/**
	 * Default constructor with all the necessary values.
	 * 
	 * @param engine
	 *            reference to the instance of the engine.
	 * 
	 * @param parameters
	 *            <code>ConnectionParameters</code> the connection parameters.
	 * @param hParams
	 *            <code>HistoryParameters</code> the history parameters.
	 * @param yUnits
	 *            <code>String</code> the units of the y Axis
	 * @param maxValue
	 *            <code>double</code> the maximum value
	 * @param minValue
	 *            <code>double</code> the minimum value
	 * @param legend
	 *            <code>String</code> the legend to be attched to the channel
	 * @param dataDeviceIndex
	 *            <code>int</code> the data device index
	 * @param dataSubindex
	 *            <code>int</code> the subindex for <code>deviceValue</code>
	 */
	protected CommonTrendChannel(DefaultApplicationService<?> engine,
			ConnectionParameters parameters, HistoryParameters hParams,
			String yUnits, double maxValue, double minValue, String legend,
			int dataDeviceIndex, int dataSubindex) {
		// The x axis of a trend channel is always time.
		super(engine, parameters, hParams, yUnits, "time", maxValue, minValue, legend);

		// save the device index and the subindex
		setDataDeviceIndex(dataDeviceIndex);
		setDataSubindex(dataSubindex);

		// Set last because the super constructor runs before field initializers and may call the
		// overridden updateVisibleData; until this line those calls return early.
		this.initialized = true;
	}

	/**
	 * Ignored until construction has finished and after the channel is destroyed.
	 */
	protected void updateVisibleData(boolean onSameThread) {
		if (isDestroyed() || !initialized) {
			return;
		}

		super.updateVisibleData(onSameThread);
	}


	/**
	 * With scaled data the value is mapped so that min becomes 0 and max becomes 100. Assumes max
	 * differs from min.
	 */
	protected double transform(double data) {
		if (getStyle() == LinLogStyle.LIN
				|| (getStyle() == LinLogStyle.REAL_LOG && !isScaledData())) {
			if (isScaledData()) {
				// Example: min 10, max 110 gives scale 1, so data 60 becomes 50.
				double scale = (getMax() - getMin()) / 100.0;

				return (data - getMin()) / scale;
			}

			return data;
		}

		if (getStyle() == LinLogStyle.LOG
				|| (getStyle() == LinLogStyle.REAL_LOG && isScaledData())) {
			if (isScaledData()) {
				// Log scaling needs a positive min, max and data. Example: min 1, max 1000 gives
				// min 0 and scale 0.03, so data 100 becomes 2 / 0.03, about 66.7.
				double min = Math.log10(getMin());
				double scale = (Math.log10(getMax()) - min) / 100.0;

				return (Math.log10(data) - min) / scale;
			}

			return Math.log(data);
		}

		return data;
	}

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
	public void setLive(boolean l, long liveSpan) {
		// The span is stored without loading, because setLive(l) below starts a full, non-merging
		// load for the new span.
		setLiveSpanInternally(liveSpan, false);
		setLive(l);
	}

	/**
	 * Sets the live span and the loads the necessary data for that span if live
	 * is enabled.
	 * 
	 * @param liveSpan
	 *            <code>long</code> the amount of time from now that should be
	 *            shown on the chart.
	 */
	public void setLiveSpan(long liveSpan) {
		setLiveSpanInternally(liveSpan, true);
	}

	/**
	 * Sets the live span and the loads the necessary data for that span if live
	 * is enabled.
	 * 
	 * @param liveSpan
	 *            <code>long</code> the amount of time from now that should be
	 *            shown on the chart.
	 * @param loadData
	 *            <code>boolean</code> whether data needs to be reloaded.
	 */
	private void setLiveSpanInternally(long liveSpan, boolean loadData) {

		// Unchanged spans fire no event and start no load.
		if (isDestroyed() || this.liveSpan == liveSpan) {
			return;
		}

		long oldLiveSpan = this.liveSpan;
		this.liveSpan = liveSpan;
		firePropertyChange("liveSpan", oldLiveSpan, this.liveSpan);

		// if necessary load some data merging it with the old values
		if (!isLive()) {
			return;
		}

		// Only a larger span needs older data, which is merged into the buffer. A smaller span is
		// trimmed by appendToBuffer when the next value arrives.
		if (loadData) {
			ChannelStatus cstatus = getStatus();

			// A load already in progress is left alone, and no second one is started.
			if (cstatus.getStatus() == ChannelStatus.Status.Loading
					|| cstatus.getStatus() == ChannelStatus.Status.PendingLoad) {
				return;
			}

			if ((liveSpan > oldLiveSpan)) {
				suspend();
				LiveThread th = new LiveThread(liveSpan, true);
				// When the engine reports it is the thread executor, the load runs on the calling
				// thread. Otherwise it goes to the engine's executor.
				if (engine.isThreadExecutor()) {
					th.run();
				} else {
					engine.getExecutorService().execute(th);
				}
			}

		}
	}

	/**
	 * Sets the flag for live data. If the flag is active it wil fill up the
	 * buffer with history data to the current time.
	 * 
	 * @param l
	 *            <code>boolean</code> <code>true</code> if data from now
	 *            on must be presented to the user.
	 */
	public void setLive(boolean l) {
		if (l) {
			// Suspended before live mode is switched on, so the reload below can resume it.
			suspend();
		}

		super.setLive(l);

		if (l) {
			ChannelStatus cstatus = getStatus();

			if (cstatus.getStatus() == ChannelStatus.Status.Loading
					|| cstatus.getStatus() == ChannelStatus.Status.PendingLoad) {
				// No new load is started here, so the suspend taken above is released at once.
				resume();
				return;
			}

			// Not merged: the buffer is refilled from history for the whole span up to now.
			LiveThread th = new LiveThread(liveSpan, false);
			if (engine.isThreadExecutor()) {
				th.run();
			} else {
				engine.getExecutorService().execute(th);
			}
		}
	}

	/**
	 * Sets the channel in suspend mode - delay this channel
	 */
	public synchronized void suspend() {
		// A counter, not a flag: each suspend() must be matched by exactly one resume().
		suspended++;
	}

	/** Resume the channel after a period of rest. */
	public synchronized void resume() {
		suspended--;
	}

	/** the suspended flag */
	protected int suspended = 0;

	/**
	 * Returns the live span value expressed in milliseconds.
	 * 
	 * @return <code>long</code> the live span value expressed in milliseconds.
	 */
	public long getLiveSpan() {
		return this.liveSpan;
	}

	/** The value last read from the tine device. */
	private double lastReceivedValue = Double.NaN;

	/** The last timestamp received - for performance reasons */
	protected long lastTimeStamp = 0;

	protected long lastSystemstamp = 0;

	/**
	 * This methos is called when the data has been changed at the source and
	 * the change needs to be propagated through the system.
	 * 
	 * @param timestamp
	 *            the timestamp of the change
	 * @param systemstamp
	 *            the systemstamp of the change
	 * @param userstamp
	 *            the userstamp of the change
	 * @param data
	 *            all the sub indices of the device value
	 * 
	 * @exception CommonException
	 *                in case that elements can not be created
	 */
	public void updateValue(long timestamp, long systemstamp, long userstamp, double[] data)
			throws CommonException {

		if (!initialized || isDestroyed()) {
			return;
		}

		long oldTimeStamp = lastTimeStamp;
		// A subindex outside the data array falls back to 0. The data array must hold at least one
		// element.
		int index = getHistoryParameters().getSubIndex();

		if (index < 0 || index >= data.length) {
			index = 0;
		}

		setLastReceivedValue(data[index]);
		lastTimeStamp = timestamp;
		lastSystemstamp = systemstamp;
		// Fired on every update, even when the value itself did not change.
		firePropertyChange("lastReceivedTimestamp",
				oldTimeStamp, timestamp);

		// append current data to the buffer for displaying the data. This
		// needs to be on the data acquisition thread
		appendToBuffer(data[index], timestamp, systemstamp);
	}

	/**
	 * Updates the last received value
	 * 
	 * @param val
	 *            the new value
	 */
	protected void setLastReceivedValue(double val) {
		// NaN never equals itself, so setting NaN always fires an event.
		if (this.lastReceivedValue == val) {
			return;
		}

		double oldValue = this.lastReceivedValue;
		this.lastReceivedValue = val;
		firePropertyChange("lastReceivedValue", oldValue, this.lastReceivedValue);
	}

	/**
	 * Appends the value to the buffer, dropping the points that are older than
	 * the live span. If the buffer limit is exceeded the history is reloaded
	 * instead.
	 * 
	 * @param val
	 *            the value to append
	 * @param timeStamp
	 *            the current timestamp
	 * @param systemStamp
	 *            the systemstamp of the value
	 * @return <code>boolean</code> <code>true</code> if the value has been
	 *         appended.
	 */
	protected boolean appendToBuffer(double val, long timeStamp, long systemStamp) {
		// build the new buffer with the value appended at the end
		double[][] newData = null;
		double[] newSystemStamps = null;

		// The new arrays are built under the mutex and applied outside it.
		synchronized (mutex) {
			try {
				double time = Utilities.toTineTime(timeStamp);

				// Three cases: two or more points, exactly one point, or an empty buffer.
				if (tineData[0].length > 1) {
					// If the oldest point is still inside the window, nothing is cut and the value
					// is appended.
					if ((timeStamp - liveSpan) < Utilities
							.toUTC(tineData[0][0])) {
						// append at end

						// create data structure for X axis
						newData = new double[2][tineData[0].length + 1];
						System.arraycopy(tineData[0], 0, newData[0], 0,
								tineData[0].length);
						System.arraycopy(tineData[1], 0, newData[1], 0,
								tineData[0].length);

						newData[0][newData[0].length - 1] = time;
						newData[1][newData[0].length - 1] = val;
						
						if (systemStamps != null) {
							newSystemStamps = new double[systemStamps.length + 1];
							System.arraycopy(systemStamps, 0, newSystemStamps, 0, systemStamps.length);
							
							newSystemStamps[newSystemStamps.length - 1] = systemStamp;
						}
					} else {
						// cut some data from begginning to effectively scroll
						// the
						// trend for LIVE chart data

						int start = 1;

						// Finds the first point newer than the window start (timeStamp -
						// liveSpan).
						while (start < tineData[0].length) {
							if ((timeStamp - liveSpan) >= Utilities
									.toUTC(tineData[0][start])) {
								start++;
							} else {
								break;
							}
						}

						// If every point is older, the last one is kept so that interpolation
						// still has a pair.
						if (start == tineData[0].length) {
							start--;
						}

						// cut from start-1 so that the first visible point does
						// not start at the edge of the window

						if (start < 1) {
							start = 1;
						}

						// Keeps points start..end, one interpolated point at index 0 and the new
						// value at the end, which is length - start + 2 in all.
						newData = new double[2][tineData[0].length - start + 2];
						System.arraycopy(tineData[0], start, newData[0], 1,
								tineData[0].length - start);
						System.arraycopy(tineData[1], start, newData[1], 1,
								tineData[0].length - start);

						// Linear interpolation between points start-1 and start at the window
						// edge. Example: times 0, 1000, 2000 ms, values 10, 20, 30, liveSpan 2500,
						// timeStamp 3000 give a window start of 500, start = 1 and an edge value
						// of 15.
						newData[1][0] = (tineData[1][start] - tineData[1][start - 1])
								/ (Utilities.toUTC(tineData[0][start]) - Utilities
										.toUTC(tineData[0][start - 1]))
								* (timeStamp - liveSpan - Utilities
										.toUTC(tineData[0][start - 1]))
								+ tineData[1][start - 1];

						// The first point sits exactly on the left edge of the window.
						newData[0][0] = Utilities.toTineTime(timeStamp - liveSpan);

						newData[0][newData[0].length - 1] = time;
						newData[1][newData[0].length - 1] = val;
						
						if (systemStamps != null) {
							// The stamps keep the same length as the data: the stamp at start-1
							// takes the slot of the interpolated point.
							newSystemStamps = new double[systemStamps.length - start + 2];
							System.arraycopy(systemStamps, start - 1, newSystemStamps, 0,
									systemStamps.length - start + 1);
							
							newSystemStamps[newSystemStamps.length - 1] = systemStamp;
						}
					}

				} else if (tineData[0].length == 1) {
					// only one point
					newData = new double[][] {
							{ tineData[0][0], time },
							{ tineData[1][0], val } };
					if (systemStamps != null) {
						newSystemStamps = new double[] { systemStamps[0], systemStamp };
					}
				} else {
					// new points
					newData = new double[][] { { time }, { val } };
					
					newSystemStamps = new double[] { systemStamp };
				}
			} catch (Exception e) {
				engine.reportException(e);
				return false;
			}
		}

		// Over the limit, the new buffer is discarded and the span is reloaded from history. The
		// value is then not appended, and false is returned.
		if (newData[0].length > bufferLimit) {
			ChannelStatus cstatus = getStatus();

			if (cstatus.getStatus() == ChannelStatus.Status.Loading
					|| cstatus.getStatus() == ChannelStatus.Status.PendingLoad) {
				return false;
			}

			suspend();
			LiveThread th = new LiveThread(liveSpan, false);
			if (engine.isThreadExecutor()) {
				th.run();
			} else {
				engine.getExecutorService().execute(th);
			}
			return false;
		}

		// The system stamps are set before the data, so listeners of the data change see matching
		// stamps.
		setSystemStamps(newSystemStamps);
		setTineData(newData);

		return true;
	}

	/** The maximum number of points in the buffer before the history is reloaded. */
	protected int bufferLimit = 3000;

	public void setBufferLimit(int bufferLimit) {
		this.bufferLimit = bufferLimit;
	}

	/**
	 * Returns the last value received from the data source or NaN if no data
	 * was read from the data source.
	 * 
	 * @return <code>double</code>
	 */
	public double getLastReceivedValue() {
		return this.lastReceivedValue;
	}

	/**
	 * Returns the last timestamp the value was received at. If no value has
	 * been read the result is zero.
	 * 
	 * @return <code>long</code> last received timestamp
	 */
	public long getLastReceivedTimestamp() {
		return this.lastTimeStamp;
	}

	public long getLastReceivedSystemstamp() {
		return this.lastSystemstamp;
	}

	/**
	 * Returns the total number of native data points for the channel for the
	 * central archiver.
	 * 
	 * @return <code>int</code> that depicts the number of points.
	 */
	public int getTotalNumberOfPointsCentral() {
		return this.totalNumberOfPointsCentral;
	}

	/**
	 * Sets the total number of native data points for the channel for the
	 * central archiver.
	 * 
	 * @param totalNumberOfPoints
	 *            <code>int</code> that depicts the number of points.
	 */
	public void setTotalNumberOfPointsCentral(int totalNumberOfPoints) {
		if (this.totalNumberOfPointsCentral == totalNumberOfPoints) {
			return;
		}

		int old = this.totalNumberOfPointsCentral;
		this.totalNumberOfPointsCentral = totalNumberOfPoints;
		firePropertyChange("totalNumberOfPointsCentral", old,
				this.totalNumberOfPointsCentral);
	}

	/**
	 * Returns the total number of native data points for the channel locally.
	 * 
	 * @return <code>int</code> that depicts the number of points.
	 */
	public int getTotalNumberOfPointsLocal() {
		return this.totalNumberOfPointsLocal;
	}

	/**
	 * Sets the total number of native data points for the channel locally.
	 * 
	 * @param numberOfPoints
	 *            <code>int</code> that depicts the number of points.
	 */
	public void setTotalNumberOfPointsLocal(int numberOfPoints) {
		if (this.totalNumberOfPointsLocal == numberOfPoints) {
			return;
		}

		int old = this.totalNumberOfPointsLocal;
		this.totalNumberOfPointsLocal = numberOfPoints;
		firePropertyChange("totalNumberOfPointsLocal", old,
				this.totalNumberOfPointsLocal);
	}

	/**
	 * Returns whether the channel has data in the central archiver.
	 * 
	 * @return <code>boolean</code> whether the channel has data in the central
	 *         archiver.
	 */
	public boolean getHasCentralData() {
		return this.hasCentralData;
	}

	/**
	 * Sets whether the channel has data in the central archiver.
	 * 
	 * @param central
	 *            <code>boolean</code> whether the channel has data in the
	 *            central archiver.
	 */
	public void setHasCentralData(boolean central) {
		if (this.hasCentralData == central) {
			return;
		}

		this.hasCentralData = central;
		// Reached only on a real change, so the old value is always !central.
		firePropertyChange("hasCentralData", !central, central);
	}

	/*
	 * @see TrendChannel#getDataDeviceIndex()
	 */
	public int getDataDeviceIndex() {
		return deviceIndex;
	}

	/**
	 * Sets the device index property
	 * 
	 * @param index
	 *            the new device index
	 */
	protected void setDataDeviceIndex(int index) {
		if (isDestroyed()) {
			return;
		}

		int old = deviceIndex;
		this.deviceIndex = index;
		firePropertyChange("dataDeviceIndex", old, deviceIndex);
	}

	/**
	 * Sets the device index property
	 * 
	 * @param index
	 *            the new history device index
	 */
	protected void setHistoryDeviceIndex(int index) {
		if (isDestroyed()) {
			return;
		}

		int old = getHistoryParameters().getHistoryIndex();
		historyParameters.setHistoryIndex(index);
		firePropertyChange("historyDeviceIndex", old, index);
	}

	/**
	 * Returns the float Value subindex
	 * 
	 * @return <code>int</code> the float Value subindex
	 */
	public int getDataSubindex() {
		return dataSubindex;
	}

	/**
	 * Sets the <code>deviceValueSubIndex</code> property
	 * 
	 * @param subindex
	 *            <code>int</code>
	 */
	protected void setDataSubindex(int subindex) {
		if (dataSubindex == subindex || isDestroyed()) {
			return;
		}

		int old = dataSubindex;
		this.dataSubindex = subindex;
		firePropertyChange("dataSubindex", old, dataSubindex);
	}

	/*
	 * @see TrendChannel#updateTouchedValue(long)
	 */
	public void updateTouchedValue(long value) {
		// Converts the UTC milliseconds to tine time and calls the double overload.
		updateTouchedValue(Utilities.toTineTime(value));
	}

	/*
	 * @see TrendChannel#isUTCType()
	 */
	public boolean isUTCType() {
		// True only when the y units are "utc", ignoring case.
		return (getYUnits() != null) && getYUnits().equalsIgnoreCase("utc");
	}

	/**
	 * Sets the time span of the loaded history data.
	 * 
	 * @param span
	 *            the time span of the loaded history data
	 */
	public void setLoadedHistoryDateSpan(DateSpan span) {
		this.loadedHistoryDateSpan = span;
	}

	/**
	 * Returns the time span of the loaded history data.
	 * 
	 * @return the time span of the loaded history data
	 */
	public DateSpan getLoadedHistoryDateSpan() {
		return loadedHistoryDateSpan;
	}

	public void setHistorySource(THistorySource src) {
		this.src = src;
	}

	public THistorySource getHistorySource() {
		return src;
	}

	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof CommonTrendChannel)) {
			return false;
		}

		// Equal channels must also share the data subindex. hashCode adds the same field, so the
		// two stay consistent.
		return super.equals(obj)
				&& ((CommonTrendChannel) obj).dataSubindex == this.dataSubindex;
	}

	/*
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + dataSubindex;
		return result;
	}

	protected double[] systemStamps = null;

	/**
	 * @param systemStamps
	 *            the systemStamps to set
	 */
	public void setSystemStamps(double[] systemStamps) {
		if (this.systemStamps == null && systemStamps == null) {
			return;
		}

		double[] oldValue = this.systemStamps;
		this.systemStamps = systemStamps;
		firePropertyChange("systemStamps", oldValue, this.systemStamps);
	}

	/**
	 * @return the systemStamps
	 */
	public double[] getSystemStamps() {
		return systemStamps;
	}

	@Override
	protected void clearData() {
		super.clearData();

		// Cleared directly, without a property change event.
		this.systemStamps = null;
	}
}
