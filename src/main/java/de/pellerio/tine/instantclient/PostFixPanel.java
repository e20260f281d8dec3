package de.pellerio.tine.instantclient;

import de.pellerio.tine.apps.common.function.ItemListenerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class represents a panel holding the possible post fix characters for
 * text input.
 */
public class PostFixPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * This enumeration represents post fix characters appended to the end of an
	 * input.
	 */
	public enum PostFix {
		/**
		 * LFCR appends LF first and then CR ("\n\r").
		 */
		NONE("None", ""), LF("LF", String.valueOf('\n')), CR("CR", String.valueOf('\r')), LFCR("LF-CR",
				String.valueOf('\n') + String.valueOf('\r'));

		private String readableName;
		private String postFixCharacters;

		PostFix(String readableName, String postFixCharacters) {
			this.readableName = readableName;
			this.postFixCharacters = postFixCharacters;
		}

		/**
		 * Gets the readable name.
		 * 
		 * @return the readable name
		 */
		public String getReadableName() {
			return readableName;
		}

		/**
		 * Gets the post fix characters.
		 * 
		 * @return the character string
		 */
		public String getPostFix() {
			return postFixCharacters;
		}
	}

	private JRadioButton noneButton, lfButton, crButton, lfcrButton;

	/**
	 * Constructs the panel.
	 */
	public PostFixPanel() {
		initialize();
	}

	private void initialize() {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("Post-Fix (TEXT Input)"));

		// The old value is null, so PropertyChangeSupport always delivers this event, even when
		// the same post fix is selected again.
		ItemListener il = ItemListenerAdapter
				.selected(e -> this.firePropertyChange("selectedPostFix", null, getSelectedPostFix()));

		noneButton = new JRadioButton(PostFix.NONE.getReadableName());
		noneButton.addItemListener(il);

		lfButton = new JRadioButton(PostFix.LF.getReadableName());
		lfButton.addItemListener(il);

		crButton = new JRadioButton(PostFix.CR.getReadableName());
		crButton.addItemListener(il);

		lfcrButton = new JRadioButton(PostFix.LFCR.getReadableName());
		lfcrButton.addItemListener(il);

		Utilities.addToButtonGroup(noneButton, lfButton, crButton, lfcrButton);

		// The listeners are already attached, so this initial selection also passes through them.
		noneButton.setSelected(true);

		add(noneButton,
				Utilities.gbc(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 0));
		add(lfButton,
				Utilities.gbc(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 0));
		add(crButton,
				Utilities.gbc(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2, 2, 2, 0));
		add(lfcrButton, Utilities.gbc(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, 2));
	}

	/**
	 * Gets the selected post fix characters method.
	 * 
	 * @return the post fix characters
	 */
	public PostFix getSelectedPostFix() {
		// Falls back to NONE if no button is selected.
		if (noneButton.isSelected())
			return PostFix.NONE;
		if (lfButton.isSelected()) // 0A
			return PostFix.LF;
		if (crButton.isSelected()) // 0D
			return PostFix.CR;
		if (lfcrButton.isSelected()) // 0A 0D
			return PostFix.LFCR;
		// Should never arrive here
		return PostFix.NONE;
	}

	/**
	 * Sets the post fix characters.
	 * 
	 * @param postfix the character to be set
	 */
	public void setSelectedPostFix(PostFix postfix) {
		// Returns early when the value is unchanged, so no event is fired.
		PostFix oldValue = getSelectedPostFix();
		if (oldValue == postfix)
			return;

		// A null argument selects no button, but an event with new value null is still fired
		// below.
		if (postfix == PostFix.NONE)
			noneButton.setSelected(true);
		else if (postfix == PostFix.LF)
			lfButton.setSelected(true);
		else if (postfix == PostFix.CR)
			crButton.setSelected(true);
		else if (postfix == PostFix.LFCR)
			lfcrButton.setSelected(true);

		// Selecting a button also notifies through the item listener with old value null. This
		// call then reports the real old value, so listeners may see two events.
		firePropertyChange("selectedPostFix", oldValue, postfix);
	}
}
