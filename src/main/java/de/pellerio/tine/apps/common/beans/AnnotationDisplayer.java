package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.CosyUIElements;

import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

public class AnnotationDisplayer extends JPanel implements AnnotationCallback {
	private static final long serialVersionUID = 1L;
	private JEditorPane area;

	private final static Color NORMAL_BACKGROUND = new Color(150, 220, 200);
	/**
	 * Darker shades are used when show is called with isActive true.
	 */
	private final static Color ACTIVE_NORMAL_BACKGROUND = NORMAL_BACKGROUND.darker();

	private final static Color CONTEXT_BACKGROUND = new Color(255, 255, 255);
	private final static Color ACTIVE_CONTEXT_BACKGROUND = CONTEXT_BACKGROUND.darker();

	/**
	 * Every text set on the pane is wrapped in this span. Sizes, however, are measured with the
	 * pane's own font, which initialize sets to double the panel font size.
	 */
	private final static String FONT_SETTING = "<span style=\"font-size:12pt; font-family:Dialog\">";
	private final static String FONT_ENDING = "</span>";

	public AnnotationDisplayer() {
		super();
		initialize();
	}

	private void initialize() {
		setLayout(new GridBagLayout());
		area = new JEditorPane();
		area.setFont(getFont().deriveFont(Font.PLAIN).deriveFont(getFont().getSize() * 2.0f));

		area.setBackground(NORMAL_BACKGROUND);
		setBackground(NORMAL_BACKGROUND);
		area.setMargin(new Insets(0, 0, 0, 0));
		area.setOpaque(true);
		area.setEditable(false);
		area.setContentType("text/html");
		// Only clicked links are acted on. Without desktop support a click does nothing, and any
		// failure to browse is reported in a dialog.
		area.addHyperlinkListener((HyperlinkEvent e) -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				if (Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(AnnotationDisplayer.this,
								"Cannot open url " + e.getURL() + ".\n" + ex.getMessage(), "Browse Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});

		add(area, Utilities.gbc(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				-1, 0, 0, 0));
		setBorder(new CosyUIElements.PanelFlushBorder());
	}

	/**
	 * When error is null, data must be non-null, since it is read without a check.
	 */
	public void annotationLoaded(AnnotatedChannel c, double timestamp, String data, String error) {
		if (error == null) {
			String newData = data;
			int index = newData.indexOf("http://");
			if (index >= 0) {
				// The link ends at the first line break, tab or space after it, or at the end.
				int end = index;
				while (end < newData.length() && "\n\t ".indexOf(newData.charAt(end)) < 0)
					end++;

				String newString = newData.substring(0, index);
				newString += "<a href=\"";
				String link = newData.substring(index, end);
				newString += link;
				newString += "\">";
				// Links containing "elog" are shown as "(link)". The raw data is rewritten the
				// same way so that the width measured below matches the shorter visible text.
				if (link.toLowerCase().contains("elog")) {
					newString += "(link)";
					data = data.replace(link, "(link)");
				} else
					newString += link;
				newString += "</a>";
				if (end < newData.length())
					newString += newData.substring(end);
				newData = newString;
			}
			newData = newData.replace("\n", "<br>");
			newData = FONT_SETTING + newData + FONT_ENDING;
			area.setText(newData);
			Rectangle r = getBounds();
			FontMetrics metrics = area.getFontMetrics(area.getFont());
			int width = 0;
			int height = metrics.getHeight();
			// Multi-line text takes the widest line and (lineHeight + 1) per line; for example, 3
			// lines at height 15 give 48. Text that only starts with a newline falls through to
			// the single-line branch.
			if (data.indexOf('\n') > 0) {
				String[] d = data.split("\n");
				for (String s: d) {
					width = Math.max(width, metrics.stringWidth(s));
				}
				height = (height + 1) * d.length;
			} else {
				width = metrics.stringWidth(data);
				height = height + 2;
			}
			int x = r.x;

			// Shifts the panel left so it keeps a 10-pixel margin inside the parent. For example,
			// with parent width 300, x 250 and width 80: 340 > 300, so x becomes 250 - 50 = 200.
			if (x + width + 10 > getParent().getWidth()) {
				x = x - ((x + width + 10) - getParent().getWidth() + 10);
			}
			
			if (x < 0) {
				x = 0;
			}
			
			setBounds(x, r.y, width + 6, height);
		} else {
			// On error the panel is hidden but stays in its parent until dispose is called.
			JOptionPane.showMessageDialog(getParent(), error, "Annotation error", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			validate();
		}
	}

	public void annotationStoreError(AnnotatedChannel c, double timestamp, String errorMessage) {
		// Do nothing
	}

	/**
	 * The annotation request is issued last, so the placeholder box is already placed and visible
	 * before annotationLoaded resizes it.
	 */
	public void show(boolean contextAnnotation, double annotation, boolean isActive, AnnotatedChannel channel, int x,
			int y, Container c) {
		area.setText(FONT_SETTING + "Loading..." + FONT_ENDING);
		FontMetrics metrics = area.getFontMetrics(area.getFont());
		c.add(this);

		// This is the same right-edge shift as in annotationLoaded, using the fixed 65-pixel
		// placeholder width.
		if (x + 65 > c.getWidth()) {
			x = x - ((x + 65) - c.getWidth() + 10);
		}

		if (x < 0) {
			x = 0;
		}

		setBounds(x, y, 65, metrics.getHeight() + 2);

		if (contextAnnotation) {
			if (isActive) {
				area.setBackground(ACTIVE_CONTEXT_BACKGROUND);
				setBackground(ACTIVE_CONTEXT_BACKGROUND);
			} else {
				area.setBackground(CONTEXT_BACKGROUND);
				setBackground(CONTEXT_BACKGROUND);
			}
		} else {
			if (isActive) {
				area.setBackground(ACTIVE_NORMAL_BACKGROUND);
				setBackground(ACTIVE_NORMAL_BACKGROUND);
			} else {
				area.setBackground(NORMAL_BACKGROUND);
				setBackground(NORMAL_BACKGROUND);
			}
		}

		validate();
		setVisible(true);

		if (contextAnnotation)
			channel.getContextAnnotation(annotation, this);
		else
			channel.getAnnotation(annotation, this);
	}

	/**
	 * Keeps the previous y, width and height and changes only x.
	 */
	public void reappear(JPanel parent, int x) {
		parent.add(this);
		Rectangle r = getBounds();
		setBounds(x, r.y, r.width, r.height);
		setVisible(true);
	}

	public void dispose() {
		// The check means that calling dispose on a detached panel does nothing.
		if (getParent() != null) {
			setVisible(false);
			getParent().remove(this);
		}
	}
}
