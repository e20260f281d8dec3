package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.RunnerHelper;

import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Kino control panel offering buttons for playing the stored data points in a trendchart
 *
 */
public class KinoControlPanel extends JPanel implements PropertyChangeListener {

	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Panels holding the kino buttons and the point index controls
	 */
	protected JPanel topPanel, bottomPanel;

	/**
	 * Start and Stop kino buttons
	 */
	private JButton startKinoButton, stopKinoButton;

	/**
	 * Slider to scroll data points
	 */
	private JSlider slider;
	/**
	 * Spinner to display jump to data points
	 */
	private JSpinner numberField;
	/**
	 * Spinner model of number field
	 */
	private SpinnerNumberModel spinnerModel;

	/**
	 * Label with total number of data points in chart
	 */
	private JLabel numberOfPointsLabel;
	/**
	 * Channel which will be observed
	 */
	private ScatterChannel channel;

	/**
	 * Creates panel and opens frame, for testing purposes
	 * @param args not used
	 */
	public static void main(String[] args) {
		KinoControlPanel p = new KinoControlPanel();
		RunnerHelper.runComponent(p, 300, 300);
	}

	/**
	 * Is in kino mode
	 */
	private boolean kino = false;

	/**
	 * Timer used to update slider position
	 */
	private Timer timer;
	/**
	 * Kino timer period
	 */
	private int period = 500;

	/**
	 * Component is initialized and can display
	 */
	private boolean initialized = false;

	/**
	 * Command name for saving a reference
	 */
	public static final String SAVE_REF_CMD = "saveReference";

	/**
	 * Creates empty panel
	 */
	public KinoControlPanel() {
		initialize();
		// Each tick moves the slider one point forward and wraps from the last point back to the
		// first. The interval is read from period once, here.
		timer = new Timer(period, e->{
				if (slider.getValue()==slider.getMaximum()) {
					slider.setValue(slider.getMinimum());
				} else {
					slider.setValue(slider.getValue()+1);
				}
		});
	}
	/**
	 * Returns if panel is in kino mode
	 * @return is in kino mode
	 */
	public boolean isKino() {
		return kino;
	}
	/**
	 * Starts or stops kino mode
	 * @param kino kino mode
	 */
	public void setKino(boolean kino) {
		// Returning early keeps the timer from being restarted and a property change from firing
		// when nothing changed.
		if (this.kino==kino) return;
		this.kino = kino;
		startKinoButton.setEnabled(!kino);
		stopKinoButton.setEnabled(kino);
		if (kino) {
			timer.start();
		} else {
			timer.stop();
		}
		// The early return guarantees a change, so the old value is always the inverse of the new
		// one.
		firePropertyChange("kino", !kino, kino);
	}

	/**
	 * Creates GUI components of the panel
	 */
	private void initialize() {
		setLayout(new GridBagLayout());

		startKinoButton = new JButton("Start Movie");
		startKinoButton.addActionListener(e->setKino(true));
		startKinoButton.setToolTipText("Start Movie");
		startKinoButton.setEnabled(!kino);

		stopKinoButton = new JButton("Stop Movie");
		stopKinoButton.addActionListener(e->setKino(false));
		stopKinoButton.setToolTipText("Stop Movie");
		stopKinoButton.setEnabled(kino);

		topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,4,4));
		topPanel.add(startKinoButton);
		topPanel.add(stopKinoButton);
		add(topPanel, Utilities.gbc(0,0, 1,1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH));

		slider=new JSlider();
		slider.setMinimum(0);
		slider.setValue(1);
		slider.setMaximum(100);
		slider.setMajorTickSpacing(50);
		slider.setMinorTickSpacing(10);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		slider.setSnapToTicks(false);
		// The slider only drives the spinner; the spinner's listener is the single place that
		// writes to the channel (timer, then slider, then spinner, then channel).
		slider.addChangeListener(e -> {
			numberField.setValue(slider.getValue());
		});
		slider.setToolTipText("Index of the Trend Chart Point");


		spinnerModel =  new SpinnerNumberModel(1,1,100,1);
		numberField=new JSpinner(spinnerModel);
		numberField.addChangeListener(e -> {
			// Changes are dropped while adjustComponents runs (initialized false), without a
			// channel, or with empty data. The spinner counts from 1 and the channel index from 0.
			if (initialized && channel!=null && spinnerModel.getNumber().intValue()>0 && channel.getTineData()[0].length>0  ) {
				channel.setSelectedIndex(spinnerModel.getNumber().intValue()-1);
			}
		});
		Utilities.setFixedSize(numberField, new Dimension(70, 21));
		numberField.setToolTipText("Index of the Trend Chart Point");

		numberOfPointsLabel = new JLabel("1");
		Utilities.setFixedSize(numberOfPointsLabel, new Dimension(40, 21));

		bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(numberField, Utilities.gbc(0,1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 4, 2, 2));
		bottomPanel.add(numberOfPointsLabel, Utilities.gbc(1,1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2));

		add(bottomPanel, Utilities.gbc(0,1, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, 2, 4, 2, 4));

		add(slider, Utilities.gbc(0,2, 1, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, 2, 4, 2, 4));

	}

	/**
	 * Sets channel to display owned by this panel
	 * @param c channel to display
	 */
	public void setChannel(ScatterChannel c) {
		// This stays false for a null channel, so spinner changes never reach a channel.
		initialized = false;
		if (channel!=null) {
			// Kino is stopped before detaching so the timer no longer drives the old channel.
			setKino(false);
			channel.removePropertyChangeListener("selectedIndex", this);
			channel.removePropertyChangeListener("tineData", this);
		}
		ScatterChannel oldChannel = channel;
		channel = c;
		if (c!=null) {
			channel.addPropertyChangeListener("selectedIndex", this);
			channel.addPropertyChangeListener("tineData", this);
			adjustComponents(c.getTineData()[0].length);
			setEnabled(true);
		} else {
			numberOfPointsLabel.setText("1");
			setEnabled(false);
		}
		firePropertyChange("channel", oldChannel, channel);
	}

	/**
	 * Adjust components so that they can display a given number of points
	 * @param n number of points in data
	 */
	private void adjustComponents(int n) {
		// The middle point is selected by default, e.g. n=10 gives index 5, shown as 6.
		adjustComponents(n,n/2);
	}

	/**
	 * Adjust components so that they can display a given number of points
	 * @param n number of points in data
	 * @param select selected point
	 */
	private void adjustComponents(int n, int select) {
		initialized = false;
		numberOfPointsLabel.setText(String.valueOf(n));
		spinnerModel.setValue(n);
		spinnerModel.setMaximum(n);
		spinnerModel.setMinimum(1);
		slider.setMaximum(n);
		slider.setMinimum(1);
		// Even n: n=10 gives a major spacing of 4; odd n: n=11 gives 5.
		if (n%2==0) {
			slider.setMajorTickSpacing(n/2-1);
		} else {
			slider.setMajorTickSpacing(n/2);
		}
		// For fewer than 10 points the minor spacing is 0.
		slider.setMinorTickSpacing(n/10);
		// This converts a 0-based index to the 1-based slider value, except at the last point.
		if (select<n) select++;
		slider.setValue(select);
		// The slider change above already put select into the spinner while initialized was false.
		// Resetting to 0 and setting select again makes the spinner fire with initialized true, so
		// the channel receives the index.
		numberField.setValue(0);
		initialized = true;
		numberField.setValue(select);
	}

	/**
	 * Returns component's main channel used to retrieve data
	 * @return main channel
	 */
	public ScatterChannel getChannel() {
		return channel;
	}

	/**
	 * Handles changes in channel selected index and data while not live
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		// This is the channel that fired the event, shadowing the field.
		ScatterChannel channel = (ScatterChannel) evt.getSource();
		boolean live = channel.isLive();
		if (!live) {
			// Components are updated on the Swing event dispatch thread.
			SwingUtilities.invokeLater(()-> {
				if ("selectedIndex".equals(propertyName)) {
					slider.setValue(channel.getSelectedIndex()+1);
				} else if ("tineData".equals(propertyName)) {
					int si = channel.getSelectedIndex();
					double[][] data = (double[][])evt.getOldValue();
					// The selection follows the same timestamp into the new data. Example: old
					// selected timestamp 105, new timestamps [100,110,120] gives i=0, so the
					// slider shows 1 and the channel gets index 0.
					if (data[0].length>si && si>=0) {
						double timestamp = data[0][si];
						data = (double[][])evt.getNewValue();
						for (int i=0; i<data[0].length-1; i++) {
							if (data[0][i]<=timestamp && data[0][i+1]>timestamp) {
								adjustComponents(channel.getTineData()[0].length,i);
								return;
							}
						}
					}
					// The middle point is used when the old index is invalid or the timestamp
					// falls outside the new intervals.
					adjustComponents(channel.getTineData()[0].length);
				}
			});
		}
	}

	/**
	 * Sets enabled components
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		slider.setEnabled(enabled);
		numberField.setEnabled(enabled);
		// Button states combine panel enablement with kino mode.
		stopKinoButton.setEnabled(enabled && this.kino);
		startKinoButton.setEnabled(enabled && !this.kino);
		numberOfPointsLabel.setEnabled(enabled);
	}
}
