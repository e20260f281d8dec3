/* Stand-in for the display beans library (not available): the launcher's argument parsing. */
package de.pellerio.acop.launcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Turns "key=value" program arguments into a map.
 */
public class Utilities {

	/**
	 * Splits each argument at its first '='; arguments without one are skipped. A later argument
	 * wins over an earlier one with the same key. The map is a fresh HashMap, so callers may add
	 * to it (null values too).
	 */
	public static Map<String, String> argsToParameters(String[] args) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String arg : args) {
			int index = arg.indexOf('=');
			if (index > 0) {
				parameters.put(arg.substring(0, index), arg.substring(index + 1));
			}
		}
		return parameters;
	}

	/**
	 * As {@link #argsToParameters(String[])}, on top of the given properties: an argument
	 * overrides a property of the same name.
	 */
	public static Map<String, String> argsToParameters(String[] args, Properties properties) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String name : properties.stringPropertyNames()) {
			parameters.put(name, properties.getProperty(name));
		}
		parameters.putAll(argsToParameters(args));
		return parameters;
	}
}
