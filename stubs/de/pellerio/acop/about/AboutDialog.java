/* Stand-in for the display beans library (not available): the About dialog of an application. */
package de.pellerio.acop.about;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the application's title and its information: a map (the engine passes Properties) as
 * "key: value" lines in key order, anything else as its text.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Object applicationInfo;
	private JLabel titleLabel;
	private JTextArea infoArea;
	private JButton closeButton;

	public AboutDialog(Frame owner, Object applicationInfo) {
		super(owner, "About");
		this.applicationInfo = applicationInfo;
		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(getTitleLabel(), BorderLayout.NORTH);
		content.add(new JScrollPane(getInfoArea()), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.add(getCloseButton());
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		getRootPane().setDefaultButton(getCloseButton());
		pack();
	}

	private JLabel getTitleLabel() {
		if (titleLabel == null) {
			titleLabel = new JLabel("", JLabel.CENTER);
			titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
		}
		return titleLabel;
	}

	private JTextArea getInfoArea() {
		if (infoArea == null) {
			infoArea = new JTextArea(infoText(), 10, 40);
			infoArea.setEditable(false);
			infoArea.setCaretPosition(0);
		}
		return infoArea;
	}

	private String infoText() {
		if (!(applicationInfo instanceof Map)) {
			return String.valueOf(applicationInfo);
		}
		StringBuilder text = new StringBuilder();
		for (Map.Entry<?, ?> entry : new TreeMap<Object, Object>((Map<?, ?>) applicationInfo).entrySet()) {
			text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
		}
		return text.toString();
	}

	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton("Close");
			closeButton.addActionListener(e -> setVisible(false));
		}
		return closeButton;
	}

	/**
	 * Names the application in the heading and in the window title ("About Instant Client").
	 */
	public void setApplicationTitle(String title) {
		setTitle("About " + title);
		getTitleLabel().setText(title);
		pack();
	}
}
