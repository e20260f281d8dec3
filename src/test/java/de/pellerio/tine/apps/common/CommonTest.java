/*
 * Checks three parts of the common package: the interpolation dialog's OK and Cancel results and
 * its points field, which source a history result picks as its default, and that an exception
 * thrown by a property change listener is written to the error log. The dialog test queues the
 * showing of the dialog as a separate event, then finds and clicks its controls from the test
 * thread while it is open. The log test writes to one temporary file from both firing modes and
 * then matches the whole file at once.
 */
package de.pellerio.tine.apps.common;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import de.pellerio.tine.apps.common.util.Interpolation.InterpolationType;
import de.pellerio.tine.histUtils.HstSrc;
import de.pellerio.tine.histUtils.THistorySource;

/**
 * The interpolation dialog, the default source of a history result and the error log of the
 * property change support.
 */
public class CommonTest {

	@Test
	public void returnsTheChosenSettingsOnOkAndNoneOnCancel() throws Exception {
		InterpolationDialog settings = edt(() -> new InterpolationDialog(null));
		AtomicReference<Object> result = new AtomicReference<>();
		// The result is recorded right after setVisible returns, which the test expects to happen
		// only once OK or Cancel has closed the dialog.
		Runnable show = () -> {
			settings.setVisible(true);
			result.set(settings.isOkPressed() + " " + settings.getInterpolationType() + " " + settings.getNumberOfPoints());
		};
		// Queued rather than run here, so the test thread stays free to find and click the
		// controls of the open dialog.
		SwingUtilities.invokeLater(show);
		JDialog dialog = dialog("Interpolation Settings");
		JTextField points = find(dialog, JTextField.class, f -> true);
		// Before any choice is made, the points field is disabled, the type is POLYLINE and the
		// number of points is -1.
		assertFalse(points.isEnabled());
		assertEquals(InterpolationType.POLYLINE, settings.getInterpolationType());
		assertEquals(-1, settings.getNumberOfPoints());
		// Choosing Barline and then Fixed Raster enables the field with its default of 1000.
		click(button(dialog, "Barline"));
		click(button(dialog, "Fixed Raster"));
		assertTrue(points.isEnabled());
		assertEquals("1000", points.getText());
		// An empty field gives -1 instead of a parse failure.
		assertEquals(-1, (int) edt(() -> {
			points.setText("");
			return settings.getNumberOfPoints();
		}));
		edt(() -> {
			points.setText("50");
			return null;
		});
		click(button(dialog, "OK"));
		waitFor(() -> result.get() != null);
		assertEquals("true BARLINE 50", result.get());

		// The same dialog instance is shown a second time: Cancel gives false, while the type and
		// points keep the values from the first run.
		result.set(null);
		SwingUtilities.invokeLater(show);
		click(button(dialog("Interpolation Settings"), "Cancel"));
		waitFor(() -> result.get() != null);
		assertEquals("false BARLINE 50", result.get());
	}

	@Test
	public void defaultsToTheCentralArchiveOnlyWhenItIsMarkedDefault() {
		// The second source is expected as the default only when it was built with true; one built
		// with false, or none at all, leaves the first source.
		HstSrc local = new HstSrc(false, 10);
		HstSrc central = new HstSrc(true, 20);
		assertSame(central, new HistoryResult<>(null, 0, new THistorySource(local, central), 0, 0, null).getDefaultSource());
		assertSame(local, new HistoryResult<>(null, 0, new THistorySource(local, new HstSrc(false, 20)), 0, 0, null).getDefaultSource());
		assertSame(local, new HistoryResult<>(null, 0, new THistorySource(local, null), 0, 0, null).getDefaultSource());
	}

	/** Publishes changes; its log goes to a temporary file. */
	private static class Publisher extends PropertyChangeSupportAdapter {
		private final File log;

		Publisher(boolean fireInThisThread, File log) {
			super(fireInThisThread);
			this.log = log;
		}

		/**
		 * Fires "value" from 1 to 2, so the listener sees the new value 2, which the log pattern
		 * checks.
		 */
		void fire() {
			firePropertyChange("value", 1, 2);
		}

		/**
		 * Sends the log to the temporary file, so the test reads only its own entries.
		 */
		@Override
		protected String getLogFileName() {
			return log.getPath();
		}
	}

	@Test
	public void appendsTheExceptionOfAListenerToTheErrorLog() throws Exception {
		File log = File.createTempFile("error", ".log");
		try {
			// Each pass makes a new publisher with one failing listener and fires once, so exactly
			// two entries are expected in the file.
			for (boolean fireInThisThread : new boolean[] { true, false }) {
				Publisher publisher = new Publisher(fireInThisThread, log);
				publisher.addPropertyChangeListener("value", e -> {
					throw new IllegalStateException("listener failed on " + e.getNewValue());
				});
				publisher.fire();
			}
			// The empty invokeAndWait returns only after the Swing events queued before it have
			// run, so a firing handed to the event queue has written its entry before the file is
			// read.
			SwingUtilities.invokeAndWait(() -> {
			});
			String text = new String(Files.readAllBytes(log.toPath()));
			// Each entry has a star-framed title, a date of the form two digits, dot, two digits,
			// dot, four digits, then @ and a clock time, then the exception line, at least one
			// stack frame and 35 dashes.
			String entry = "\\*{4} Unhandled Exception \\*{4}\n\\d\\d\\.\\d\\d\\.\\d{4}@\\d\\d:\\d\\d:\\d\\d\n"
					+ "java.lang.IllegalStateException: listener failed on 2\n(\tat .*\n)+-{35}\n";
			// The whole file must be exactly two such entries, and the file text is the failure
			// message.
			assertTrue(text, text.matches("(" + entry + "){2}"));
		} finally {
			log.delete();
		}
	}
}
