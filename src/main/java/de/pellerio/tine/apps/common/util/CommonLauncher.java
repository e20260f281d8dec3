/*
 * Starts a Swing application class. It registers a SizeHandler entry under the class name, turns
 * off Java2D's Direct3D pipeline and runs JarSignerHardLinker. On the event thread it then chooses
 * a look and feel and reads the close flags from arguments mapped by argsToParameters. Finally it
 * launches the app through Launcher and adjusts the returned window. The main method does nothing.
 */
package de.pellerio.tine.apps.common.util;

import com.cosylab.gui.laf.CosyLookAndFeel;
import com.cosylab.gui.laf.CosyUtils;

import de.pellerio.acop.launcher.Launcher;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class CommonLauncher {

	public static void main(String[] args) {
	}

	public static final String LOOK_AND_FEEL = "lookAndFeel";
	public static final String DEFAULT = "default";
	public static final String OS = "os";
	public static final String EXIT_ON_CLOSE = "exitOnClose";
	public static final String DISPOSE_ON_CLOSE = "disposeOnClose";
	public static final String INSTALL_SIZE_HANDLER = "installSizeHandler";

	@SuppressWarnings("deprecation")
	public static void launch(final Class<?> app, final String[] args) {

		SizeHandler.getDefault().create(app.getName());

		// Set before the event-thread task creates any window.
		System.setProperty("sun.java2d.d3d", "false");

		try {
			// Any failure is only printed, and launching continues.
			JarSignerHardLinker.go();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				final Map<String, String> params = de.pellerio.acop.launcher.Utilities
						.argsToParameters(args);
				final String laf = params.get(LOOK_AND_FEEL);

				final String os = System.getProperty("os.name");
				final boolean mac = os.toUpperCase().contains("MAC");

				// "default" keeps the current look and feel, and "os" installs the system one with
				// menu opacity 220. Any other value, including a missing one, installs
				// CosyLookAndFeel with opacity 235 except on a Mac. Exceptions are swallowed, so
				// the previous look and feel stays.
				if (!DEFAULT.equals(laf))
					if (OS.equals(laf))
						try {
							CosyUtils.setMenuOpacity(220);
							UIManager.setLookAndFeel(UIManager
									.getSystemLookAndFeelClassName());
						} catch (final Exception exc) {
						}
					else if (!os.toUpperCase().contains("MAC"))
						try {
							CosyUtils.setMenuOpacity(235);
							final CosyLookAndFeel claf = new CosyLookAndFeel();
							UIManager.setLookAndFeel(claf);

						} catch (final Exception exc) {
						}

				SizeHandler.getDefault().setUpLookAndFeel();

				String value = params.get(EXIT_ON_CLOSE);

				// Missing flags give exitOnClose true, disposeOnClose true and installSizeHandler
				// false. parseBoolean turns any value other than "true" (case-insensitive) into
				// false.
				boolean exitOnClose = true;
				if (value != null)
					exitOnClose = Boolean.parseBoolean(value);

				value = params.get(DISPOSE_ON_CLOSE);

				boolean disposeOnClose = true;
				if (value != null)
					disposeOnClose = Boolean.parseBoolean(value);

				value = params.get(INSTALL_SIZE_HANDLER);

				boolean installSizeHandler = false;
				if (value != null)
					installSizeHandler = Boolean.parseBoolean(value);

				// The launched object must be a Component, or this cast throws ClassCastException.
				final Component c = (Component) Launcher.launch(app, args, exitOnClose,
						disposeOnClose);

				if (mac) {
					// enlarge the application window by 15% on Mac
					final Dimension dim = c.getSize();
					// For example, 800x600 becomes 920x690, and the int casts drop any fraction.
					c.setSize((int) (dim.width * 1.15), (int) (dim.height * 1.15));
				}

				// The size menu goes only on a JFrame. With the default exitOnClose of true it is
				// installed even when installSizeHandler is false.
				if (c instanceof JFrame)
					if (exitOnClose || installSizeHandler)
						SizeHandler.getDefault().installMenu((JFrame) c);
			}
		});
	}

}
