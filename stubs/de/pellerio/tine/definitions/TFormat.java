/* Stand-in for the control-system client library (not available): data format codes and names. */
package de.pellerio.tine.definitions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data format codes, their names and their kinds.
 */
public class TFormat {
	private static final Map<String, Short> CODES = new LinkedHashMap<>();
	static {
		String[] names = { "DOUBLE", "SHORT", "BYTE", "INT", "CHAR", "FLOAT", "LONG", "STRUCT", "FLTFLT", "DBLDBL",
				"SPECTRUM", "STRING", "NULL", "IMAGE", "HISTORY", "FRAME" };
		short[] codes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 13, 24, 51, 55, 56, 59 };
		for (int i = 0; i < names.length; i++) {
			CODES.put(names[i], codes[i]);
		}
	}

	/** The format names; callers may reorder this array, so codes never come from positions in it. */
	public static String[] availableFormats = CODES.keySet().toArray(new String[0]);

	/**
	 * @return the code of a format name, -1 for an unknown name (e.g. "DEFAULT")
	 */
	public static short getFormatCode(String name) {
		Short code = name == null ? null : CODES.get(name.trim().toUpperCase());
		return code == null ? -1 : code;
	}

	/**
	 * @return the name of a format code; bits above the low byte are ignored
	 */
	public static String toString(int code) {
		for (Map.Entry<String, Short> e : CODES.entrySet()) {
			if (e.getValue() == (code & 0xff)) {
				return e.getKey();
			}
		}
		return "UNKNOWN";
	}

	public static boolean isStructFormat(int code) {
		return code == 7;
	}

	public static boolean isNumberFormat(int code) {
		return code >= 0 && code <= 6 && code != 4;
	}

	public static boolean isNumberDoubletFormat(int code) {
		return code == 8 || code == 9;
	}

	public static boolean isSimpleString(int code) {
		return code == 4 || code == 24;
	}

	/** Structures, images and frames travel as whole objects. */
	public static boolean isCompoundFormat(int code) {
		return code == 7 || code == 55 || code == 59;
	}

	/** Numbers, doublets, spectra and complex history can be drawn. */
	public static boolean isPlotable(int code) {
		return isNumberFormat(code) || isNumberDoubletFormat(code) || code == 13 || code == 56;
	}

	/** The stand-in servers have no bit-field formats. */
	public static boolean isBitfield(int code) {
		return false;
	}
}
