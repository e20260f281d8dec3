/* Stand-in for the control-system client library (not available): the registry of known structure layouts. */
package de.pellerio.tine.structUtils;

import de.pellerio.tine.queryUtils.TQuery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Structure layouts by tag, registered after they were acquired from a server.
 */
public class TStructRegistry {
	private static final Map<String, TStructDescription> REGISTRY = new ConcurrentHashMap<>();

	public static void register(TStructDescription description) {
		REGISTRY.put(description.getTagName(), description);
	}

	/**
	 * @return the size of one structure in bytes, -1 if the tag is not registered
	 */
	public static int getSizeInBytes(String tag) {
		TStructDescription description = tag == null ? null : REGISTRY.get(tag);
		return description == null ? -1 : description.getSizeInBytes();
	}

	public static int getSizeInBytes(String tag, String context, String server) {
		TStructDescription description = get(tag, context, server);
		return description == null ? -1 : description.getSizeInBytes();
	}

	/**
	 * @return the layout of the tag, acquired from the server if it is not registered yet; null if unknown
	 */
	public static TStructDescription get(String tag, String context, String server) {
		if (tag == null) {
			return null;
		}
		if (!REGISTRY.containsKey(tag)) {
			TQuery.AcquireAndRegisterStructInfo(context, server, tag);
		}
		return REGISTRY.get(tag);
	}
}
