package de.pellerio.tine.apps.common.beans;

import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.common.channel.Channel;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * The event information fired for mouse actions on a chart.
 */
public class ChartMouseEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	// the trigger event
	private MouseEvent trigger;

	// the x-value of the selected point, if any
	private double xValue;

	// the index of the histogram bin close to the mouse,
	// if any
	private int histogramBinIndex;

	// the selected channel, if any
	private Channel channel;

	// The boundaries of the displayed data.
	private DateSpan dateSpan;

	// The min and max values of the first y axis
	private double yMax;
	private double yMin;

	// The min and max values of the second y axis.
	private double secondaryYMax;
	private double secondaryYMin;

	private double zoomXMin;
	private double zoomXMax;

	// Index of zoom level.
	private int zoomIndex;

	public ChartMouseEvent(Object source, MouseEvent trigger, Channel channel, double xValue, int histogramBinIndex,
			DateSpan dateSpan, double yMax, double yMin, double secondaryYMax, double secondaryYMin, double zoomXMin,
			double zoomXMax, int zoomIndex) {
		super(source);
		this.trigger = trigger;
		this.xValue = xValue;
		this.histogramBinIndex = histogramBinIndex;
		this.channel = channel;
		this.dateSpan = dateSpan;
		this.yMax = yMax;
		this.yMin = yMin;
		this.secondaryYMax = secondaryYMax;
		this.secondaryYMin = secondaryYMin;
		this.zoomXMax = zoomXMax;
		this.zoomXMin = zoomXMin;
		this.zoomIndex = zoomIndex;
	}

	public int getZoomIndex() {
		return zoomIndex;
	}

	public double getZoomXMax() {
		return zoomXMax;
	}

	public double getZoomXMin() {
		return zoomXMin;
	}

	public double getyMax() {
		return yMax;
	}

	public double getyMin() {
		return yMin;
	}

	public double getSecondaryYMax() {
		return secondaryYMax;
	}

	public double getSecondaryYMin() {
		return secondaryYMin;
	}

	public ChartMouseEvent(Object source, MouseEvent trigger, Channel channel, double xValue, int histogramBinIndex,
			int zoomIndex) {
		this(source, trigger, channel, xValue, histogramBinIndex, null, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
				Double.NaN, Double.NaN, zoomIndex);
	}

	/**
	 * Returns the trigger of this <code>ChartMouseEvent</code>.
	 * 
	 * @return The trigger.
	 */
	public MouseEvent getTrigger() {
		return this.trigger;
	}

	/**
	 * Returns the x-value of this <code>ChartMouseEvent
	 * </code> (the selected point on the x-axis of the chart).
	 * 
	 * @return The x-value.
	 */
	public double getXValue() {
		return this.xValue;
	}

	/**
	 * Returns the channel provided when this <code>ChartMouseEvent</code> was
	 * created.
	 * 
	 * @return The channel (possibly <code>null</code>).
	 */
	public Channel getChannel() {
		return this.channel;
	}

	/**
	 * @return The index of the histogram bin underneath the mouse event.
	 */
	public int getHistogramBinIndex() {
		return histogramBinIndex;
	}

	/**
	 * @return the current views date span
	 */
	public DateSpan getDateSpan() {
		return this.dateSpan;
	}

}
