/*
 * Exercises the listener adapters of the function package by attaching them to real Swing
 * components or to a PropertyChangeSupport, firing events and comparing what the consumers
 * recorded. Most tests share the list got, which the consumers fill in the order they run, so each
 * expected list encodes both which adapters reacted and the order in which they were called. The
 * two field tests expect FieldListener to put back the text the field had when it gained focus,
 * whenever its consumer throws.
 */
package de.pellerio.tine.apps.common.function;

import static org.junit.Assert.*;

import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The listener adapters of the function package, each as its callers use it.
 */
public class FunctionTest {

	/**
	 * JUnit 4 makes a new instance for each test method, so this list never carries entries over
	 * from one test to the next.
	 */
	private final List<Object> got = new ArrayList<>();

	@Test
	public void restoresTheTextOfTheFieldWhenItsConsumerFails() {
		JTextField field = new JTextField("5");
		int[] value = { 0 };
		// The consumer parses the field text, so the text "x" makes it throw
		// NumberFormatException.
		FieldListener listener = new FieldListener(field, v -> value[0] = Integer.parseInt(field.getText()));
		field.addActionListener(listener);
		// The text at focus gain, 5, is the one the test expects to be restored later.
		listener.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
		field.setText("7");
		// An action event carrying the readable text 7 reaches the consumer.
		field.postActionEvent();
		assertEquals(7, value[0]);
		field.setText("x");
		// On focus loss with "x" the consumer throws, and the field shows 5 again, not the last
		// accepted 7, while value keeps 7.
		listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		assertEquals("5", field.getText());
		assertEquals(7, value[0]);
	}

	@Test
	public void restoresTheTextWhenTheConsumerFailsOnATypedCharacter() throws Exception {
		JTextField field = new JTextField("5");
		FieldListener listener = new FieldListener(field, v -> Integer.parseInt(field.getText()));
		// Focus gain, listener attachment and typing all run in one event, so the caret listener
		// reacts to the typed x.
		SwingUtilities.invokeAndWait(() -> {
			listener.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
			field.addCaretListener(listener);
			field.replaceSelection("x");
		});
		// Runs as a separate event, so any restore queued by the caret listener has already
		// happened before the check.
		SwingUtilities.invokeAndWait(() -> assertEquals("5", field.getText()));
	}

	@Test
	public void passesEachMouseEventToTheAdaptersForItsButtonAndKind() {
		JLabel label = new JLabel();
		label.addMouseListener(MouseClickAdapter.press(add("press")));
		label.addMouseListener(MouseClickAdapter.lpress(add("lpress")));
		label.addMouseListener(MouseClickAdapter.rpress(add("rpress")));
		label.addMouseListener(MouseClickAdapter.release(add("release")));
		label.addMouseListener(MouseClickAdapter.popup(add("popup")));
		label.addMouseListener(MouseClickAdapter.click(add("click")));
		label.addMouseListener(MouseClickAdapter.doubleClick(add("doubleClick")));
		// A left press reaches the generic press and the left-press adapters; the middle press
		// below reaches only press.
		mouse(label, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 1, false, "press", "lpress");
		// A right press flagged as a popup trigger also reaches popup; on release, the popup flag
		// alone adds popup.
		mouse(label, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 1, true, "press", "rpress", "popup");
		mouse(label, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON2, 1, false, "press");
		mouse(label, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 1, false, "release");
		mouse(label, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, 1, true, "release", "popup");
		mouse(label, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 1, false, "click");
		// A click count of 2 adds doubleClick, and a count of 3 gives only click, so doubleClick
		// needs exactly two clicks.
		mouse(label, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 2, false, "click", "doubleClick");
		mouse(label, MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 3, false, "click");
	}

	/**
	 * The consumer records only its kind, not the event.
	 */
	private Consumer<MouseEvent> add(String kind) {
		return e -> got.add(kind);
	}

	/**
	 * Dispatches one synthetic event with the given id, button, click count and popup flag, then
	 * compares the recorded kinds in call order.
	 */
	private void mouse(JLabel label, int id, int button, int clicks, boolean popup, String... expected) {
		got.clear();
		label.dispatchEvent(new MouseEvent(label, id, 0, 0, 0, 0, clicks, popup, button));
		assertEquals(Arrays.asList(expected), got);
	}

	@Test
	public void wrapsAListenerWithPreAndPostActionsOrACondition() {
		PropertyChangeSupport support = new PropertyChangeSupport(this);
		// prePost runs pre, then the wrapped listener, which records the new value 2, then post.
		support.addPropertyChangeListener("a", PropertyChangeAdapter.prePost(e -> got.add("pre"), e -> got.add("post"), e -> got.add(e.getNewValue())));
		// condition passes the event on only when its test is true: the change to false adds
		// nothing and the change to true adds "b".
		support.addPropertyChangeListener("b", PropertyChangeAdapter.condition(e -> (boolean) e.getNewValue(), e -> got.add("b")));
		support.firePropertyChange("a", 1, 2);
		support.firePropertyChange("b", true, false);
		support.firePropertyChange("b", false, true);
		assertEquals(Arrays.asList("pre", 2, "post", "b"), got);
	}

	@Test
	public void passesTheSelectionOfAnItemToItsConsumer() {
		JCheckBox box = new JCheckBox();
		box.addItemListener(ItemListenerAdapter.stateChanged(got::add));
		box.addItemListener(ItemListenerAdapter.selected(e -> got.add("selected")));
		box.addItemListener(ItemListenerAdapter.not(got::add));
		box.addItemListener(ItemListenerAdapter.deselected(e -> got.add("deselected")));
		// Selecting yields false from not, "selected", and true from stateChanged; deselecting
		// yields "deselected", true from not, and false from stateChanged.
		box.setSelected(true);
		box.setSelected(false);
		JComboBox<String> combo = new JComboBox<>(new String[] { "x", "y" });
		// sel records only the newly selected item "y"; the deselection of "x" adds nothing.
		combo.addItemListener(ItemListenerAdapter.sel(got::add));
		combo.setSelectedItem("y");
		// Swing tells the listeners last added first.
		assertEquals(Arrays.asList(false, "selected", true, "deselected", true, false, "y"), got);
	}

	@Test
	public void passesTheValuesOfAPropertyChangeToTheConsumer() {
		PropertyChangeSupport support = new PropertyChangeSupport(this);
		support.addPropertyChangeListener("o", PropertyChangeListenerAdapter.pt((String name, Object old, Object value) -> got.addAll(Arrays.asList(name, old, value))));
		support.addPropertyChangeListener("o", PropertyChangeListenerAdapter.pNotNull(got::add));
		support.addPropertyChangeListener("s", PropertyChangeListenerAdapter.s(got::add));
		support.addPropertyChangeListener("s", PropertyChangeListenerAdapter.p(got::add));
		support.addPropertyChangeListener("i", PropertyChangeListenerAdapter.i(got::add));
		support.addPropertyChangeListener("d", PropertyChangeListenerAdapter.d(got::add));
		support.addPropertyChangeListener("b", PropertyChangeListenerAdapter.b(got::add));
		support.addPropertyChangeListener("b", PropertyChangeListenerAdapter.notb(got::add));
		support.addPropertyChangeListener("b", PropertyChangeListenerAdapter.pb((name, value) -> got.add(name)));
		String[] names = { "n" };
		support.addPropertyChangeListener("sa", PropertyChangeListenerAdapter.sa(got::add));
		// With a null new value, pt records the name, the old value and null, while pNotNull
		// records nothing.
		support.firePropertyChange("o", "old", null);
		// Both s and p pass on the new value "t".
		support.firePropertyChange("s", null, "t");
		support.firePropertyChange("i", 0, 3);
		support.firePropertyChange("d", 0.0, 2.5);
		// b passes true, notb its negation false, and pb the property name "b".
		support.firePropertyChange("b", false, true);
		support.firePropertyChange("sa", null, names);
		// The array matches only itself, because list equality compares arrays by identity.
		assertEquals(Arrays.asList("o", "old", null, "t", "t", 3, 2.5, true, false, "b", names), got);
	}

	@Test
	public void runsTheHandlerOfTheClosingOrTheClosedWindow() throws Exception {
		// Both steps run as Swing events: the closing event is dispatched directly, and the closed
		// event is checked in a later event.
		SwingUtilities.invokeAndWait(() -> {
			JDialog window = new JDialog();
			window.addWindowListener(WindowCloseAdapter.closing(e -> got.add("closing")));
			window.addWindowListener(WindowCloseAdapter.closed(e -> got.add("closed")));
			window.pack();
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			assertEquals(Arrays.asList("closing"), got);
			// dispose posts WINDOW_CLOSED to the event queue, so the closed handler runs only
			// after this event and is checked by the next invokeAndWait.
			window.dispose();
		});
		SwingUtilities.invokeAndWait(() -> assertEquals(Arrays.asList("closing", "closed"), got));
	}
}
