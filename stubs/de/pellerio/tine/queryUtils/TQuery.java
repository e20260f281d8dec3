/* Stand-in for the control-system client library (not available): name and property queries, answered by the in-process stand-in servers. */
package de.pellerio.tine.queryUtils;

import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.structUtils.TStructDescription;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.stub.StandIn;
import de.pellerio.tine.stub.StandInProperty;
import de.pellerio.tine.stub.StandInServer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Queries of the name space (contexts, subsystems, servers, devices, properties) and of property
 * information. Unknown names give empty lists; a null or empty context, or "DEFAULT", is the default
 * context; a server alias works wherever a server name does.
 */
public class TQuery {
	private static final String[] NONE = new String[0];

	public static String[] getContextNames() {
		return StandIn.getContexts();
	}

	public static String[] getSubsystemNames(String context) {
		Set<String> names = new LinkedHashSet<>();
		for (StandInServer server : StandIn.getServers(context)) {
			names.add(server.subsystem);
		}
		return names.toArray(NONE);
	}

	/** @param subsystem null or "" for all servers of the context */
	public static String[] getDeviceServers(String context, String subsystem) {
		List<String> names = new ArrayList<>();
		for (StandInServer server : StandIn.getServers(context)) {
			if (subsystem == null || subsystem.isEmpty() || subsystem.equalsIgnoreCase(server.subsystem)) {
				names.add(server.name);
			}
		}
		return names.toArray(NONE);
	}

	public static String[] getServerAliases(String context, String server) {
		StandInServer s = StandIn.getServer(context, server);
		return s == null ? NONE : s.aliases.toArray(NONE);
	}

	public static String[] getDeviceNames(String context, String server) {
		StandInServer s = StandIn.getServer(context, server);
		return s == null ? NONE : s.devices.toArray(NONE);
	}

	/** @return the devices the property serves, at most max; null for an unknown property */
	public static String[] getDeviceNames(String context, String server, String property, int max) {
		StandInServer s = StandIn.getServer(context, server);
		if (s == null || s.getProperty(property) == null) {
			return null;
		}
		return s.devices.subList(0, Math.min(max, s.devices.size())).toArray(NONE);
	}

	/** The stand-in servers have no device groups: null, i.e. the device is no group. */
	public static String[] getDeviceGroupMembers(String context, String server, String groupDevice, String property,
			int max) {
		return null;
	}

	/** @param device null for all properties of the server */
	public static String[] getDeviceProperties(String context, String server, String device) {
		StandInServer s = StandIn.getServer(context, server);
		if (s == null || device != null && s.resolveDevice(device) == null) {
			return NONE;
		}
		return names(s.regular);
	}

	public static String[] getStockProperties(String context, String server) {
		StandInServer s = StandIn.getServer(context, server);
		return s == null ? NONE : names(s.stock);
	}

	/** Decorated names of a property: "P.EGU", "P.MAX", "P.MIN", "P.DESC", and "P.HIST" if it keeps history. */
	public static String[] getMetaProperties(String context, String server, String property) {
		StandInServer s = StandIn.getServer(context, server);
		StandInProperty p = s == null ? null : s.getProperty(property);
		return p == null ? NONE : names(p.meta);
	}

	private static String[] names(List<StandInProperty> properties) {
		String[] names = new String[properties.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = properties.get(i).name;
		}
		return names;
	}

	/** @return one entry per overload, null for an unknown property */
	public static TPropertyQuery[] getPropertyInformation(String context, String server, String device,
			String property) {
		StandInServer s = StandIn.getServer(context, server);
		StandInProperty p = s == null ? null : s.getProperty(property);
		if (p == null) {
			return null;
		}
		TPropertyQuery[] query = new TPropertyQuery[p.overloads.size()];
		for (int i = 0; i < query.length; i++) {
			query[i] = p.overloads.get(i).describe();
			query[i].prpNumOverloads = query.length;
		}
		return query;
	}

	public static TPropertyQuery[] getStockPropertyInformation(String context, String server, String device,
			String property) {
		StandInServer s = StandIn.getServer(context, server);
		StandInProperty p = s == null ? null : s.getProperty(property);
		return p == null || !s.stock.contains(p) ? null : new TPropertyQuery[] { p.describe() };
	}

	/** Fetches the layout of a structure tag from the server and registers it; 0 on success. */
	public static int AcquireAndRegisterStructInfo(String context, String server, String tag) {
		TStructDescription description = StandIn.getStruct(tag);
		if (description == null) {
			return TErrorList.ILLEGAL_FORMAT;
		}
		TStructRegistry.register(description);
		return 0;
	}
}
