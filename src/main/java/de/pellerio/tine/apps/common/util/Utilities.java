package de.pellerio.tine.apps.common.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Static helpers that keep the layout code of the panels short.
 */
public final class Utilities {

	private Utilities() {
	}

	/**
	 * Constraints without insets and padding.
	 */
	public static GridBagConstraints gbc(int gridx, int gridy, int gridwidth, int gridheight,
			double weightx, double weighty, int anchor, int fill) {
		return gbc(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * The one inset applies to all four sides.
	 */
	public static GridBagConstraints gbc(int gridx, int gridy, int gridwidth, int gridheight,
			double weightx, double weighty, int anchor, int fill, int inset) {
		return gbc(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, inset, inset, inset,
				inset, 0, 0);
	}

	/**
	 * Insets in java.awt.Insets order: top, left, bottom, right.
	 */
	public static GridBagConstraints gbc(int gridx, int gridy, int gridwidth, int gridheight,
			double weightx, double weighty, int anchor, int fill, int top, int left, int bottom, int right) {
		return gbc(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, top, left, bottom, right,
				0, 0);
	}

	/**
	 * Insets (top, left, bottom, right) followed by the internal padding.
	 */
	public static GridBagConstraints gbc(int gridx, int gridy, int gridwidth, int gridheight,
			double weightx, double weighty, int anchor, int fill, int top, int left, int bottom, int right,
			int ipadx, int ipady) {
		return new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
				new Insets(top, left, bottom, right), ipadx, ipady);
	}

	/**
	 * Minimum, maximum and preferred size all become the given size, so layouts neither grow nor
	 * shrink the component.
	 */
	public static void setFixedSize(JComponent component, Dimension size) {
		component.setMinimumSize(size);
		component.setMaximumSize(size);
		component.setPreferredSize(size);
	}

	/**
	 * Adds the components in order; the caller has already given the panel its grid layout.
	 */
	public static void addToGridPanel(Container panel, Component... components) {
		for (Component c : components) {
			panel.add(c);
		}
	}

	/**
	 * A null item becomes a separator, so groups of items can be written in one call.
	 */
	public static void addToMenu(JMenu menu, JMenuItem... items) {
		for (JMenuItem item : items) {
			if (item == null) {
				menu.addSeparator();
			} else {
				menu.add(item);
			}
		}
	}

	public static ButtonGroup addToButtonGroup(AbstractButton... buttons) {
		ButtonGroup group = new ButtonGroup();
		for (AbstractButton b : buttons) {
			group.add(b);
		}
		return group;
	}
}
