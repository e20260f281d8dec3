/* Stand-in for the control-system client library (not available): a tagged structure built from field values. */
package de.pellerio.tine.structUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A structure whose fields are added in wire order; it travels as the bytes its fields encode to
 * (see {@link TStructDescription}).
 */
public class TTaggedStructure {
	private final String name;
	private final List<Object> values = new ArrayList<>();

	public TTaggedStructure(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addField(Object value, String fieldName) {
		values.add(value);
	}

	/**
	 * Called once all fields are added; the layout is the order of addField calls.
	 */
	protected void initDone() {
	}

	/**
	 * @return the encoded fields: numbers big-endian, text one byte per character up to its capacity
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			for (Object value : values) {
				write(out, value);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	private static void write(DataOutputStream out, Object value) throws IOException {
		if (value instanceof byte[]) {
			out.write((byte[]) value);
		} else if (value instanceof short[]) {
			for (short v : (short[]) value) out.writeShort(v);
		} else if (value instanceof int[]) {
			for (int v : (int[]) value) out.writeInt(v);
		} else if (value instanceof long[]) {
			for (long v : (long[]) value) out.writeLong(v);
		} else if (value instanceof float[]) {
			for (float v : (float[]) value) out.writeFloat(v);
		} else if (value instanceof double[]) {
			for (double v : (double[]) value) out.writeDouble(v);
		} else if (value instanceof char[]) {
			for (char v : (char[]) value) out.writeByte(v);
		} else if (value instanceof StringBuffer) {
			writeText(out, value.toString(), ((StringBuffer) value).capacity());
		} else if (value instanceof TString) {
			writeText(out, ((TString) value).get(), ((TString) value).getCapacity());
		} else if (value instanceof TTaggedStructure) {
			out.write(((TTaggedStructure) value).toByteArray());
		} else if (value instanceof TTaggedStructure[]) {
			for (TTaggedStructure v : (TTaggedStructure[]) value) out.write(v.toByteArray());
		}
	}

	private static void writeText(DataOutputStream out, String text, int capacity) throws IOException {
		for (int i = 0; i < capacity; i++) {
			out.writeByte(i < text.length() ? text.charAt(i) : 0);
		}
	}
}
