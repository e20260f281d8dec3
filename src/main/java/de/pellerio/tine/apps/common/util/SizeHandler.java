package de.pellerio.tine.apps.common.util;

import com.cosylab.application.AutoScalable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Keeps the UI size (scale) of one application. The scale is saved in the user preferences under
 * the application name, applied to the fonts of the installed look and feel at start, and changed
 * from the size menu.
 */
public class SizeHandler {

	/**
	 * The scales the size menu offers.
	 */
	private static final float[] SCALES = { 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f };

	private static SizeHandler defaultHandler;

	private String applicationName;

	private float scale = 1f;

	public static synchronized SizeHandler getDefault() {
		if (defaultHandler == null) {
			defaultHandler = new SizeHandler();
		}
		return defaultHandler;
	}

	private static Preferences getPreferences() {
		return Preferences.userNodeForPackage(SizeHandler.class);
	}

	/**
	 * Reads the scale saved for the application; 1 when none was saved.
	 */
	public void create(String applicationName) {
		this.applicationName = applicationName;
		scale = getPreferences().getFloat(applicationName, 1f);
	}

	/**
	 * Scales every font of the installed look and feel. The look and feel's own fonts are the base,
	 * so a later change of the scale does not compound.
	 */
	public void setUpLookAndFeel() {
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		for (Object key : new ArrayList<>(defaults.keySet())) {
			Object value = defaults.get(key);
			if (value instanceof Font) {
				Font font = (Font) value;
				UIManager.put(key, new FontUIResource(font.deriveFont(font.getSize2D() * scale)));
			}
		}
	}

	/**
	 * Adds the size menu to the frame's menu bar and applies the scale to the frame's components
	 * that name a scale method. A frame without a menu bar (compact mode) gets no menu.
	 */
	public void installMenu(JFrame frame) {
		callScaleMethods(frame);
		JMenuBar menuBar = frame.getJMenuBar();
		if (menuBar == null) {
			return;
		}
		JMenu menu = new JMenu("Size");
		ButtonGroup group = new ButtonGroup();
		for (float s : SCALES) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(Math.round(s * 100) + " %");
			item.setSelected(s == scale);
			item.addActionListener(e -> setScale(s, frame));
			group.add(item);
			menu.add(item);
		}
		menuBar.add(menu);
		menuBar.revalidate();
	}

	/**
	 * Saves the scale for the next start, rescales the fonts of all windows, and grows or shrinks
	 * the frame by the same factor so its content keeps its proportions.
	 */
	private void setScale(float newScale, JFrame frame) {
		float ratio = newScale / scale;
		scale = newScale;
		getPreferences().putFloat(applicationName, scale);
		setUpLookAndFeel();
		for (Window w : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(w);
			callScaleMethods(w);
		}
		Dimension size = frame.getSize();
		frame.setSize(Math.round(size.width * ratio), Math.round(size.height * ratio));
		frame.validate();
	}

	/**
	 * Calls the (float scale) method that an @AutoScalable class of a component names, for the
	 * component and everything below it.
	 */
	private void callScaleMethods(Component component) {
		for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
			AutoScalable autoScalable = c.getAnnotation(AutoScalable.class);
			if (autoScalable != null && !autoScalable.scaleMethodName().isEmpty()) {
				try {
					Method method = c.getDeclaredMethod(autoScalable.scaleMethodName(), float.class);
					method.setAccessible(true);
					method.invoke(component, scale);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				callScaleMethods(child);
			}
		}
	}
}
