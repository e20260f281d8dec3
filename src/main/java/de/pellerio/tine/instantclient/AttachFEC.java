/*
 * Runs a modeless Swing console for a server whose host and port offset come from an ENS lookup.
 * connect opens a TCP socket and hands a line-reading loop to a single-thread monitor executor,
 * which appends every reply to the text area on the event thread. Typed commands and button
 * commands go through sendCommand, which records them in the combo history and writes them with a
 * newline on a single-thread transmitter executor, echoing each with a '$' prefix. setVisible
 * creates both executors, so it must run before connect, and dispose stops them and closes the
 * socket. The debug radios send 'set debug' commands unless fShouldFire is cleared.
 */
package de.pellerio.tine.instantclient;

import com.cosylab.application.AutoScalable;

import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.tine.addrUtils.SrvAddr;
import de.pellerio.tine.addrUtils.TSrvEntry;
import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

@AutoScalable
public class AttachFEC extends JDialog {

	/**
	 * False until connect has opened the socket and started the reader; sendCommand,
	 * sendCommandSilently and readDebugLevel return without doing anything while it is false.
	 */
	private volatile boolean connected = false;
	private static final long serialVersionUID = 1L;
	/**
	 * Upper bound on the number of entries addToHistory keeps in the command combo.
	 */
	private static final int HISTORY_LENGTH = 20;
	/**
	 * Base TCP port; connect adds the server's port offset, so an offset of 3 gives 10506.
	 */
	private static final int PORT = 10503;
	/**
	 * Cleared by setInitialDebugState while it selects a radio in code, so the radio listeners do
	 * not send that level back to the server.
	 */
	private boolean fShouldFire = true;
	private static final String HELP_COMMAND = "help";
	private static final String CLIENTS_COMMAND = "get clients";
	private static final String CONTRACTS_COMMAND = "get contracts";
	private static final String CONNECTIONS_COMMAND = "get connections";
	private static final String STATS_COMMAND = "get stats";
	private static final String MODULES_COMMAND = "get modules";
	private static final String TIME_COMMAND = "get time";
	private static final String VERSION_COMMAND = "get version";
	private static final String SETTINGS_COMMAND = "get settings";
	private static final String DEBUG_GET_COMMAND = "get debug";
	private static final String DEBUG_OFF_COMMAND = "set debug = 0";
	private static final String DEBUG_ONE_COMMAND = "set debug = 1";
	private static final String DEBUG_TWO_COMMAND = "set debug = 2";
	private static final String DEBUG_THREE_COMMAND = "set debug = 3";
	private static final String DEBUG_FOUR_COMMAND = "set debug = 4";
	/**
	 * Replaced on each connect; the writer and buffered reader below wrap its streams and are used
	 * from the transmitter and monitor threads.
	 */
	private Socket fSocket;
	private OutputStreamWriter fOutputWriter;
	private InputStreamReader fInputReader;
	private BufferedReader fBufferedReader;
	/**
	 * The monitor runs the blocking read loop started by connect; the transmitter has one thread,
	 * so writes reach the socket in the order they were submitted.
	 */
	private ExecutorService fResponseMonitorExecutor;
	private ExecutorService fCommandTransmitterExecutor;
	private JComboBox<String> fCommandCombo;
	private JTextArea fRecievedArea;
	private JScrollPane fRecievedScroll;
	private JButton fSendButton;
	private JButton fHelpButton;
	private JButton fClientsButton;
	private JButton fContractsButton;
	private JButton fConnectionsButton;
	private JButton fStatsButton;
	private JButton fModulesButton;
	private JButton fTimeButton;
	private JButton fVersionButton;
	private JButton fSettingsButton;
	private JRadioButton fDebugOffRadio;
	private JRadioButton fDebugOneRadio;
	private JRadioButton fDebugTwoRadio;
	private JRadioButton fDebugThreeRadio;
	private JRadioButton fDebugFourRadio;
	private TINEThreadFactory factory = new TINEThreadFactory("AttachFEC", true, true);
	/**
	 * Receives IO errors from connecting, writing, reading and closing instead of letting them
	 * propagate; it is called on the thread where the error happened, which may be an executor
	 * thread.
	 */
	private final Consumer<Throwable> exceptionHandler;

	/**
	 * Builds the widgets but opens no connection: the executors exist only after setVisible and
	 * the socket only after connect.
	 */
	public AttachFEC(Window parent, Consumer<Throwable> exceptionHandler) {
		super(parent);
		this.exceptionHandler = exceptionHandler;
		initLayout();
		setModalityType(ModalityType.MODELESS);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	/**
	 * Stacks four rows top to bottom: the combo with Send, the command buttons, the debug radios,
	 * and the reply area, the only row that fills both directions and takes extra vertical space.
	 */
	private void initLayout() {
		JPanel commandPanel = new JPanel(new GridBagLayout());
		commandPanel.add(getCommandCombo(), Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 2));
		commandPanel.add(getSendButton(), Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(getHelpButton(), Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		buttonPanel.add(getClientsButton(), Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		buttonPanel.add(getContractsButton(), Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		buttonPanel.add(getConnectionsButton(), Utilities.gbc(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		buttonPanel.add(getStatsButton(), Utilities.gbc(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		buttonPanel.add(getModulesButton(), Utilities.gbc(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		buttonPanel.add(getTimeButton(), Utilities.gbc(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		buttonPanel.add(getVersionButton(), Utilities.gbc(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		buttonPanel.add(getSettingsButton(), Utilities.gbc(8, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, 2));
		JPanel radioPanel = new JPanel(new GridBagLayout());
		Utilities.addToButtonGroup(getDebugOffRadio(), getDebugOneRadio(), getDebugTwoRadio(), getDebugThreeRadio(),
				getDebugFourRadio());
		radioPanel.add(new JLabel("Debug Level:"), Utilities.gbc(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 2, 5, 2, 2));
		radioPanel.add(getDebugOffRadio(), Utilities.gbc(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 2));
		radioPanel.add(getDebugOneRadio(), Utilities.gbc(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 2));
		radioPanel.add(getDebugTwoRadio(), Utilities.gbc(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 2));
		radioPanel.add(getDebugThreeRadio(), Utilities.gbc(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 2));
		radioPanel.add(getDebugFourRadio(), Utilities.gbc(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, 2));
		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.add(commandPanel,
				Utilities.gbc(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
		contentPanel.add(buttonPanel,
				Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL));
		contentPanel.add(radioPanel,
				Utilities.gbc(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE));
		contentPanel.add(getRecievedScroll(), Utilities.gbc(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, 2, 2, 2, 2, 0, 400));
		setContentPane(contentPanel);
	}

	/**
	 * Discards any previous executors with shutdownNow and creates fresh single-thread ones, so
	 * commands queued on the old transmitter but not yet run are dropped.
	 */
	private void initExecutors() {
		if (fResponseMonitorExecutor != null) {
			fResponseMonitorExecutor.shutdownNow();
		}
		if (fCommandTransmitterExecutor != null) {
			fCommandTransmitterExecutor.shutdownNow();
		}
		fResponseMonitorExecutor = Executors.newSingleThreadExecutor(factory);
		fCommandTransmitterExecutor = Executors.newSingleThreadExecutor(factory);
	}

	 @Override
	public void dispose() {
		// Closes the window, then stops both executors and closes the socket; closing the socket
		// makes the monitor's blocked readLine end with a SocketException, which the read loop
		// ignores.
		super.dispose();
		if (fCommandTransmitterExecutor != null) {
			fCommandTransmitterExecutor.shutdownNow();
			fResponseMonitorExecutor.shutdownNow();
			fCommandTransmitterExecutor = null;
			fResponseMonitorExecutor = null;
		}
		if (fSocket != null) {
			try {
				fSocket.close();
			} catch (IOException e) {
				exceptionHandler.accept(e);
			}
		}
	}
	
	@Override
	public void setVisible(boolean b) {
		// Executors are rebuilt on every call, hiding included, so connect must follow the call it
		// relies on, as main does.
		initExecutors();
		super.setVisible(b);
	}

	private JComboBox<String> getCommandCombo() {
		if (fCommandCombo == null) {
			fCommandCombo = new JComboBox<>();
			fCommandCombo.setEditable(true);
			fCommandCombo.setToolTipText(
					"Type in commands to be sent to the server. By clicking on the combo box button, last 20 unique sent commands are displayed.");
			// Enter in the editable field does the same as the Send button.
			fCommandCombo.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (KeyEvent.VK_ENTER == e.getKeyCode()) {
						clickedSend();
						// Index 0 is the newest history entry; selecting it and then selecting all
						// its text lets the next typing replace it.
						if (getCommandCombo().getItemCount() > 0) {
							getCommandCombo().setSelectedIndex(0);
						}
						getCommandCombo().getEditor().selectAll();
						getCommandCombo().requestFocus();
					}
				}
			});
		}
		return fCommandCombo;
	}

	private JTextArea getRecievedArea() {
		if (fRecievedArea == null) {
			fRecievedArea = new JTextArea();
			fRecievedArea.setEditable(false);
			fRecievedArea.setToolTipText(
					"This text area displays the communication with the server. Commands sent by the client are prefixed by the '$' character.");
		}
		return fRecievedArea;
	}

	private JScrollPane getRecievedScroll() {
		if (fRecievedScroll == null) {
			fRecievedScroll = new JScrollPane(getRecievedArea());
			fRecievedScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			fRecievedScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		}
		return fRecievedScroll;
	}

	private JButton getSendButton() {
		if (fSendButton == null) {
			fSendButton = new JButton("Send");
			fSendButton.setToolTipText("Send the command currently typed into the combo box to the server.");
			// Same steps as the Enter key handler in getCommandCombo.
			fSendButton.addActionListener(e -> {
				clickedSend();
				if (getCommandCombo().getItemCount() > 0) {
					getCommandCombo().setSelectedIndex(0);
				}
				getCommandCombo().getEditor().selectAll();
				getCommandCombo().requestFocus();
			});
		}
		return fSendButton;
	}

	private JButton getHelpButton() {
		if (fHelpButton == null) {
			fHelpButton = new JButton("Help");
			fHelpButton.setToolTipText("Send command \"" + HELP_COMMAND + "\" to the server.");
			// Each fixed-command button passes its constant to sendCommand, so it is echoed and
			// recorded in history like a typed command.
			fHelpButton.addActionListener(e -> sendCommand(HELP_COMMAND));
		}
		return fHelpButton;
	}

	private JButton getClientsButton() {
		if (fClientsButton == null) {
			fClientsButton = new JButton("Clients");
			fClientsButton.setToolTipText("Send command \"" + CLIENTS_COMMAND + "\" to the server.");
			fClientsButton.addActionListener(e -> sendCommand(CLIENTS_COMMAND));
		}
		return fClientsButton;
	}

	private JButton getContractsButton() {
		if (fContractsButton == null) {
			fContractsButton = new JButton("Contracts");
			fContractsButton.setToolTipText("Send command \"" + CONTRACTS_COMMAND + "\" to the server.");
			fContractsButton.addActionListener(e -> sendCommand(CONTRACTS_COMMAND));
		}
		return fContractsButton;
	}

	private JButton getConnectionsButton() {
		if (fConnectionsButton == null) {
			fConnectionsButton = new JButton("Connections");
			fConnectionsButton.setToolTipText("Send command \"" + CONNECTIONS_COMMAND + "\" to the server");
			fConnectionsButton.addActionListener(e -> sendCommand(CONNECTIONS_COMMAND));
		}
		return fConnectionsButton;
	}

	private JButton getStatsButton() {
		if (fStatsButton == null) {
			fStatsButton = new JButton("Stats");
			fStatsButton.setToolTipText("Send command \"" + STATS_COMMAND + "\" to the server.");
			fStatsButton.addActionListener(e -> sendCommand(STATS_COMMAND));
		}
		return fStatsButton;
	}

	private JButton getModulesButton() {
		if (fModulesButton == null) {
			fModulesButton = new JButton("Modules");
			fModulesButton.setToolTipText("Send command \"" + MODULES_COMMAND + "\" to the server.");
			fModulesButton.addActionListener(e -> sendCommand(MODULES_COMMAND));
		}
		return fModulesButton;
	}

	private JButton getTimeButton() {
		if (fTimeButton == null) {
			fTimeButton = new JButton("Time");
			fTimeButton.setToolTipText("Send command \"" + TIME_COMMAND + "\" to the server.");
			fTimeButton.addActionListener(e -> sendCommand(TIME_COMMAND));
		}
		return fTimeButton;
	}

	private JButton getVersionButton() {
		if (fVersionButton == null) {
			fVersionButton = new JButton("Version");
			fVersionButton.setToolTipText("Send command \"" + VERSION_COMMAND + "\" to the server.");
			fVersionButton.addActionListener(e -> sendCommand(VERSION_COMMAND));
		}
		return fVersionButton;
	}

	private JButton getSettingsButton() {
		if (fSettingsButton == null) {
			fSettingsButton = new JButton("Settings");
			fSettingsButton.setToolTipText("Send command \"" + SETTINGS_COMMAND + "\" to the server.");
			fSettingsButton.addActionListener(e -> sendCommand(SETTINGS_COMMAND));
		}
		return fSettingsButton;
	}

	private JRadioButton getDebugOffRadio() {
		if (fDebugOffRadio == null) {
			fDebugOffRadio = new JRadioButton("Off");
			fDebugOffRadio.setToolTipText("Send command \"" + DEBUG_OFF_COMMAND + "\" to the server.");
			// The listener sends the command unless fShouldFire is cleared; typed 'set debug'
			// input from clickedSend reaches the server only through these radio listeners.
			fDebugOffRadio.addItemListener(ItemListenerAdapter.selected(e -> {
				if (fShouldFire) {
					sendCommand(DEBUG_OFF_COMMAND);
				}
			}));
		}
		return fDebugOffRadio;
	}

	private JRadioButton getDebugOneRadio() {
		if (fDebugOneRadio == null) {
			fDebugOneRadio = new JRadioButton("1");
			fDebugOneRadio.setToolTipText("Send command \"" + DEBUG_ONE_COMMAND + "\" to the server.");
			fDebugOneRadio.addItemListener(ItemListenerAdapter.selected(e -> {
				if (fShouldFire) {
					sendCommand(DEBUG_ONE_COMMAND);
				}
			}));
		}
		return fDebugOneRadio;
	}

	private JRadioButton getDebugTwoRadio() {
		if (fDebugTwoRadio == null) {
			fDebugTwoRadio = new JRadioButton("2");
			fDebugTwoRadio.setToolTipText("Send command \"" + DEBUG_TWO_COMMAND + "\" to the server.");
			fDebugTwoRadio.addItemListener(ItemListenerAdapter.selected(e -> {
				if (fShouldFire) {
					sendCommand(DEBUG_TWO_COMMAND);
				}
			}));
		}
		return fDebugTwoRadio;
	}

	private JRadioButton getDebugThreeRadio() {
		if (fDebugThreeRadio == null) {
			fDebugThreeRadio = new JRadioButton("3");
			fDebugThreeRadio.setToolTipText("Send command \"" + DEBUG_THREE_COMMAND + "\" to the server.");
			fDebugThreeRadio.addItemListener(ItemListenerAdapter.selected(e -> {
				if (fShouldFire) {
					sendCommand(DEBUG_THREE_COMMAND);
				}
			}));
		}
		return fDebugThreeRadio;
	}

	private JRadioButton getDebugFourRadio() {
		if (fDebugFourRadio == null) {
			fDebugFourRadio = new JRadioButton("4");
			fDebugFourRadio.setToolTipText("Send command \"" + DEBUG_FOUR_COMMAND + "\" to the server.");
			fDebugFourRadio.addItemListener(ItemListenerAdapter.selected(e -> {
				if (fShouldFire) {
					sendCommand(DEBUG_FOUR_COMMAND);
				}
			}));
		}
		return fDebugFourRadio;
	}

	/**
	 * Takes the editor text, or the selected history entry if that text is blank; blank input is
	 * dropped and anything else is trimmed.
	 */
	private void clickedSend() {
		String s = ((JTextField) getCommandCombo().getEditor().getEditorComponent()).getText();
		if (s == null || s.trim().isEmpty()) {
			s = (String) getCommandCombo().getSelectedItem();
		}
		if (s == null || s.trim().isEmpty()) {
			return;
		}
		s = s.trim();
		if (s.startsWith("set debug")) {
			// selecting the radio button sends the matching command
			String[] list = s.split("\\s+=\\s+|\\s+=?|=?\\s+|="); 
			try {
				int level = Integer.parseInt(list[list.length - 1]);
				// Only the last token counts, and a level outside 0 to 4, such as 7, selects Off;
				// item events fire only on a change, so entering the level already selected sends
				// nothing.
				switch (level) {
				case 0:
					getDebugOffRadio().setSelected(true);
					break;
				case 1:
					getDebugOneRadio().setSelected(true);
					break;
				case 2:
					getDebugTwoRadio().setSelected(true);
					break;
				case 3:
					getDebugThreeRadio().setSelected(true);
					break;
				case 4:
					getDebugFourRadio().setSelected(true);
					break;
				default:
					getDebugOffRadio().setSelected(true);
					break;
				}
			} catch (NumberFormatException e) {
				// ignore: the level is not a number
			}
		} else {
			sendCommand(s);
		}
	}

	/**
	 * Returns without recording anything while disconnected. History is updated on the calling
	 * thread, but the echo and the newline-terminated write run later on the transmitter thread,
	 * so addToTextArea takes its invokeLater path.
	 */
	private void sendCommand(String aCommand) {
		if (!connected) {
			return;
		}
		addToHistory(aCommand);
		fCommandTransmitterExecutor.execute(() -> {
			try {
				addToTextArea("$" + aCommand + "\n");
				fOutputWriter.write(aCommand);
				fOutputWriter.write('\n');
				fOutputWriter.flush();
			} catch (IOException e) {
				exceptionHandler.accept(e);
			}
		});
	}

	/**
	 * Unlike sendCommand, this neither echoes to the text area nor adds to the history;
	 * readDebugLevel uses it so the level query stays hidden.
	 */
	private void sendCommandSilently(String aCommand) {
		if (!connected) {
			return;
		}
		fCommandTransmitterExecutor.execute(() -> {
			try {
				fOutputWriter.write(aCommand);
				fOutputWriter.flush();
			} catch (IOException e) {
				exceptionHandler.accept(e);
			}
		});
	}

	/**
	 * Inserts at the top, removes a later copy of the same command so entries stay unique, then
	 * trims. With 20 entries and a new command the list briefly holds 21, and the oldest one, at
	 * index 20, is removed.
	 */
	private void addToHistory(String aCommand) {
		getCommandCombo().insertItemAt(aCommand, 0);
		for (int i = 1; i < getCommandCombo().getItemCount(); i++) {
			if (getCommandCombo().getItemAt(i).equals(aCommand)) {
				getCommandCombo().removeItemAt(i);
			}
		}
		if (getCommandCombo().getItemCount() > HISTORY_LENGTH) {
			getCommandCombo().removeItemAt(HISTORY_LENGTH);
		}
	}

	private void addToTextArea(String aText) {
		Runnable r = () -> {
			fRecievedArea.append(aText);
			// Moving the caret to the end keeps the newest text scrolled into view.
			fRecievedArea.setCaretPosition(fRecievedArea.getDocument().getLength());
		};
		// Callers include the transmitter and monitor threads, so off the event thread the update
		// is queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Sends the query silently, then reads two reply lines from fBufferedReader on the calling
	 * thread; it returns 0 when disconnected.
	 */
	private int readDebugLevel() throws IOException {
		if (!connected) {
			return 0;
		}
		sendCommandSilently(DEBUG_GET_COMMAND);
		// the level is the last character of the first reply line
		int result = 0;
		try {
			String line = fBufferedReader.readLine();
			if (line != null) {
				// Any runtime failure, such as an empty line or a last character that is not a
				// digit, leaves the result at 0; a line ending in '3' gives 3.
				result = Integer.parseInt(Character.valueOf(line.charAt(line.length() - 1)).toString());
			}
			// skip one more line
			fBufferedReader.readLine();
		} catch (RuntimeException e) {
		}
		return result;
	}

	/**
	 * Selects the radio that matches the server's level with fShouldFire cleared, so the selection
	 * is shown without sending a command. The finally block restores firing even when reading
	 * fails, and levels outside 0 to 4 show as Off.
	 */
	private void setInitialDebugState() {
		try {
			int debugLevel = readDebugLevel();
			fShouldFire = false;
			switch (debugLevel) {
			case 0:
				getDebugOffRadio().setSelected(true);
				break;
			case 1:
				getDebugOneRadio().setSelected(true);
				break;
			case 2:
				getDebugTwoRadio().setSelected(true);
				break;
			case 3:
				getDebugThreeRadio().setSelected(true);
				break;
			case 4:
				getDebugFourRadio().setSelected(true);
				break;
			default:
				getDebugOffRadio().setSelected(true);
				break;
			}
		} catch (IOException f) {
			exceptionHandler.accept(f);
		} finally {
			fShouldFire = true;
		}
	}

	/**
	 * Drops any previous connection first, and closing the old socket ends its read loop. The
	 * writer and reader use the platform default charset because none is given.
	 */
	public void connect(String aContext, String aServer) {
		// Cleared first so that commands issued during the reconnect are ignored rather than
		// written to the old writer.
		connected = false;
		if (fSocket != null) {
			try {
				fSocket.close();
			} catch (IOException e) {
				exceptionHandler.accept(e);
			}
		}
		getRecievedArea().setText("");
		new TSrvEntry(aServer, aContext);
		SrvAddr s = TSrvEntry.getSrvAddrFromENS(aServer, aContext);
		String host = s.ipAddr;
		int port = PORT + s.getPortOffset();
		try {
			fSocket = new Socket(host, port);
			fOutputWriter = new OutputStreamWriter(fSocket.getOutputStream());
			fInputReader = new InputStreamReader(fSocket.getInputStream());
			fBufferedReader = new BufferedReader(fInputReader);
			// The loop runs until the server closes the stream and readLine returns null, or until
			// the socket is closed, which raises the SocketException ignored below. It needs the
			// monitor executor created by setVisible.
			fResponseMonitorExecutor.execute(() -> {
				String input;
				try {
					while ((input = fBufferedReader.readLine()) != null) {
						addToTextArea(input + "\n");
					}
				} catch (SocketException e2) {
					// ignore: socket is closed
				} catch (IOException e2) {
					exceptionHandler.accept(e2);
				}
			});
			setTitle("Attach FEC for " + aContext + "/" + aServer);
			// Set only after the streams and the reader task are in place, so sends before this
			// point are dropped.
			connected = true;
		} catch (UnknownHostException e1) {
			connected = false;
			exceptionHandler.accept(e1);
		} catch (IOException e1) {
			connected = false;
			exceptionHandler.accept(e1);
		}
	}

	public static void main(String[] args) {
		// Standalone run: errors are printed, and the dialog is shown, creating the executors,
		// before connecting.
		AttachFEC attach = new AttachFEC(null, e -> {e.printStackTrace();});
		attach.setLocationRelativeTo(null);
		attach.setVisible(true);

		attach.connect("TEST", "ARCHIVER");
	}

}
