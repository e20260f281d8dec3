package de.pellerio.tine.instantclient;

import de.pellerio.acop.print.logbook.ELogbook;
import de.pellerio.acop.print.logbook.PrinterType;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.video.displayer.ImageDisplayer;
import de.pellerio.tine.addrUtils.SrvAddr;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.PropertyChangeSupportAdapter;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.SizeHandler;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.instantclient.PostFixPanel.PostFix;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructDescription;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.types.IMAGE;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The program's central state and actions for one window: the selected address with its lists,
 * the request settings, reading and polling, the display flags and the window actions. The window
 * parts follow it through property changes. Lists, queries and reads run on one background
 * executor; events from there are delivered on the event thread before the call goes on.
 */
public class Engine extends PropertyChangeSupportAdapter {

	/**
	 * The transport used for requests. getMode gives the bits passed to TLink.execute; a poll's
	 * TLink.attach gets them above the monitor mode's low four bits.
	 */
	public enum DataTransferMode {
		UDP((short) 0), TCP((short) 1), STREAM((short) 2), NETWORK((short) 4);

		private final short mode;

		DataTransferMode(short mode) {
			this.mode = mode;
		}

		public short getMode() {
			return mode;
		}

		/**
		 * Reads a stored name, ignoring case. Anything unknown, or null, gives UDP, so loading
		 * settings never stops here.
		 */
		public static DataTransferMode forString(String name) {
			for (DataTransferMode m : values()) {
				if (m.name().equalsIgnoreCase(name)) {
					return m;
				}
			}
			return UDP;
		}
	}

	/**
	 * The selector levels whose explicit choice is remembered; NONE remembers nothing.
	 */
	public enum Selection {
		CONTEXT, SERVER, SUBSYSTEM, NONE
	}

	private static final String NULL_FORMAT = "NULL";
	private static final String DEFAULT_FORMAT = "DEFAULT";
	private static final String HISTORY_SUFFIX = ".HIST";
	private static final int MAX_DEVICES = 500;
	private static final int FEC_CONSOLE_PORT = 10503;
	/**
	 * Status codes passed to readError when no request could be sent: an address that does not
	 * resolve, and input that cannot be converted.
	 */
	private static final int ADDRESS_ERROR = TErrorList.ADDRESS_NOT_FOUND;
	private static final int INPUT_ERROR = TErrorList.INVALID_DATA;

	private final InstantClient application;
	private final Callback callback;
	private ExecutorService executor;
	private volatile boolean busy;

	private final Map<Selection, String> rememberedSelections = Collections.synchronizedMap(new EnumMap<>(Selection.class));
	private volatile String[] contexts = new String[0];
	private volatile String[] subsystems = new String[0];
	private volatile String[] servers = new String[0];
	private volatile String[] serverAliases = new String[0];
	private volatile String[] devices = new String[0];
	private volatile String[] properties = new String[0];
	private volatile String[] lastDecoratedProperties;
	private volatile String selectedContext;
	private volatile String selectedSubsystem;
	private volatile String selectedServer;
	private volatile String selectedDevice;
	private volatile String selectedProperty;
	private volatile TPropertyQuery[] propertyQuery = new TPropertyQuery[0];
	private volatile TPropertyQuery propertyInfo = emptyInfo(null);
	private int overload;
	/**
	 * The address whose property defaults were last applied, so reloading the same property keeps
	 * the user's size and types.
	 */
	private String defaultsKey;

	private boolean stockPropertiesSelected;
	private boolean metaPropertiesSelected;
	private boolean decorationsSelected = true;
	private boolean suppressQueryProperties = true;
	private boolean propertyQueryPrecedence;
	private boolean deviceQueryPrecedence;

	private volatile int dataSize = 1;
	private volatile String selectedDataType;
	private volatile int timeout = 1000;
	private volatile DataTransferMode appendMode = DataTransferMode.UDP;
	private volatile short monitorMode = 3;
	private volatile boolean pollingProperty;
	private volatile TLink pollLink;
	private volatile TLink browserLink;
	private volatile TDataType dataOut;
	private volatile int lastLinkStatus;
	private volatile long lastRequestTimestamp;
	private volatile long lastRequestDuration = -1;

	private volatile boolean inputSelected;
	private volatile boolean writeAccess;
	private volatile String inputText = "";
	private volatile String selectedInputDataType = NULL_FORMAT;
	private volatile PostFix postFix = PostFix.NONE;
	private volatile GenericStructure structureInput;
	private boolean pinInputPane;
	private boolean keepInputSettings;

	private Object selectedDrawMode;
	private Object defaultDrawMode;
	private boolean suggestDrawModeSelected = true;
	private boolean logSelected;
	private boolean autoScale;
	private boolean historySelected;
	private boolean showExtraTimestamp;
	private boolean showLineNumbersInTextMode = true;
	private boolean alwaysOnTop;

	private JFileChooser fileChooser;
	private JDialog debugConsole;
	private JTextArea debugText;
	private final Consumer<String> debugListener = line -> SwingUtilities.invokeLater(() -> getDebugText().append(line + "\n"));

	/**
	 * Every engine is one window, counted so that closing the last one ends the program.
	 */
	public Engine(InstantClient application, Callback callback) {
		this.application = application;
		this.callback = callback;
		SettingsManager.getInstance().increaseApplicationCount();
	}

	/**
	 * Listeners touch Swing, so events from other threads are delivered on the event thread, and
	 * the caller waits for them: the selector needs lists before selections, and the table's
	 * suppress flag must cover the events of setSelectedItem.
	 */
	@Override
	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		if (SwingUtilities.isEventDispatchThread()) {
			super.firePropertyChange(property, oldValue, newValue);
			return;
		}
		try {
			SwingUtilities.invokeAndWait(() -> super.firePropertyChange(property, oldValue, newValue));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			logError(e.getCause(), null, null);
		}
	}

	/**
	 * One background thread, so queries and reads run in the order they were asked for.
	 */
	public synchronized Executor getExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(r -> {
				Thread thread = new Thread(r, "Instant Client Engine");
				thread.setDaemon(true);
				return thread;
			});
		}
		return executor;
	}

	public boolean isBusy() {
		return busy;
	}

	private void setBusy(boolean busy) {
		boolean old = this.busy;
		this.busy = busy;
		firePropertyChange("busy", old, busy);
	}

	/**
	 * Runs a query or read on the executor while busy is set. A failure reaches the user.
	 */
	private void runBusy(Runnable task) {
		getExecutor().execute(() -> {
			setBusy(true);
			try {
				task.run();
			} catch (RuntimeException e) {
				reportException(e);
			} finally {
				setBusy(false);
			}
		});
	}

	//
	// Selection
	//

	public String getSelectedContext() {
		return selectedContext;
	}

	public String getSelectedSubsystem() {
		return selectedSubsystem;
	}

	public String getSelectedServer() {
		return selectedServer;
	}

	public String getSelectedDevice() {
		return selectedDevice;
	}

	public String getSelectedProperty() {
		return selectedProperty;
	}

	public String[] getDevices() {
		return devices;
	}

	public String[] getProperties() {
		return properties;
	}

	/**
	 * The value the user picked explicitly for a level, or null to forget it. A reloaded list
	 * selects it again when it holds it.
	 */
	public void rememberSelection(Selection selection, String value) {
		if (selection != Selection.NONE) {
			rememberedSelections.put(selection, value);
		}
	}

	/**
	 * A change loads the levels below; the same value again changes nothing (the selector sends
	 * it whenever its popup closes). The flag is the selector's and always true.
	 */
	public void setSelectedContext(String context, boolean reload) {
		if (!Objects.equals(context, selectedContext)) {
			runBusy(() -> applyContext(context, null, null, null, null));
		}
	}

	public void reselectContext(boolean reload) {
		runBusy(() -> loadContexts(selectedContext, null, null, null, null));
	}

	public void setSelectedSubsystem(String subsystem, boolean reload) {
		if (!Objects.equals(subsystem, selectedSubsystem)) {
			runBusy(() -> applySubsystem(subsystem, null, null, null));
		}
	}

	public void reselectSubsystem(boolean reload) {
		runBusy(() -> applySubsystem(selectedSubsystem, null, null, null));
	}

	public void setSelectedServer(String server, boolean reload) {
		if (!Objects.equals(server, selectedServer)) {
			runBusy(() -> applyServer(server, null, null));
		}
	}

	/**
	 * Reloads the device and property lists of the server.
	 */
	public void reselectServer(boolean reload) {
		runBusy(() -> applyServer(selectedServer, null, null));
	}

	public void setSelectedDevice(String device, boolean reload) {
		if (!Objects.equals(device, selectedDevice)) {
			runBusy(() -> applyDevice(device, null));
		}
	}

	public void reselectDevice(boolean reload) {
		runBusy(() -> applyDevice(selectedDevice, null));
	}

	/**
	 * Reloads the selected property and its information, keeping server and device.
	 */
	public void reselectProperty(boolean reload) {
		runBusy(() -> applyProperty(selectedProperty, selectedDevice));
	}

	/**
	 * Returns true when the property is taken over, so the selector skips the action event that
	 * follows; false when it is null or already selected.
	 */
	public boolean setSelectedProperty(String property, boolean reload) {
		if (property == null || property.equals(selectedProperty)) {
			return false;
		}
		runBusy(() -> applyProperty(property, null));
		return true;
	}

	/**
	 * Queries the property information again and resets size, types and input to its defaults.
	 */
	public void resetInfo(boolean reset) {
		runBusy(() -> loadPropertyInfo(true));
	}

	/**
	 * Reloads every level from the name services. params (start arguments, saved settings) name
	 * the selection and the stock/meta flags, and the data size and type to use afterwards; null
	 * keeps the current selection. Only the known keys are read: the map holds all system
	 * properties too.
	 */
	public void reloadNames(Map<String, String> params, boolean flush) {
		boolean flushCache = flush || (params != null && Boolean.parseBoolean(params.get("flush")));
		runBusy(() -> {
			if (flushCache) {
				TSrvEntry.flushAddressCache();
			}
			if (params == null) {
				loadContexts(selectedContext, selectedSubsystem, selectedServer, selectedDevice, selectedProperty);
				return;
			}
			if (params.get("stockProperties") != null) {
				putStockPropertiesSelected(Boolean.parseBoolean(params.get("stockProperties")));
			}
			if (params.get("metaProperties") != null) {
				putMetaPropertiesSelected(Boolean.parseBoolean(params.get("metaProperties")));
			}
			loadContexts(params.get("context"), params.get("subsystem"), params.get("server"), params.get("device"),
					params.get("property"));
			try {
				setDataSize(Integer.parseInt(params.get("dataSize")));
			} catch (NumberFormatException e) {
				// no size given: the property's own stays
			}
			if (params.get("dataType") != null) {
				setSelectedDataType(params.get("dataType"));
			}
		});
	}

	/**
	 * Applies a table row at once, on the calling thread (the executor), so its events arrive
	 * before this returns. Input fields are null for a row recorded without the input pane.
	 */
	public void setSelectedItem(String context, String server, String device, String property, int size,
			String readFormat, String inputFormat, String inputText, PostFix postFix) {
		setBusy(true);
		try {
			if (!Objects.equals(context, selectedContext)) {
				applyContext(context, null, server, device, property);
			} else if (!Objects.equals(server, selectedServer)) {
				applyServer(server, device, property);
			} else if (!Objects.equals(device, selectedDevice)) {
				applyDevice(device, property);
			} else if (!Objects.equals(property, selectedProperty)) {
				applyProperty(property, device);
			}
			setDataSize(size);
			setSelectedDataType(readFormat);
			if (inputFormat != null) {
				setSelectedInputDataType(inputFormat);
				setInputText(inputText == null ? "" : inputText);
				setPostFix(postFix);
				setInputSelected(true);
			}
		} finally {
			setBusy(false);
		}
	}

	/**
	 * Selects a dropped address. Only parameters that carry a data format also set size and type;
	 * a text address keeps the property's own.
	 */
	public void setConnectionParameters(ConnectionParameters parameters) {
		if (parameters == null) {
			return;
		}
		runBusy(() -> {
			applyContext(parameters.getContext(), null, parameters.getServer(), parameters.getDevice(),
					parameters.getProperty());
			if (parameters.getDataFormat() != null) {
				setDataSize(parameters.getDataSize());
				setSelectedDataType(parameters.getDataFormat());
			}
		});
	}

	/**
	 * The current address with size and type; with monitor also the monitor mode and the timeout
	 * as polling rate. Null without a complete address.
	 */
	public ConnectionParameters getConnectionParameters(boolean monitor) {
		if (selectedServer == null || selectedDevice == null || selectedProperty == null) {
			return null;
		}
		ConnectionParameters parameters = new ConnectionParameters(selectedContext, selectedServer, selectedDevice,
				selectedProperty);
		parameters.setDataSize(dataSize);
		if (selectedDataType != null && !DEFAULT_FORMAT.equals(selectedDataType)) {
			parameters.setDataFormat(selectedDataType);
		}
		if (monitor) {
			parameters.setAccessMode(monitorMode);
			parameters.setPollingRate(timeout);
		}
		return parameters;
	}

	public void flushAddressCache() {
		TSrvEntry.flushAddressCache();
	}

	/**
	 * Never null: before any property is loaded it is an empty entry.
	 */
	public TPropertyQuery getPropertyInfo() {
		return propertyInfo;
	}

	/**
	 * Steps to the next overload of the property and takes over its size and types.
	 */
	public void toggleDeviceProperty() {
		TPropertyQuery[] old = propertyQuery;
		if (old.length < 2) {
			return;
		}
		overload = (overload + 1) % old.length;
		propertyInfo = old[overload];
		propertyQuery = old.clone();
		applyInfoDefaults();
		firePropertyChange("propertyQuery", old, propertyQuery);
		firePropertyChange("propertyInfo", null, propertyInfo);
	}

	/**
	 * Registers the structure of the tag for the current server. The tag comes untyped from the
	 * tag combo.
	 */
	public TStructDescription registerStructure(Object tag) {
		String name = String.valueOf(tag);
		TQuery.AcquireAndRegisterStructInfo(selectedContext, selectedServer, name);
		return TStructRegistry.get(name, selectedContext, selectedServer);
	}

	/**
	 * Fetches the decorated names of a base property in the background; they are kept as the last
	 * decorated set.
	 */
	public void getDecoratedProperties(String baseName, PropertiesCallback propertiesCallback) {
		String context = selectedContext;
		String server = selectedServer;
		getExecutor().execute(() -> {
			lastDecoratedProperties = names(server == null ? null : TQuery.getMetaProperties(context, server, baseName));
			propertiesCallback.dataLoaded(lastDecoratedProperties);
		});
	}

	public String[] getLastDecoratedProperties() {
		return lastDecoratedProperties;
	}

	public boolean isStockPropertiesSelected() {
		return stockPropertiesSelected;
	}

	public void setStockPropertiesSelected(boolean selected) {
		if (selected != stockPropertiesSelected) {
			putStockPropertiesSelected(selected);
			runBusy(this::reloadPropertyList);
		}
	}

	private void putStockPropertiesSelected(boolean selected) {
		boolean old = stockPropertiesSelected;
		stockPropertiesSelected = selected;
		firePropertyChange("stockPropertiesSelected", old, selected);
	}

	public boolean isMetaPropertiesSelected() {
		return metaPropertiesSelected;
	}

	public void setMetaPropertiesSelected(boolean selected) {
		if (selected != metaPropertiesSelected) {
			putMetaPropertiesSelected(selected);
			runBusy(this::reloadPropertyList);
		}
	}

	private void putMetaPropertiesSelected(boolean selected) {
		boolean old = metaPropertiesSelected;
		metaPropertiesSelected = selected;
		firePropertyChange("metaPropertiesSelected", old, selected);
	}

	public boolean isDecorationsSelected() {
		return decorationsSelected;
	}

	public void setDecorationsSelected(boolean selected) {
		boolean old = decorationsSelected;
		decorationsSelected = selected;
		firePropertyChange("decorationsSelected", old, selected);
	}

	public boolean isSuppressQueryProperties() {
		return suppressQueryProperties;
	}

	/**
	 * Query properties are the stock properties that list names; they only matter with stock
	 * properties shown.
	 */
	public void setSuppressQueryProperties(boolean suppress) {
		boolean old = suppressQueryProperties;
		suppressQueryProperties = suppress;
		firePropertyChange("suppressQueryProperties", old, suppress);
		if (old != suppress && stockPropertiesSelected) {
			runBusy(this::reloadPropertyList);
		}
	}

	public boolean isPropertyQueryPrecedence() {
		return propertyQueryPrecedence;
	}

	/**
	 * With property query precedence the device list is queried for the selected property.
	 */
	public void setPropertyQueryPrecedence(boolean precedence) {
		boolean old = propertyQueryPrecedence;
		propertyQueryPrecedence = precedence;
		firePropertyChange("propertyQueryPrecedence", old, precedence);
		if (old != precedence) {
			reselectServer(true);
		}
	}

	public boolean isDeviceQueryPrecedence() {
		return deviceQueryPrecedence;
	}

	/**
	 * With device query precedence the property list is queried for the selected device.
	 */
	public void setDeviceQueryPrecedence(boolean precedence) {
		boolean old = deviceQueryPrecedence;
		deviceQueryPrecedence = precedence;
		firePropertyChange("deviceQueryPrecedence", old, precedence);
		if (old != precedence) {
			reselectServer(true);
		}
	}

	/**
	 * The next name for a level: the one asked for, else the remembered one, else the current one
	 * while the list holds them, else the first entry (or null without firstAsDefault).
	 */
	private String pick(String[] list, String wanted, Selection level, String current, boolean firstAsDefault) {
		if (wanted != null) {
			return wanted;
		}
		String remembered = rememberedSelections.get(level);
		if (contains(list, remembered)) {
			return remembered;
		}
		if (contains(list, current)) {
			return current;
		}
		return firstAsDefault && list.length > 0 ? list[0] : null;
	}

	// The apply and load methods run on the executor, top-down: each list goes out before its
	// selection, and each selection with old value null, so the combos follow even when the
	// value stays.

	private void loadContexts(String context, String subsystem, String server, String device, String property) {
		contexts = names(TQuery.getContextNames());
		firePropertyChange("contexts", null, contexts);
		applyContext(pick(contexts, context, Selection.CONTEXT, selectedContext, true), subsystem, server, device,
				property);
	}

	private void applyContext(String context, String subsystem, String server, String device, String property) {
		selectedContext = context;
		firePropertyChange("selectedContext", null, context);
		subsystems = names(context == null ? null : TQuery.getSubsystemNames(context));
		firePropertyChange("subsystems", null, subsystems);
		// No subsystem means all servers of the context.
		applySubsystem(pick(subsystems, subsystem, Selection.SUBSYSTEM, selectedSubsystem, false), server, device,
				property);
	}

	private void applySubsystem(String subsystem, String server, String device, String property) {
		selectedSubsystem = subsystem;
		firePropertyChange("selectedSubsystem", null, subsystem);
		servers = names(selectedContext == null ? null : TQuery.getDeviceServers(selectedContext, subsystem));
		firePropertyChange("servers", null, servers);
		applyServer(pick(servers, server, Selection.SERVER, selectedServer, true), device, property);
	}

	private void applyServer(String server, String device, String property) {
		selectedServer = server;
		firePropertyChange("selectedServer", null, server);
		serverAliases = names(server == null ? null : TQuery.getServerAliases(selectedContext, server));
		firePropertyChange("serverAliases", null, serverAliases);
		if (propertyQueryPrecedence) {
			loadProperties(null);
			applyProperty(pick(properties, property, Selection.NONE, selectedProperty, true), device);
		} else {
			devices = names(server == null ? null : TQuery.getDeviceNames(selectedContext, server));
			firePropertyChange("devices", null, devices);
			applyDevice(pick(devices, device, Selection.NONE, selectedDevice, true), property);
		}
	}

	private void applyDevice(String device, String property) {
		selectedDevice = device;
		firePropertyChange("selectedDevice", null, device);
		if (propertyQueryPrecedence) {
			loadPropertyInfo(false);
		} else {
			loadProperties(device);
			applyProperty(pick(properties, property, Selection.NONE, selectedProperty, true), device);
		}
	}

	/**
	 * With property query precedence the device list follows the property, and the device is
	 * chosen from it.
	 */
	private void applyProperty(String property, String device) {
		selectedProperty = property;
		firePropertyChange("selectedProperty", null, property);
		if (propertyQueryPrecedence) {
			devices = names(selectedServer == null || property == null ? null
					: TQuery.getDeviceNames(selectedContext, selectedServer, property, MAX_DEVICES));
			firePropertyChange("devices", null, devices);
			selectedDevice = pick(devices, device, Selection.NONE, selectedDevice, true);
			firePropertyChange("selectedDevice", null, selectedDevice);
		}
		loadPropertyInfo(false);
	}

	/**
	 * Lists the server's properties (only those of the device with device query precedence), then
	 * the meta properties of each and the stock properties when those are selected.
	 */
	private void loadProperties(String device) {
		Set<String> list = new LinkedHashSet<>();
		String context = selectedContext;
		String server = selectedServer;
		if (server != null) {
			String[] regular = names(TQuery.getDeviceProperties(context, server, deviceQueryPrecedence ? device : null));
			list.addAll(Arrays.asList(regular));
			if (metaPropertiesSelected) {
				for (String property : regular) {
					list.addAll(Arrays.asList(names(TQuery.getMetaProperties(context, server, property))));
				}
			}
			if (stockPropertiesSelected) {
				for (String property : names(TQuery.getStockProperties(context, server))) {
					if (!(suppressQueryProperties && isQueryProperty(property))) {
						list.add(property);
					}
				}
			}
		}
		properties = list.toArray(new String[list.size()]);
		firePropertyChange("properties", null, properties);
	}

	/**
	 * The stock properties the name services query: those listing the server's devices and
	 * properties.
	 */
	private static boolean isQueryProperty(String property) {
		return "DEVICES".equalsIgnoreCase(property) || "PROPERTIES".equalsIgnoreCase(property);
	}

	private void reloadPropertyList() {
		loadProperties(selectedDevice);
		firePropertyChange("selectedProperty", null, selectedProperty);
	}

	/**
	 * Loads the information of the selected property: live first, then stock. The property's
	 * defaults are applied when the address is new or when forced, before the query is announced,
	 * so the draw mode that its listeners suggest is the last word.
	 */
	private void loadPropertyInfo(boolean force) {
		TPropertyQuery[] query = null;
		if (selectedServer != null && selectedProperty != null) {
			query = TQuery.getPropertyInformation(selectedContext, selectedServer, selectedDevice, selectedProperty);
			if (query == null || query.length == 0) {
				query = TQuery.getStockPropertyInformation(selectedContext, selectedServer, selectedDevice,
						selectedProperty);
			}
		}
		// A copy, so the event never compares an array with itself.
		query = query == null ? new TPropertyQuery[0] : query.clone();
		TPropertyQuery[] old = propertyQuery;
		overload = 0;
		propertyInfo = query.length > 0 ? query[0] : emptyInfo(selectedProperty);
		propertyQuery = query;
		String key = "/" + selectedContext + "/" + selectedServer + "[" + selectedProperty + "]";
		if (force || !key.equals(defaultsKey)) {
			defaultsKey = key;
			applyInfoDefaults();
		}
		firePropertyChange("propertyQuery", old, query);
		firePropertyChange("propertyInfo", null, propertyInfo);
		if (propertyInfo.prpHistoryDepthShort <= 0) {
			setHistorySelected(false);
		}
	}

	/**
	 * Takes over the property's size and types. Unless kept, input type, text and post-fix are
	 * reset; unless pinned, the input pane shows exactly for properties that take input.
	 */
	private void applyInfoDefaults() {
		if (propertyQuery.length == 0) {
			return;
		}
		TPropertyQuery info = propertyInfo;
		setDataSize(info.prpSize);
		setSelectedDataType(formatName(info.prpFormat));
		if (!keepInputSettings) {
			setSelectedInputDataType(formatName(info.prpFormatIn));
			setInputText("");
			setPostFix(PostFix.NONE);
		}
		if (!pinInputPane) {
			setInputSelected(info.prpFormatIn != TFormat.getFormatCode(NULL_FORMAT));
		}
	}

	/**
	 * The listeners read the tag and description unguarded, so they are never null.
	 */
	private static TPropertyQuery emptyInfo(String property) {
		TPropertyQuery info = new TPropertyQuery();
		info.prpName = property == null ? "" : property;
		info.prpTag = "";
		info.prpTagIn = "";
		info.prpDescription = "";
		info.prpUnits = "";
		info.rngUnits = "";
		info.prpFormatIn = TFormat.getFormatCode(NULL_FORMAT);
		return info;
	}

	private static String formatName(int code) {
		String name = TFormat.toString(code);
		return name == null ? NULL_FORMAT : name;
	}

	private static String[] names(String[] names) {
		return names == null ? new String[0] : names;
	}

	private static boolean contains(String[] list, String name) {
		return name != null && Arrays.asList(list).contains(name);
	}

	//
	// Request settings
	//

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int size) {
		int old = dataSize;
		dataSize = size;
		firePropertyChange("dataSize", old, size);
	}

	public String getSelectedDataType() {
		return selectedDataType;
	}

	public void setSelectedDataType(String dataType) {
		String old = selectedDataType;
		selectedDataType = dataType;
		firePropertyChange("selectedDataType", old, dataType);
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * The request timeout in ms, also the polling period.
	 */
	public void setTimeout(int timeout) {
		int old = this.timeout;
		this.timeout = timeout;
		firePropertyChange("timeout", old, timeout);
	}

	public DataTransferMode getAppendMode() {
		return appendMode;
	}

	public void setAppendMode(DataTransferMode mode) {
		DataTransferMode old = appendMode;
		appendMode = mode;
		firePropertyChange("appendMode", old, mode);
	}

	public short getMonitorMode() {
		return monitorMode;
	}

	/**
	 * 2 data change, 3 timer, 6 event. The event carries an Integer, as the menu's listener needs.
	 */
	public void setMonitorMode(short mode) {
		int old = monitorMode;
		monitorMode = mode;
		firePropertyChange("monitorMode", Integer.valueOf(old), Integer.valueOf(mode));
	}

	public String getMonitorModeAsString() {
		switch (monitorMode) {
		case 2:
			return "DATACHANGE";
		case 6:
			return "EVENT";
		default:
			return "TIMER";
		}
	}

	public boolean isInputSelected() {
		return inputSelected;
	}

	/**
	 * Fires only on a change: the window grows or shrinks by the input pane.
	 */
	public void setInputSelected(boolean selected) {
		boolean old = inputSelected;
		inputSelected = selected;
		firePropertyChange("inputSelected", old, selected);
	}

	public boolean isWriteAccess() {
		return writeAccess;
	}

	public void setWriteAccess(boolean write) {
		boolean old = writeAccess;
		writeAccess = write;
		firePropertyChange("writeAccess", old, write);
	}

	public String getInputText() {
		return inputText;
	}

	public void setInputText(String text) {
		String old = inputText;
		inputText = text;
		firePropertyChange("inputText", old, text);
	}

	public String getSelectedInputDataType() {
		return selectedInputDataType;
	}

	public void setSelectedInputDataType(String format) {
		String old = selectedInputDataType;
		selectedInputDataType = format == null ? NULL_FORMAT : format;
		firePropertyChange("selectedInputDataType", old, selectedInputDataType);
	}

	/**
	 * Never null: the table appends it to its input text.
	 */
	public PostFix getPostFix() {
		return postFix;
	}

	public void setPostFix(PostFix postFix) {
		PostFix old = this.postFix;
		this.postFix = postFix == null ? PostFix.NONE : postFix;
		firePropertyChange("postFix", old, this.postFix);
	}

	/**
	 * The structure sent for structure input formats; the caller may pass null.
	 */
	public void setStructureInput(Optional<GenericStructure> structure) {
		structureInput = structure == null ? null : structure.orElse(null);
	}

	public boolean isPinInputPane() {
		return pinInputPane;
	}

	public void setPinInputPane(boolean pin) {
		boolean old = pinInputPane;
		pinInputPane = pin;
		firePropertyChange("pinInputPane", old, pin);
	}

	public boolean isKeepInputSettings() {
		return keepInputSettings;
	}

	public void setKeepInputSettings(boolean keep) {
		boolean old = keepInputSettings;
		keepInputSettings = keep;
		firePropertyChange("keepInputSettings", old, keep);
	}

	//
	// Reading and polling
	//

	/**
	 * One request for the current address on the executor. The result goes to displayData; a
	 * request that cannot be made goes to readError.
	 */
	public void readProperty() {
		runBusy(() -> {
			TDataType out;
			TLink link;
			try {
				out = newDataOut();
				link = newLink(out);
			} catch (RuntimeException e) {
				readFailed(e);
				return;
			}
			long start = System.currentTimeMillis();
			int cc = link.execute(timeout, appendMode.getMode());
			long duration = System.currentTimeMillis() - start;
			replaceBrowserLink(link);
			dataOut = out;
			lastLinkStatus = cc;
			lastRequestTimestamp = start;
			lastRequestDuration = duration;
			callback.displayData(cc, out, link, start, duration);
		});
	}

	public boolean isPollingProperty() {
		return pollingProperty;
	}

	private void setPolling(boolean polling) {
		boolean old = pollingProperty;
		pollingProperty = polling;
		firePropertyChange("pollingProperty", old, polling);
	}

	/**
	 * true attaches a link in the monitor mode, with the timeout as period; each delivery goes to
	 * displayData with a negative duration. Returns 0, or the error code when the link could not be
	 * made or attached. false closes it.
	 */
	public int setPollingProperty(boolean poll) {
		if (!poll) {
			TLink link = pollLink;
			pollLink = null;
			if (link != null) {
				link.close();
			}
			setPolling(false);
			return 0;
		}
		if (pollingProperty) {
			return 0;
		}
		TDataType out;
		TLink link;
		try {
			out = newDataOut();
			link = newLink(out);
		} catch (RuntimeException e) {
			readFailed(e);
			return lastLinkStatus;
		}
		replaceBrowserLink(link);
		pollLink = link;
		int id = link.attach(monitorMode | appendMode.getMode() << 4, new TLinkCallback() {
			@Override
			public void callback(TLink delivered) {
				if (delivered != pollLink) {
					return;
				}
				long now = System.currentTimeMillis();
				dataOut = out;
				lastLinkStatus = delivered.getLinkStatus();
				lastRequestTimestamp = now;
				lastRequestDuration = -1;
				Engine.this.callback.displayData(lastLinkStatus, out, delivered, now, -1);
			}
		}, timeout);
		if (id < 0) {
			pollLink = null;
			link.close();
			return -id;
		}
		setPolling(true);
		return 0;
	}

	/**
	 * Image views and the table poll by themselves; this only sets the flag they start on.
	 */
	public void setPollingPropertyVideo(boolean poll) {
		setPolling(poll);
	}

	/**
	 * A link for the current settings, not attached, for the stress test; null when it cannot be
	 * made.
	 */
	public TLink createLink() {
		try {
			return newLink(newDataOut());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The link target: "/context/server/device", or "server/device" for the default context.
	 */
	private String deviceName() {
		String target = selectedDevice == null ? selectedServer : selectedServer + "/" + selectedDevice;
		if (selectedContext != null && !selectedContext.isEmpty() && !"DEFAULT".equals(selectedContext)) {
			target = "/" + selectedContext + "/" + target;
		}
		return target;
	}

	/**
	 * History is read from the property's ".HIST" meta property, unless that is already selected.
	 */
	private boolean isHistoryRead() {
		return historySelected && !selectedProperty.toUpperCase().endsWith(HISTORY_SUFFIX);
	}

	/**
	 * Access 1 reads (with or without input); with write access and the input pane, 2 writes and 3
	 * writes and reads back.
	 */
	private TLink newLink(TDataType out) {
		String property = isHistoryRead() ? selectedProperty + HISTORY_SUFFIX : selectedProperty;
		short access = (short) (writeAccess && inputSelected ? (dataSize == 0 ? 2 : 3) : 1);
		return new TLink(deviceName(), property, out, newDataIn(), access);
	}

	/**
	 * The output buffer, built as ICTable.setUpLink builds it. History comes as value/time pairs,
	 * at least as many as the property keeps.
	 */
	private TDataType newDataOut() {
		if (selectedServer == null || selectedProperty == null) {
			throw new IllegalStateException("No address is selected.");
		}
		TPropertyQuery info = propertyInfo;
		if (isHistoryRead()) {
			return new TDataType(Math.max(dataSize, info.prpHistoryDepthShort), TFormat.getFormatCode("DBLDBL"), null);
		}
		String format = selectedDataType == null ? NULL_FORMAT : selectedDataType;
		if (DEFAULT_FORMAT.equals(format)) {
			format = formatName(info.prpFormat);
		}
		short code = TFormat.getFormatCode(format);
		if (code == 7) {
			TQuery.AcquireAndRegisterStructInfo(selectedContext, selectedServer, info.prpTag);
			int bytes = TStructRegistry.getSizeInBytes(info.prpTag, selectedContext, selectedServer);
			if (bytes == -1) {
				return new TDataType(new byte[info.prpSize]);
			}
			TDataType out = new TDataType(new byte[bytes * dataSize], info.prpTag);
			out.setTagKey("/" + selectedContext + "/" + selectedServer);
			return out;
		}
		String tag = TFormat.isBitfield(code) || code == 63 ? info.prpTag : null;
		return new TDataType(dataSize, code, tag);
	}

	/**
	 * The input, only with the input pane: the structure for structure formats, else the text
	 * with its post-fix and "time:" expressions converted. A history read takes start and stop
	 * times as input.
	 */
	private TDataType newDataIn() {
		if (!inputSelected) {
			return null;
		}
		String text = inputText == null ? "" : inputText;
		if (isHistoryRead()) {
			return text.trim().isEmpty() ? null : TDataType.toTDataType(parseInput(text.trim(), "INT"), "INT");
		}
		String format = selectedInputDataType;
		short code = TFormat.getFormatCode(format);
		if (TFormat.isStructFormat(code)) {
			return structureInput == null ? null : new TDataType(structureInput);
		}
		if (NULL_FORMAT.equals(format) || (text.trim().isEmpty() && postFix == PostFix.NONE)) {
			return null;
		}
		return TDataType.toTDataType(parseInput(text + postFix.getPostFix(), format), format);
	}

	/**
	 * A "time:" expression the parser cannot read stops the request, with the parser's messages.
	 */
	private static String parseInput(String text, String format) {
		List<String> messages = new ArrayList<>();
		String parsed = Utilities.parseTextWithDate(text, format, messages::add);
		if (!messages.isEmpty()) {
			throw new IllegalArgumentException(String.join("\n", messages));
		}
		return parsed;
	}

	/**
	 * No request was sent (an address that does not resolve, or input that cannot be converted):
	 * the error is shown on the event thread, and redraws show nothing.
	 */
	private void readFailed(RuntimeException e) {
		int code = e instanceof IllegalArgumentException ? INPUT_ERROR : ADDRESS_ERROR;
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		replaceBrowserLink(null);
		dataOut = null;
		lastLinkStatus = code;
		SwingUtilities.invokeLater(() -> callback.readError(message, code));
	}

	/**
	 * The previous link stays open until a new one replaces it, so redraws can still ask it for
	 * its name and last error.
	 */
	private void replaceBrowserLink(TLink link) {
		TLink old = browserLink;
		browserLink = link;
		if (old != null && old != link && old != pollLink) {
			old.close();
		}
	}

	public int getLastLinkStatus() {
		return lastLinkStatus;
	}

	public TDataType getDataOut() {
		return dataOut;
	}

	public TLink getBrowserLink() {
		return browserLink;
	}

	public long getLastRequestTimestamp() {
		return lastRequestTimestamp;
	}

	public long getLastRequestDuration() {
		return lastRequestDuration;
	}

	//
	// Display modes and flags
	//

	public Object getSelectedDrawMode() {
		return selectedDrawMode;
	}

	/**
	 * An AcopDisplayMode or one of the tags "Table", "Trend", "Image".
	 */
	public void setSelectedDrawMode(Object mode) {
		Object old = selectedDrawMode;
		selectedDrawMode = mode;
		firePropertyChange("selectedDrawMode", old, mode);
	}

	public void setDefaultDrawMode(Object mode) {
		defaultDrawMode = mode;
	}

	public boolean isSuggestDrawModeSelected() {
		return suggestDrawModeSelected;
	}

	public void setSuggestDrawModeSelected(boolean selected) {
		boolean old = suggestDrawModeSelected;
		suggestDrawModeSelected = selected;
		firePropertyChange("suggestDrawModeSelected", old, selected);
	}

	public boolean isLogSelected() {
		return logSelected;
	}

	public void setLogSelected(boolean selected) {
		boolean old = logSelected;
		logSelected = selected;
		firePropertyChange("logSelected", old, selected);
	}

	public boolean isAutoScale() {
		return autoScale;
	}

	public void setAutoScale(boolean autoScale) {
		boolean old = this.autoScale;
		this.autoScale = autoScale;
		firePropertyChange("autoScale", old, autoScale);
	}

	public boolean isHistorySelected() {
		return historySelected;
	}

	/**
	 * With history on, reads return the property's past samples; a property without history turns
	 * it off.
	 */
	public void setHistorySelected(boolean selected) {
		boolean old = historySelected;
		historySelected = selected;
		firePropertyChange("historySelected", old, selected);
	}

	public boolean isShowExtraTimestamp() {
		return showExtraTimestamp;
	}

	public void setShowExtraTimestamp(boolean show) {
		boolean old = showExtraTimestamp;
		showExtraTimestamp = show;
		firePropertyChange("showExtraTimestamp", old, show);
	}

	public boolean isShowLineNumbersInTextMode() {
		return showLineNumbersInTextMode;
	}

	public void setShowLineNumbersInTextMode(boolean show) {
		boolean old = showLineNumbersInTextMode;
		showLineNumbersInTextMode = show;
		firePropertyChange("showLineNumbersInTextMode", old, show);
	}

	public boolean isAlwaysOnTop() {
		return alwaysOnTop;
	}

	public void setAlwaysOnTop(boolean onTop) {
		alwaysOnTop = onTop;
		application.setAlwaysOnTop(onTop);
	}

	//
	// Reports, export and print
	//

	public void reportException(Throwable e) {
		reportException(e, null);
	}

	/**
	 * Logs the exception and shows it; callable from any thread.
	 */
	public void reportException(Throwable e, String message) {
		logError(e, null, message);
		String text = (message == null ? "" : message + "\n") + e;
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(application, text, "Error",
				JOptionPane.ERROR_MESSAGE));
	}

	/**
	 * Shows a notice; callable from any thread.
	 */
	public void reportMessage(String message) {
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(application, message, "Instant Client",
				JOptionPane.INFORMATION_MESSAGE));
	}

	/**
	 * Writes the data as shown into a file the user picks: text as it is, an image as PNG.
	 */
	public void exportDataToFile() {
		if (getFileChooser().showSaveDialog(application) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = getFileChooser().getSelectedFile();
		application.dataToFile(dataOut, new Printer() {
			@Override
			public void printString(String message) {
				try {
					Files.write(file.toPath(), message.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					reportException(e, "Cannot write " + file);
				}
			}

			@Override
			public void printImage(IMAGE image) {
				BufferedImage picture = ImageDisplayer.toBufferedImage(image);
				if (picture == null) {
					reportMessage("There is no image to export.");
					return;
				}
				try {
					ImageIO.write(picture, "png", file);
				} catch (IOException e) {
					reportException(e, "Cannot write " + file);
				}
			}
		});
	}

	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setDialogTitle("Export Data");
		}
		return fileChooser;
	}

	/**
	 * Prints the data as shown: to the default printer, to one chosen in the print dialog, or as an
	 * entry in the e-logbook.
	 */
	public void print(PrinterType type) {
		if (type == PrinterType.LOGBOOK) {
			application.dataToFile(dataOut, getLogbookPrinter());
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		if (job.getPrintService() == null) {
			reportException(new PrinterException("No printer is available."), "Cannot print.");
			return;
		}
		if (type == PrinterType.CHOOSABLE && !job.printDialog()) {
			return;
		}
		application.dataToFile(dataOut, new Printer() {
			@Override
			public void printString(String message) {
				printPages(job, textPages(message.split("\n", -1)));
			}

			@Override
			public void printImage(IMAGE image) {
				BufferedImage picture = ImageDisplayer.toBufferedImage(image);
				if (picture == null) {
					reportMessage("There is no image to print.");
					return;
				}
				printPages(job, imagePage(picture));
			}
		});
	}

	private void printPages(PrinterJob job, Printable pages) {
		job.setPrintable(pages);
		try {
			job.print();
		} catch (PrinterException e) {
			reportException(e, "Cannot print.");
		}
	}

	/**
	 * Text lines in a small fixed-width font, as many pages as they need.
	 */
	private static Printable textPages(String[] lines) {
		return (graphics, format, pageIndex) -> {
			graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
			FontMetrics metrics = graphics.getFontMetrics();
			int lineHeight = metrics.getHeight();
			int perPage = Math.max(1, (int) (format.getImageableHeight() / lineHeight));
			int first = pageIndex * perPage;
			if (pageIndex > 0 && first >= lines.length) {
				return Printable.NO_SUCH_PAGE;
			}
			int x = (int) format.getImageableX();
			int y = (int) format.getImageableY() + metrics.getAscent();
			for (int i = first; i < Math.min(lines.length, first + perPage); i++, y += lineHeight) {
				graphics.drawString(lines[i], x, y);
			}
			return Printable.PAGE_EXISTS;
		};
	}

	/**
	 * The image on one page, shrunk to fit.
	 */
	private static Printable imagePage(BufferedImage image) {
		return (graphics, format, pageIndex) -> {
			if (pageIndex > 0) {
				return Printable.NO_SUCH_PAGE;
			}
			double scale = Math.min(1, Math.min(format.getImageableWidth() / image.getWidth(),
					format.getImageableHeight() / image.getHeight()));
			Graphics2D g = (Graphics2D) graphics;
			g.translate(format.getImageableX(), format.getImageableY());
			g.scale(scale, scale);
			g.drawImage(image, 0, 0, null);
			return Printable.PAGE_EXISTS;
		};
	}

	/**
	 * Files the text or image in the e-logbook, titled with the address.
	 */
	private Printer getLogbookPrinter() {
		String title = "Instant Client: " + deviceName() + " " + selectedProperty;
		return new Printer() {
			@Override
			public void printString(String message) {
				try {
					reportMessage("Logbook entry filed as " + ELogbook.post(title, message));
				} catch (IOException e) {
					reportException(e, "Cannot file the logbook entry.");
				}
			}

			@Override
			public void printImage(IMAGE image) {
				BufferedImage picture = ImageDisplayer.toBufferedImage(image);
				if (picture == null) {
					reportMessage("There is no image to file.");
					return;
				}
				try {
					reportMessage("Logbook entry filed as " + ELogbook.post(title, picture));
				} catch (IOException e) {
					reportException(e, "Cannot file the logbook entry.");
				}
			}
		};
	}

	//
	// Stress test, FEC and debug console
	//

	public void doStressTest() {
		StressTestDialog dialog = new StressTestDialog(application);
		dialog.setLocationRelativeTo(application);
		dialog.setVisible(true);
	}

	/**
	 * Shown as text instead of the data; repeated results show again.
	 */
	public void setStressTestResults(String results) {
		firePropertyChange("stressTestResults", null, results);
	}

	/**
	 * The selected server's address, port offset and aliases, shown as text.
	 */
	public void showFecInfo() {
		String context = selectedContext;
		String server = selectedServer;
		if (server != null) {
			runBusy(() -> firePropertyChange("fecInfo", null, getServerInfo(context, server)));
		}
	}

	private static String getServerInfo(String context, String server) {
		SrvAddr address = TSrvEntry.getSrvAddrFromENS(server, context);
		String[] aliases = names(TQuery.getServerAliases(context, server));
		StringBuilder sb = new StringBuilder(200);
		sb.append("Server: /").append(context).append('/').append(server).append('\n');
		if (address == null) {
			sb.append("Address: unknown\n");
		} else {
			sb.append("Address: ").append(address.ipAddr).append('\n');
			sb.append("Port offset: ").append(address.getPortOffset()).append('\n');
			sb.append("Console port: ").append(FEC_CONSOLE_PORT + address.getPortOffset()).append('\n');
		}
		sb.append("Aliases: ").append(aliases.length == 0 ? "none" : String.join(", ", aliases)).append('\n');
		return sb.toString();
	}

	/**
	 * A text report on the selected server: its address, devices, and every property with the
	 * library's information on it.
	 */
	public void getFecReport() {
		String context = selectedContext;
		String server = selectedServer;
		if (server == null) {
			return;
		}
		runBusy(() -> {
			StringBuilder sb = new StringBuilder(getServerInfo(context, server));
			String[] deviceNames = names(TQuery.getDeviceNames(context, server));
			sb.append("\nDevices (").append(deviceNames.length).append("): ").append(String.join(", ", deviceNames))
					.append('\n');
			String device = deviceNames.length > 0 ? deviceNames[0] : null;
			appendProperties(sb, "Properties", context, server, device, names(TQuery.getDeviceProperties(context, server, null)));
			appendProperties(sb, "Stock properties", context, server, device, names(TQuery.getStockProperties(context, server)));
			firePropertyChange("fecInfo", null, sb.toString());
		});
	}

	private static void appendProperties(StringBuilder sb, String title, String context, String server, String device,
			String[] propertyNames) {
		sb.append('\n').append(title).append(" (").append(propertyNames.length).append("):\n");
		for (String property : propertyNames) {
			TPropertyQuery[] query = TQuery.getPropertyInformation(context, server, device, property);
			if (query == null || query.length == 0) {
				query = TQuery.getStockPropertyInformation(context, server, device, property);
			}
			for (TPropertyQuery info : query == null ? new TPropertyQuery[0] : query) {
				sb.append(property).append(": out ").append(formatName(info.prpFormat)).append('[').append(info.prpSize)
						.append("], in ").append(formatName(info.prpFormatIn));
				if (info.prpTag != null && !info.prpTag.isEmpty()) {
					sb.append(", tag ").append(info.prpTag);
				}
				sb.append(", units ").append(info.prpUnits).append(", history ").append(info.prpHistoryDepthShort)
						.append(", overloads ").append(info.prpNumOverloads).append(", ").append(info.prpDescription)
						.append('\n');
			}
		}
	}

	/**
	 * Opens the FEC console for the selected server. connect needs the dialog to be visible first.
	 */
	public void attachFec() {
		AttachFEC dialog = new AttachFEC(application, this::reportException);
		dialog.setLocationRelativeTo(application);
		dialog.setVisible(true);
		dialog.connect(selectedContext, selectedServer);
	}

	/**
	 * A window with the client library's debug output and its debug level.
	 */
	public void showDebugConsole() {
		getDebugConsole().setVisible(true);
		getDebugConsole().toFront();
	}

	private JDialog getDebugConsole() {
		if (debugConsole == null) {
			debugConsole = new JDialog(application, "Debug Console");
			JComboBox<Integer> level = new JComboBox<>(new Integer[] { 0, 1, 2, 3, 4 });
			level.setSelectedItem(TLink.getDebugLevel());
			level.addItemListener(ItemListenerAdapter.sel((Integer l) -> TLink.setDebugLevel(l)));
			JButton clear = new JButton("Clear");
			clear.addActionListener(e -> getDebugText().setText(""));
			JPanel top = new JPanel();
			top.add(new JLabel("Debug level:"));
			top.add(level);
			top.add(clear);
			debugConsole.add(top, BorderLayout.NORTH);
			debugConsole.add(new JScrollPane(getDebugText()), BorderLayout.CENTER);
			debugConsole.setSize(600, 400);
			debugConsole.setLocationRelativeTo(application);
			// Output is collected from the first opening until the window is closed for good.
			TLink.addDebugListener(debugListener);
		}
		return debugConsole;
	}

	private JTextArea getDebugText() {
		if (debugText == null) {
			debugText = new JTextArea();
			debugText.setEditable(false);
			debugText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		}
		return debugText;
	}

	//
	// Windows
	//

	public InstantClient getApplication() {
		return application;
	}

	/**
	 * Name, version and runtime, listed by the About dialog.
	 */
	public Object getApplicationInfo() {
		Properties info = new Properties();
		String version = InstantClient.class.getPackage().getImplementationVersion();
		info.setProperty("Application", "Instant Client");
		info.setProperty("Version", version == null ? "development" : version);
		info.setProperty("Java version", System.getProperty("java.version"));
		info.setProperty("Java vendor", System.getProperty("java.vendor"));
		info.setProperty("Operating system", System.getProperty("os.name") + " " + System.getProperty("os.version"));
		info.setProperty("User", System.getProperty("user.name"));
		return info;
	}

	/**
	 * New opens a window as at start; Clone one that starts with this window's settings, passed as
	 * arguments with loadSettings=true. A compact window makes compact ones. A window with a menu
	 * bar gets the Size menu, as the launcher gives the first one.
	 */
	public void cloneApplication(boolean clone) {
		List<String> args = new ArrayList<>();
		if (clone) {
			Properties settings = SettingsManager.getInstance().getProperties(this);
			for (String key : settings.stringPropertyNames()) {
				args.add(key + "=" + settings.getProperty(key));
			}
			args.add("loadSettings=true");
		} else {
			// The new window applies its prompt-on-close argument to the shared setting.
			args.add(SettingsManager.PROMPT_ON_CLOSE + "=" + SettingsManager.getInstance().isPromptOnClose());
		}
		if (application.getJMenuBar() == null) {
			args.add(SettingsManager.COMPACT_MODE + "=true");
		}
		InstantClient window = new InstantClient(args.toArray(new String[args.size()]));
		SizeHandler.getDefault().installMenu(window);
		window.setLocation(application.getX() + 30, application.getY() + 30);
		window.setVisible(true);
	}

	/**
	 * Closes this window, after asking when prompt-on-close is set. The last window ends the
	 * program, since the launcher does not.
	 */
	public void close() {
		if (!confirm("Do you really want to close this window?")) {
			return;
		}
		setPollingProperty(false);
		replaceBrowserLink(null);
		firePropertyChange("disposed", null, Boolean.TRUE);
		destroy();
		if (debugConsole != null) {
			TLink.removeDebugListener(debugListener);
			debugConsole.dispose();
		}
		if (executor != null) {
			executor.shutdown();
		}
		application.dispose();
		SettingsManager.getInstance().decreaseApplicationCount();
		if (SettingsManager.getInstance().getApplicationCount() <= 0) {
			System.exit(0);
		}
	}

	/**
	 * Ends the program with all its windows, after asking when prompt-on-close is set.
	 */
	public void exit() {
		if (confirm("Do you really want to exit the Instant Client?")) {
			System.exit(0);
		}
	}

	private boolean confirm(String question) {
		return !SettingsManager.getInstance().isPromptOnClose() || JOptionPane.showConfirmDialog(application, question,
				"Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}
}
