package de.pellerio.tine.instantclient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Starts the client as its main method does, under a home folder of its own, and lets the tests
 * wait for the engine, find components and read what the chart shows.
 */
public final class ClientFixture {

	/** The settings file, the saved UI size and the e-logbook go into a fresh folder per JVM. */
	public static final File HOME;

	static {
		try {
			HOME = Files.createTempDirectory("instantclient-home").toFile();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("user.home", HOME.getPath());
	}

	private ClientFixture() {
	}

	/**
	 * Runs InstantClient.main with the arguments and returns the new window once its engine has
	 * loaded the names.
	 */
	public static InstantClient start(String... args) throws Exception {
		List<Frame> before = Arrays.asList(Frame.getFrames());
		InstantClient.main(args);
		AtomicReference<InstantClient> client = new AtomicReference<>();
		waitFor(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof InstantClient && frame.isShowing() && !before.contains(frame)) {
					client.set((InstantClient) frame);
				}
			}
			return client.get() != null;
		});
		settle(client.get());
		return client.get();
	}

	/**
	 * Waits until the engine's executor has run everything queued so far, and the event thread
	 * has handled what those tasks posted, twice over, since tasks may queue more.
	 */
	public static void settle(InstantClient client) throws Exception {
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			client.getEngine().getExecutor().execute(done::countDown);
			if (!done.await(30, TimeUnit.SECONDS)) {
				throw new AssertionError("The engine stayed busy");
			}
			SwingUtilities.invokeAndWait(() -> {
			});
		}
	}

	/** Runs on the event thread and returns the result. */
	public static <T> T edt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** Polls for up to 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Condition not met in time");
			}
			Thread.sleep(50);
		}
	}

	/** The first component of the type under root (itself included) that passes the test. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<Component> open = new ArrayList<>();
		open.add(root);
		while (!open.isEmpty()) {
			Component c = open.remove(0);
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				open.addAll(Arrays.asList(((Container) c).getComponents()));
			}
		}
		return null;
	}

	/** The button or menu item with this text under root. */
	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The menu item with this text in the window's menu bar, nested menus included. */
	public static JMenuItem menuItem(InstantClient window, String text) {
		for (MenuElement menu : window.getJMenuBar().getSubElements()) {
			JMenuItem item = find(((JMenu) menu).getPopupMenu(), JMenuItem.class, i -> text.equals(i.getText()));
			if (item != null) {
				return item;
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	/** Clicks it on the event thread. */
	public static void click(AbstractButton button) throws Exception {
		edt(() -> {
			button.doClick();
			return null;
		});
	}

	/** Waits for a showing dialog with this title, e.g. one a click opened. */
	public static JDialog dialog(String title) throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<>();
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					found.set((JDialog) window);
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** The message of an option pane dialog. */
	public static String message(JDialog dialog) {
		return String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage());
	}

	/** Reads a private field, for state the window keeps to itself. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	/** The caption the chart shows. */
	public static String caption(InstantClient client) throws Exception {
		return edt(() -> field(field(client, "acopChart"), "caption"));
	}

	/** All text the chart shows in text mode, and what is printed over it, one line each. */
	public static String chartText(InstantClient client) throws Exception {
		return edt(() -> {
			Object chart = field(client, "acopChart");
			StringBuilder text = new StringBuilder();
			List<String[]> texts = field(chart, "texts");
			for (String[] lines : texts) {
				for (String line : lines) {
					text.append(line).append('\n');
				}
			}
			List<String> printed = field(chart, "printedTexts");
			for (String line : printed) {
				text.append(line).append('\n');
			}
			return text.toString();
		});
	}

	/** The y values of each trace the chart draws. */
	public static List<double[]> traces(InstantClient client) throws Exception {
		return edt(() -> {
			List<double[]> result = new ArrayList<>();
			for (Object trace : (List<?>) field(field(client, "acopChart"), "traces")) {
				result.add(field(trace, "y"));
			}
			return result;
		});
	}
}
