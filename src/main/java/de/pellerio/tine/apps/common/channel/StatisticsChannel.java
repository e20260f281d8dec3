package de.pellerio.tine.apps.common.channel;

/**
 * A channel that carries min, max, sum and average values for its data.
 */
public interface StatisticsChannel extends Channel {

	/**
	 * Set the statistical parameters
	 * 
	 * @param min
	 *            the minimum value
	 * @param max
	 *            the maximum value
	 * @param sum
	 *            the sum of the values
	 * @param avg
	 *            the average value
	 */
	public void setStatisticalParameters(double min, double max, double sum,
			double avg);

	/**
	 * Counterpart of setStatisticalParameters. The order of the returned values is set by the
	 * implementing class.
	 */
	public double[] getStatisticalParameters();

}
