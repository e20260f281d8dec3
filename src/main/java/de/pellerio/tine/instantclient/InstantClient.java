/*
 * Builds the main window of a Swing client that reads, polls and writes a property chosen through
 * an Engine, then shows the returned data as a chart, text, trend, image or table. The Engine
 * holds the selection and settings; getEngine registers one listener per engine property that
 * mirrors each change into the widgets, while widget listeners push user changes back to the
 * engine. Every display request goes through displayDataForSelectedProperty, which does the device
 * lookup away from the Swing thread and then draws on the Swing thread in displayData. Most
 * widgets are built lazily by getters that call getEngine, which builds the engine on first use,
 * and a pair of flags defers redraws while a selector change is being applied.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.apps.common.function.ItemListenerAdapter.sel;
import static de.pellerio.tine.apps.common.function.ItemListenerAdapter.selected;
import static de.pellerio.tine.apps.common.function.ItemListenerAdapter.stateChanged;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.b;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.i;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.notb;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.p;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.pt;
import static de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter.s;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;
import static de.pellerio.tine.apps.common.util.Utilities.setFixedSize;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.DoubleDocument;
import com.cosylab.gui.components.numberfield.LongDocument;
import com.cosylab.gui.components.util.ColorManager;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.gui.util.MultipleDisplayerParametersFlavor;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.acop.displayers.AcopChart;
import de.pellerio.acop.displayers.selector.AcopComboBoxModel;
import de.pellerio.acop.displayers.tools.AcopDisplayerParametersFlavor;
import de.pellerio.acop.displayers.tools.AcopGraphParametersFlavor;
import de.pellerio.acop.displayers.tools.ConnectionParametersFlavor;
import de.pellerio.acop.video.AcopVideo;
import de.pellerio.acop.video.displayer.LinkData;
import de.pellerio.tine.apps.common.BusyPanel;
import de.pellerio.tine.apps.common.function.PropertyChangeAdapter;
import de.pellerio.tine.apps.common.function.WindowCloseAdapter;
import de.pellerio.tine.apps.common.util.CommonLauncher;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TArrayType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructDescription;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.FLTFLT;
import de.pellerio.tine.types.HISTORY;
import de.pellerio.tine.types.IMAGE;
import de.pellerio.tine.types.SPECTRUM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Most component fields below are built on the first call of their getter and reused afterwards;
 * several getters attach listeners that reach other getters, so building one widget may build
 * others.
 */
@AutoScalable
public class InstantClient extends JFrame {

	/**
	 * generated Serial ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Draw-mode entries that are not AcopDisplayMode values; getDrawModeCombo appends them after
	 * the enum constants, and the code compares them through String.valueOf of the selected item.
	 */
	static final String IMAGE_TAG = "Image";

	static final String TREND_TAG = "Trend";

	static final String TABLE_TAG = "Table";

	/**
	 * Trend buffer cap: appendToBuffer grows the buffer until it holds 501 samples and then drops
	 * the oldest for each new one; the same value limits the member list fetched for a device
	 * group.
	 */
	private static final int BUFFER_LIMIT = 500;

	/**
	 * Created on the first call of getEngine, which also wires all engine property listeners into
	 * this window.
	 */
	private Engine engine;

	private JPanel contentPane;
	private JLabel statusBarLabel;
	private JLabel deltaTimeLabel;
	private JLabel requestTimeLabel;
	private AcopChart acopChart;
	private JPanel acopVideoPanel;
	private AcopVideo acopVideo;
	private ICTable table;
	private JTextPane acopVideoTimestampLabel;
	private JPanel inputPanel;
	private JButton readButton;
	private JButton pollButton;
	private JLabel drawModeText;
	private JComboBox<IntType> intTypeCombo;
	private JComboBox<Object> drawModeCombo;
	private JCheckBox autoscaleCheckBox;
	private JCheckBox logScaleCheckBox;
	private JCheckBox historyCheckBox;
	private JCheckBox inputPanelCheckBox;
	private JCheckBox decorationsCheckBox;
	private JCheckBox suggestDrawModeCheckBox;
	private JCheckBox matrixCheckBox;
	private JCheckBox writeAccessCheckBox;
	private JComboBox<String> inputDataTypeCombo;
	private JEditorPane inputPanelText;
	private JPanel structureInputPanel;
	private JButton copyStructureButton;
	private JComboBox<String> structureInputTagCombo;
	private JTable structureInputTable;
	private StructureInputModel structureInputModel;
	private JScrollPane textScroll;
	private PostFixPanel postFixPanel;
	private JButton utcButton;
	private BusyPanel busyPanel;

	//
	// start of the input table structure model class
	//

	private class StructureInputModel extends AbstractTableModel {

		private static final long serialVersionUID = 4790528345612145921L;
		/**
		 * Structure layout for the input table; while null the table has no rows and getValueAt
		 * returns null.
		 */
		private TStructDescription description = null;
		/**
		 * Parsed field values, one per row in field order; an entry stays null until a value is
		 * entered for that row.
		 */
		private TDataType[] values = new TDataType[0];

		/**
		 * A non-null description resets all values to null in a new array sized to its field
		 * count; a null description keeps the old array, but the row count drops to zero. Either
		 * way the table is told to refresh.
		 */
		void setStructure(TStructDescription description) {
			this.description = description;
			if (description != null) {
				values = new TDataType[description.getNFields()];
			}
			fireTableDataChanged();
		}

		/**
		 * Fills column 1 by field name, walking the fields in description order so the row index
		 * matches. Needs a description set first. Names absent from the map yield null, which
		 * setValueAt ignores, so those rows keep their current value.
		 */
		void setData(Map<String, String> data) {
			int i = 0;
			for (TStructDescription.Field f : description.getFields()) {
				String key = f.getName();
				String val = data.get(key);
				setValueAt(val, i++, 1);
			}
			fireTableDataChanged();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "Field" : "Value";
		}

		@Override
		public int getRowCount() {
			return description == null ? 0 : description.getNFields();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		/**
		 * Column 0 is the field name; column 1 is the stored value as text, or an empty string
		 * while it is still unset.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (description == null) {
				return null;
			} else {
				if (columnIndex == 0) {
					return description.getField(rowIndex).getName();
				} else {
					return values[rowIndex] == null ? "" : String.valueOf(values[rowIndex]);
				}
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 1;
		}

		/**
		 * Only the value column stores anything, and a null input leaves the cell unchanged. The
		 * text is converted with the field's own format, so "3" in a numeric field becomes a typed
		 * value of that format.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 1 && aValue != null) {
				String val = String.valueOf(aValue);
				if (val == null) {
					values[rowIndex] = null;
				} else {
					values[rowIndex] = TDataType.toTDataType(val, description.getField(rowIndex).getFormat());
				}
			}
		}

		/**
		 * Builds a structure only when at least one field holds a value; the structure takes the
		 * description's tag and is initialised from the whole value array, unset entries included.
		 */
		Optional<GenericStructure> constructStructure() {
			if (description == null) {
				return null;
			}
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					GenericStructure structure = new GenericStructure(description.getTagName());
					structure = structure.initialize(description, values);
					return Optional.ofNullable(structure);
				}
			}
			return null;
		}

	}

	//
	// end of the input table structure model class
	//

	private boolean updateFromSelector = false;

	/**
	 * updateFromSelector is true while a wrapped engine listener runs; a forced redraw requested
	 * meanwhile only sets updatePending, and the post-action replays it once that listener
	 * finishes.
	 */
	private boolean updatePending = false;

	/**
	 * Chart handle of the trend curve, or -1 while no trend is drawn; besides drawing, it decides
	 * between time and linear graph styles when log scale toggles.
	 */
	private int trendHandle = -1;

	/**
	 * Trend samples: row 0 holds values and row 1 the matching times in seconds, both rows always
	 * the same length. It is replaced as a whole, never edited in place, and copied under the
	 * chart's monitor in appendToBuffer and dataToFile.
	 */
	private double[][] trendData = new double[2][0];

	/**
	 * Read once from the compactMode parameter; it hides the menu bar, status bar, several check
	 * boxes and labels, and shrinks some widgets.
	 */
	private final boolean compactMode;

	/**
	 * Caption time formats: the short one for timestamps from today, the one with the date
	 * otherwise; see createCaption.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");

	private SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss.SSS");

	private DecimalFormat numberFormat = new DecimalFormat("0.000");

	/**
	 * Timestamp and system stamp of the previous caption, used for the delta label while polling;
	 * -1 means no previous sample, and the polling listener resets both whenever polling starts or
	 * stops.
	 */
	private long previousTimestamp = -1;

	private int previousSystemStamp = -1;

	/**
	 * Created on the first UTC button press and reused for later presses.
	 */
	private UTCEditor utcEditor;

	/**
	 * The main method
	 * 
	 * @param args the arguments
	 */
	public static void main(String[] args) {

		// Forwards the given arguments with three launcher settings appended; two arguments, for
		// example, become five, with the added entries at positions 2 to 4.
		int length = args.length;

		String[] newArgs = new String[length + 3];
		System.arraycopy(args, 0, newArgs, 0, length);
		newArgs[length] = "exitOnClose=false";
		newArgs[length + 1] = "disposeOnClose=false";
		newArgs[length + 2] = "installSizeHandler=true";

		CommonLauncher.launch(InstantClient.class, newArgs);

	}

	/**
	 * This is the default constructor
	 */
	public InstantClient() {
		this(new String[0]);
	}

	public InstantClient(String[] args) {

		// Parameters come from the arguments merged with the system properties; if the
		// confirm-close key is missing there, the environment variable of the same name fills it,
		// possibly with null.
		Map<String, String> parameter = de.pellerio.acop.launcher.Utilities.argsToParameters(args, System.getProperties());
		if (!parameter.containsKey("TINE_INSTANT_CLIENT_CONFIRM_CLOSE")) {
			String value = System.getenv("TINE_INSTANT_CLIENT_CONFIRM_CLOSE");
			parameter.put("TINE_INSTANT_CLIENT_CONFIRM_CLOSE", value);
		}

		// Boolean.valueOf gives false for a missing or non-true value, so compact mode is off
		// unless set to true.
		compactMode = Boolean.valueOf(parameter.get("compactMode"));

		initialize(parameter);

		// A second parse of the arguments alone decides whether saved settings are loaded with the
		// arguments as input or loaded plainly.
		Map<String, String> params = de.pellerio.acop.launcher.Utilities.argsToParameters(args);
		boolean loadSettings = false;
		if (params.containsKey("loadSettings")) {
			loadSettings = Boolean.valueOf(params.get("loadSettings"));
		}

		if (loadSettings) {
			params = SettingsManager.getInstance().loadSettings(getEngine(), params);
		} else {
			params = SettingsManager.getInstance().loadSettings(getEngine());
		}
		// Order matters: flush is forced to false first, then every launch parameter overwrites
		// the loaded settings, so a parameter named flush wins over the forced value.
		params.put("flush", "false");
		params.putAll(parameter);
		getEngine().reloadNames(params, false);
	}

	private void initialize(Map<String, String> parameter) {

		setSize(700, 480);

		if ("ICONIFIED".equalsIgnoreCase(parameter.get("FRAME_STATE"))) {
			setExtendedState(JFrame.ICONIFIED);
		}

		setIconImage(IconHelper.createImage("resources/client.png"));
		setContentPane(getContentPanel());
		setGlassPane(getBusyPanel());
		setTitle("Java Instant Client");
		// The window ignores the close button itself; the window-closing listener below hands the
		// close over to the engine.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		if (!compactMode) {
			setJMenuBar(new InstantMenuBar(getEngine()));
		}
		setLocationRelativeTo(null);
		addWindowListener(WindowCloseAdapter.closing(e -> getEngine().close()));

		// Data flavors given to the transfer handler built on the next line, from the specific
		// displayer parameters down to plain strings; the handler is given the chart and the
		// engine.
		DataFlavor[] flavor = new DataFlavor[] { AcopGraphParametersFlavor.FLAVOR,
				MultipleDisplayerParametersFlavor.FLAVOR, AcopDisplayerParametersFlavor.FLAVOR,
				ConnectionParametersFlavor.FLAVOR, DataFlavor.stringFlavor };
		new ChartTransferHandler(getAcopChart(), true, true, flavor, true, getEngine());

		SettingsManager.getInstance()
				.setPromptOnClose(Boolean.parseBoolean(parameter.get("TINE_INSTANT_CLIENT_CONFIRM_CLOSE")));

		// Sets the initial read-button text from the engine's current input and access state;
		// later listeners call it again whenever these change.
		setUpButton();
	}

	protected Engine getEngine() {
		if (engine == null) {
			// The callback reports read results: an error clears the display and prints the
			// message, and data goes through the forced display path.
			engine = new Engine(this, new Callback() {

				@Override
				public void readError(String msg, int error) {
					// In a chart mode other than text, a dummy two-point curve is drawn and
					// cleared so the chart has a frame to print the message into; text mode shows
					// it as text, and the Table, Trend and Image entries just print it.
					clearData();
					Object obj = getDrawModeCombo().getSelectedItem();
					if (obj instanceof AcopDisplayMode) {
						if (obj != AcopDisplayMode.Textbox) {
							int d = getAcopChart().draw(new double[] { 0, 1 }, new double[] { 0, 1 });
							getAcopChart().setYRange(-10, 10);
							getAcopChart().clearScreen(d);
							getAcopChart().printText(msg);
						} else {
							getAcopChart().draw(msg);
						}
					} else {
						getAcopChart().printText(msg);
					}
					getAcopChart().setCaption("Error: " + TErrorList.getErrorString(error));
				}

				@Override
				public void displayData(int cc, TDataType dataOut, TLink link, long lastRequestTime, long callDuration) {
					displayDataForSelectedProperty(cc, true, dataOut, link, lastRequestTime, callDuration);
				}

			});

			// While busy, every action control is disabled and the busy glass pane shown; after a
			// busy phase, Read comes back only if the property is not being polled.
			engine.addPropertyChangeListener("busy", notb(notBusy -> {
				getReadButton().setEnabled(notBusy && !getEngine().isPollingProperty());
				Arrays.asList(getPollButton(), getDrawModeCombo(), getTable(), getCopyStructureButton())
						.forEach(c -> c.setEnabled(notBusy));
				getGlassPane().setVisible(!notBusy);
				getBusyPanel().setBusy(!notBusy);
			}));

			// A null draw mode leaves the combo unchanged; the int-type combo is then enabled or
			// disabled to match.
			engine.addPropertyChangeListener("selectedDrawMode", p(o -> {
				Optional.ofNullable(o).ifPresent(getDrawModeCombo()::setSelectedItem);
				checkIntType();
			}));

			engine.addPropertyChangeListener("postFix",
					p(getPostFixPanel()::setSelectedPostFix));

			// A trend (trendHandle 0 or above) uses the time styles; other data uses the linear x
			// styles.
			engine.addPropertyChangeListener("logSelected", b(selected -> {
				getLogScaleCheckBox().setSelected(selected);
				if (selected) {
					if (trendHandle >= 0) {
						getAcopChart().setGraphStyle(AcopGraphStyleEnum.TimeLog.ordinal());
					} else {
						getAcopChart().setGraphStyle(AcopGraphStyleEnum.LinLog.ordinal());
					}
				} else {
					if (trendHandle >= 0) {
						getAcopChart().setGraphStyle(AcopGraphStyleEnum.TimeLin.ordinal());
					} else {
						getAcopChart().setGraphStyle(AcopGraphStyleEnum.LinLin.ordinal());
					}
				}

				// Redraws unforced after the style change; during a selector update such a redraw
				// is dropped, not deferred.
				displayDataForSelectedProperty(getEngine().getLastLinkStatus(), false);

			}));
			engine.addPropertyChangeListener("decorationsSelected",
					b(getDecorationsCheckBox()::setSelected));

			engine.addPropertyChangeListener("showLineNumbersInTextMode",
					b(getAcopChart()::setAppendLineIndexInTextMode));

			engine.addPropertyChangeListener("autoScale", b(autoscale -> {
				getAutoscaleCheckBox().setSelected(autoscale);
				displayDataForSelectedProperty(getEngine().getLastLinkStatus(), false);
			}));

			// Shared wrapper for listeners that react to selection changes: the pre-action blocks
			// redraws, and the post-action lifts the block and performs one forced redraw if any
			// was requested in between.
			Consumer<PropertyChangeEvent> preAction = e -> updateFromSelector = true;
			Consumer<PropertyChangeEvent> postAction = e -> {
				updateFromSelector = false;
				if (updatePending) {
					updatePending = false;
					displayDataForSelectedProperty(getEngine().getLastLinkStatus(), true);
				}
			};
			Function<PropertyChangeListener, PropertyChangeListener> listener = lsn -> PropertyChangeAdapter.prePost(preAction,
					postAction, lsn);

			// With history on and draw-mode suggestion enabled, switch to a polyline unless the
			// table is shown; in every other case recompute the draw mode and allow the history
			// box only for properties whose short history depth is above zero.
			engine.addPropertyChangeListener("historySelected",
					listener.apply(b(selected -> {
						getHistoryCheckBox().setSelected(selected);
						if (selected && engine.isSuggestDrawModeSelected()) {
							if (!TABLE_TAG.equals(getDrawModeCombo().getSelectedItem())) {
								getDrawModeCombo().setSelectedItem(AcopDisplayMode.PolyLine);
							}
						} else {
							setUpDrawMode();
							getHistoryCheckBox().setEnabled(getEngine().getPropertyInfo().prpHistoryDepthShort > 0);
						}
					})));

			engine.addPropertyChangeListener("inputSelected", listener.apply(b(selected -> {
				getInputPanel().setVisible(selected);
				getInputPanelCheckBox().setSelected(selected);
				if (selected) {
					// The frame grows or shrinks by the input panel's preferred width, 189 pixels
					// as set in getInputPanel, so the display area keeps its size; a frame 700
					// pixels wide becomes 889.
					setSize(getWidth() + getInputPanel().getPreferredSize().width, getHeight());
				} else {
					setSize(getWidth() - getInputPanel().getPreferredSize().width, getHeight());
				}
				setUpButton();
			})));

			// A null type is looked up as "NULL"; format code 7 forces the text box unless the
			// table is shown.
			engine.addPropertyChangeListener("selectedDataType",
					listener.apply(s(dataType -> {
						String fmt = dataType == null ? "NULL" : dataType;
						if (TFormat.getFormatCode(fmt) == 7) {
							if (!TABLE_TAG.equals(getDrawModeCombo().getSelectedItem())) {
								getDrawModeCombo().setSelectedItem(AcopDisplayMode.Textbox);
							}
						}
						checkIntType();
					})));

			// One listener serves both FEC info and stress-test results: it switches to text mode,
			// clears the display and draws the received value.
			PropertyChangeListener fecInfoStressTest = p(data -> {
				getDrawModeCombo().setSelectedItem(AcopDisplayMode.Textbox);
				clearData();
				getAcopChart().draw(data);
			});

			engine.addPropertyChangeListener("fecInfo", listener.apply(fecInfoStressTest));
			engine.addPropertyChangeListener("stressTestResults",
					listener.apply(fecInfoStressTest));

			// Structure input formats swap the text area for the structure table in their shared
			// cell and disable the UTC button. The structure description is then looked up from
			// the property's input format first and its output format second.
			engine.addPropertyChangeListener("selectedInputDataType",
					listener.apply(s(format -> {
						getInputDataTypeCombo().setSelectedItem(format);
						boolean struct = TFormat.isStructFormat(TFormat.getFormatCode(format));
						getStructureInputPanel().setVisible(struct);
						textScroll.setVisible(!struct);
						getUTCButton().setEnabled(!struct);
						setUpButton();
						getInputPanel().validate();
						if (struct) {
							TPropertyQuery tpq = getEngine().getPropertyInfo();
							TStructDescription desc = null;
							if (TFormat.isStructFormat((short) tpq.prpFormatIn)) {
								desc = TStructRegistry.get(tpq.prpTagIn, getEngine().getSelectedContext(),
										getEngine().getSelectedServer());
							} else if (TFormat.isStructFormat((short) tpq.prpFormat)) {
								desc = TStructRegistry.get(tpq.prpTag, getEngine().getSelectedContext(),
										getEngine().getSelectedServer());
							}
							structureInputModel.setStructure(desc);
						}
					})));

			engine.addPropertyChangeListener("inputText",
					listener.apply(s(inputText -> {
						if (!getInputPanelText().getText().equals(inputText)) {
							getInputPanelText().setText(inputText);
						}
						setUpButton();
					})));

			engine.addPropertyChangeListener("dataSize", listener.apply(i(size -> {
				if (size == 1) {
					if (!TABLE_TAG.equals(getDrawModeCombo().getSelectedItem())) {
						getDrawModeCombo().setSelectedItem(AcopDisplayMode.Textbox);
					}
				} else {
					setUpDrawMode();
				}
				setUpButton();
			})));

			// Property query changes refresh the tag list, log-scale box, draw mode, history and
			// overlap boxes, and the structure table.
			engine.addPropertyChangeListener("propertyQuery",
					listener.apply(pt((String name, TPropertyQuery[] old, TPropertyQuery[] tpq) -> {

						// Only a change with a previous value rebuilds the tag combo: distinct
						// non-empty tags from the new queries, input tag before output tag, in
						// query order, with the first one selected.
						if (old != null) {
							Set<String> set = new LinkedHashSet<>();
							for (TPropertyQuery t : tpq) {
								if (t.prpTagIn != null && !t.prpTagIn.isEmpty()) {
									set.add(t.prpTagIn);
								}
								if (t.prpTag != null && !t.prpTag.isEmpty()) {
									set.add(t.prpTag);
								}
							}
							String[] tags = set.toArray(new String[set.size()]);
							((AcopComboBoxModel) getStructureInputTagCombo().getModel()).setElements(tags);
							if (tags.length > 0) {
								((AcopComboBoxModel) getStructureInputTagCombo().getModel())
										.setSelectedItem(tags[0]);
							}
						}

						TPropertyQuery info = getEngine().getPropertyInfo();

						getLogScaleCheckBox().setSelected(info.prpGraphType == 1);
						setUpDrawMode();
						getHistoryCheckBox().setEnabled(info.prpHistoryDepthShort > 0);
						// Overlap is offered only when the window is enabled and the property's
						// array type is a matrix.
						getMatrixCheckBox().setEnabled(
								isEnabled() && TArrayType.isMatrix(info.prpArrayType));
						// The description lookup prefers the input format; with no structure
						// format either way, the tag combo falls back to its first element, or to
						// no selection when it is empty.
						TStructDescription desc = null;
						if (TFormat.isStructFormat((short) info.prpFormatIn)) {
							desc = TStructRegistry.get(info.prpTagIn, getEngine().getSelectedContext(),
									getEngine().getSelectedServer());
						} else if (TFormat.isStructFormat((short) info.prpFormat)) {
							desc = TStructRegistry.get(info.prpTag, getEngine().getSelectedContext(),
									getEngine().getSelectedServer());
						}
						structureInputModel.setStructure(desc);
						if (desc == null) {
							String[] tags = (String[]) ((AcopComboBoxModel) getStructureInputTagCombo().getModel()).getElements();
							String tag = tags != null && tags.length > 0 ? tags[0] : null;
							getStructureInputTagCombo().setSelectedItem(tag);
						} else {
							getStructureInputTagCombo().setSelectedItem(desc.getTagName());
						}

					})));

			engine.addPropertyChangeListener("writeAccess",
					listener.apply(b(write -> {
						getWriteAccessCheckBox().setSelected(engine.isWriteAccess());
						setUpButton();
					})));

			// Starting or stopping polling resets the delta stamps, so the first caption after the
			// switch shows no delta.
			engine.addPropertyChangeListener("pollingProperty",
					listener.apply(b(polling -> {

						previousSystemStamp = -1;
						previousTimestamp = -1;

						if (polling) {
							getPollButton().setText("Stop");
							getReadButton().setEnabled(false);
							// Image views, and text mode showing an image header, poll through the
							// video component with fresh connection parameters; a failure there is
							// reported and the video is started anyway. The table starts only when
							// it is on screen.
							if (getAcopVideoPanel().isShowing() || isImageHeaderReading()) {
								try {
									getAcopVideo().setConnectionParameters(
											getEngine().getConnectionParameters(true));
								} catch (Exception e) {
									getEngine().reportException(e);
								}
								getAcopVideo().start();
							} else {
								if (getTable().isShowing()) {
									getTable().start();
								}
							}
						} else {
							// Stopping always stops the table, and stops the video only if it runs
							// live.
							getTable().stop();
							getPollButton().setText("Poll");
							getReadButton().setEnabled(true);
							if (getAcopVideo().isLiveMode()) {
								getAcopVideo().stop();
							}
						}
					})));

			engine.addPropertyChangeListener("suggestDrawModeSelected",
					listener.apply(b(selected -> {
						getSuggestDrawModeCheckBox().setSelected(selected);
						if (selected) {
							setUpDrawMode();
						}
					})));

			// Changes to these transfer and query settings only rewrite the status bar text.
			Arrays.asList("appendMode", "monitorMode",
					"propertyQueryPrecedence", "deviceQueryPrecedence",
					"suppressQueryProperties").forEach(
							name -> engine.addPropertyChangeListener(name, listener.apply(e -> updateStatusBarLabel())));

			// Any change in the selection hierarchy or its lists clears the display, the trend
			// buffer and the post-fix choice.
			Arrays.asList("properties", "selectedProperty",
					"devices", "selectedDevice", "servers",
					"selectedServer", "subsystems",
					"selectedSubsystem", "contexts",
					"selectedContext").forEach(
							name -> engine.addPropertyChangeListener(name, listener.apply(e -> clearData())));


			// The input panel starts in the engine's stored visibility; this runs once, when the
			// engine is first built.
			getInputPanel().setVisible(engine.isInputSelected());
		}
		return engine;
	}

	/**
	 * Chooses a draw mode from the property description; choices guarded by
	 * isSuggestDrawModeSelected apply only with suggestion on, the others always. The table mode
	 * is never overridden, and the final choice is stored as the engine's default.
	 */
	private void setUpDrawMode() {
		if (TABLE_TAG.equals(getEngine().getSelectedDrawMode())) {
			return;
		}
		TPropertyQuery info = getEngine().getPropertyInfo();
		if (info != null) {
			// Formats 55 and 59 count as images, as does format 2 for the FRAME.GET or
			// NONSCHED.GET property, with names compared ignoring case.
			boolean isImage = info.prpFormat == 55
					|| info.prpFormat == 59;
			if (!isImage) {
				isImage = info.prpFormat == 2
						&& ("FRAME.GET".equalsIgnoreCase(engine.getSelectedProperty()) || "NONSCHED.GET"
								.equalsIgnoreCase(engine.getSelectedProperty()));
			}
			if (isImage) {
				if (engine.isSuggestDrawModeSelected()) {
					getDrawModeCombo().setSelectedItem(IMAGE_TAG);
				}
			} else if (info.prpSize == 1) {
				// A single value always goes to the text box.
				getDrawModeCombo().setSelectedItem(AcopDisplayMode.Textbox);
			} else if ((info.prpGraphType & 5) == 5) {
				// These checks test whole bit masks: the graph type needs both bits of 5, so 7
				// passes and 4 does not; array-type bit 32 or 16 then picks a polyline or a
				// histogram.
				getDrawModeCombo().setSelectedItem(AcopDisplayMode.Textbox);
			} else if ((info.prpArrayType & 32) == 32) {
				if (engine.isSuggestDrawModeSelected()) {
					getDrawModeCombo().setSelectedItem(AcopDisplayMode.PolyLine);
				}
			} else if (info.prpFormat == 28) {
				if (engine.isSuggestDrawModeSelected()) {
					getDrawModeCombo().setSelectedItem(AcopDisplayMode.PolyLine);
				}
			} else if (!TFormat.isPlotable((short) info.prpFormat)
					|| TFormat.isCompoundFormat((short) info.prpFormat)) {
				getDrawModeCombo().setSelectedItem(AcopDisplayMode.Textbox);
			} else {
				if ((info.prpArrayType & 16) == 16) {
					if (engine.isSuggestDrawModeSelected()) {
						getDrawModeCombo().setSelectedItem(AcopDisplayMode.SimpleHistogram);
					}
				} else if ((info.prpArrayType & 32) == 32) {
					if (engine.isSuggestDrawModeSelected()) {
						getDrawModeCombo().setSelectedItem(AcopDisplayMode.PolyLine);
					}
				} else {
					// A plain plottable array of more than 1024 elements suggests a polyline;
					// smaller ones always get the text box, so 1024 elements stays text.
					if (info.prpSize > 1024) {
						if (engine.isSuggestDrawModeSelected()) {
							getDrawModeCombo().setSelectedItem(AcopDisplayMode.PolyLine);
						}
					} else {
						getDrawModeCombo().setSelectedItem(AcopDisplayMode.Textbox);
					}
				}
			}
		} else {
			// Without a property description, only suggestion mode resets to the text box.
			if (engine.isSuggestDrawModeSelected()) {
				getDrawModeCombo().setSelectedItem(AcopDisplayMode.Textbox);
			}
		}
		// Whatever the combo now shows, even if unchanged, becomes the engine default.
		engine.setDefaultDrawMode(getDrawModeCombo().getSelectedItem());
	}

	/**
	 * The int-type combo is usable only in text-box mode and only for data type codes 1, 2, 3 or
	 * 6; any other mode or type disables it, and a null type is looked up as "NULL".
	 */
	private void checkIntType() {
		boolean enable = false;
		Object obj = getEngine().getSelectedDrawMode();
		if (obj instanceof AcopDisplayMode) {
			if (obj == AcopDisplayMode.Textbox) {
				String dataType = getEngine().getSelectedDataType();
				String fmt = dataType == null ? "NULL" : dataType;
				int code = TFormat.getFormatCode(fmt);
				if (code == 2 || code == 1
						|| code == 3 || code == 6) {
					enable = true;
				}
			}
		}
		getIntTypeCombo().setEnabled(enable);
	}

	/**
	 * Blanks the chart, caption and video, drops the trend so the next trend sample starts a new
	 * curve, and resets the post-fix selection.
	 */
	private void clearData() {
		getAcopChart().clearScreen();
		getAcopChart().clearText();
		getAcopChart().setCaption("");
		getAcopVideo().updateValue(null);
		trendHandle = -1;
		trendData = new double[2][0];
		getPostFixPanel().setSelectedPostFix(PostFixPanel.PostFix.NONE);
	}

	private BusyPanel getBusyPanel() {
		if (busyPanel == null) {
			busyPanel = new BusyPanel();
		}
		return busyPanel;
	}

	/**
	 * This method initializes this
	 * 
	 * @return javax.swing.JPanel
	 */
	JPanel getContentPanel() {
		// Builds the layout once: selector and info panels across the top, and the display area
		// beside the control column, all in the left half of a split pane whose right half is the
		// input panel.
		if (contentPane == null) {

			contentPane = new JPanel(new GridBagLayout());
			JPanel mainPanel = new JPanel(new GridBagLayout());
			mainPanel.setMinimumSize(new Dimension(0, 0));
			mainPanel.add(new SelectorPanel(getEngine(), compactMode), gbc(0, 0, 2, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, 5));

			mainPanel.add(new InfoPanel(getEngine(), compactMode), gbc(0, 1, 2, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, 0, 5, 5, 5));

			mainPanel.add(createDisplayPanel(), gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, 0, 5, 5, 5));

			mainPanel.add(createControlPanel(), gbc(1, 2, 1, 1, 0, 1, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, 0, 0, 5, 5));

			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mainPanel,
					getInputPanel());
			split.setDividerSize(2);
			// Of any extra width, 80 percent goes to the left side.
			split.setResizeWeight(0.8);

			// main part
			contentPane.add(split, gbc(0, 0, 3, 3, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH));

			// Compact mode leaves out the status bar; its labels are still updated but not placed
			// in the window.
			if (!compactMode) {
				// status bar
				contentPane.add(createStatusBarPanel(), gbc(0, 3, 3, 1, 1, 0,
						GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH));
			}

		}
		return contentPane;
	}

	/**
	 * Helper method to create the control panel
	 * 
	 * @return the control panel
	 */
	private JPanel createControlPanel() {

		// The inner panel holds the buttons and options from grid row 2 down; the input-pane box
		// sits below it, anchored to the bottom left.
		JPanel controlPanel = new JPanel(new GridBagLayout());
		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(getReadButton(), gbc(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 1, 0, 2, 0));

		panel.add(getPollButton(), gbc(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 2, 0, 2, 0));

		panel.add(getDrawModeText(), gbc(0, 4, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 2, 2, 2, 0));

		panel.add(getDrawModeCombo(), gbc(0, 5, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 1, 0, 2, 0));

		panel.add(getIntTypeCombo(), gbc(0, 6, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 1, 0, 2, 0));

		panel.add(getAutoscaleCheckBox(), gbc(0, 7, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 1, 0, 2, 0));

		panel.add(getLogScaleCheckBox(), gbc(0, 8, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 1, 0, 2, 0));

		panel.add(getHistoryCheckBox(), gbc(0, 9, 1, 1, 1, 1, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, 1, 0, 2, 0));

		// Compact mode omits the decoration, suggestion and overlap boxes; they are still built
		// and follow engine events.
		if (!compactMode) {
			panel.add(getDecorationsCheckBox(), gbc(0, 10, 1, 1, 1, 1, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 1, 0, 2, 0));

			panel.add(getSuggestDrawModeCheckBox(), gbc(0, 11, 1, 1, 1, 1, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 1, 0, 2, 0));

			panel.add(getMatrixCheckBox(), gbc(0, 12, 1, 1, 1, 1, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, 1, 0, 2, 0));
		}

		controlPanel.add(panel, gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.BOTH));

		controlPanel.add(getInputPanelCheckBox(), gbc(0, 12, 1, 1, 1, 1, GridBagConstraints.SOUTHWEST,
				GridBagConstraints.HORIZONTAL, 1, 0, 0, 0));

		return controlPanel;
	}

	/**
	 * Builds the right-hand input pane once. The text area and the structure panel share grid cell
	 * (0,3); only one is visible at a time, toggled by the selectedInputDataType listener, and the
	 * structure panel starts hidden.
	 */
	private JPanel getInputPanel() {
		if (inputPanel == null) {

			inputPanel = new JPanel(new GridBagLayout()) {
				/**
				 * <code>serialVersionUID</code>
				 */
				private static final long serialVersionUID = 1L;

				// Every visibility change, showing or hiding, resets the post-fix choice to NONE,
				// which reaches the engine through the post-fix listener if it changed.
				@Override
				public void setVisible(boolean aFlag) {
					super.setVisible(aFlag);
					getPostFixPanel().setSelectedPostFix(PostFixPanel.PostFix.NONE);
				}

			};
			textScroll = new JScrollPane(getInputPanelText());
			inputPanel.add(getWriteAccessCheckBox(), gbc(0, 0, 2, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, 5, 5, 1, 5));

			if (!compactMode) {
				inputPanel.add(new TextLabel("Input Data Type"), gbc(0, 1, 2, 1, 1, 0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, 1, 7, 1, 5));
			}

			inputPanel.add(getInputDataTypeCombo(), gbc(0, 2, 1, 1, 1, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 1, 5, 2, 5));

			inputPanel.add(getUTCButton(), gbc(1, 2, 1, 1, 0, 0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, 1, 0, 2, 5));

			inputPanel.add(textScroll, gbc(0, 3, 2, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, 1, 5, 2, 5));

			inputPanel.add(getStructureInputPanel(), gbc(0, 3, 2, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, 1, 5, 2, 5));
			if (!compactMode) {
				inputPanel.add(getPostFixPanel(), gbc(0, 4, 2, 1, 1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, 1, 3, 2, 3));
			}
			getStructureInputPanel().setVisible(false);
			// The zero preferred height lets the layout decide; the 189-pixel width is what the
			// inputSelected listener adds to or removes from the frame.
			inputPanel.setPreferredSize(new Dimension(189, 0));
		}
		return inputPanel;
	}

	/**
	 * Opens the UTC dialog, resetting it when the input is empty, and appends the chosen date. The
	 * text is trimmed first, so any non-empty input gets a newline before the date: 12 plus date D
	 * becomes 12, a newline, then D.
	 */
	private JButton getUTCButton() {
		if (utcButton == null) {
			utcButton = new JButton(IconHelper.createIcon("icons/tarantula/Wait16.png"));
			utcButton.setToolTipText("Select UTC Timestamp");
			utcButton.addActionListener(e -> {

				if (utcEditor == null) {
					utcEditor = new UTCEditor(InstantClient.this);
				}

				String text = getInputPanelText().getText().trim();
				boolean reset = false;
				if (text.isEmpty()) {
					reset = true;
				}

				String date = utcEditor.showDialog(reset);
				if (date != null) {
					if (!text.endsWith("\n") && !text.isEmpty()) {
						text += "\n" + date;
					} else {
						text += date;
					}
					getInputPanelText().setText(text);
				}
			});
			utcButton.setMargin(new Insets(2, 2, 2, 2));
			// The button is square, each side as tall as the data-type combo's preferred height.
			Dimension dim = getInputDataTypeCombo().getPreferredSize();
			dim = new Dimension(dim.height, dim.height);

			utcButton.setMinimumSize(dim);
			utcButton.setMaximumSize(dim);
			utcButton.setPreferredSize(dim);
		}
		return utcButton;
	}

	/**
	 * User choices of a post-fix go straight to the engine; engine-side changes come back through
	 * the postFix listener.
	 */
	private PostFixPanel getPostFixPanel() {
		if (postFixPanel == null) {
			postFixPanel = new PostFixPanel();
			postFixPanel.addPropertyChangeListener("selectedPostFix",
					p(getEngine()::setPostFix));
		}
		return postFixPanel;
	}

	/**
	 * Chart, video panel and table sit in the same grid cell; the draw-mode combo keeps exactly
	 * one visible, starting with the chart.
	 */
	private JPanel createDisplayPanel() {
		JPanel displayPanel = new JPanel(new GridBagLayout());
		displayPanel.add(getAcopChart(), gbc(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 1, 1, 0));
		displayPanel.add(getAcopVideoPanel(), gbc(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 1, 1, 0));
		displayPanel.add(getTable(), gbc(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, 2, 1, 1, 0));
		getTable().setVisible(false);
		getAcopVideoPanel().setVisible(false);
		return displayPanel;
	}

	/**
	 * Text and screen depths start at 1; displayData raises the screen depth only to overlap
	 * matrix rows and sets it back to 1 at the start of every draw.
	 */
	private AcopChart getAcopChart() {
		if (acopChart == null) {
			acopChart = new AcopChart();

			// narrow the frame
			acopChart.setFrameRightOffset(-20);
			acopChart.setFrameLeftOffset(20);

			acopChart.setFont(new Font("Courier", Font.BOLD, 12));
			acopChart.setDrawWidth(2);
			acopChart.setFrameFont(new Font("Tahoma", Font.BOLD, 12));

			// spruce it up a bit
			acopChart.setBackground(Color.white);
			acopChart.setCaption("");

			acopChart.setLeftTimeLabel(true);
			acopChart.setFrameTopOffset(-10);
			acopChart.setFrameBottomOffset(10);

			acopChart.setFrameForeColor(Color.black);

			acopChart.setTextDepth(1);

			acopChart.setScreenDepth(1);
			acopChart.setYBestScale(true);
			acopChart.setXBestScale(true);
			acopChart.setGraphStyle(AcopGraphStyleEnum.LinLin.ordinal());
		}
		return acopChart;
	}

	private JPanel getAcopVideoPanel() {
		if (acopVideoPanel == null) {
			acopVideoPanel = new JPanel(new BorderLayout());
			acopVideoPanel.add(getAcopVideoTimestampLabel(), BorderLayout.NORTH);
			acopVideoPanel.add(getAcopVideo(), BorderLayout.CENTER);
		}
		return acopVideoPanel;
	}

	private JTextPane getAcopVideoTimestampLabel() {
		if (acopVideoTimestampLabel == null) {
			acopVideoTimestampLabel = new JTextPane();
			acopVideoTimestampLabel.setFont(getAcopChart().getFont());
			acopVideoTimestampLabel.setEditable(false);
			acopVideoTimestampLabel.setBackground(getBackground());

			StyledDocument doc = acopVideoTimestampLabel.getStyledDocument();
			SimpleAttributeSet center = new SimpleAttributeSet();
			StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
			doc.setParagraphAttributes(0, doc.getLength(), center, false);
		}
		return acopVideoTimestampLabel;
	}

	/**
	 * Each new video value redraws an image header in text mode and refreshes the timestamp
	 * caption above the picture.
	 */
	private AcopVideo getAcopVideo() {
		if (acopVideo == null) {
			acopVideo = new AcopVideo();
			acopVideo.addPropertyChangeListener("value", e -> {
				updateImageHeader();
				setImageCaption(acopVideo.getLinkData());
			});
		}
		return acopVideo;
	}

	private ICTable getTable() {
		if (table == null) {
			table = new ICTable(getEngine());
		}
		return table;
	}

	/**
	 * Lists every known format sorted by name; a selection is sent to the engine, which reports
	 * back through the selectedInputDataType listener.
	 */
	private JComboBox<String> getInputDataTypeCombo() {
		if (inputDataTypeCombo == null) {
			inputDataTypeCombo = new JComboBox<String>();
			inputDataTypeCombo.setToolTipText("Select Input Data Type");
			inputDataTypeCombo.addItemListener(sel(getEngine()::setSelectedInputDataType));
			List<String> olist = Arrays.asList(TFormat.availableFormats);
			Collections.sort(olist);
			for (String s : olist) {
				inputDataTypeCombo.addItem(s);
			}
			if (compactMode) {
				Dimension dim = inputDataTypeCombo.getPreferredSize();
				setFixedSize(inputDataTypeCombo, new Dimension(60, dim.height));
			}
		}
		return inputDataTypeCombo;
	}

	/**
	 * Rough y range from about 20 samples: the step is a twentieth of siz, at least 1, so siz 100
	 * reads every 5th value. A new larger sample sets ymax to twice that sample, a new smaller one
	 * sets ymin to half of it; samples 3 and 4 give ymin 1.5 and ymax 6. Other data types leave
	 * ymin 1000 and ymax 0.
	 */
	private void getQuickAndDirtySettings(Object obj, int siz, float[] settings) {
		float ymax = 0;
		float ymin = 1000;

		// rough y-range estimate from every raster-th sample
		int raster = siz / 20;
		if (raster == 0) {
			raster = 1;
		}

		if (obj instanceof short[]) {
			for (int i = 0; i < siz; i += raster) {
				if (ymax < ((short[]) obj)[i]) {
					ymax = ((short[]) obj)[i] * 2.0F;
				}
				if (ymin > ((short[]) obj)[i]) {
					ymin = ((short[]) obj)[i] / 2.0F;
				}
			}
		} else if (obj instanceof int[]) {
			for (int i = 0; i < siz; i += raster) {
				if (ymax < ((int[]) obj)[i]) {
					ymax = ((int[]) obj)[i] * 2.0F;
				}
				if (ymin > ((int[]) obj)[i]) {
					ymin = ((int[]) obj)[i] / 2.0F;
				}
			}
		} else if (obj instanceof long[]) {
			for (int i = 0; i < siz; i += raster) {
				if (ymax < ((long[]) obj)[i]) {
					ymax = ((long[]) obj)[i] * 2.0F;
				}
				if (ymin > ((long[]) obj)[i]) {
					ymin = ((long[]) obj)[i] / 2.0F;
				}
			}
		} else if (obj instanceof float[]) {
			for (int i = 0; i < siz; i += raster) {
				if (ymax < ((float[]) obj)[i]) {
					ymax = ((float[]) obj)[i] * 2;
				}
				if (ymin > ((float[]) obj)[i]) {
					ymin = ((float[]) obj)[i] / 2;
				}
			}
		} else if (obj instanceof double[]) {
			for (int i = 0; i < siz; i += raster) {
				if (ymax < ((double[]) obj)[i]) {
					ymax = (float) ((double[]) obj)[i] * 2;
				}
				if (ymin > ((double[]) obj)[i]) {
					ymin = (float) ((double[]) obj)[i] / 2;
				}
			}
		} else if (obj instanceof SPECTRUM) {
			for (int i = 0; i < siz; i += raster) {
				if (ymax < ((SPECTRUM) obj).d_spect_array[i]) {
					ymax = ((SPECTRUM) obj).d_spect_array[i] * 2;
				}
				if (ymin > ((SPECTRUM) obj).d_spect_array[i]) {
					ymin = ((SPECTRUM) obj).d_spect_array[i] / 2;
				}
			}
		}
		// Results go to the caller's array; a null array discards them.
		if (settings != null) {
			settings[0] = ymin;
			settings[1] = ymax;
		}
	}

	/**
	 * Cache for filtered device lists: the key names context, server and property, and a matching
	 * key reuses the last list without a new query.
	 */
	private String[] lastFilteredDevices = null;
	private String lastFilterKey = null;

	/**
	 * Redraws with the engine's latest data, link and timing.
	 */
	private void displayDataForSelectedProperty(int cc, boolean force) {
		displayDataForSelectedProperty(cc, force, getEngine().getDataOut(), engine.getBrowserLink(),
				engine.getLastRequestTimestamp(), engine.getLastRequestDuration());
	}

	/**
	 * Entry point for all display requests. During a wrapped selector update it only records a
	 * forced request; otherwise the device lookup runs on the engine executor when called from the
	 * Swing thread, and directly when already off it.
	 */
	private void displayDataForSelectedProperty(int cc, boolean force, TDataType dataOut,
			TLink link,
			long lastRequestTime, long callDuration) {

		if (updateFromSelector) {
			if (force) {
				updatePending = true;
			}
			return;
		}

		if (SwingUtilities.isEventDispatchThread()) {
			getEngine().getExecutor().execute(
					() -> loadDevicesAndDisplayData(cc, force, dataOut, link, lastRequestTime,
							callDuration));
		} else {
			loadDevicesAndDisplayData(cc, force, dataOut, link, lastRequestTime,
					callDuration);
		}
	}

	/**
	 * Result of getDevicesData: the selected device, the device names that label the data, and the
	 * completion code after adjustment.
	 */
	private static class DevicesData {
		String device;

		String[] devs;

		int cc;
	}

	/**
	 * Runs off the Swing thread; it stops when no property is selected, and otherwise hands the
	 * prepared device data to displayData.
	 */
	private void loadDevicesAndDisplayData(int cc, boolean force, TDataType dataOut, TLink link,
			long lastRequestTime,
			long callDuration) {

		DevicesData dd = getDevicesData(cc,
				getEngine().getSelectedContext(),
				getEngine().getSelectedServer(),
				getEngine().getSelectedDevice(),
				getEngine().getSelectedProperty(),
				getEngine().getDevices());
		if (dd == null) {
			return;
		}
		displayData(dd.device, dd.devs, dd.cc, force, dataOut, link, lastRequestTime, callDuration);
	}

	/**
	 * Builds the device labels: a copy of the device list, rotated so the selected device comes
	 * first. A device not in the list but written as # plus a number uses that number as the start
	 * index. With list [A, B, C], B gives [B, C, A] and #2 gives [C, A, B].
	 */
	private DevicesData getDevicesData(int cc, String context, String server, String device,
			String property, String[] devices) {

		DevicesData dd = new DevicesData();
		dd.devs = Arrays.copyOf(devices, devices.length);
		dd.device = device;

		if (dd.device != null) {
			int didx = 0;
			boolean found = false;
			for (int i = 0; i < devices.length; i++) {
				if (dd.device.equals(devices[i])) {
					didx = i;
					found = true;
					break;
				}
			}
			if (!found && dd.device.charAt(0) == '#') {
				try {
					didx = Integer.parseInt(dd.device.substring(1));
					found = true;
				} catch (NumberFormatException ex) {
				}
			}

			if (found) {
				dd.devs = new String[devices.length];

				for (int i = 0; i < dd.devs.length; i++) {
					dd.devs[i] = devices[(i + didx) % dd.devs.length];
				}
			}
		}

		// With no property there is nothing to show; callers then skip the display or report that
		// decoding failed.
		if (property == null) {
			return null;
		}

		// DMASK and ONLINE properties are labelled by a server query of up to 200 names, cached
		// under a key such as /CTX/SRV[P.ONLINE] and compared ignoring case.
		if (property.contains(".DMASK.") || property.endsWith(".ONLINE")) {
			String thisKey = "/" + context + "/" + server + "[" + property + "]";
			String[] fdevs = null;
			if (lastFilterKey != null && thisKey.equalsIgnoreCase(lastFilterKey)) {
				fdevs = lastFilteredDevices;
			} else {
				lastFilterKey = thisKey;
				fdevs = TQuery.getDeviceNames(context, server, property,
						200);
				lastFilteredDevices = fdevs;
			}
			// A failed query keeps the rotated list.
			if (fdevs != null) {
				dd.devs = fdevs;
			}
		}

		// A code with bit 0x4000 set is treated as 0, so that data is drawn like a success.
		if ((cc & 0x4000) == 0x4000) {
			cc = 0;
		}

		String[] mems = null;

		// Device groups replace the labels with their members, at most BUFFER_LIMIT of them,
		// whenever the query returns a list.
		if (dd.device != null && dd.device.startsWith("DEVGRP")) {
			mems = TQuery.getDeviceGroupMembers(context, server, device, property,
					BUFFER_LIMIT);
			if (mems != null) {
				dd.devs = mems;
			}
		}
		dd.cc = cc;
		return dd;
	}

	/**
	 * Draws the data for the current draw-mode entry on the Swing thread: chart modes plot or
	 * print it, Image feeds the video, Table draws nothing, and the request-time label is updated
	 * afterwards.
	 */
	private void displayData(String device, String[] devs, int cc, boolean force, TDataType dataOut,
			TLink browserLink,
			long lastRequestTime, long callDuration) {

		Utilities.executeOnSwing(() -> {
			
			// Undoes the colour and depth that a previous overlapped matrix draw may have left.
			getAcopChart().setForeground(Color.BLACK);
			getAcopChart().setScreenDepth(1);
			
				
			// Checked again on the Swing thread, since a selector update may have begun after the
			// request was queued.
			if (updateFromSelector) {
				if (force) {
					updatePending = true;
				}
				return;
			}

			Object obj = getDrawModeCombo().getSelectedItem();

			boolean trend = false;
			boolean zoomed = false;

			// Trend is drawn only while polling, as dots, and a zoomed chart keeps its axes and
			// curve untouched.
			if (TREND_TAG.equals(String.valueOf(obj)) && engine.isPollingProperty()) {
				obj = AcopDisplayMode.PolyLineDots;
				trend = true;
				zoomed = getAcopChart().isZoomed();
			} else if (!TREND_TAG.equals(String.valueOf(obj))) {
				// Any non-trend display discards the trend buffer and returns to a linear x axis. A
				// sample that arrives after polling stopped leaves a shown trend as it is.
				trendHandle = -1;
				trendData = new double[2][0];

				if (getLogScaleCheckBox().isSelected()) {
					getAcopChart().setGraphStyle(AcopGraphStyleEnum.LinLog.ordinal());
				} else {
					getAcopChart().setGraphStyle(AcopGraphStyleEnum.LinLin.ordinal());
				}
			}

			// Chart modes need both data and a link; without either, nothing is drawn.
			if (obj instanceof AcopDisplayMode) {

				if (dataOut == null) {
					return;
				}

				if (browserLink == null) {
					return;
				}

				int id = -1;
				int dMode = ((AcopDisplayMode) obj).ordinal();

				// A zoomed trend keeps the old screen; every other case starts from a blank chart.
				if (!zoomed) {
					getAcopChart().clearScreen();
					getAcopChart().clearText();
				}

				TPropertyQuery propertyInfo = getEngine().getPropertyInfo();

				// Only a success code with a non-empty array draws data; anything else goes to the
				// error branch.
				if (cc == 0 && dataOut.dArrayLength > 0) {

					setCaption(dataOut, browserLink, propertyInfo);

					int siz = dataOut.dCompletionLength;

					// A zero completion length prints a notice; drawing then continues with siz 0.
					if (siz == 0) {
						// "empty data"
						String[] err = new String[] { "No data returned" };
						if (dMode != AcopDisplayMode.Textbox.ordinal()) {
							int d = getAcopChart().draw(new double[] { 0, 1 }, new double[] { 0, 1 });
							getAcopChart().clearScreen(d);
							getAcopChart().printText(err[0]);
						} else {
							getAcopChart().draw(err);
						}
					}

					boolean isComplexHistory = false;

					// Array-type bit 16 labels the values by device, unless the property or server
					// is a history one, the device name holds a wildcard, or the format is 56,
					// which instead marks a complex history.
					boolean displayAsMCA = (propertyInfo.prpArrayType & 16) == 16;

					if (propertyInfo.isHistoryProperty()) {
						displayAsMCA = false;
					}

					if (getEngine().getSelectedServer().compareToIgnoreCase("HISTORY") == 0) {
						displayAsMCA = false;
					}

					if (device != null && device.contains("*")) {
						displayAsMCA = false;
					}

					if (dataOut.getFormat() == 56) {
						displayAsMCA = false;
						isComplexHistory = true;
					}

					// Formats that cannot be plotted fall back to text, whatever mode is chosen.
					if (!TFormat.isPlotable(dataOut.getFormat())) {
						getAcopChart().setDisplayMode(AcopDisplayMode.Textbox.ordinal());
						dMode = AcopDisplayMode.Textbox.ordinal();
					}

					if (dMode != AcopDisplayMode.Textbox.ordinal()) {
						Object o = dataOut.getDataObject();
						Object xo = null;

						// A complex history becomes parallel arrays: each entry's data object as y
						// and its timestamp in seconds as x, so 1500 ms gives 1.5.
						if (isComplexHistory) {
							if ((o instanceof HISTORY[]) == false) {
								System.out.println("code failure: wrong instantiation of complex history");
								return;
							}
							int dlen = Array.getLength(o);
							Object[] datObj = new Object[dlen];
							double[] timObj = new double[dlen];
							for (int i = 0; i < dlen; i++) {
								TDataType tdt = ((HISTORY[]) o)[i].getDataObject();
								datObj[i] = tdt.getDataObject();
								timObj[i] = tdt.getDataTimeStamp() / 1000.0;
							}
							o = datObj;
							xo = timObj;
						}

						// Unless zoomed, thin lines are used above 5000 points, the x axis spans 0
						// to siz outside a trend, and the y range comes from the property limits;
						// when both limits are 0, the sample estimate is used instead.
						if (!zoomed) {
							getAcopChart().setDrawWidth(
									dataOut.getCompletionLength() > 5000 ? 1 : 2);
							if (!trend) {
								getAcopChart().setXMax(siz);
								getAcopChart().setXMin(0);
								getAcopChart().setXAxisLabel(propertyInfo.rngUnits);
							}

							float ymax = propertyInfo.prpMaxValue;
							float ymin = propertyInfo.prpMinValue;

							if (ymax == 0 && ymin == 0) {
								float[] settings = new float[2];
								getQuickAndDirtySettings(o, siz, settings);
								ymin = settings[0];
								ymax = settings[1];
							}

							getAcopChart().setYMax(ymax);
							getAcopChart().setYMin(ymin);
							getAcopChart().setYAxisLabel(propertyInfo.prpUnits);
						}

						boolean isMatrix = TArrayType.isMatrix(propertyInfo.prpArrayType);
						boolean plotAsMatrix = getMatrixCheckBox().isSelected();
						// Overlap draws each row of a float or double matrix as its own coloured
						// curve, raising the screen depth to the row count and autoscaling each
						// when asked; a trend never overlaps.
						if (isMatrix && plotAsMatrix && !trend
								&& ((o instanceof float[]) || (o instanceof double[]))) {
							int size = propertyInfo.rowSize;
							getAcopChart().setXMax(size);
							Object[] data = transformMatrixToRows(o, size);
							ColorManager cm = new ColorManager();
							getAcopChart().setScreenDepth(data.length);
							for (Object oo : data) {
								getAcopChart().setForeground(cm.pickColor());
								id = getAcopChart().draw(oo);
								if (id > -1 && getAutoscaleCheckBox().isSelected()) {
									getAcopChart().autoScale(false, false, true, true, id);
								}
							}
						} else {
							// Device-labelled data is drawn with the device names as labels.
							if (displayAsMCA && !trend) {
								id = getAcopChart().draw(o, null, null, devs);
							} else {
								if (trend
										&& ((o instanceof float[]) || (o instanceof double[])
										|| (o instanceof int[]) || (o instanceof long[]) || (o instanceof short[]))) {

									// A trend keeps only the first element of a numeric array,
									// stamped with the data time.
									long dts = dataOut.getDataTimeStamp();

									double value;
									if (o instanceof float[]) {
										value = (((float[]) o)[0]);
									} else if (o instanceof int[]) {
										value = (((int[]) o)[0]);
									} else if (o instanceof long[]) {
										value = (((long[]) o)[0]);
									} else if (o instanceof short[]) {
										value = (((short[]) o)[0]);
									} else {
										value = (((double[]) o)[0]);
									}
									// The new buffer replaces the old one before drawing, so
									// dataToFile exports it even while zoomed.
									trendData = appendToBuffer(value, dts);
									if (!zoomed) {
										// The first trend sample sets the time style and a window
										// ending at its timestamp, and remembers the curve handle;
										// later samples redraw with the whole buffer. Either way
										// an autoscale follows.
										if (trendHandle < 0) {
											if (getLogScaleCheckBox().isSelected()) {
												getAcopChart().setGraphStyle(AcopGraphStyleEnum.TimeLog.ordinal());
											} else {
												getAcopChart().setGraphStyle(AcopGraphStyleEnum.TimeLin.ordinal());
											}
											getAcopChart().setXAxisLabel("Time");
											getAcopChart().setXMin(dts - 10);
											getAcopChart().setXMax(dts);
											id = getAcopChart().draw(trendData[0], trendData[1]);
											trendHandle = id;
										} else {
											id = getAcopChart().draw(trendData[0], trendData[1]);
										}
										getAcopChart().autoScale(true, true, false, false, id);
									}
								} else {
									// Number doublets serve as their own x data; the x range runs
									// from the second value of the first element to that of the
									// last for DBLDBL and FLTFLT arrays, and otherwise from 0 to
									// the completion length.
									if (TFormat.isNumberDoubletFormat(dataOut.dFormat) && o.getClass().isArray()) {
										xo = o;

										int al = dataOut.getCompletionLength();
										double mx = al;
										double mn = 0;
										if (xo instanceof DBLDBL[]) {
											mn = ((DBLDBL[]) xo)[0].d2val;
											mx = ((DBLDBL[]) xo)[al - 1].d2val;
										} else if (xo instanceof FLTFLT[]) {
											mn = ((FLTFLT[]) xo)[0].f2val;
											mx = ((FLTFLT[]) xo)[al - 1].f2val;
										}

										getAcopChart().setXMax(mx);
										getAcopChart().setXMin(mn);
									}
									id = getAcopChart().draw(o, xo, null, null, siz, siz);
								}
							}
						}

						// With autoscale on, the last drawn curve is fitted.
						if (id > -1 && getAutoscaleCheckBox().isSelected()) {
							getAcopChart().autoScale(false, false, true, true, id);
						}
					} else {
						// Text mode labels device-indexed values with the device names only when
						// the selected property is the queried one, compared ignoring case.
						if (displayAsMCA
								&& getEngine().getSelectedProperty().compareToIgnoreCase(
										propertyInfo.prpName) == 0) {
							dataOut.setArrayElementNames(devs);
						}

						// With the int-type combo enabled, values are read as longs and rendered
						// by the chosen IntType with a size of 8, 16, 32 or 64 picked from the
						// data type code; an unlisted code keeps 8.
						if (getIntTypeCombo().isEnabled()) {
							IntType type = (IntType) getIntTypeCombo().getSelectedItem();
							long[] d = new long[dataOut.getCompletionLength()];
							dataOut.getData(d);
							String dataType = getEngine().getSelectedDataType();
							String fmt = dataType == null ? "NULL" : dataType;
							int code = TFormat.getFormatCode(fmt);
							int size = 8;
							if (code == 2) {
								size = 8;
							} else if (code == 1) {
								size = 16;
							} else if (code == 3) {
								size = 32;
							} else if (code == 6) {
								size = 64;
							}
							id = getAcopChart().draw(type.transform(d, size, displayAsMCA ? devs : null));
						} else {
							// The text is split into non-empty trimmed lines, used only to find
							// the structure records below.
							dataOut.setArrayDelimiter("\n");
							String s = dataOut.toString();
							StringTokenizer token = new StringTokenizer(s, "\n", true);
							ArrayList<String> list = new ArrayList<String>();
							while (token.hasMoreTokens()) {
								String str = token.nextToken().trim();
								if (str.isEmpty()) {
									continue;
								}
								list.add(str);
							}
							String[] d = list.toArray(new String[list.size()]);
							// Structure text is grouped into records, each ending before the next
							// line whose name before -> matches the first line's. Each line gets
							// its record number, so [x]->1 in record 0 becomes [0 -> x] 1 after
							// the two replacements.
							if (dataOut.getFormat() == 7 && d.length > 0) {
								// special treatment for structures

								String startTag = d[0].split("->")[0];
								int structure = 0;
								StringBuilder db = new StringBuilder();
								for (int i = 0; i < d.length; i++) {
									for (; i < d.length; i++) {
										db.append('[').append(structure).append("][]").append(d[i])
												.append('\n');
										if (i + 1 == d.length) {
											break;
										}
										if (d[i + 1].split("->")[0].equals(startTag)) {
											break;
										}
									}
									structure++;
								}
								s = db.toString();
								s = s.replace("->", " ");
								s = s.replace("][][", " -> ");
								// Line numbering is switched off for this draw and then restored
								// to the user's setting.
								boolean appendLineIndex = getAcopChart().isAppendLineIndexInTextMode();
								getAcopChart().setAppendLineIndexInTextMode(false);
								id = getAcopChart().draw(s);
								getAcopChart().setAppendLineIndexInTextMode(appendLineIndex);
							} else {
								id = getAcopChart().draw(dataOut.toString());
							}
						}
					}
				} else {
					// error handling
					String err = browserLink.getLastError();
					// The link's own error text wins; an empty one is replaced by the text for the
					// completion code.
					if (err == null || err.length() == 0) {
						err = TErrorList.getErrorString(cc);
					}
					getAcopChart().setYRange(-10, 10);
					if (dMode != AcopDisplayMode.Textbox.ordinal()) {
						int d = getAcopChart().draw(new double[] { 0, 1 },
								new double[] { 0, 1 });
						getAcopChart().clearScreen(d);
						getAcopChart().printText(err);
					} else {
						String[] aerr = new String[1];
						aerr[0] = err;
						id = getAcopChart().draw(aerr);
					}
				}
			} else if (IMAGE_TAG.equals(String.valueOf(obj)) || isImageHeaderReading()) {
				// The image path also serves text mode on image data types; the first image of an
				// array is shown, and the trend is dropped.
				if (dataOut == null) {
					return;
				}

				Object object = dataOut.getDataObject();
				IMAGE image = null;

				if (object instanceof IMAGE[]) {
					image = ((IMAGE[]) object)[0];
				} else if (object instanceof IMAGE) {
					image = (IMAGE) object;
				}
				getAcopVideo().updateValue(image,
						new LinkData(browserLink.getFullDeviceName(), dataOut.dTimestamp,
								dataOut.sysDataStamp, dataOut.usrDataStamp));
				trendHandle = -1;
				trendData = new double[2][0];
			} else if (TABLE_TAG.equals(String.valueOf(obj))) {
				// nothing to draw here, the table displays its own data
			}

			// A negative duration hides the request label; otherwise it shows the request time and
			// how long the call took.
			if (callDuration > -1) {
				getRequestTimeLabel().setVisible(true);
				getRequestTimeLabel().setText(
						"Last request: " + Utilities.formatTime(new Date(lastRequestTime)) + " ("
								+ callDuration + " ms)");
			} else {
				getRequestTimeLabel().setVisible(false);
			}

		});
	}

	/**
	 * Exports what the current draw mode shows through the printer. Widget and engine state is
	 * read first on the calling thread; the formatting then runs on the engine executor, following
	 * the same rules as displayData.
	 */
	void dataToFile(TDataType dataOut, final Printer printer) {

		final String context = getEngine().getSelectedContext();
		final String server = getEngine().getSelectedServer();
		final String device = getEngine().getSelectedDevice();
		final String property = getEngine().getSelectedProperty();
		final Object obj = getDrawModeCombo().getSelectedItem();

		final boolean intTypeEnabled = getIntTypeCombo().isEnabled();
		final IntType intType = (IntType) getIntTypeCombo().getSelectedItem();
		final String dataType = getEngine().getSelectedDataType();
		final String[] devices = getEngine().getDevices();

		final TPropertyQuery propertyInfo = getEngine().getPropertyInfo();

		getEngine().getExecutor().execute(() -> {

			// Code 0 is passed, so the bit-0x4000 handling has no effect here.
			DevicesData dd = getDevicesData(0, context, server, device, property, devices);
			if (dd == null) {
				printer.printString("Data could not be decoded.");
				return;
			}

			if (obj instanceof AcopDisplayMode) {

				if (dataOut == null || dataOut.dArrayLength <= 0) {
					printer.printString("Error decoding data.");
				} else {

					boolean displayAsMCA = (propertyInfo.prpArrayType & 16) == 16;

					if (propertyInfo.isHistoryProperty()) {
						displayAsMCA = false;
					}

					if (server.equalsIgnoreCase("HISTORY")) {
						displayAsMCA = false;
					}

					if (dd.device != null && dd.device.contains("*")) {
						displayAsMCA = false;
					}

					if (dataOut.getFormat() == 56) {
						displayAsMCA = false;
					}

					if (displayAsMCA && property.equalsIgnoreCase(propertyInfo.prpName)) {
						dataOut.setArrayElementNames(dd.devs);
					}

					if (intTypeEnabled) {
						long[] d = new long[dataOut.getCompletionLength()];
						dataOut.getData(d);
						String fmt = dataType == null ? "NULL" : dataType;
						int code = TFormat.getFormatCode(fmt);
						int size = 8;
						if (code == 2) {
							size = 8;
						} else if (code == 1) {
							size = 16;
						} else if (code == 3) {
							size = 32;
						} else if (code == 6) {
							size = 64;
						}
						printer.printString(intType.transform(d, size, displayAsMCA ? dd.devs : null));

					} else {
						dataOut.setArrayDelimiter("\n");
						String s = dataOut.toString();
						StringTokenizer token = new StringTokenizer(s, "\n", true);
						ArrayList<String> list = new ArrayList<String>();
						while (token.hasMoreTokens()) {
							String str = token.nextToken().trim();
							if (str.isEmpty()) {
								continue;
							}
							list.add(str);
						}
						String[] d = list.toArray(new String[list.size()]);
						if (dataOut.getFormat() == 7 && d.length > 0) {
							// special treatment for structures

							String startTag = d[0].split("->")[0];
							int structure = 0;
							StringBuilder db = new StringBuilder(d.length * 100);
							for (int i = 0; i < d.length; i++) {
								for (; i < d.length; i++) {
									db.append('[').append(structure).append("][]").append(d[i])
											.append('\n');
									if (i + 1 == d.length) {
										break;
									}
									if (d[i + 1].split("->")[0].equals(startTag)) {
										break;
									}
								}
								structure++;
							}
							s = db.toString();
							s = s.replace("->", " ");
							s = s.replace("][][", " -> ");
							printer.printString(s);
						} else {
							printer.printString(dataOut.toString());
						}
					}
				}
			} else if (IMAGE_TAG.equals(String.valueOf(obj))) {
				if (dataOut == null) {
					return;
				}

				Object object = dataOut.getDataObject();
				IMAGE image = null;

				if (object instanceof IMAGE[]) {
					image = ((IMAGE[]) object)[0];
				} else if (object instanceof IMAGE) {
					image = (IMAGE) object;
				}
				printer.printImage(image);
			} else if (TABLE_TAG.equals(String.valueOf(obj))) {
				table.dataToFile(printer);
			} else if (TREND_TAG.equals(String.valueOf(obj))) {
				// Trend export writes time, then value, on each line, separated by a semicolon,
				// such as 1.5;42.0 for value 42 at 1.5 s.
				if (trendData != null) {

					double[][] data;
					// The buffer is read once, so a new buffer that polling puts in place cannot
					// change it in the middle of the copy.
					synchronized (getAcopChart()) {
						double[][] trend = trendData;
						data = new double[2][trend[0].length];
						System.arraycopy(trend[0], 0, data[0], 0, data[0].length);
						System.arraycopy(trend[1], 0, data[1], 0, data[1].length);
					}
					StringBuilder sb = new StringBuilder(data[0].length * 20 + 20);
					sb.append("Time;Value\n");
					for (int i = 0; i < data[0].length; i++) {
						sb.append(data[1][i])
								.append(';').append(data[0][i]).append('\n');
					}

					printer.printString(sb.toString());
				}
			}

		});

	}

	/**
	 * Puts device, property and timestamp in the chart caption, and moves the plot frame down for
	 * a two-line caption or when extra stamps are shown.
	 */
	private void setCaption(TDataType dataOut, TLink browserLink, TPropertyQuery propertyInfo) {

		long dts = dataOut.dTimestamp;
		int userStamp = dataOut.getUserDataStamp();
		int systemStamp = dataOut.getSystemDataStamp();

		// Width available for one caption line: the chart width less the frame width and both
		// frame offsets.
		int width = getAcopChart().getWidth() - getAcopChart().getFrameWidth()
				- getAcopChart().getFrameLeftOffset() - getAcopChart().getFrameRightOffset();
		String name = browserLink.getFullDeviceName() + " " + propertyInfo.prpName;
		String caption = createCaption(name, dts, userStamp, systemStamp, width);

		if (getEngine().isShowExtraTimestamp() || caption.indexOf('\n') >= 0) {
			getAcopChart().setFrameTopOffset(10);
		} else {
			getAcopChart().setFrameTopOffset(-10);
		}
		getAcopChart().setCaption(caption);
	}

	/**
	 * Captions the video with the link name and stamps, 20 pixels narrower than the video; without
	 * data it shows No Data and hides the delta label.
	 */
	private void setImageCaption(LinkData data) {

		if (data == null) {
			getAcopVideoTimestampLabel().setText("No Data");
			getDeltaTimeLabel().setVisible(false);
			return;
		}

		long dts = data.getTimestamp();
		int systemStamp = data.getSystemstamp();
		String caption = createCaption(data.getLinkName(), dts, data.getUserstamp(), systemStamp,
				getAcopVideo().getWidth() - 20);

		getAcopVideoTimestampLabel().setText(caption);
	}

	/**
	 * Builds the caption text and updates the delta label. The timestamp is time-only for today's
	 * date and full otherwise, and if name plus timestamp would exceed width, the timestamp goes
	 * to its own line.
	 */
	private String createCaption(String linkname, long dts, int userStamp, int systemStamp, int width) {
		StringBuilder caption = new StringBuilder();
		caption.append(linkname);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dts);
		Calendar today = Calendar.getInstance();

		String timestamp;
		if ((c.get(Calendar.YEAR) == today.get(Calendar.YEAR))
				&& (c.get(Calendar.MONTH) == today.get(Calendar.MONTH))
				&& (c.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH))) {
			timestamp = format.format(new Date(dts));
		} else {
			timestamp = formatDay.format(new Date(dts));
		}

		FontMetrics fm = getAcopChart().getFontMetrics(getAcopChart().getFont());
		int length = fm.stringWidth(caption.toString());
		int timestampLength = fm.stringWidth(" @ " + timestamp);

		if (length + timestampLength > width) {
			caption.append("\ntime stamp: ").append(timestamp);
		} else {
			caption.append(" @ ").append(timestamp);
		}

		// Extra stamps go on a new line when the first line has room to spare; when it exactly
		// fits or overflows, they follow after a comma.
		if (getEngine().isShowExtraTimestamp()) {
			if (length + timestampLength < width) {
				caption.append('\n');
			} else {
				caption.append(", ");
			}
			caption.append("system stamp: ").append(systemStamp);
			caption.append(", user stamp: ").append(userStamp);
		}

		// While polling, after a first sample, the label shows the differences to the previous
		// caption: timestamps 10000 and 10500 ms with stamps 7 and 9 give t=0.500 s and 2 cycles,
		// padded to three characters. The request-time label is hidden meanwhile.
		long deltaT = dts - previousTimestamp;
		int deltaS = systemStamp - previousSystemStamp;

		if (getEngine().isPollingProperty() && previousTimestamp > 0) {
			getDeltaTimeLabel().setVisible(true);
			getRequestTimeLabel().setVisible(false);
			getDeltaTimeLabel().setText(
					"t=" + numberFormat.format(deltaT / 1000.0) + " s, "
							+ String.format("%3d", deltaS) + " cycles");
		} else {
			getDeltaTimeLabel().setVisible(false);
		}

		// Stored on every call, so the next caption, chart or video, measures against this one.
		previousTimestamp = dts;
		previousSystemStamp = systemStamp;

		return caption.toString();
	}

	/**
	 * Splits a flat float or double matrix into rows of rowSize elements for separate curves; six
	 * values with rowSize 3 give two rows of three. Any other type yields null.
	 */
	private Object[] transformMatrixToRows(Object data, int rowSize) {
		if (data instanceof float[]) {
			float[] f = (float[]) data;
			int numRows = (int) (f.length / rowSize + .5);
			Object[] ret = new Object[numRows];
			for (int j = 0; j < numRows; j++) {
				float[] a = new float[rowSize];
				for (int i = 0; i < rowSize; i++) {
					a[i] = f[j * rowSize + i];
				}
				ret[j] = a;
			}
			return ret;
		}
		if (data instanceof double[]) {
			double[] d = (double[]) data;
			int numRows = (int) (d.length / rowSize + .5);
			Object[] ret = new Object[numRows];
			for (int j = 0; j < numRows; j++) {
				double[] a = new double[rowSize];
				for (int i = 0; i < rowSize; i++) {
					a[i] = d[j * rowSize + i];
				}
				ret[j] = a;
			}
			return ret;
		}
		return null;
	}

	/**
	 * Returns a new buffer with the sample added and never changes trendData itself; the caller
	 * stores the result.
	 */
	protected double[][] appendToBuffer(double val, long timestamp) {

		double[][] data = null;
		// Holding the chart's monitor keeps this copy and the export copy in dataToFile from
		// running at the same time.
		synchronized (getAcopChart()) {
			try {
				double tineTime = timestamp / 1000.0;
				// Above 500 samples the oldest is dropped: at 501 the new buffer still has 501
				// entries, shifted by one.
				if (trendData[0].length > BUFFER_LIMIT) {
					data = new double[2][trendData[0].length];
					System.arraycopy(trendData[0], 1, data[0], 0, trendData[0].length - 1);
					System.arraycopy(trendData[1], 1, data[1], 0, trendData[1].length - 1);
					data[0][data[0].length - 1] = val;
					data[1][data[0].length - 1] = tineTime;
				} else if (trendData[0].length == 0) {
					data = new double[][] { { val, val }, { tineTime, tineTime } };
				} else {
					data = new double[2][trendData[0].length + 1];
					System.arraycopy(trendData[0], 0, data[0], 0, trendData[0].length);
					System.arraycopy(trendData[1], 0, data[1], 0, trendData[1].length);
					data[0][data[0].length - 1] = val;
					data[1][data[0].length - 1] = tineTime;
				}
				return data;
			} catch (Exception e) {
				getEngine().reportException(e);
				return new double[2][0];
			}
		}

	}

	private JLabel getDrawModeText() {
		if (drawModeText == null) {
			drawModeText = new JLabel();
			drawModeText.setText("Draw Mode");
			drawModeText.setFont(drawModeText.getFont().deriveFont(Font.PLAIN));
		}
		return drawModeText;
	}

	/**
	 * This method initializes readButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getReadButton() {
		// Read commits any open structure cell edit so the typed value is included, passes the
		// built structure to the engine, and then reads the table, draws an image header, or reads
		// the property.
		if (readButton == null) {
			readButton = new JButton();
			readButton.setText("Read");
			readButton.addActionListener(e -> {

				TableCellEditor editor = getStructureInputTable().getCellEditor();
				if (editor != null) {
					editor.stopCellEditing();
				}

				getEngine().setStructureInput(structureInputModel.constructStructure());
				if (TABLE_TAG.equals(getEngine().getSelectedDrawMode())) {
					getTable().read();
				} else {
					// In image-header mode, the header of the last video image is drawn instead of
					// a new read.
					if (!updateImageHeader()) {
						getEngine().readProperty();
					}
				}
			});
		}
		return readButton;
	}

	/**
	 * True means the header path applies, even if no image is available to draw yet.
	 */
	private boolean updateImageHeader() {
		if (isImageHeaderReading()) {
			IMAGE image = getAcopVideo().getImageDisplayer().getIMAGE();
			if (image != null) {
				getAcopChart().draw(Utilities.frameHeaderToString(image.getFrameHeader()));
			}
			return true;
		}
		return false;
	}

	/**
	 * Text-box mode on either image data type shows the frame header as text instead of the
	 * picture.
	 */
	private boolean isImageHeaderReading() {
		return getDrawModeCombo().getSelectedItem() == AcopDisplayMode.Textbox
				&& (TFormat.toString((short) 59).equals(getEngine().getSelectedDataType()) || TFormat
						.toString((short) 55).equals(getEngine().getSelectedDataType()));
	}

	/**
	 * This method initializes pollButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getPollButton() {
		// Toggles polling. Trend needs a single-value property; otherwise a notice appears and the
		// combo falls back to the first display mode. Table, video and image-header views poll
		// through the video variant, and the chart path prints any non-zero start code.
		if (pollButton == null) {
			pollButton = new JButton();
			pollButton.setText("Poll");
			pollButton.addActionListener(e -> {
				if (getEngine().isPollingProperty()) {
					getEngine().setPollingProperty(false);
				} else {
					if (engine.getDataSize() != 1
							&& getDrawModeCombo().getSelectedItem().equals(TREND_TAG)) {
						JOptionPane.showMessageDialog(this,
								"Trend is only available on single size properties.",
								"Trend unavailable", JOptionPane.INFORMATION_MESSAGE);
						getDrawModeCombo().setSelectedIndex(0);
					} else {
						if (getTable().isShowing() || getAcopVideoPanel().isShowing()
								|| isImageHeaderReading()) {
							getEngine().setPollingPropertyVideo(true);
						} else {
							int cc = getEngine().setPollingProperty(true);
							if (cc != 0) {
								getAcopChart().printText(TErrorList.toString(cc));
							}
						}
					}
				}
			});
		}
		return pollButton;
	}

	/**
	 * This method initializes drawModeCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox<Object> getDrawModeCombo() {
		if (drawModeCombo == null) {
			// Combo entries are all AcopDisplayMode constants followed by the Table, Trend and
			// Image tags, so with N constants the Image tag sits at index N+2.
			Object[] values = new Object[AcopDisplayMode.values().length + 3];
			System.arraycopy(AcopDisplayMode.values(), 0, values, 0, values.length - 3);
			values[values.length - 3] = TABLE_TAG;
			values[values.length - 2] = TREND_TAG;
			values[values.length - 1] = IMAGE_TAG;
			drawModeCombo = new JComboBox<Object>(values);
			drawModeCombo.setLightWeightPopupEnabled(false);
			// On a selection the engine stores the entry, the matching view is shown and the
			// current data redrawn unforced. Choosing Trend for a multi-value property shows a
			// notice and selects index 0, which fires this listener again.
			drawModeCombo.addItemListener(selected(e -> {
				Object obj = getDrawModeCombo().getSelectedItem();
				engine.setSelectedDrawMode(obj);
				if (obj instanceof AcopDisplayMode) {
					getAcopChart().setDisplayMode(((AcopDisplayMode) obj).ordinal());
					getAcopVideoPanel().setVisible(false);
					getTable().setVisible(false);
					getAcopChart().setVisible(true);
				} else if (TREND_TAG.equals(String.valueOf(obj))) {
					if (engine.getDataSize() != 1) {
						JOptionPane.showMessageDialog(this,
								"Trend is only available on single size properties.",
								"Trend unavailable", JOptionPane.INFORMATION_MESSAGE);
						getDrawModeCombo().setSelectedIndex(0);
						return;
					} else {
						getAcopChart().setDisplayMode(AcopDisplayMode.PolyLineDots.ordinal());
						getAcopVideoPanel().setVisible(false);
						getAcopChart().setVisible(true);
					}
					getTable().setVisible(false);
				} else if (IMAGE_TAG.equals(String.valueOf(obj))) {
					getAcopVideoPanel().setVisible(true);
					getAcopChart().setVisible(false);
					getTable().setVisible(false);
				} else if (TABLE_TAG.equals(String.valueOf(obj))) {
					getTable().setVisible(true);
					getAcopVideoPanel().setVisible(false);
					getAcopChart().setVisible(false);
				}

				displayDataForSelectedProperty(getEngine().getLastLinkStatus(), false);
			}));
		}

		return drawModeCombo;
	}

	/**
	 * Any new int type triggers an unforced redraw; the combo starts disabled until checkIntType
	 * enables it.
	 */
	private JComboBox<IntType> getIntTypeCombo() {
		if (intTypeCombo == null) {
			intTypeCombo = new JComboBox<IntType>(IntType.values());
			intTypeCombo.setLightWeightPopupEnabled(false);
			intTypeCombo.addItemListener(selected(e -> displayDataForSelectedProperty(getEngine()
					.getLastLinkStatus(), false)));
			intTypeCombo.setEnabled(false);
		}
		return intTypeCombo;
	}

	/**
	 * Each option box forwards its state to the engine, which echoes it back through the matching
	 * listener in getEngine.
	 */
	private JCheckBox getAutoscaleCheckBox() {
		if (autoscaleCheckBox == null) {
			autoscaleCheckBox = new JCheckBox();
			autoscaleCheckBox.setText("Autoscale");
			autoscaleCheckBox.addItemListener(stateChanged(getEngine()::setAutoScale));
		}
		return autoscaleCheckBox;
	}

	private JCheckBox getLogScaleCheckBox() {
		if (logScaleCheckBox == null) {
			logScaleCheckBox = new JCheckBox();
			logScaleCheckBox.setText("Log Scale");
			logScaleCheckBox.addItemListener(stateChanged(getEngine()::setLogSelected));
		}
		return logScaleCheckBox;
	}

	/**
	 * This method initializes historyCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getHistoryCheckBox() {
		if (historyCheckBox == null) {
			historyCheckBox = new JCheckBox();
			historyCheckBox.setText("History");
			historyCheckBox.addItemListener(stateChanged(getEngine()::setHistorySelected));
		}
		return historyCheckBox;
	}

	private JCheckBox getDecorationsCheckBox() {
		if (decorationsCheckBox == null) {
			decorationsCheckBox = new JCheckBox();
			decorationsCheckBox.setText("Suggest Decorations");
			// The box starts from the engine's stored value before its listener is attached, so
			// the initial state is not sent back.
			decorationsCheckBox.setSelected(getEngine().isDecorationsSelected());
			decorationsCheckBox.addItemListener(stateChanged(getEngine()::setDecorationsSelected));
		}
		return decorationsCheckBox;
	}

	private JCheckBox getSuggestDrawModeCheckBox() {
		if (suggestDrawModeCheckBox == null) {
			suggestDrawModeCheckBox = new JCheckBox();
			suggestDrawModeCheckBox.setText("Suggest Draw Mode");
			suggestDrawModeCheckBox.setSelected(getEngine().isSuggestDrawModeSelected());
			suggestDrawModeCheckBox.addItemListener(stateChanged(getEngine()::setSuggestDrawModeSelected));
		}
		return suggestDrawModeCheckBox;
	}

	/**
	 * Overlap starts selected but disabled; the propertyQuery listener enables it for matrix
	 * properties. Every item event, select or deselect, redraws.
	 */
	private JCheckBox getMatrixCheckBox() {
		if (matrixCheckBox == null) {
			matrixCheckBox = new JCheckBox();
			matrixCheckBox.setText("Overlap");
			matrixCheckBox.setToolTipText("Break Matrix-Type properties into traces of different colors and draw them overlapped");
			matrixCheckBox.setSelected(true);
			matrixCheckBox.setEnabled(false);
			matrixCheckBox.addItemListener(e -> displayDataForSelectedProperty(getEngine().getLastLinkStatus(), false));
		}
		return matrixCheckBox;
	}

	private JCheckBox getInputPanelCheckBox() {
		if (inputPanelCheckBox == null) {
			inputPanelCheckBox = new JCheckBox();
			inputPanelCheckBox.setText("Input Pane");
			inputPanelCheckBox.addItemListener(stateChanged(getEngine()::setInputSelected));
		}
		return inputPanelCheckBox;
	}

	/**
	 * Changes go to the engine, whose writeAccess listener syncs this box and the read-button
	 * text.
	 */
	private JCheckBox getWriteAccessCheckBox() {
		if (writeAccessCheckBox == null) {
			writeAccessCheckBox = new JCheckBox();
			if (compactMode) {
				writeAccessCheckBox.setText("Write");
			} else {
				writeAccessCheckBox.setText("Write Access");
			}
			writeAccessCheckBox.addItemListener(stateChanged(getEngine()::setWriteAccess));
		}
		return writeAccessCheckBox;
	}

	/**
	 * Every caret move sends the whole text to the engine; the inputText listener rewrites the
	 * area only when the engine's text differs.
	 */
	private JEditorPane getInputPanelText() {
		if (inputPanelText == null) {
			inputPanelText = new JEditorPane();
			inputPanelText.setToolTipText("<html><b>Enter input data</b><br/><br/>"
						+ "Timestamps can be entered in one of the following ways: <br/>"
						+ "timestamp -- <i>the timestamp in utc seconds</i><br/>"
						+ "time: now -- <i>current time as utc seconds</i><br/>"
						+ "time: -5d 6h 15 min 35 s -- <i>now plus or minus the given time</i><br/>"
						+ "time: 7:45:22.123 -- <i>today at 7:45:22 123 ms am</i><br/>"
						+ "time: 15 Jul 14:22 -- <i>this year July 15th 2:22 pm</i><br/>"
						+ "time: 15.7.2010 14:22 -- <i>July 15th 2010 2:22 pm</i><br/>"
						+ "time: 15072011 14:22 -- <i>July 15th 2011 2:22 pm</i><br/>"
						+ "Other combinations are also possible, such as time first, date later etc.</html>");

			inputPanelText.addCaretListener(e -> getEngine().setInputText(inputPanelText.getText()));
			if (compactMode) {
				inputPanelText.setMinimumSize(new Dimension(150, 0));
			} else {
				inputPanelText.setMinimumSize(new Dimension(60, 0));
			}
		}
		return inputPanelText;
	}

	/**
	 * Tag selector, field table and copy button stacked vertically, shown in place of the text
	 * area for structure input formats.
	 */
	private JPanel getStructureInputPanel() {
		if (structureInputPanel == null) {
			structureInputPanel = new JPanel(new GridBagLayout());
			JScrollPane structureScroll = new JScrollPane(getStructureInputTable());
			structureInputPanel.add(getStructureInputTagCombo(), gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, 0, 0, 3, 0));
			structureInputPanel.add(structureScroll, gbc(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, 0, 0, 3, 0));
			structureInputPanel.add(getCopyStructureButton(), gbc(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE));
		}
		return structureInputPanel;
	}

	/**
	 * Fills the structure table from the last read value if it is a structure with the tag
	 * selected in the combo; otherwise, or when the value text is empty, a warning asks for a
	 * valid read.
	 */
	private JButton getCopyStructureButton() {
		if (copyStructureButton == null) {
			copyStructureButton = new JButton("Read Contents From Property");
			copyStructureButton.addActionListener(e -> {
				TDataType dout = getEngine().getDataOut();
				if (dout != null && TFormat.isStructFormat(dout.dFormat)
						&& dout.dTag.equals(getStructureInputTagCombo().getSelectedItem())) {
					String struct = dout.toString().trim();
					if (!struct.isEmpty()) {
						String[] fields = struct.split("\n");
						Map<String, String> map = new HashMap<String, String>();
						for (String f : fields) {
							// Only lines of the form [name]->value count, split at every ->, and
							// exactly two parts are needed; [x] -> 5 gives key x and value 5. The
							// first repeated name ends the scan, so only the first record of an
							// array is copied.
							if (f.charAt(0) == '[') {
								String[] pair = f.split("->", -1);
								if (pair.length == 2) {
									pair[0] = pair[0].trim();
									pair[1] = pair[1].trim();
									String key = pair[0].substring(1, pair[0].length() - 1);
									if (map.containsKey(key)) {
										break;
									}
									map.put(key, pair[1]);
								}
							}
						}
						structureInputModel.setData(map);
						return;
					}
				}
				JOptionPane
						.showMessageDialog(this, "Please read a valid structure from the server",
								"Invalid Structure", JOptionPane.WARNING_MESSAGE);
			});
		}
		return copyStructureButton;
	}

	private JComboBox<String> getStructureInputTagCombo() {
		if (structureInputTagCombo == null) {
			structureInputTagCombo = new JComboBox<String>(new AcopComboBoxModel(
					String.class));
			// A selected tag is registered on the engine executor, and the resulting layout is set
			// on the Swing thread.
			structureInputTagCombo.addItemListener(sel(tag -> getEngine().getExecutor().execute(
					() -> {
						TStructDescription description = getEngine().registerStructure(tag);
						SwingUtilities.invokeLater(() -> structureInputModel
								.setStructure(description));
					})));
		}
		return structureInputTagCombo;
	}

	/**
	 * Also creates the shared table model; getContentPanel reaches this through getInputPanel
	 * during initialize, before any engine event uses the model.
	 */
	private JTable getStructureInputTable() {
		if (structureInputTable == null) {

			structureInputModel = new StructureInputModel();

			structureInputTable = new JTable(structureInputModel) {

				private static final long serialVersionUID = -3585942539008620983L;

				@Override
				public TableCellEditor getCellEditor(int row, int column) {
					// Value cells get an editor by field format: strings a plain editor, numbers a
					// Double or Long field backed by the number documents set below, and other
					// formats the table default.
					if (column == 1) {
						short format = structureInputModel.description.getField(row).getFormat();
						if (TFormat.isSimpleString(format)) {
							return getDefaultEditor(String.class);
						} else if (TFormat.isNumberFormat(format)) {
							// floating point formats get a double editor, all others a long editor
							if (5 == format || 0 == format) {
								return getDefaultEditor(Double.class);
							}
							return getDefaultEditor(Long.class);
						}
					}
					return super.getCellEditor(row, column);
				}
			};
			structureInputTable.setDefaultEditor(Double.class, new DefaultCellEditor(new JTextField(
					new DoubleDocument(), "", 0)));
			structureInputTable.setDefaultEditor(Long.class,
					new DefaultCellEditor(new JTextField(new LongDocument(), "", 0)));

			structureInputTable.getTableHeader().setReorderingAllowed(false);
			structureInputTable.setRowSelectionAllowed(false);
			if (compactMode) {
				structureInputTable.setMinimumSize(new Dimension(150, 0));
			} else {
				structureInputTable.setMinimumSize(new Dimension(60, 0));
			}
			// Field names get a grey background and values white; each cell's tooltip shows its
			// full text.
			structureInputTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				private Color GRAY = new Color(230, 230, 230);

				@Override
				public Component getTableCellRendererComponent(JTable table, Object value,
						boolean isSelected, boolean hasFocus, int row, int column) {
					JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
							isSelected, hasFocus, row, column);
					label.setToolTipText(String.valueOf(value));
					if (column == 0) {
						label.setBackground(GRAY);
					} else {
						label.setBackground(Color.WHITE);
					}
					return label;
				}
			});
		}
		return structureInputTable;
	}

	/**
	 * Delta and request-time labels share one cell; createCaption hides the request label whenever
	 * it shows the delta.
	 */
	private JPanel createStatusBarPanel() {

		JPanel statusBarPanel = new JPanel(new GridBagLayout());

		statusBarPanel.add(getStatusBarLabel(),
				gbc(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 1, 5, 1, 5));

		statusBarPanel.add(getDeltaTimeLabel(),
				gbc(1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 1, 5, 1, 5));

		statusBarPanel.add(getRequestTimeLabel(),
				gbc(1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, 1, 5, 1, 5));

		getDeltaTimeLabel().setVisible(false);

		statusBarPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

		return statusBarPanel;
	}

	/**
	 * This method initializes statusBarLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getStatusBarLabel() {
		// The text is filled from the engine right away.
		if (statusBarLabel == null) {
			statusBarLabel = new JLabel("Settings:");
			updateStatusBarLabel();
		}
		return statusBarLabel;
	}

	private JLabel getDeltaTimeLabel() {
		if (deltaTimeLabel == null) {
			deltaTimeLabel = new JLabel(IconHelper.createIcon("resources/delta.png"));
			deltaTimeLabel.setIconTextGap(0);
		}

		return deltaTimeLabel;
	}

	private JLabel getRequestTimeLabel() {
		if (requestTimeLabel == null) {
			requestTimeLabel = new JLabel();
		}
		return requestTimeLabel;
	}

	/**
	 * Lists the transfer and monitor modes and the enabled query options. Unless the last option
	 * is set, the last two characters are cut: "Settings: A, B | Suppress Query Properties, " ends
	 * at Properties, and with no option the text ends "Settings: A, B ".
	 */
	private void updateStatusBarLabel() {
		String transferMode = getEngine().getAppendMode().toString();
		String monitorMode = getEngine().getMonitorModeAsString();
		StringBuilder sb = new StringBuilder(150);
		sb.append("Settings: ").append(transferMode).append(", ").append(monitorMode).append(" | ");
		if (getEngine().isSuppressQueryProperties()) {
			sb.append("Suppress Query Properties, ");
		}
		if (getEngine().isPropertyQueryPrecedence()) {
			sb.append("Property Query Precedence, ");
		}
		if (getEngine().isDeviceQueryPrecedence()) {
			sb.append("Device Query Precedence");
		} else {
			String s = sb.substring(0, sb.length() - 2);
			sb = new StringBuilder(s);
		}

		getStatusBarLabel().setText(sb.toString());
	}

	/**
	 * Names the read button after what a press will do, from the data size, trimmed input text,
	 * write access and input pane state. Input pane on, write access on, data size 0 and input
	 * type NULL give Execute; with text and another type, Write.
	 */
	private void setUpButton() {
		int dataSize = getEngine().getDataSize();
		String inputText = getEngine().getInputText();
		if (inputText == null) {
			inputText = "";
		}
		inputText = inputText.trim();
		boolean write = getEngine().isWriteAccess();
		boolean inputSelected = getEngine().isInputSelected();
		String inputDataType = getEngine().getSelectedInputDataType();

		String text = null;
		String tooltip = null;
		if (inputSelected && write) {
			if (dataSize == 0) {
				if (inputDataType == null || inputDataType.equalsIgnoreCase("NULL")
						|| inputText.isEmpty()) {
					text = "Execute";
					tooltip = "Execute command";
				} else {
					text = "Write";
					tooltip = "Write the value";
				}
			} else {
				text = "Write & Read";
				tooltip = "Write the value and read the new value";
			}
		} else {
			// Without write access, the input pane decides between plain reads and reads with
			// input; a zero data size with nothing to send gets the ??? label.
			if (inputSelected) {
				if (inputText.isEmpty()) {
					if (dataSize == 0) {
						text = "???";
						tooltip = "You are trying to do something, which does not make sense";
					} else {
						text = "Read";
						tooltip = "Read the current value";
					}
				} else {
					if (dataSize == 0) {
						text = "Input";
						tooltip = "Input the value";
					} else {
						text = "Read With Input";
						tooltip = "Read the value by providing some input";
					}
				}
			} else {
				if (dataSize == 0) {
					text = "???";
					tooltip = "You are trying to do something, which does not make sense";
				} else {
					text = "Read";
					tooltip = "Read the Value";
				}
			}
		}

		getReadButton().setText(text);
		getReadButton().setToolTipText(tooltip);
	}
}
