package de.pellerio.tine.apps.common.util;

import com.cosylab.util.PrimitiveDoubleList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each series is a double[2][n]: row 0 holds ascending timestamps and row 1 the values. Results
 * keep the input's key order.
 */
public class Interpolation {
	public enum InterpolationType {
		POLYLINE, BARLINE;
	}

	/**
	 * The raster is every distinct timestamp of any series between start and end, sorted.
	 */
	public static Map<String, double[][]> interpolate(Map<String, double[][]> input, InterpolationType type, double start, double end) {
		PrimitiveDoubleList timesList = new PrimitiveDoubleList();

		Iterator<Map.Entry<String, double[][]>> it = input.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, double[][]> entry = it.next();
			double[][] series = entry.getValue();
			for (int i = 0; i < series[0].length; i++) {
				if (series[0][i] < start) {
					continue;
				}
				if (series[0][i] > end) {
					// Stopping here relies on the timestamps being ascending.
					break;
				}
				if (!timesList.contains(series[0][i])) {
					timesList.add(series[0][i]);
				}
			}
		}
		Map<String, double[][]> returnMap = new LinkedHashMap<String, double[][]>(input);
		double[] timestamps = timesList.toArray();
		Arrays.sort(timestamps);
		line(returnMap, timestamps, type, start, end);
		return returnMap;
	}

	public static Map<String, double[][]> interpolateWithFixedRaster(Map<String, double[][]> input, int numberOfPoints, InterpolationType type, double startTimestamp, double endTimestamp) {
		double[] timesList = new double[numberOfPoints];
		// E.g. start 0, end 10 and 5 points give an increment of 2.5, so the raster is 0, 2.5, 5,
		// 7.5, 10.
		double increment = (endTimestamp - startTimestamp) / (numberOfPoints - 1);
		for (int i = 0; i < numberOfPoints; i++) {
			timesList[i] = startTimestamp + i * increment;
		}
		Map<String, double[][]> returnMap = new LinkedHashMap<String, double[][]>(input);
		line(returnMap, timesList, type, startTimestamp, endTimestamp);
		return returnMap;
	}

	private static void line(Map<String, double[][]> input, double[] timesList, InterpolationType type, double start, double end) {
		Iterator<Map.Entry<String, double[][]>> it = input.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, double[][]> entry = it.next();
			double[][] arrayIn = entry.getValue();
			if (type == InterpolationType.POLYLINE) {
				// Replacing the value of an existing key is not a structural change, so iterating
				// the entry set continues without ConcurrentModificationException.
				input.put(entry.getKey(), polyline(arrayIn, timesList, start, end));
			} else if (type == InterpolationType.BARLINE) {
				input.put(entry.getKey(), barline(arrayIn, timesList, start, end));
			}
		}
	}

	private static double[][] polyline(double[][] arrayIn, double[] timesList, double start, double end) {
		if (arrayIn[0].length == 0)
			return arrayIn; // cannot interpolate empty array
		if (arrayIn[0].length == 1)
			return barline(arrayIn, timesList, start, end); // one sample has no slope, so it is held
		// Starts from the first segment whose end lies after start. Raster points outside the data
		// are extrapolated with the slope of the nearest segment.
		int j = 1;
		while (j < arrayIn[0].length - 1 && !(arrayIn[0][j] > start)) {
			j++;
		}

		// determine pair of points which includes the first timestamp on rasterList,
		// which has a timestamp larger than start
		double x1 = arrayIn[0][j - 1];
		double x2 = arrayIn[0][j];
		double y1 = arrayIn[1][j - 1];
		double y2 = arrayIn[1][j];
		// slope = delta y / delta x
		double slope = (y2 - y1) / (x2 - x1);

		double[][] interpolated = new double[2][timesList.length];

		for (int i = 0; i < timesList.length; i++) {
			double x = interpolated[0][i] = timesList[i];

			// check if value for timestamp is directly available in original list
			if (x == x1) {
				interpolated[1][i] = y1;
			} else if (x == x2) {
				interpolated[1][i] = y2;
				// check for globally extremal points
			} else if (x < x1) {
				interpolated[1][i] = y1 - (x1 - x) * slope;
			} else if (x > x2) {
				// if x2 is last element, slope of the two last elements is used
				if (j + 1 != arrayIn[0].length) {
					// find interval that includes x value
					do {
						// j only moves forward, so the raster must be ascending.
						j += 1;
					} while (j + 1 != arrayIn[0].length && x > arrayIn[0][j]);
					x1 = arrayIn[0][j - 1];
					y1 = arrayIn[1][j - 1];
					x2 = arrayIn[0][j];
					y2 = arrayIn[1][j];
					slope = (y2 - y1) / (x2 - x1);
					interpolated[1][i] = y1 + (x - x1) * slope;
				} else {
					interpolated[1][i] = y2 + (x - x2) * slope;
				}
			} else if ((x1 < x) && (x < x2)) {
				interpolated[1][i] = y1 + (x - x1) * slope;
			}
		}
		return interpolated;
	}

	/**
	 * Holds the latest sample at or before each raster point. Points before that use the first
	 * sample at or after start. E.g. samples at 1, 3 and 5 with start 0 give raster 2 the value at 1 and
	 * raster 3 the value at 3.
	 */
	private static double[][] barline(double[][] arrayIn, double[] timesList, double start, double end) {
		if (arrayIn[0].length == 0)
			return arrayIn; // cannot interpolate empty array
		int j = 0;
		while (j < arrayIn[0].length - 1 && !(arrayIn[0][j] >= start)) {
			j++;
		}

		double[][] interpolated = new double[2][timesList.length];

		for (int i = 0; i < timesList.length; i++) {
			interpolated[0][i] = timesList[i];
			if (interpolated[0][i] > arrayIn[0][j]) {
				while (j + 1 != arrayIn[0].length && interpolated[0][i] >= arrayIn[0][j + 1]) {
					j++;
				}
			}
			interpolated[1][i] = arrayIn[1][j];
		}
		return interpolated;
	}
}
