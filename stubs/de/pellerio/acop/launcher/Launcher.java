/* Stand-in for the display beans library (not available): starts an application window. */
package de.pellerio.acop.launcher;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Builds an application, puts it in a window if it is none, applies the close flags and shows it.
 */
public class Launcher {

	/**
	 * Constructs the class with its String[] constructor, or else its no-argument one. exitOnClose
	 * makes closing end the program, else disposeOnClose makes it dispose the frame; with both
	 * false the frame keeps its own close operation. Called on the event dispatch thread.
	 */
	public static Window launch(Class<?> application, String[] args, boolean exitOnClose, boolean disposeOnClose) {
		Object instance;
		try {
			try {
				instance = application.getConstructor(String[].class).newInstance((Object) args);
			} catch (NoSuchMethodException e) {
				instance = application.getConstructor().newInstance();
			}
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Cannot start " + application.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot start " + application.getName(), e);
		}

		Window window;
		if (instance instanceof Window) {
			window = (Window) instance;
		} else {
			JFrame frame = new JFrame(application.getSimpleName());
			frame.getContentPane().add((Component) instance);
			window = frame;
		}

		if (window instanceof JFrame) {
			if (exitOnClose) {
				((JFrame) window).setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			} else if (disposeOnClose) {
				((JFrame) window).setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			}
		}

		if (window.getWidth() == 0 || window.getHeight() == 0) {
			window.pack();
		}
		window.setVisible(true);
		return window;
	}
}
