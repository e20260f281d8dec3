package de.pellerio.tine.apps.common.beans;

import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;

/**
 * 
 * Trend chart augmented with capability for secondary y axis
 *
 * @param <T> channel type
 */
public class SecondaryAxisChart<T extends AnnotatedChannel> extends AnnotatedTrendChart<T> implements AnnotationCallback {

	/**
	 * Property name for max secondary y coordinate
	 */
	public static final String SECONDARY_Y_RANGE_MAX = "secondaryYRangeMax";
	/**
	 * Property name for min secondary y coordinate
	 */
	public static final String SECONDARY_Y_RANGE_MIN = "secondaryYRangeMin";

	/**
	 * Serialization version ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Tine channel listener augmented with secondary axis capability
	 * 
	 *
	 */
	protected class SecondaryAxisChannelListener extends AnnotatedChannelListener {

		/**
		 * Creates new channel listener
		 * @param channel channel
		 */
		public SecondaryAxisChannelListener(T channel) {
			super(channel);
		}

		/**
		 * Overriden drawData with maintaining zoomed state
		 */
		@Override
		public boolean drawData() {
			boolean b = super.drawData();
			if (b) {
				// With a manual y scale and no zoom, both y ranges are saved and put back after
				// the autoscale call below.
				if (!isYAutoScale() && !isZoomed) {
					double smin = getSecondaryYRangeMin();
					double smax = getSecondaryYRangeMax();

					double min = getYRangeMin();
					double max = getYRangeMax();

					getAcop().autoScale(isXAutoScale(), isXAutoScale(), false, false );
					setSecondaryYRange(smin, smax);
					// A 0 to 0 range is treated as unset and replaced by 0 to 100.
					if (min==0 && max==0) { min=0; max=100; }
					setYRange(min, max);
				}
			}
			return b;
		}

		/**
		 * Checks if channel should be displayed using secondary y axis
		 * @return if channel should be displayed using secondary y axis
		 */
		@Override
		protected boolean bindToSecondaryYAxis() {
			// The decision is delegated to the chart, where the default is false.
			return isUseSecondaryAxis((T)channel);
		}
		
		/**
		 * Checks if secondary axis should be redrawn due to change in settings of the channel
		 * @param evt property change event 
		 */
		@Override
		protected void processPropertyChangeEvent(PropertyChangeEvent evt) {
			super.processPropertyChangeEvent(evt);
			// Switching axes needs the plot removed and drawn again so it is bound to the right
			// scale.
			if (evt.getPropertyName().equals("useSecondaryAxis")) {
				redrawSecondaryYAxis();
				removePlot();
				drawData();
			}
		}
		
		@Override
		public void removePlot() {
			// A handle of -1 means there is no plot to unbind.
			if (handle!=-1) {
				getAcop().bindToSecondaryYScale(handle, false);
			}
			super.removePlot();
		}
		
	}

	/**
	 * Creates new chart
	 * @param selectedChannelsAnnotationsOnly only show annotations of selected channels
	 */
	public SecondaryAxisChart(boolean selectedChannelsAnnotationsOnly) {
		super(selectedChannelsAnnotationsOnly);
		// The secondary axis starts off and logarithmic, with a range of 1e-12 to 1e-3.
		getAcop().setSecondaryYAxisOn(false);
		getAcop().setSecondaryYBestScale(false);
		getAcop().setSecondaryYLogOn(true);
		getAcop().setSecondaryYMax(0.001);
		getAcop().setSecondaryYMin(0.000000000001);
		// The right margin is 30, and setExtraDigits widens it to 60.
		this.setFrameRightOffset(30);
		setDefaultLineMode(true, false);
	}
	/**
	 * Sets Extra digits flag
	 */
	@Override
	public void setExtraDigits(boolean extraDigits) {
		super.setExtraDigits(extraDigits);
		if (extraDigits) {
			this.setFrameRightOffset(60);
		} else {
			this.setFrameRightOffset(30);
		}
	}
	@Override
	protected ChannelListener newChannelListener(T channel) {
		return new SecondaryAxisChannelListener(channel);
	}

	@Override
	public void addChannel(T channel) {
		super.addChannel(channel, false);
		// The secondary axis is switched on or off whenever the set of channels changes.
		redrawSecondaryYAxis();
	}

	@Override
	public void removeChannel(T channel) {
		super.removeChannel(channel);
		redrawSecondaryYAxis();
	}



	/**
	 * Sets vertical labels flag
	 * @param showVerticalLabels vertical labels flag
	 */
	@Override
	public void setShowVerticalLabels(boolean showVerticalLabels) {
		if (this.showVerticalLabels==showVerticalLabels) return;
		getAcop().setSecondaryYTickText(showVerticalLabels);
		super.setShowVerticalLabels(showVerticalLabels);
		firePropertyChange("showVerticalLabels", !showVerticalLabels,showVerticalLabels);
	}

	/**
	 * Sets secondary y axis range
	 * @param min minimum secondary y value
	 * @param max maximum secondary y value
	 */
	public void setSecondaryYRange(double min, double max) {
		// Calls with min not below max are ignored. Max is written before min, so raising the
		// range (e.g. 1e-12..1e-3 to 1..10) never sets a min above the current max; max is written
		// again afterwards.
		if (min<max) {
			setSecondaryYRangeMax(max);
			setSecondaryYRangeMin(min);
			setSecondaryYRangeMax(max);
		}
	}


	/**
	 * Set max secondary y axis coordinate
	 * @param max max secondary y axis coordinate
	 */
	public void setSecondaryYRangeMax(double max) {
		// While zoomed, range changes are ignored.
		if (isZoomed) return;
		double oldValue = getSecondaryYRangeMax();
		getAcop().setSecondaryYMax(max);
		// The new value is read back from the chart rather than taken from the argument.
		firePropertyChange(SECONDARY_Y_RANGE_MAX, oldValue, getSecondaryYRangeMax());		
	}


	/**
	 * Sets min secondary y axis coordinate
	 * @param min min secondary y axis coordinate
	 */
	public void setSecondaryYRangeMin(double min) {
		if (isZoomed) return;
		// The secondary axis is logarithmic, so a min of zero or below is replaced by 1e-20.
		if (min<=0) {
			min = 1E-20;
		}
		double oldValue = getSecondaryYRangeMin();
		getAcop().setSecondaryYMin(min);
		firePropertyChange(SECONDARY_Y_RANGE_MIN, oldValue, getSecondaryYRangeMin());
	}

	/**
	 * Gets max secondary y axis coordinate
	 * @return max secondary y axis coordinate
	 */
	public double getSecondaryYRangeMax() {
		return getAcop().getSecondaryYMax();
	}

	/**
	 * Gets min secondary y axis coordinate
	 * @return min secondary y axis coordinate
	 */
	public double getSecondaryYRangeMin() {
		return getAcop().getSecondaryYMin();
	}

	/**
	 * Gets array of channels associated with this chart
	 * @return array of channels
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T[] getChannels() {
		// The array's runtime type is AnnotatedChannel[], whatever T is.
		return (T[]) channels.toArray(new AnnotatedChannel[0]);
	}

	/**
	 * Checks if channel should use secondary y axis
	 * @param channel channel
	 * @return if channel should use secondary y axis
	 */
	protected boolean isUseSecondaryAxis(T channel) {
		// By default no channel uses the secondary axis; subclasses decide per channel.
		return false;
	}

	/**
	 * Redraws secondary y axis after addition or removal of channels
	 */
	protected void redrawSecondaryYAxis() {
		// The axis is on if any channel uses it, and the y tick setting changes with it.
		if (Arrays.stream(getChannels()).anyMatch(this::isUseSecondaryAxis)) {
			getAcop().setSecondaryYAxisOn(true);
			getAcop().setYTicks(5);
		} else {
			getAcop().setSecondaryYAxisOn(false);
			getAcop().setYTicks(-1);
		}
	}

}
