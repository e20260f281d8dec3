/* Stand-in for the control-system client library (not available): texts of the status codes. */
package de.pellerio.tine.definitions;

import java.util.Map;

/**
 * Status codes: 0 is success, any other value an error.
 */
public class TErrorList {
	public static final int INVALID_DATA = 2;
	public static final int ILLEGAL_FORMAT = 20;
	public static final int ILLEGAL_PROPERTY = 22;
	public static final int ACCESS_DENIED = 25;
	public static final int LINK_TIMEOUT = 45;
	public static final int ADDRESS_NOT_FOUND = 86;

	private static final Map<Integer, String> TEXTS = Map.of(0, "success", INVALID_DATA, "invalid data",
			ILLEGAL_FORMAT, "illegal format", ILLEGAL_PROPERTY, "illegal property", ACCESS_DENIED, "access denied",
			LINK_TIMEOUT, "link timeout", ADDRESS_NOT_FOUND, "address not found");

	public static String getErrorString(int code) {
		return TEXTS.getOrDefault(code, "unknown error " + code);
	}

	public static String toString(int code) {
		return getErrorString(code);
	}
}
