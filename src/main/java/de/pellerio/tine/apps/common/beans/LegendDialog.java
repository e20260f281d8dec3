package de.pellerio.tine.apps.common.beans;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.channel.ScatterChannel;
import de.pellerio.tine.apps.common.function.PropertyChangeListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Dialog displaying legend of channels in chart
 *
 */
@AutoScalable
public class LegendDialog extends JDialog {

	/**
	 * Renderer drawing color icon and description of consumer in the list
	 *
	 */
	private static class CellRenderer extends DefaultListCellRenderer {

		/**
		 * Serialization verison ID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Icon used to draw dot
		 *
		 */
		private static class DotIcon implements Icon {

			/**
			 * Color of the icon
			 */
			private Color color;

			/**
			 * Creates new icon with the given color
			 * @param color color of the icon
			 */
			private DotIcon(Color color) {
				this.color = color;
			}

			/**
			 * Retruns icon height
			 * @return icon height
			 */
			@Override
			public int getIconHeight() {
				// Matches the 16x16 square filled in paintIcon.
				return 16;
			}

			/**
			 * Retruns icon width
			 * @return icon width
			 */
			@Override
			public int getIconWidth() {
				return 16;
			}

			/**
			 * Draws icon in a given coordinates
			 * @param c component using the icon
			 * @param g graphics context
			 * @param x x position to draw point icon in canvas
			 * @param y y position to draw point icon in canvas
			 */
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// The previous graphics color is restored so the renderer's later painting keeps
				// its own color.
				Color col = g.getColor();
				g.setColor(color);
				g.fillRect(x, y, 16, 16);
				g.setColor(col);
			}

		}

		/**
		 * Cache used to store instances of icons for given consumers
		 */
		private HashMap<ScatterChannel,Icon> cache = new HashMap<ScatterChannel, Icon>();

		/**
		 * Retruns component used to render consumer descriptions
		 */
		@Override
		public Component getListCellRendererComponent(JList<?> list,
				Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass applies selection and focus colors. Every list value is expected to
			// be a ScatterChannel.
			JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			ScatterChannel consumer = (ScatterChannel)value;
			c.setText(consumer.getDescription());
			c.setIcon(getCachedIcon(consumer));
			return c;
		}

		/**
		 * Returns cached instance of icon for consumer, or creates it
		 * @param consumer consumer
		 * @return icon associated with consumer
		 */
		private Icon getCachedIcon(ScatterChannel consumer) {
			// One icon is kept per channel, and its color is taken when the icon is first created.
			// A later change of a channel's color does not reach an icon that already exists.
			Icon icon = cache.get(consumer);
			if (icon==null) {
				icon = new DotIcon(consumer.getColor());
				cache.put(consumer, icon);
			}
			return icon;
		}

	}

	/**
	 * Serialization version ID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Content pane
	 */
	private JPanel contentPanel;
	/**
	 * List displaying legend
	 */
	private JList<ScatterChannel> legendList;
	/**
	 * Model of legend list
	 */
	private DefaultListModel<ScatterChannel> model;
	/**
	 * Button used to close this dialog
	 */
	private JButton closeButton;

	/**
	 * Chart associated with this dialog
	 */
	private ScatterChart<?> chart;

	/**
	 * Constructs dialog
	 * @param chart parent chart 
	 */
	public LegendDialog(ScatterChart<?> chart) {
		// The dialog is owned by the chart's window, which is null if the chart is not yet in a
		// window.
		super(SwingUtilities.getWindowAncestor(chart));
		this.chart = chart;
		// Keeps the list in step with the chart whenever its set of channels changes.
		chart.addPropertyChangeListener("channels", PropertyChangeListenerAdapter.p(this::fillList) );
		initialize();
		// The listener reacts only to later changes, so the current channels are loaded once here.
		fillList(this.chart.getChannels());
	}

	/**
	 * Initializes GUI
	 */
	private void initialize() {
		setSize(500,500);
		setLocationRelativeTo(chart);
		// Closing disposes the dialog instead of just hiding it.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setContentPane(getContentPanel());
	}

	/**
	 * Retruns contentPanel
	 * @return contentPanel
	 */
	private JPanel getContentPanel() {
		if (contentPanel==null) {
			contentPanel = new JPanel(new GridBagLayout());
			JScrollPane scroll = new JScrollPane(getLegendList());
			contentPanel.add(scroll, Utilities.gbc(0,0,1,1,1,1,GridBagConstraints.CENTER,GridBagConstraints.BOTH,5));
			closeButton = new JButton("Close");
			closeButton.addActionListener(e->dispose());
			contentPanel.add(closeButton, Utilities.gbc(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,5));

		}
		return contentPanel;
	}

	/**
	 * Returns legend list
	 * @return legend list
	 */
	private JList<ScatterChannel> getLegendList() {
		if (legendList==null) {
			legendList = new JList<>(getListModel());
			legendList.setCellRenderer(new CellRenderer());
		}
		return legendList;
	}

	/**
	 * Returns legend list model
	 * @return legend list model
	 */
	private DefaultListModel<ScatterChannel> getListModel() {
		if (model==null) {
			model = new DefaultListModel<ScatterChannel>();
		}
		return model;
	}

	/**
	 * Fills list with consumers 
	 * @param consumers visible consumers
	 */
	private void fillList(ScatterChannel[] consumers) {
		// The contents are replaced as a whole and keep the order of the array. A null array
		// throws.
		getListModel().clear();
		Arrays.stream(consumers).forEach(getListModel()::addElement);
	}

}
