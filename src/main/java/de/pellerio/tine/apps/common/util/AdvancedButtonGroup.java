/*
 * Extends Swing's ButtonGroup so that several buttons can join one mutually exclusive group in a
 * single call, through the factory, the constructor or the varargs add.
 */
package de.pellerio.tine.apps.common.util;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class AdvancedButtonGroup extends ButtonGroup {

	private static final long serialVersionUID = 6088924315969189346L;

	public static AdvancedButtonGroup of(AbstractButton... buttons) {
		return new AdvancedButtonGroup(buttons);
	}

	public AdvancedButtonGroup(AbstractButton... buttons) {
		add(buttons);
	}

	public void add(AbstractButton... buttons) {
		for (AbstractButton b : buttons) {
			add(b);
		}
	}
}
