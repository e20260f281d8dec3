package de.pellerio.tine.instantclient;

import static de.pellerio.tine.apps.common.util.Utilities.addToGridPanel;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import org.jdesktop.swingx.JXDatePicker;

/**
 * Modal date and time picker behind the UTC button. The picked local time comes back as a
 * "time: d.M.yyyy HH:mm:ss" line, which Utilities.parseTextWithDate turns into UTC seconds when the
 * input is sent.
 */
public class UTCEditor extends JDialog {
	private static final long serialVersionUID = 1L;

	private JXDatePicker datePicker;
	private JSpinner timeSpinner;
	private JButton nowButton;
	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Null while the dialog is open or after cancel.
	 */
	private String result;

	public UTCEditor(InstantClient owner) {
		super(owner, "Select UTC Timestamp", true);
		initialize();
		setNow();
	}

	private void initialize() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Date:"), gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
		panel.add(getDatePicker(), gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
		panel.add(new JLabel("Time:"), gbc(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 5));
		panel.add(getTimeSpinner(), gbc(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 5));
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3, 5, 5));
		addToGridPanel(buttonPanel, getNowButton(), getOkButton(), getCancelButton());
		panel.add(buttonPanel, gbc(0, 2, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, 5));
		setContentPane(panel);
		getRootPane().setDefaultButton(getOkButton());
		pack();
	}

	private JXDatePicker getDatePicker() {
		if (datePicker == null) {
			datePicker = new JXDatePicker();
			datePicker.setFormats("dd.MM.yyyy");
		}
		return datePicker;
	}

	private JSpinner getTimeSpinner() {
		if (timeSpinner == null) {
			timeSpinner = new JSpinner(new SpinnerDateModel());
			timeSpinner.setEditor(new JSpinner.DateEditor(timeSpinner, "HH:mm:ss"));
		}
		return timeSpinner;
	}

	private JButton getNowButton() {
		if (nowButton == null) {
			nowButton = new JButton("Now");
			nowButton.addActionListener(e -> setNow());
		}
		return nowButton;
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton("OK");
			okButton.addActionListener(e -> {
				result = "time: " + new SimpleDateFormat("d.M.yyyy HH:mm:ss").format(getPickedDate());
				setVisible(false);
			});
		}
		return okButton;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(e -> setVisible(false));
		}
		return cancelButton;
	}

	private void setNow() {
		Date now = new Date();
		getDatePicker().setDate(now);
		getTimeSpinner().setValue(now);
	}

	/**
	 * The day of the date picker at the time of day of the spinner. An emptied date field counts
	 * as today.
	 */
	private Date getPickedDate() {
		Calendar time = Calendar.getInstance();
		time.setTime((Date) getTimeSpinner().getValue());
		Calendar date = Calendar.getInstance();
		if (getDatePicker().getDate() != null) {
			date.setTime(getDatePicker().getDate());
		}
		date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		date.set(Calendar.SECOND, time.get(Calendar.SECOND));
		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}

	/**
	 * Blocks until the dialog is closed. Returns the picked time as input text, or null on
	 * cancel. With reset the fields start at now, else at the previous choice.
	 */
	public String showDialog(boolean reset) {
		if (reset) {
			setNow();
		}
		result = null;
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return result;
	}
}
