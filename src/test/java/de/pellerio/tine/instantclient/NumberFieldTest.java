package de.pellerio.tine.instantclient;

import static de.pellerio.tine.instantclient.ClientFixture.*;
import static org.junit.Assert.*;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The number fields take only numbers: the data size and timeout fields whole ones, the structure
 * input table longs or doubles by the field's format; a sign or nothing is allowed on the way.
 */
public class NumberFieldTest {

	private static InstantClient client;

	@BeforeClass
	public static void startOnAStructure() throws Exception {
		client = start("context=TEST", "server=SINEGEN", "device=SINEDEV_0", "property=CONFIG");
	}

	/** Types the text over the field's content, as a user replacing it would, and returns the result. */
	private static String type(JTextComponent field, String text) throws Exception {
		return edt(() -> {
			field.selectAll();
			field.replaceSelection(text);
			return field.getText();
		});
	}

	@Test
	public void dataSizeAndTimeoutFieldsTakeOnlyWholeNumbers() throws Exception {
		InfoPanel info = find(client, InfoPanel.class, p -> true);
		JTextField size = field(info, "dataSizeInput");
		JTextField timeout = field(info, "timeoutInput");
		assertEquals("12", type(size, "12"));
		waitFor(() -> client.getEngine().getDataSize() == 12);
		assertEquals("12", type(size, "12x"));
		assertEquals("-", type(size, "-"));
		assertEquals("", type(size, ""));
		assertEquals("2500", type(timeout, "2500"));
		assertEquals("2500", type(timeout, "2.5"));
		waitFor(() -> client.getEngine().getTimeout() == 2500);
		settle(client);
		assertEquals(12, client.getEngine().getDataSize());
	}

	@Test
	public void structureEditorsTakeDoublesForFloatFieldsAndLongsForIntegerFields() throws Exception {
		JTable table = field(client, "structureInputTable");
		waitFor(() -> table.getRowCount() == 4);
		assertEquals("1500", edit(table, 0, "1.5e3", "1.5e3x", "-", "", "1.5e3"));
		assertEquals("-12", edit(table, 1, "-12", "-12.5", "-1x", "-12"));
		assertEquals("text 1.5", edit(table, 3, "text 1.5"));
	}

	/**
	 * Edits the value cell with each text typed over the last; the texts after the first are
	 * refused unless equal to it, except "-" and "" which are allowed. Returns the stored value.
	 */
	private static String edit(JTable table, int row, String... texts) throws Exception {
		return edt(() -> {
			table.editCellAt(row, 1);
			JTextComponent editor = (JTextComponent) table.getEditorComponent();
			for (String text : texts) {
				editor.selectAll();
				editor.replaceSelection(text);
				String expected = text.equals(texts[0]) || text.equals("-") || text.isEmpty() ? text : texts[0];
				assertEquals(expected, editor.getText());
			}
			table.getCellEditor().stopCellEditing();
			return String.valueOf(table.getValueAt(row, 1)).trim().replaceAll("\\.0$", "");
		});
	}
}
