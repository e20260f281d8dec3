package de.pellerio.tine.instantclient;

import static de.pellerio.tine.apps.common.util.Utilities.addToGridPanel;
import static de.pellerio.tine.apps.common.util.Utilities.gbc;

import com.cosylab.application.AutoScalable;
import com.cosylab.gui.components.numberfield.IntegerDocument;
import com.cosylab.util.PrimitiveIntList;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.definitions.TErrorList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The {@code StressTestDialog} allows the user to define the number of
 * readings/writings on the selected property and its device is performed in a
 * conventional manner using the synchronous READ calls. After the completion
 * the information of the average time per round (read/write and processing) is
 * presented.
 */
@AutoScalable
public class StressTestDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private JButton okButton;
	private JTextField numberOfRequestsField;
	private JCheckBox stopOnErrorBox;
	private InstantClient parent;

	/**
	 * Cleared by cancel() on the UI side and read by the worker thread on each iteration, so it
	 * needs atomic visibility.
	 */
	private AtomicBoolean working = new AtomicBoolean(false);

	/**
	 * Constructs the stress test dialog object.
	 * 
	 * @param parent
	 *            the parent of this dialog
	 */
	public StressTestDialog(InstantClient parent) {
		super(parent);
		this.parent = parent;

		setModal(true);
		setSize(300, 130);
		setResizable(false);
		setTitle("Stress Test");
		setContentPane(createContentPanel());
	}

	private JPanel createContentPanel() {
		JPanel contentPanel = new JPanel(new GridBagLayout());

		contentPanel.add(new JLabel("Enter the number of requests to make:"),
				gbc(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 10, 10, 5, 5));

		numberOfRequestsField = new JTextField();
		numberOfRequestsField.setDocument(new IntegerDocument());
		numberOfRequestsField.setText("1000");

		stopOnErrorBox = new JCheckBox("Stop on first error: ");
		stopOnErrorBox.setHorizontalTextPosition(SwingConstants.LEFT);

		contentPanel.add(numberOfRequestsField,
				gbc(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 10, 0, 5, 10));
		contentPanel.add(stopOnErrorBox,
				gbc(0, 1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 8, 5, 5));

		okButton = new JButton("OK");
		// An empty field or a number beyond int range counts as 0, which startTesting rejects.
		okButton.addActionListener(e -> {
			int numOfTests;
			try {
				numOfTests = Integer.parseInt(numberOfRequestsField.getText());
			} catch (NumberFormatException ex) {
				numOfTests = 0;
			}
			startTesting(numOfTests, stopOnErrorBox.isSelected());
		});

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancel());

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
		addToGridPanel(buttonPanel, okButton, cancelButton);
		contentPanel.add(buttonPanel,
				gbc(0, 2, 2, 1, 1, 1, GridBagConstraints.SOUTH, GridBagConstraints.NONE, 5, 10, 10, 10));

		return contentPanel;
	}

	private void startTesting(int numOfTests, boolean stopOnError) {
		// Zero or negative counts are rejected, and the dialog stays open for correction.
		if (numOfTests <= 0) {
			JOptionPane.showMessageDialog(this, "Enter a number greater than 0.", "Invalid Number", JOptionPane.ERROR_MESSAGE);
			return;
		} else {
			okButton.setEnabled(false);
			numberOfRequestsField.setEnabled(false);
			working.set(true);

			// The requests run on the engine executor, so the modal dialog does not block them and
			// Cancel stays responsive.
			parent.getEngine().getExecutor().execute(() -> {
				TLink link = null;
				try {
					link = parent.getEngine().createLink();
					if (link == null) {
						parent.getEngine().setStressTestResults(
								"Error creating a link.\nCheck your settings and make sure\nthat regular Read/Write commands work.");
						return;
					}

					PrimitiveIntList list = new PrimitiveIntList(numOfTests);
					int i, timeout = parent.getEngine().getTimeout(), cc = 0;
					short mode = parent.getEngine().getAppendMode().getMode();
					long start = System.nanoTime();

					for (i = 0; i < numOfTests; i++) {
						if (working.get()) {
							cc = link.execute(timeout, mode);
							if (cc != 0) {
								list.add(cc);
								// Stop on link timeout (code 45)
								if (cc == TErrorList.LINK_TIMEOUT || stopOnError)
									break;
							}
						}
					}

					long stop = System.nanoTime();
					link.close();
					// The elapsed nanoseconds are scaled to milliseconds: 5,000,000 ns over 5
					// counted rounds gives 1 ms. A break leaves i at the last round, a full run past it.
					double perCallMillis = 1e-6 * ((double) (stop - start) / Math.min(i + 1, numOfTests));
					int errors = list.size();
					// Initial capacity only: about 130 characters of header plus 20 per listed
					// error.
					StringBuilder sb = new StringBuilder(130 + list.size() * 20);

					if (!working.get())
						sb.append("Stress test aborted\n");

					DecimalFormat format = new DecimalFormat("#.######");
					sb.append("Average round trip: ").append(format.format(perCallMillis)).append(" ms\n");
					sb.append("Number of errors: ").append(errors).append("\n");
					if (errors > 0) {
						int[] data = list.toArray();
						// An error list ending in 45 means the loop stopped on that code.
						if (data[data.length - 1] == TErrorList.LINK_TIMEOUT)
							sb.append("LINK TIMEOUT\n");
						sb.append("------------------------------------\n");
						for (i = 0; i < data.length; i++)
							sb.append(i + 1).append(". ").append(TErrorList.toString(data[i])).append('\n');
					}

					// Results are reported through the engine, both here and when link creation
					// fails.
					parent.getEngine().setStressTestResults(sb.toString());
				} finally {
					if (link != null)
						link.close();

					// Runs even when the test throws, so the controls are re-enabled and the
					// dialog is closed in every case, on the event thread.
					SwingUtilities.invokeLater(() -> {
						okButton.setEnabled(true);
						numberOfRequestsField.setEnabled(true);
						cancel();
					});
				}
			});
		}
	}

	private void cancel() {
		working.set(false);
		dispose();
	}

	@Override
	public void setVisible(boolean b) {
		// Reopening the dialog re-enables the controls that a previous run disabled.
		super.setVisible(b);
		okButton.setEnabled(true);
		numberOfRequestsField.setEnabled(true);
	}
}
