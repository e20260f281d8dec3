/* Stand-in for the control-system client library (not available): the layout of a tagged structure. */
package de.pellerio.tine.structUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a tagged structure in wire order. Numbers travel big-endian, text (CHAR) one byte per
 * character, padded with zeros.
 */
public class TStructDescription {

	/**
	 * One field: name, format code and number of elements.
	 */
	public static class Field {
		private final String name;
		private final short format;
		private final int arraySize;

		public Field(String name, short format, int arraySize) {
			this.name = name;
			this.format = format;
			this.arraySize = arraySize;
		}

		public String getName() {
			return name;
		}

		public short getFormat() {
			return format;
		}

		public int getArraySize() {
			return arraySize;
		}
	}

	private final String tagName;
	private final List<Field> fields;

	public TStructDescription(String tagName, List<Field> fields) {
		this.tagName = tagName;
		this.fields = fields;
	}

	public String getTagName() {
		return tagName;
	}

	public int getNFields() {
		return fields.size();
	}

	public List<Field> getFields() {
		return fields;
	}

	public Field getField(int index) {
		return fields.get(index);
	}

	/**
	 * @return bytes of one element of a number or text format, 0 for others
	 */
	public static int getElementSize(int format) {
		switch (format) {
		case 0:
		case 6:
			return 8;
		case 3:
		case 5:
			return 4;
		case 1:
			return 2;
		case 2:
		case 4:
			return 1;
		default:
			return 0;
		}
	}

	public int getSizeInBytes() {
		int size = 0;
		for (Field f : fields) {
			size += getElementSize(f.format) * f.arraySize;
		}
		return size;
	}

	/**
	 * Decodes structures into "[field]->value" lines; array elements are separated by commas, so each
	 * value can be parsed back by TDataType.toTDataType(value, fieldFormat).
	 */
	public List<String> toLines(byte[] bytes, int count) {
		List<String> lines = new ArrayList<>();
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		for (int s = 0; s < count; s++) {
			for (Field f : fields) {
				StringBuilder value = new StringBuilder();
				if (f.format == 4) {
					byte[] text = new byte[f.arraySize];
					buffer.get(text);
					String str = new String(text, StandardCharsets.ISO_8859_1);
					value.append(str.indexOf(0) < 0 ? str : str.substring(0, str.indexOf(0)));
				} else {
					for (int i = 0; i < f.arraySize; i++) {
						value.append(i > 0 ? "," : "").append(read(buffer, f.format));
					}
				}
				lines.add("[" + f.name + "]->" + value);
			}
		}
		return lines;
	}

	private static Object read(ByteBuffer buffer, int format) {
		switch (format) {
		case 0:
			return buffer.getDouble();
		case 1:
			return buffer.getShort();
		case 2:
			return buffer.get();
		case 3:
			return buffer.getInt();
		case 5:
			return buffer.getFloat();
		default:
			return buffer.getLong();
		}
	}
}
