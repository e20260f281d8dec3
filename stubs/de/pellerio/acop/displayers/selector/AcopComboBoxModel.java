/* Stand-in for the display beans library (not available): the list model of the selector combos. */
package de.pellerio.acop.displayers.selector;

import java.lang.reflect.Array;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * A combo model whose list is replaced as a whole. The selection is kept apart from the list, so
 * an editable combo may select an item that is not listed, or null.
 */
public class AcopComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {

	private static final long serialVersionUID = 1L;

	private final Class<T> type;
	private T[] elements;
	private Object selectedItem;

	/**
	 * The type makes the arrays of {@link #getElements()} real T[] (callers cast them).
	 */
	public AcopComboBoxModel(Class<T> type) {
		this.type = type;
		this.elements = newArray(0);
	}

	@SuppressWarnings("unchecked")
	private T[] newArray(int length) {
		return (T[]) Array.newInstance(type, length);
	}

	/**
	 * Replaces the list (null = empty) and keeps the selection, so the combo fires no item or
	 * action events for it.
	 */
	public void setElements(T[] elements) {
		int oldSize = this.elements.length;
		this.elements = elements == null ? newArray(0) : elements;
		fireContentsChanged(this, 0, Math.max(oldSize, this.elements.length) - 1);
	}

	public T[] getElements() {
		return elements;
	}

	/**
	 * The index -1 tells the combo that the selection changed, so it fires its events.
	 */
	@Override
	public void setSelectedItem(Object item) {
		if (!Objects.equals(selectedItem, item)) {
			selectedItem = item;
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getSelectedItem() {
		return selectedItem;
	}

	@Override
	public int getSize() {
		return elements.length;
	}

	@Override
	public T getElementAt(int index) {
		return elements[index];
	}
}
