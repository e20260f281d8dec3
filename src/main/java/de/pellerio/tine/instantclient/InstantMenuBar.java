/*
 * Builds the Swing menu bar for one engine window and keeps its check boxes and radio buttons in
 * step with that engine and with the shared SettingsManager. The constructor creates each menu
 * through lazy getters, and each getter makes its item once and gives it a listener that forwards
 * clicks or state changes to the engine or to the settings singleton. initializeConnections then
 * registers engine property listeners that push engine values back into the items, and copies the
 * current engine and settings values into them. The sync runs in both directions and stays finite
 * because Swing fires an item event only when a selection actually changes.
 */
package de.pellerio.tine.instantclient;

import de.pellerio.acop.about.AboutDialog;
import de.pellerio.acop.print.logbook.PrinterType;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Acts both as a view and as a SettingsManager listener; propertyChange handles only
 * promptOnClose, and every other mirrored setting arrives through listeners registered on the
 * engine.
 */
public class InstantMenuBar extends JMenuBar implements PropertyChangeListener {

  private static final long serialVersionUID = 4984085464581283190L;
  /**
   * The window's engine: every action and setter listener in the menus calls into it, and its
   * property events drive the item states.
   */
  private final Engine engine;
  private JMenu fileMenu;
  private JMenuItem newMenuItem;
  private JMenuItem cloneMenuItem;
  private JMenuItem closeMenuItem;
  private JMenuItem exportDataMenuItem;
  private JMenuItem saveSettings;
  private JMenuItem defaultSettings;
  private JMenuItem defaultPrintMenuItem;
  private JMenuItem logbookPrintMenuitem;
  private JMenuItem printMenuItem;
  private JCheckBoxMenuItem promptOnClose;
  private JMenuItem exitMenuItem;
  private JMenu browserOptions;
  private JCheckBoxMenuItem pinInputMenuItem;
  private JCheckBoxMenuItem keepInputSettingsMenuItem;
  private JCheckBoxMenuItem showExtraTimestampMenuItem;
  private JCheckBoxMenuItem suppressQueryProperties;
  private JCheckBoxMenuItem propertyQueryPrecedence;
  private JCheckBoxMenuItem deviceQueryPrecedence;
  private JCheckBoxMenuItem showLineNumbersInTextMode;
  private JCheckBoxMenuItem alwaysOnTopMenuitem;
  private JMenuItem flushAddressCache;
  private JMenuItem reloadNames;
  private JMenu informationMenu;
  private JMenuItem showFecInfoOption;
  private JMenuItem attachFecOption;
  private JMenuItem getFecReportOption;
  private JMenuItem stressTestOption;
  private JMenuItem debugConsoleOption;
  private JMenu dataAccessMenu;
  private JRadioButtonMenuItem udpMenuItem;
  private JRadioButtonMenuItem tcpMenuItem;
  private JRadioButtonMenuItem streamMenuItem;
  private JRadioButtonMenuItem networkMenuItem;
  private JMenu monitorMenu;
  private JRadioButtonMenuItem timerMenuItem;
  private JRadioButtonMenuItem dataChangeMenuItem;
  private JRadioButtonMenuItem eventMenuItem;
  private JMenu helpMenu;
  private JMenuItem aboutMenuItem;
  private JMenuItem helpMenuItem;
  private AboutDialog aboutDialog;

  /**
   * Menus appear left to right in the order added. initializeConnections runs last so that the
   * engine and settings values it copies in overwrite the defaults the getters set, such as the
   * preselected UDP item and the pre-checked suppress and line-number boxes.
   */
  InstantMenuBar(final Engine engine) {
    super();
    this.engine = engine;
    add(getFileMenu());
    add(getBrowserOptions());
    add(getDataAccessMenu());
    add(getMonitorMenu());
    add(getInformationMenu());
    add(getHelpMenu());
    initializeConnections();
  }

  /**
   * Lets outside code set the box. Because the box's item listener writes to SettingsManager, a
   * change made here that flips the box is also stored there.
   */
  void setPromptOnClose(final boolean prompt) {
    getPromptOnCloseMenuItem().setSelected(prompt);
  }

  /**
   * Registers one engine listener per mirrored property, then seeds items from current values.
   * Seeding goes through setSelected, so when a value differs from an item's default its item
   * listener fires and writes that same value back. For example, a false engine suppress flag
   * unchecks the pre-checked box and calls setSuppressQueryProperties(false).
   */
  private void initializeConnections() {
    // The two precedence flags are mirrored here but are not among the values seeded below, so
    // their boxes keep their construction state until the engine fires a change for them.
    engine.addPropertyChangeListener("deviceQueryPrecedence",
            PropertyChangeListenerAdapter.b(getDeviceQueryPrecedence()::setSelected));
    engine.addPropertyChangeListener("propertyQueryPrecedence",
            PropertyChangeListenerAdapter.b(getPropertyQueryPrecedence()::setSelected));
    engine.addPropertyChangeListener("suppressQueryProperties",
            PropertyChangeListenerAdapter.b(getSupressQueryProperties()::setSelected));
    engine.addPropertyChangeListener("appendMode", PropertyChangeListenerAdapter.p(this::setAppendMode));
    engine.addPropertyChangeListener("monitorMode", PropertyChangeListenerAdapter.p(this::setMonitorMode));
    // When the engine reports disposal, this menu bar is taken off the SettingsManager singleton,
    // undoing the registration below so later promptOnClose events no longer reach the menu of a
    // disposed engine.
    engine.addPropertyChangeListener("disposed",
            PropertyChangeListenerAdapter.p(e -> SettingsManager.getInstance().removePropertyChangeListener(this)));
    engine.addPropertyChangeListener("pinInputPane",
            PropertyChangeListenerAdapter.b(getPinInputMenuItem()::setSelected));
    engine.addPropertyChangeListener("keepInputSettings",
            PropertyChangeListenerAdapter.b(getKeepInputSettingsMenuItem()::setSelected));
    engine.addPropertyChangeListener("showExtraTimestamp",
            PropertyChangeListenerAdapter.b(getShowExtraTimestampsMenuItem()::setSelected));
    engine.addPropertyChangeListener("showLineNumbersInTextMode",
            PropertyChangeListenerAdapter.b(getShowLineNumbersInTextMode()::setSelected));
    // promptOnClose is the only value read from the settings singleton; its updates arrive through
    // propertyChange.
    SettingsManager.getInstance().addPropertyChangeListener(this);
    getPromptOnCloseMenuItem().setSelected(SettingsManager.getInstance().isPromptOnClose());
    getPinInputMenuItem().setSelected(engine.isPinInputPane());
    getKeepInputSettingsMenuItem().setSelected(engine.isKeepInputSettings());
    getShowExtraTimestampsMenuItem().setSelected(engine.isShowExtraTimestamp());
    getShowLineNumbersInTextMode().setSelected(engine.isShowLineNumbersInTextMode());
    getSupressQueryProperties().setSelected(engine.isSuppressQueryProperties());
    // The radio modes are seeded through the same helpers the engine listeners use, so startup and
    // later engine changes select items the same way.
    setAppendMode(engine.getAppendMode());
    setMonitorMode(engine.getMonitorMode());
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    final String propertyName = evt.getPropertyName();
    // Re-reads the stored value from SettingsManager instead of using the event's new value.
    // Setting an unchanged selection fires no item event, so this does not loop back into
    // setPromptOnClose.
    if ("promptOnClose".equals(propertyName)) {
      getPromptOnCloseMenuItem().setSelected(SettingsManager.getInstance().isPromptOnClose());
    }
  }

  /**
   * Selects the radio item for the given mode. Selecting an item that is already selected fires
   * nothing, so when the engine echoes a mode that was just chosen in this menu, setAppendMode is
   * not called again. A mode with no case leaves the selection as it is.
   */
  private void setAppendMode(final Engine.DataTransferMode appendMode) {
    switch (appendMode) {
    case UDP:
      getUdpMenuItem().setSelected(true);
      break;
    case TCP:
      getTcpMenuItem().setSelected(true);
      break;
    case STREAM:
      getStreamMenuItem().setSelected(true);
      break;
    case NETWORK:
      getNetworkMenuItem().setSelected(true);
      break;
    }
  }

  /**
   * Maps the engine's numeric monitor mode to its radio item, 2 to DATACHANGE, 3 to TIMER and 6 to
   * EVENT, matching the shorts the item listeners send. Any other value, say 1, matches no case
   * and leaves the current selection unchanged.
   */
  private void setMonitorMode(final int monitorMode) {
    switch (monitorMode) {
    case 2:
      getDataChangeMenuItem().setSelected(true);
      break;
    case 3:
      getTimerMenuItem().setSelected(true);
      break;
    case 6:
      getEventMenuItem().setSelected(true);
      break;
    }
  }

  /**
   * The argument order sets the on-screen order of the File menu; null entries are passed between
   * the item groups.
   */
  private JMenu getFileMenu() {
    if (fileMenu == null) {
      fileMenu = new JMenu("File");
      Utilities.addToMenu(fileMenu, getNewMenuItem(), getCloneMenuItem(), getCloseMenuItem(), null, getExportDataMenuItem(),
              null,
              getDefaultPrintMenuItem(), getLogbookPrintMenuItem(), getPrintMenuItem(), null, getSaveSettingsMenuItem(),
              getDefaultSettingsMenuItem(), getPromptOnCloseMenuItem(), null, getExitMenuItem());
    }
    return fileMenu;
  }

  /**
   * Prints straight to the default printer. Its Ctrl+Alt+P differs from the Ctrl+P of Print...
   * only by the Alt key.
   */
  private JMenuItem getDefaultPrintMenuItem() {
    if (defaultPrintMenuItem == null) {
      defaultPrintMenuItem = new JMenuItem("Default Printer");
      defaultPrintMenuItem.addActionListener(e -> engine.print(PrinterType.DEFAULT));
      defaultPrintMenuItem.setMnemonic('D');
      defaultPrintMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK));
    }
    return defaultPrintMenuItem;
  }

  private JMenuItem getLogbookPrintMenuItem() {
    if (logbookPrintMenuitem == null) {
      logbookPrintMenuitem = new JMenuItem("Logbook print...");
      logbookPrintMenuitem.addActionListener(e -> engine.print(PrinterType.LOGBOOK));
      logbookPrintMenuitem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK));
      logbookPrintMenuitem.setMnemonic('L');
    }
    return logbookPrintMenuitem;
  }

  /**
   * The three print items differ only in the PrinterType handed to engine.print: DEFAULT, LOGBOOK,
   * or CHOOSABLE here.
   */
  private JMenuItem getPrintMenuItem() {
    if (printMenuItem == null) {
      printMenuItem = new JMenuItem("Print...");
      printMenuItem.addActionListener(e -> engine.print(PrinterType.CHOOSABLE));
      printMenuItem.setMnemonic('P');
      printMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK));
    }
    return printMenuItem;
  }

  /**
   * Declared to return JMenuItem, but the field holds a JCheckBoxMenuItem. A click writes to the
   * shared SettingsManager singleton rather than to the engine, and the stored value comes back
   * through propertyChange.
   */
  private JMenuItem getPromptOnCloseMenuItem() {
    if (promptOnClose == null) {
      promptOnClose = new JCheckBoxMenuItem("Prompt On Exit");
      promptOnClose.addItemListener(ItemListenerAdapter.stateChanged(SettingsManager.getInstance()::setPromptOnClose));
    }
    return promptOnClose;
  }

  /**
   * Like the pin, timestamp and line-number boxes, this one writes to the engine on a state change
   * and is updated from the engine's matching property event registered in initializeConnections.
   */
  private JMenuItem getKeepInputSettingsMenuItem() {
    if (keepInputSettingsMenuItem == null) {
      keepInputSettingsMenuItem = new JCheckBoxMenuItem("Keep Input Settings");
      keepInputSettingsMenuItem.addItemListener(ItemListenerAdapter.stateChanged(engine::setKeepInputSettings));
    }
    return keepInputSettingsMenuItem;
  }

  private JMenuItem getPinInputMenuItem() {
    if (pinInputMenuItem == null) {
      pinInputMenuItem = new JCheckBoxMenuItem("Pin Input Pane");
      pinInputMenuItem.addItemListener(ItemListenerAdapter.stateChanged(engine::setPinInputPane));
    }
    return pinInputMenuItem;
  }

  private JMenuItem getShowExtraTimestampsMenuItem() {
    if (showExtraTimestampMenuItem == null) {
      showExtraTimestampMenuItem = new JCheckBoxMenuItem("Show System and User Data Stamps");
      showExtraTimestampMenuItem.addItemListener(ItemListenerAdapter.stateChanged(engine::setShowExtraTimestamp));
    }
    return showExtraTimestampMenuItem;
  }

  private JMenuItem getExportDataMenuItem() {
    if (exportDataMenuItem == null) {
      exportDataMenuItem = new JMenuItem("Export Data");
      exportDataMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK));
      exportDataMenuItem.addActionListener(e -> engine.exportDataToFile());
    }
    return exportDataMenuItem;
  }

  /**
   * Save Settings and Default Settings both pass this engine to saveSettings and differ only in
   * the flag: false here, true for Default Settings.
   */
  private JMenuItem getSaveSettingsMenuItem() {
    if (saveSettings == null) {
      saveSettings = new JMenuItem("Save Settings");
      saveSettings.addActionListener(e -> SettingsManager.getInstance().saveSettings(engine, false));
    }
    return saveSettings;
  }

  private JMenuItem getDefaultSettingsMenuItem() {
    if (defaultSettings == null) {
      defaultSettings = new JMenuItem("Default Settings");
      defaultSettings.addActionListener(e -> SettingsManager.getInstance().saveSettings(engine, true));
    }
    return defaultSettings;
  }

  /**
   * Exit calls engine.exit on Ctrl+X, while Close calls engine.close on Ctrl+W.
   */
  private JMenuItem getExitMenuItem() {
    if (exitMenuItem == null) {
      exitMenuItem = new JMenuItem("Exit");
      exitMenuItem.addActionListener(e -> engine.exit());
      exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK));
    }
    return exitMenuItem;
  }

  private JMenuItem getCloseMenuItem() {
    if (closeMenuItem == null) {
      closeMenuItem = new JMenuItem("Close");
      closeMenuItem.addActionListener(e -> engine.close());
      closeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK));
    }
    return closeMenuItem;
  }

  private JMenuItem getCloneMenuItem() {
    if (cloneMenuItem == null) {
      cloneMenuItem = new JMenuItem("Clone");
      cloneMenuItem.addActionListener(e -> engine.cloneApplication(true));
      cloneMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_DOWN_MASK));
    }
    return cloneMenuItem;
  }

  /**
   * New and Clone both call cloneApplication and differ only in the flag: false for New, true for
   * Clone.
   */
  private JMenuItem getNewMenuItem() {
    if (newMenuItem == null) {
      newMenuItem = new JMenuItem("New");
      newMenuItem.addActionListener(e -> engine.cloneApplication(false));
      newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK));
    }
    return newMenuItem;
  }

  /**
   * Groups the three query flags, the cache and name actions, the input-pane options, the display
   * options and always-on-top, in that on-screen order.
   */
  private JMenu getBrowserOptions() {
    if (browserOptions == null) {
      browserOptions = new JMenu("Options");
      Utilities.addToMenu(browserOptions, getSupressQueryProperties(), getPropertyQueryPrecedence(), getDeviceQueryPrecedence(),
              null,
              getFlushAddressCache(), getReloadNames(), null, getPinInputMenuItem(), getKeepInputSettingsMenuItem(), null,
              getShowExtraTimestampsMenuItem(),
              null, getShowLineNumbersInTextMode(), null, getAlwaysOnTopMenuItem());
    }
    return browserOptions;
  }

  /**
   * Only written from here: the engine has no listener that updates this box and nothing seeds it,
   * so it starts unchecked and then shows whatever was last clicked.
   */
  private JCheckBoxMenuItem getAlwaysOnTopMenuItem() {
    if (alwaysOnTopMenuitem == null) {
      alwaysOnTopMenuitem = new JCheckBoxMenuItem("Always on Top");
      alwaysOnTopMenuitem.addItemListener(ItemListenerAdapter.stateChanged(engine::setAlwaysOnTop));
    }
    return alwaysOnTopMenuitem;
  }

  /**
   * Pre-checked before its listener is attached, so the engine is not told; initializeConnections
   * replaces this with engine.isShowLineNumbersInTextMode().
   */
  private JCheckBoxMenuItem getShowLineNumbersInTextMode() {
    if (showLineNumbersInTextMode == null) {
      showLineNumbersInTextMode = new JCheckBoxMenuItem("Show Line Numbers in Text Mode");
      showLineNumbersInTextMode.setName("ShowLineNumbersInTextMode");
      showLineNumbersInTextMode.setSelected(true);
      showLineNumbersInTextMode.addItemListener(ItemListenerAdapter.stateChanged(engine::setShowLineNumbersInTextMode));
    }
    return showLineNumbersInTextMode;
  }

  private JCheckBoxMenuItem getSupressQueryProperties() {
    if (suppressQueryProperties == null) {
      suppressQueryProperties = new JCheckBoxMenuItem("Suppress Query Properties");
      suppressQueryProperties.setName("SuppressQueryProperties");
      // Checked before the listener is attached, so the engine is not told. The real value comes
      // from engine.isSuppressQueryProperties() in initializeConnections.
      suppressQueryProperties.setSelected(true);
      suppressQueryProperties.addItemListener(ItemListenerAdapter.stateChanged(engine::setSuppressQueryProperties));
    }
    return suppressQueryProperties;
  }

  private JCheckBoxMenuItem getPropertyQueryPrecedence() {
    if (propertyQueryPrecedence == null) {
      propertyQueryPrecedence = new JCheckBoxMenuItem("Property Query Precedence");
      propertyQueryPrecedence.setName("PropertyQueryPrecedence");
      // A new check box is already unchecked and no listener is attached yet, so this call fires
      // nothing.
      propertyQueryPrecedence.setSelected(false);
      propertyQueryPrecedence.addItemListener(ItemListenerAdapter.stateChanged(engine::setPropertyQueryPrecedence));
      // Keeps the two precedence flags apart: when this box becomes selected, device precedence is
      // cleared in the engine, and the device box follows once the engine fires its
      // deviceQueryPrecedence event.
      propertyQueryPrecedence.addItemListener(ItemListenerAdapter.selected(e -> {
        if (engine.isDeviceQueryPrecedence()) {
          engine.setDeviceQueryPrecedence(false);
        }
      }));
    }
    return propertyQueryPrecedence;
  }

  /**
   * Mirror of getPropertyQueryPrecedence: selecting this box clears the engine's property
   * precedence if it is set, and the property box follows through the engine's event.
   */
  private JCheckBoxMenuItem getDeviceQueryPrecedence() {
    if (deviceQueryPrecedence == null) {
      deviceQueryPrecedence = new JCheckBoxMenuItem("Device Query Precedence");
      deviceQueryPrecedence.setName("DeviceQueryPrecedence");
      deviceQueryPrecedence.addItemListener(ItemListenerAdapter.stateChanged(engine::setDeviceQueryPrecedence));
      deviceQueryPrecedence.addItemListener(ItemListenerAdapter.selected(e -> {
        if (engine.isPropertyQueryPrecedence()) {
          engine.setPropertyQueryPrecedence(false);
        }
      }));
    }

    return deviceQueryPrecedence;
  }

  private JMenuItem getFlushAddressCache() {
    if (flushAddressCache == null) {
      flushAddressCache = new JMenuItem("Flush Address Cache");
      flushAddressCache.setName("FlushAddressCache");
      flushAddressCache.addActionListener(e -> engine.flushAddressCache());
    }
    return flushAddressCache;
  }

  /**
   * Passes null and false to engine.reloadNames on a click or Ctrl+R.
   */
  private JMenuItem getReloadNames() {
    if (reloadNames == null) {
      reloadNames = new JMenuItem("Reload Names");
      reloadNames.addActionListener(e -> engine.reloadNames(null, false));
      reloadNames.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK));
    }
    return reloadNames;
  }

  /**
   * The four transport items are put together by Utilities.addToButtonGroup. Each item getter is
   * called twice here but builds its item only on the first call.
   */
  private JMenu getDataAccessMenu() {
    if (dataAccessMenu == null) {
      dataAccessMenu = new JMenu("Data Transfer");
      Utilities.addToMenu(dataAccessMenu, getUdpMenuItem(), getTcpMenuItem(),
              getStreamMenuItem(), getNetworkMenuItem());
      Utilities.addToButtonGroup(getUdpMenuItem(), getTcpMenuItem(),
              getStreamMenuItem(), getNetworkMenuItem());
    }
    return dataAccessMenu;
  }

  private JRadioButtonMenuItem getUdpMenuItem() {
    if (udpMenuItem == null) {
      udpMenuItem = new JRadioButtonMenuItem("Use UDP (default)");
      // Preselected before its listener is attached, so no UDP write reaches the engine here;
      // initializeConnections then selects the engine's actual mode through setAppendMode.
      udpMenuItem.setSelected(true);
      udpMenuItem.addItemListener(ItemListenerAdapter.selected(e -> engine.setAppendMode(Engine.DataTransferMode.UDP)));
    }
    return udpMenuItem;
  }

  private JRadioButtonMenuItem getTcpMenuItem() {
    if (tcpMenuItem == null) {
      tcpMenuItem = new JRadioButtonMenuItem("Use TCP");
      tcpMenuItem.addItemListener(ItemListenerAdapter.selected(e -> engine.setAppendMode(Engine.DataTransferMode.TCP)));
    }
    return tcpMenuItem;
  }

  private JRadioButtonMenuItem getStreamMenuItem() {
    if (streamMenuItem == null) {
      streamMenuItem = new JRadioButtonMenuItem("Use STREAM");
      streamMenuItem.addItemListener(ItemListenerAdapter.selected(e -> engine.setAppendMode(Engine.DataTransferMode.STREAM)));
    }
    return streamMenuItem;
  }

  private JRadioButtonMenuItem getNetworkMenuItem() {
    if (networkMenuItem == null) {
      networkMenuItem = new JRadioButtonMenuItem("Use NETWORK (multicast)");
      networkMenuItem.addItemListener(ItemListenerAdapter.selected(e -> engine.setAppendMode(Engine.DataTransferMode.NETWORK)));
    }
    return networkMenuItem;
  }

  /**
   * Same pattern as Data Transfer, but no item starts selected. Until initializeConnections maps
   * the engine's mode, none is selected, and a mode other than 2, 3 or 6 keeps it that way.
   */
  private JMenu getMonitorMenu() {
    if (monitorMenu == null) {
      monitorMenu = new JMenu("Monitor Options");
      Utilities.addToMenu(monitorMenu, getTimerMenuItem(), getDataChangeMenuItem(),
              getEventMenuItem());
      Utilities.addToButtonGroup(getTimerMenuItem(), getDataChangeMenuItem(),
              getEventMenuItem());
    }
    return monitorMenu;
  }

  private JRadioButtonMenuItem getTimerMenuItem() {
    if (timerMenuItem == null) {
      timerMenuItem = new JRadioButtonMenuItem("TIMER");
      // Each of the three items sends the number that setMonitorMode maps back to it: TIMER 3,
      // DATACHANGE 2, EVENT 6. Changing one side without the other breaks the round trip.
      timerMenuItem.addItemListener(ItemListenerAdapter.selected(e -> engine.setMonitorMode((short) 3)));
    }
    return timerMenuItem;
  }

  private JRadioButtonMenuItem getDataChangeMenuItem() {
    if (dataChangeMenuItem == null) {
      dataChangeMenuItem = new JRadioButtonMenuItem("DATACHANGE");
      dataChangeMenuItem.addItemListener(ItemListenerAdapter.selected(e -> engine.setMonitorMode((short) 2)));
    }
    return dataChangeMenuItem;
  }

  private JRadioButtonMenuItem getEventMenuItem() {
    if (eventMenuItem == null) {
      eventMenuItem = new JRadioButtonMenuItem("EVENT");
      eventMenuItem.addItemListener(ItemListenerAdapter.selected(e -> engine.setMonitorMode((short) 6)));
    }
    return eventMenuItem;
  }

  /**
   * Holds five engine actions. All but Debug have Ctrl shortcuts: F, A, G and S, where Ctrl+S
   * starts the stress test and does not save.
   */
  private JMenu getInformationMenu() {
    if (informationMenu == null) {
      informationMenu = new JMenu("Information");
      Utilities.addToMenu(informationMenu, getShowFecInfoOption(), getAttachFecOption(),
              getShowFecReportOption(), getStressTestOption(), getDebugConsoleOption());
    }
    return informationMenu;
  }

  private JMenuItem getShowFecInfoOption() {
    if (showFecInfoOption == null) {
      showFecInfoOption = new JMenuItem("Show FEC Information");
      showFecInfoOption.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK));
      showFecInfoOption.addActionListener(e -> engine.showFecInfo());
    }
    return showFecInfoOption;
  }

  private JMenuItem getAttachFecOption() {
    if (attachFecOption == null) {
      attachFecOption = new JMenuItem("Attach FEC");
      attachFecOption.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK));
      attachFecOption.addActionListener(e -> engine.attachFec());
    }
    return attachFecOption;
  }

  /**
   * Shown as Generate Server Report; a click or Ctrl+G calls engine.getFecReport.
   */
  private JMenuItem getShowFecReportOption() {
    if (getFecReportOption == null) {
      getFecReportOption = new JMenuItem("Generate Server Report");
      getFecReportOption.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.CTRL_DOWN_MASK));
      getFecReportOption.addActionListener(e -> engine.getFecReport());
    }
    return getFecReportOption;
  }

  private JMenuItem getStressTestOption() {
    if (stressTestOption == null) {
      stressTestOption = new JMenuItem("Stress Test");
      stressTestOption.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
      stressTestOption.addActionListener(e -> engine.doStressTest());
    }
    return stressTestOption;
  }

  private JMenuItem getDebugConsoleOption() {
    if (debugConsoleOption == null) {
      debugConsoleOption = new JMenuItem("Debug");
      debugConsoleOption.addActionListener(e -> engine.showDebugConsole());
    }
    return debugConsoleOption;
  }

  @Override
  public JMenu getHelpMenu() {
    if (helpMenu == null) {
      helpMenu = new JMenu("Help");
      helpMenuItem = new JMenuItem("Help");
      helpMenuItem.addActionListener(e -> {
        try {
          // Opens the help page in the system browser. Any exception, whether from a platform
          // without Desktop browse support, a failed browse or the URI, goes to
          // engine.reportException and is not rethrown.
          Desktop.getDesktop().browse(new URI("http://help.example/mcs/tine/TineDemos.html#studioInstantClient"));
        } catch (Exception ex) {
          engine.reportException(ex, "Cannot open the help page.");
        }
      });
      aboutMenuItem = new JMenuItem("About");
      aboutMenuItem.addActionListener(e -> {
        // toFront comes before setVisible because the dialog is modal, and setVisible(true) blocks
        // this handler until the dialog is closed.
        getAboutDialog().toFront();
        getAboutDialog().setVisible(true);
      });
      Utilities.addToMenu(helpMenu, helpMenuItem, null, aboutMenuItem);
    }
    return helpMenu;
  }

  /**
   * Built on the first About click and reused afterwards; it is modal, centred on the engine's
   * application window and titled before it is first shown.
   */
  private AboutDialog getAboutDialog() {
    if (aboutDialog == null) {
      aboutDialog = new AboutDialog(engine.getApplication(), engine.getApplicationInfo());
      aboutDialog.setModal(true);
      aboutDialog.setLocationRelativeTo(engine.getApplication());
      aboutDialog.setApplicationTitle("Instant Client");
    }
    return aboutDialog;
  }
}
