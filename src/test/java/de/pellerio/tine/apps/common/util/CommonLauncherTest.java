/*
 * Tests the util package's launcher in two ways. In this JVM, a small frame application is
 * launched with different argument lists, and the test reads the resulting look and feel, close
 * operation and size menu. In child JVMs that share one home folder, the 150 % size choice scales
 * the window and its font and is selected again at the next start. The static block points
 * user.home at a fresh temporary folder before any test runs, so choices saved in the real home
 * cannot leak in.
 */
package de.pellerio.tine.apps.common.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.junit.Test;

import com.cosylab.gui.laf.CosyLookAndFeel;

/**
 * The launcher starts an application with the chosen look and feel and close flags, and the size
 * menu's choice scales the window and is there at the next start.
 */
public class CommonLauncherTest {

	static {
		try {
			System.setProperty("user.home", Files.createTempDirectory("launcher-home").toFile().getPath());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A small application with a menu bar and a label, as CommonLauncher starts it. */
	public static class App extends JFrame {
		private static final long serialVersionUID = 1L;
		/**
		 * Set by each constructor call and read in a loop by main on another thread, hence
		 * volatile.
		 */
		static volatile App last;
		final JLabel label = new JLabel("Scaled");

		public App(String[] args) {
			setJMenuBar(new JMenuBar());
			getJMenuBar().add(new JMenu("File"));
			add(label);
			// 400 pixels wide, so 150 % gives the 600 that the child run expects.
			setSize(400, 300);
			last = this;
		}

		/** Started in its own JVM: launches with default flags, "choose" picks 150 %, then reports. */
		public static void main(String[] args) throws Exception {
			CommonLauncher.launch(App.class, new String[0]);
			// Polls until the frame has been built and is on screen, since launch returns no
			// handle to it.
			while (last == null || !last.isShowing()) {
				Thread.sleep(50);
			}
			SwingUtilities.invokeAndWait(() -> {
				App app = last;
				// In choose mode it prints the width and font size, then clicks 150 %; report mode
				// prints only the state after start.
				if (args[0].equals("choose")) {
					System.out.println("before " + app.getWidth() + " " + app.label.getFont().getSize());
					item(app, "150 %").doClick();
				}
				System.out.println("size " + app.getWidth() + " " + app.label.getFont().getSize() + " "
						+ item(app, "150 %").isSelected());
			});
			// Exit code 0 tells the parent test that the run finished, and the exit also ends the
			// Swing threads that would keep the JVM alive.
			System.exit(0);
		}
	}

	/**
	 * Returns the first menu item with exactly this text in any menu, or null, which the tests
	 * read as "no such size item".
	 */
	private static AbstractButton item(JFrame frame, String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = frame.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++) {
				if (text.equals(menu.getItem(j).getText())) {
					return menu.getItem(j);
				}
			}
		}
		return null;
	}

	private static App launch(String... args) throws Exception {
		// Cleared first, so the assertion below proves that this launch built a new frame.
		App.last = null;
		CommonLauncher.launch(App.class, args);
		// The empty invokeAndWait waits until the Swing events queued before it have run.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertNotNull(App.last);
		return App.last;
	}

	@Test
	public void startsWithTheChosenLookAndFeelAndCloseFlags() throws Exception {
		String metal = UIManager.getLookAndFeel().getClass().getName();
		// Flags are name=value pairs read regardless of case; with these, the expected close
		// operation is DISPOSE_ON_CLOSE and there is no "100 %" item.
		App app = launch("lookAndFeel=default", "exitOnClose=false", "disposeOnClose=TRUE");
		assertEquals(metal, UIManager.getLookAndFeel().getClass().getName());
		assertEquals(WindowConstants.DISPOSE_ON_CLOSE, app.getDefaultCloseOperation());
		assertNull(item(app, "100 %"));

		// exitOnClose=no and disposeOnClose=false leave HIDE_ON_CLOSE, and with the size handler,
		// 100 % starts selected.
		app = launch("lookAndFeel=cosy", "exitOnClose=no", "disposeOnClose=false", "installSizeHandler=true");
		assertTrue(UIManager.getLookAndFeel() instanceof CosyLookAndFeel);
		assertEquals(WindowConstants.HIDE_ON_CLOSE, app.getDefaultCloseOperation());
		assertTrue(item(app, "100 %").isSelected());

		// lookAndFeel=default after cosy is expected to keep cosy; only os switches to the system
		// look and feel.
		launch("lookAndFeel=default", "exitOnClose=false");
		assertTrue(UIManager.getLookAndFeel() instanceof CosyLookAndFeel);
		launch("lookAndFeel=os", "exitOnClose=false");
		assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());

		// With no arguments, the test expects EXIT_ON_CLOSE and a size menu.
		app = launch();
		assertEquals(WindowConstants.EXIT_ON_CLOSE, app.getDefaultCloseOperation());
		assertNotNull(item(app, "150 %"));
	}

	@Test
	public void sizeMenuScalesTheWindowAndTheChoiceIsThereAtTheNextStart() throws Exception {
		// A home folder of its own, shared by both child runs, so the second run sees the choice
		// the first one stored.
		File home = Files.createTempDirectory("launcher-home").toFile();
		String[] choose = run(home, "choose");
		// Before the click the window is 400 wide with font size 12; after 150 % it is 600 and 18.
		assertEquals("400 12", choose[0].substring("before ".length()));
		assertEquals("size 600 18 true", choose[1]);
		// At the next start the font is 18 and 150 % is selected, while the width is back to 400.
		assertEquals("size 400 18 true", run(home, "report")[0]);
	}

	/** Starts App.main in a new JVM under the home folder and returns what it printed. */
	private static String[] run(File home, String mode) throws Exception {
		File out = new File(home, mode + ".txt");
		File err = new File(home, mode + ".err");
		// Uses the same java binary and class path with user.home set to the given folder, and
		// sends the output and errors to files named after the mode.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), App.class.getName(), mode)
				.redirectOutput(out).redirectError(err).start();
		// Fails if the child runs longer than 60 seconds; its error output becomes the failure
		// message when the exit code is not 0.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertEquals(new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8), 0, process.exitValue());
		return text.trim().split("\n");
	}
}
