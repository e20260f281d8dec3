package de.pellerio.tine.apps.common.function;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.function.Consumer;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Runs the given consumer when the field fires an action, loses focus or
 * its caret moves. If the consumer throws a runtime exception, the text
 * the field held when it gained focus is restored.
 */
public class FieldListener implements ActionListener, FocusListener, CaretListener {
	
	protected JTextField textField;
	
	/**
	 * Stays null until the field first gains focus, so a consumer that fails before then restores
	 * null.
	 */
	protected String initialText;
	
	private final Consumer<Void> consumer;
	
	public FieldListener(Consumer<Void> consumer) {
		this.consumer = consumer;
	}
	
	/**
	 * Only this constructor sets the field. Without it, a failing consumer leaves the text as it
	 * is.
	 */
	public FieldListener(JTextField field, Consumer<Void> consumer) {
		this(consumer);
		textField = field;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		action();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
	 */
	@Override
	public void focusGained(FocusEvent e) {
		if (textField != null) {
			initialText = textField.getText();
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
	 */
	@Override
	public void focusLost(FocusEvent e) {
		action();		
	}

	/**
	 * The consumer always receives null. Only RuntimeException is caught and rolled back to the
	 * text from focus gain; errors still propagate.
	 */
	protected void action() {
			try {
				consumer.accept(null);
			}
			catch (RuntimeException e) {
				if (textField != null) {
					textField.setText(initialText);
				}
			}
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.CaretListener#caretUpdate(javax.swing.event.CaretEvent)
	 */
	@Override
	public void caretUpdate(CaretEvent e) {
		// Every caret move runs the consumer, including each typed character, not just commit or
		// focus loss. It runs after the event, because typing moves the caret while the document
		// tells of the change, and the text cannot be restored until that is over.
		SwingUtilities.invokeLater(this::action);
	}

}
