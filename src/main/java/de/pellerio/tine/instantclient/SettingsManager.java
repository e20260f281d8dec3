package de.pellerio.tine.instantclient;

import de.pellerio.acop.chart.AcopDisplayMode;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * This class represents a convenience manager for loading and storing user's
 * settings to be reloaded when the application is restarted.
 */
public class SettingsManager {
	private boolean promptOnClose = false;
	private int applicationCount = 0;

	// Keys for the properties map
	private static final String SELECTED_CONTEXT = "selected.context";
	private static final String SELECTED_SERVER = "selected.server";
	private static final String SELECTED_DEVICE = "selected.device";
	private static final String SELECTED_PROPERTY = "selected.property";
	private static final String SELECTED_SUBSYSTEM = "selected.subsystem";
	private static final String SELECTED_SIZE = "selected.size";
	private static final String SELECTED_FORMAT = "selected.format";
	private static final String TIMEOUT = "timeout";
	private static final String STOCK_PROPERTIES = "stockProperties";
	private static final String META_PROPERTIES = "metaProperties";
	private static final String DRAW_MODE = "acop.drawmode";
	private static final String LOG_SCALE = "acop.logscale";
	private static final String HISTORY = "history";
	private static final String SUGGEST_DECORATIONS = "suggest.decorations";
	private static final String SUGGEST_DRAW_MODE = "suggest.drawmode";
	private static final String MONITOR = "monitor";
	private static final String PROTOCOL = "protocol";
	private static final String AUTO_SCALE = "acop.autoscale";
	private static final String PIN_INPUT = "pinInputPane";
	private static final String EXTRA_TIMESTAMP = "extraTimestamp";
	private static final String SHOW_LINE_NUMBERS_IN_TEXT_MODE = "lineNumbersInTextMode";
	private static final String KEEP_INPUT_SETTINGS = "keepInputSettings";
	private static final String ALWAYS_ON_TOP = "alwaysOnTop";

	// Configuration key bindings
	/** Property key for prompting when closing the application **/
	public static final String PROMPT_ON_CLOSE = "TINE_INSTANT_CLIENT_CONFIRM_CLOSE";

	/** Property key for compact mode. **/
	public static final String COMPACT_MODE = "compactMode";

	// Setting file
	private static final String FILE = "instantclient.properties";

	/**
	 * Eager singleton, created when the class is loaded. All windows share one prompt flag and
	 * application count.
	 */
	private static SettingsManager instance = new SettingsManager();
	private PropertyChangeSupport changeSupport;

	public static SettingsManager getInstance() {
		return instance;
	}

	// Constructs the singleton
	private SettingsManager() {
		changeSupport = new PropertyChangeSupport(this);
	}

	/**
	 * Saves the settings to the configuration file..
	 *
	 * @param engine   the engine instance to load settings from
	 * @param defaults if true, the settings are reset to their default values
	 */
	public void saveSettings(Engine engine, boolean defaults) {
		// Reverting only deletes the file. The engine state is not reset here, and the next load
		// finds no file and returns an empty map.
		if (defaults) {
			int ans = JOptionPane.showConfirmDialog(engine.getApplication(),
					"Are you sure you want to revert the settings to default?", "Confirm Reversal",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (ans != JOptionPane.YES_OPTION)
				return;
			if (getFile().exists() && !getFile().delete()) {
				JOptionPane.showMessageDialog(engine.getApplication(),
						"The settings could not be reverted.\n" + "Please, delete file "
								+ getFile().getAbsolutePath() + " manually",
						"Revert Failed", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			int ans = JOptionPane.showConfirmDialog(engine.getApplication(), "Are you sure you want to save the current settings?",
					"Confirm Save", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (ans != JOptionPane.YES_OPTION)
				return;

			// Runs on the engine executor, so the values are read from the engine when the task
			// runs, not when the user confirms. Write failures go to engine.reportException.
			engine.getExecutor().execute(() -> {
				Properties properties = getProperties(engine);
				try (FileOutputStream out = new FileOutputStream(getFile())) {
					properties.store(out, "Instant Client Properties\n");
				} catch (Exception e) {
					engine.reportException(e);
				}
			});
		}
	}

	/**
	 * Fills and returns the properties map to be saved to a configuration file.
	 *
	 * @param engine the engine to fill the map with
	 * @return the properties to be saved to the configuration file
	 */
	Properties getProperties(Engine engine) {
		// Properties is a Hashtable and throws NullPointerException on null values. This override
		// drops nulls instead, so unset selections are simply left out of the file.
		Properties properties = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized Object put(Object key, Object value) {
				if (value == null)
					return null;
				return super.put(key, value);
			}
		};
		properties.put(SELECTED_CONTEXT, engine.getSelectedContext());
		properties.put(SELECTED_SERVER, engine.getSelectedServer());
		properties.put(SELECTED_SUBSYSTEM, engine.getSelectedSubsystem());
		properties.put(SELECTED_DEVICE, engine.getSelectedDevice());
		properties.put(SELECTED_PROPERTY, engine.getSelectedProperty());
		properties.put(SELECTED_SIZE, String.valueOf(engine.getDataSize()));
		properties.put(SELECTED_FORMAT, engine.getSelectedDataType());
		properties.put(TIMEOUT, String.valueOf(engine.getTimeout()));
		properties.put(STOCK_PROPERTIES, String.valueOf(engine.isStockPropertiesSelected()));
		properties.put(META_PROPERTIES, String.valueOf(engine.isMetaPropertiesSelected()));
		properties.put(DRAW_MODE, String.valueOf(engine.getSelectedDrawMode()));
		properties.put(LOG_SCALE, String.valueOf(engine.isLogSelected()));
		properties.put(HISTORY, String.valueOf(engine.isHistorySelected()));
		properties.put(SUGGEST_DECORATIONS, String.valueOf(engine.isDecorationsSelected()));
		properties.put(SUGGEST_DRAW_MODE, String.valueOf(engine.isSuggestDrawModeSelected()));
		properties.put(PROTOCOL, String.valueOf(engine.getAppendMode()));
		properties.put(MONITOR, String.valueOf(engine.getMonitorMode()));
		properties.put(PROMPT_ON_CLOSE, String.valueOf(isPromptOnClose()));
		properties.put(AUTO_SCALE, String.valueOf(engine.isAutoScale()));
		properties.put(PIN_INPUT, String.valueOf(engine.isPinInputPane()));
		properties.put(KEEP_INPUT_SETTINGS, String.valueOf(engine.isKeepInputSettings()));
		properties.put(EXTRA_TIMESTAMP, String.valueOf(engine.isShowExtraTimestamp()));
		properties.put(SHOW_LINE_NUMBERS_IN_TEXT_MODE, String.valueOf(engine.isShowLineNumbersInTextMode()));
		properties.put(ALWAYS_ON_TOP, String.valueOf(engine.isAlwaysOnTop()));
		return properties;
	}

	// Retrieves the configuration file
	private File getFile() {
		// The file is always instantclient.properties in the user's home directory.
		String location = System.getProperty("user.home");
		return new File(location, FILE);
	}

	/**
	 * Loads the settings map from the configuration file.
	 *
	 * @param engine the engine instance to load settings to
	 * @return the settings map usually holding the selected object hierarchy
	 */
	public Map<String, String> loadSettings(Engine engine) {
		Properties properties = new Properties();
		// A missing file returns an empty map and leaves the engine settings untouched.
		if (!getFile().exists())
			return new HashMap<>();

		try (FileInputStream fis = new FileInputStream(getFile())) {
			properties.load(fis);
			return loadSettings(engine, properties);
		} catch (Exception e) {
			engine.reportException(e);
			return new HashMap<>();
		}
	}

	/**
	 * Loads the settings from the given {@code properties} map.
	 *
	 * @param engine     the engine parent
	 * @param properties the settings to load from
	 * @return the object hierarchy to be loaded in the client
	 */
	public Map<String, String> loadSettings(Engine engine, Map<String, String> properties) {
		Properties prop = new Properties();
		// A null key or value in the map makes this throw NullPointerException, because Properties
		// does not accept nulls.
		prop.putAll(properties);
		return loadSettings(engine, prop);
	}

	/**
	 * Loads the settings from the given {@code properties} map.
	 *
	 * @param engine     the engine parent
	 * @param properties the settings to load from
	 * @return the object hierarchy to be loaded in the client
	 */
	public Map<String, String> loadSettings(Engine engine, Properties properties) {
		// The returned map always has these nine keys. A value is null where the key is absent
		// from the settings.
		Map<String, String> names = new HashMap<>();
		names.put("context", properties.getProperty(SELECTED_CONTEXT));
		names.put("subsystem", properties.getProperty(SELECTED_SUBSYSTEM));
		names.put("server", properties.getProperty(SELECTED_SERVER));
		names.put("device", properties.getProperty(SELECTED_DEVICE));
		names.put("property", properties.getProperty(SELECTED_PROPERTY));
		names.put("stockProperties", properties.getProperty(STOCK_PROPERTIES));
		names.put("metaProperties", properties.getProperty(META_PROPERTIES));
		names.put("dataSize", properties.getProperty(SELECTED_SIZE));
		names.put("dataType", properties.getProperty(SELECTED_FORMAT));

		// Each setting falls back to the current value, so a missing key leaves it unchanged.
		// Boolean.valueOf gives false for anything other than "true", ignoring case.
		boolean prompt = Boolean.valueOf(properties.getProperty(SettingsManager.PROMPT_ON_CLOSE,
				String.valueOf(isPromptOnClose())));
		setPromptOnClose(prompt);
		// The cast throws ClassCastException if the menu bar is not an InstantMenuBar. Optional
		// only covers a missing menu bar.
		Optional.ofNullable((InstantMenuBar) engine.getApplication().getJMenuBar())
				.ifPresent(c -> c.setPromptOnClose(prompt));

		boolean history = Boolean.valueOf(properties.getProperty(HISTORY, String.valueOf(engine.isHistorySelected())));
		engine.setHistorySelected(history);

		boolean logScale = Boolean
				.valueOf(properties.getProperty(SettingsManager.LOG_SCALE, String.valueOf(engine.isLogSelected())));
		engine.setLogSelected(logScale);

		boolean decorations = Boolean.valueOf(properties.getProperty(SUGGEST_DECORATIONS,
				String.valueOf(engine.isDecorationsSelected())));
		engine.setDecorationsSelected(decorations);

		boolean suggestDrawMode = Boolean
				.valueOf(properties.getProperty(SUGGEST_DRAW_MODE, String.valueOf(engine.isSuggestDrawModeSelected())));
		engine.setSuggestDrawModeSelected(suggestDrawMode);

		boolean autoScale = Boolean
				.valueOf(properties.getProperty(AUTO_SCALE, String.valueOf(engine.isAutoScale())));
		engine.setAutoScale(autoScale);

		boolean pinInput = Boolean
				.valueOf(properties.getProperty(PIN_INPUT, String.valueOf(engine.isPinInputPane())));
		engine.setPinInputPane(pinInput);

		boolean keepInput = Boolean
				.valueOf(properties.getProperty(KEEP_INPUT_SETTINGS, String.valueOf(engine.isKeepInputSettings())));
		engine.setKeepInputSettings(keepInput);

		boolean extraTimestamp = Boolean.valueOf(
				properties.getProperty(EXTRA_TIMESTAMP, String.valueOf(engine.isShowExtraTimestamp())));
		engine.setShowExtraTimestamp(extraTimestamp);

		boolean showLineNumbers = Boolean.valueOf(properties.getProperty(SHOW_LINE_NUMBERS_IN_TEXT_MODE,
				String.valueOf(engine.isShowLineNumbersInTextMode())));
		engine.setShowLineNumbersInTextMode(showLineNumbers);

		// A non-numeric value throws NumberFormatException here, and none of the later settings
		// are applied.
		int timeout = Integer.valueOf(properties.getProperty(TIMEOUT, String.valueOf(engine.getTimeout())));
		engine.setTimeout(timeout);

		Engine.DataTransferMode mode = Engine.DataTransferMode
				.forString(properties.getProperty(PROTOCOL, String.valueOf(engine.getAppendMode())));
		engine.setAppendMode(mode);

		// Short.valueOf also throws for values outside -32768..32767.
		short monitor = Short.valueOf(properties.getProperty(MONITOR, String.valueOf(engine.getMonitorMode())));
		engine.setMonitorMode(monitor);

		String drawMode = properties.getProperty(DRAW_MODE, String.valueOf(engine.getSelectedDrawMode()));
		if (drawMode != null) {
			// "Image" and "Trend" are passed as plain strings. Any other name must match an
			// AcopDisplayMode constant, and unknown names are silently ignored.
			if ("Image".equals(drawMode) || "Trend".equals(drawMode))
				engine.setSelectedDrawMode(drawMode);

			else
				try { // Retrieve
					AcopDisplayMode dmode = AcopDisplayMode.valueOf(drawMode);
					engine.setSelectedDrawMode(dmode);
				} catch (Exception e) {
				}
		}
		boolean alwaysOnTop = Boolean.valueOf(properties.getProperty(ALWAYS_ON_TOP, String.valueOf(engine.isAlwaysOnTop())));
		engine.setAlwaysOnTop(alwaysOnTop);
		return names;
	}

	/**
	 * Sets the flag indicating if the user should receive a prompt when exiting
	 * the application.
	 *
	 * @param prompt the value to be set to
	 */
	public void setPromptOnClose(boolean prompt) {
		if (promptOnClose == prompt)
			return;
		promptOnClose = prompt;
		// The field is already updated, so the old value is its negation.
		changeSupport.firePropertyChange("promptOnClose", !promptOnClose, promptOnClose);
	}

	/**
	 * Gets the flag indicating if the user should receive a prompt when exiting
	 * the application.
	 * 
	 * @return true if the user should be prompted
	 */
	public boolean isPromptOnClose() {
		return promptOnClose;
	}

	/**
	 * Adds a property listener to the property set of this object.
	 * 
	 * @param l the listener to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}

	/**
	 * Removes the property listener from this object.
	 * 
	 * @param l the listener to be removed
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}

	/**
	 * This is a convenience method for increasing the number of applications.
	 */
	public void increaseApplicationCount() {
		applicationCount++;
		// The count has no lower bound, so an extra decrease drives it negative.
		changeSupport.firePropertyChange("applicationCount", applicationCount - 1, applicationCount);
	}

	/**
	 * This is a convenience method for decreasing the number of applications.
	 */
	public void decreaseApplicationCount() {
		applicationCount--;
		changeSupport.firePropertyChange("applicationCount", applicationCount + 1, applicationCount);
	}

	/**
	 * Gets the number of applications.
	 * 
	 * @return the number of applications
	 */
	public int getApplicationCount() {
		return applicationCount;
	}
}
