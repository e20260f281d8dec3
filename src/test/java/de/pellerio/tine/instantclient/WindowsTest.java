/*
 * Tests the File menu windows (New, Clone, Close, Exit) and Help > About against running client
 * windows, with a security manager that records every System.exit status and throws instead of
 * ending the JVM. One client window is shared by all tests. Before each test, the shared
 * SettingsManager prompt-on-close flag is turned off and the recorded exits are cleared, so every
 * test starts without confirmation dialogs. Helpers open a window through an action and find it as
 * the new showing frame, or close one through its engine. Tests that expect a modal Confirm dialog
 * trigger the action with invokeLater so the test thread stays free to answer it.
 */
package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Windows from the File menu: New, Clone, Close with and without the prompt, Exit; and Help > About.
 * System.exit is turned into an exception that records the status.
 */
public class WindowsTest {

	/**
	 * Holds the statuses passed to System.exit, in call order. It is written from whichever thread
	 * asks to exit and read by the test thread, so it uses a copy-on-write list.
	 */
	private static final List<Integer> EXITS = new CopyOnWriteArrayList<>();
	private static InstantClient client;

	@BeforeClass
	public static void guardExitAndStart() throws Exception {
		// All other permissions are granted by the empty check, so only exit is intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// The status is recorded before throwing, because a test that catches the
				// SecurityException then compares the whole list, for example to [0].
				EXITS.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		// This window is shared across tests; a test that closes it must start it again.
		client = start("context=DEMO", "server=HEATER", "device=HEATER_2", "property=TEMPERATURE");
	}

	@AfterClass
	public static void allowExit() {
		// Removing the manager lets the JVM exit normally after the tests.
		System.setSecurityManager(null);
	}

	@Before
	public void promptOff() throws Exception {
		edt(() -> {
			SettingsManager.getInstance().setPromptOnClose(false);
			return null;
		});
		EXITS.clear();
	}


	/** Runs the action (e.g. a menu click) on the event thread and returns the window it opened. */
	private static InstantClient open(Runnable action) throws Exception {
		// This snapshot of the existing frames lets the wait pick out the window that the action
		// created.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		SwingUtilities.invokeAndWait(action);
		// The result goes in a one-element array because the lambda cannot assign a local
		// variable. If several new windows show, the last one in the loop wins.
		InstantClient[] opened = new InstantClient[1];
		waitFor(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof InstantClient && frame.isShowing() && !before.contains(frame)) {
					opened[0] = (InstantClient) frame;
				}
			}
			return opened[0] != null;
		});
		settle(opened[0]);
		return opened[0];
	}

	private static void close(InstantClient window) throws Exception {
		edt(() -> {
			window.getEngine().close();
			return null;
		});
	}

	@Test
	public void cloneStartsWithThisWindowsSettingsAndNewAsAtStart() throws Exception {
		Engine engine = client.getEngine();
		edt(() -> {
			// These values differ from those of a fresh window (New gives timeout 1000), so
			// copying them into the clone can be observed.
			engine.setTimeout(2500);
			engine.setMonitorMode((short) 2);
			engine.setAppendMode(Engine.DataTransferMode.TCP);
			return null;
		});
		InstantClient clone = open(menuItem(client, "Clone")::doClick);
		Engine cloned = clone.getEngine();
		assertEquals("DEMO/HEATER/HEATER_2/TEMPERATURE", cloned.getSelectedContext() + "/" + cloned.getSelectedServer()
				+ "/" + cloned.getSelectedDevice() + "/" + cloned.getSelectedProperty());
		assertEquals(2500, cloned.getTimeout());
		assertEquals(2, cloned.getMonitorMode());
		assertEquals(Engine.DataTransferMode.TCP, cloned.getAppendMode());
		assertNotNull(clone.getJMenuBar());
		assertNotNull(menuItem(clone, "100 %"));

		InstantClient fresh = open(menuItem(client, "New")::doClick);
		assertEquals("TEST", fresh.getEngine().getSelectedContext());
		assertEquals(1000, fresh.getEngine().getTimeout());
		assertNotNull(menuItem(fresh, "100 %"));
		close(clone);
		close(fresh);
		assertFalse(clone.isDisplayable() || fresh.isDisplayable());
		assertTrue(EXITS.isEmpty());
	}

	@Test
	public void aCompactWindowClonesIntoACompactWindow() throws Exception {
		InstantClient compact = start("compactMode=true", "context=TEST", "server=ARCHIVER");
		assertNull(compact.getJMenuBar());
		InstantClient clone = open(() -> compact.getEngine().cloneApplication(true));
		assertNull(clone.getJMenuBar());
		assertEquals("ARCHIVER", clone.getEngine().getSelectedServer());
		close(clone);
		close(compact);
	}

	@Test
	public void closeAsksWhenPromptOnCloseIsSetAndClosesAtOnceOtherwise() throws Exception {
		InstantClient asked = open(menuItem(client, "New")::doClick);
		InstantClient unasked = open(menuItem(client, "New")::doClick);
		// Taken after both new windows are open, so closing both must leave this count minus 2.
		// For example, 3 becomes 1 with only the shared client left.
		int windows = SettingsManager.getInstance().getApplicationCount();
		assertEquals(0, (int) edt(() -> asked.getEngine().setPollingProperty(true)));
		// The flag is shared, so the toggle clicked in one window's menu shows as selected in the
		// other window's menu.
		click(menuItem(client, "Prompt On Exit"));
		assertTrue(SettingsManager.getInstance().isPromptOnClose());
		assertTrue(menuItem(asked, "Prompt On Exit").isSelected());

		// invokeLater is used because the modal Confirm dialog would block invokeAndWait.
		SwingUtilities.invokeLater(menuItem(asked, "Close")::doClick);
		JDialog confirm = dialog("Confirm");
		assertTrue(message(confirm), message(confirm).contains("close this window"));
		click(button(confirm, "No"));
		assertTrue(asked.isDisplayable());
		SwingUtilities.invokeLater(menuItem(asked, "Close")::doClick);
		click(button(dialog("Confirm"), "Yes"));
		waitFor(() -> !asked.isDisplayable());
		assertFalse(asked.getEngine().isPollingProperty());

		click(menuItem(client, "Prompt On Exit"));
		edt(() -> {
			// This is the event the title bar's close button sends. With the prompt off, the
			// window must be disposed at once.
			unasked.dispatchEvent(new WindowEvent(unasked, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		assertFalse(unasked.isDisplayable());
		assertEquals(windows - 2, SettingsManager.getInstance().getApplicationCount());
		assertTrue(EXITS.isEmpty());
	}

	@Test
	public void exitAsksFirstWhenPromptOnCloseIsSetAndNoKeepsTheWindows() throws Exception {
		click(menuItem(client, "Prompt On Exit"));
		SwingUtilities.invokeLater(menuItem(client, "Exit")::doClick);
		JDialog confirm = dialog("Confirm");
		assertTrue(message(confirm), message(confirm).contains("exit"));
		click(button(confirm, "No"));
		assertTrue(client.isDisplayable());
		assertTrue(EXITS.isEmpty());

		// With the prompt off, Exit exits at once. The SecurityException from checkExit is
		// expected to propagate out of click.
		click(menuItem(client, "Prompt On Exit"));
		try {
			click(menuItem(client, "Exit"));
			fail("Exit did not end the program");
		} catch (SecurityException e) {
			assertEquals(Arrays.asList(0), EXITS);
		}
	}

	/** P4: the prompt setting is shared, so a new window must not reset it. */
	@Test
	public void aNewWindowKeepsThePromptOnCloseSetting() throws Exception {
		click(menuItem(client, "Prompt On Exit"));
		InstantClient fresh = open(menuItem(client, "New")::doClick);
		assertTrue(SettingsManager.getInstance().isPromptOnClose());
		assertTrue(menuItem(fresh, "Prompt On Exit").isSelected());
		SwingUtilities.invokeLater(() -> fresh.getEngine().close());
		click(button(dialog("Confirm"), "Yes"));
		waitFor(() -> !fresh.isDisplayable());
	}

	/** P5: the launcher leaves the program running, so closing the last window must end it. */
	@Test
	public void closingTheLastWindowEndsTheProgram() throws Exception {
		// The shared client must be the only window left, so closing it is closing the last one.
		assertEquals(1, SettingsManager.getInstance().getApplicationCount());
		try {
			close(client);
			fail("Closing the last window did not end the program");
		} catch (SecurityException e) {
			assertEquals(Arrays.asList(0), EXITS);
		} finally {
			// Restarted in finally so later tests have a client however this test ends.
			client = start("context=DEMO", "server=HEATER", "device=HEATER_2", "property=TEMPERATURE");
		}
	}

	@Test
	public void aboutListsTheApplicationInfo() throws Exception {
		SwingUtilities.invokeLater(menuItem(client, "About")::doClick);
		JDialog about = dialog("About Instant Client");
		String info = find(about, JTextArea.class, a -> true).getText();
		assertTrue(info, info.contains("Application: Instant Client\n"));
		assertTrue(info, info.contains("Java version: " + System.getProperty("java.version")));
		click(button(about, "Close"));
		assertFalse(about.isShowing());
	}
}
