/* Stand-in for the control-system client library (not available): a data buffer that a link fills in place and that converts between formats. */
package de.pellerio.tine.dataUtils;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.structUtils.TStructDescription;
import de.pellerio.tine.structUtils.TStructRegistry;
import de.pellerio.tine.structUtils.TTaggedStructure;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.FLTFLT;
import de.pellerio.tine.types.HISTORY;
import de.pellerio.tine.types.IMAGE;
import de.pellerio.tine.types.SPECTRUM;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps a data holder (an array of the format, a SPECTRUM, an IMAGE, or structure bytes with their tag).
 * Reads write into the very holder the caller gave, so callers keep references to it.
 */
public class TDataType {
	/** Capacity in elements (structures for structure data). */
	public int dArrayLength;
	/** Elements actually delivered. */
	public int dCompletionLength;
	public short dFormat;
	public String dTag = "";
	/** Data time in ms since the epoch. */
	public long dTimestamp;
	/** The server's cycle number when the data was made. */
	public int sysDataStamp;
	public int usrDataStamp;

	private final Object data;
	private String delimiter = "\n";
	private String[] elementNames;
	private String tagKey;

	private TDataType(Object data, int format, String tag) {
		this.data = data;
		this.dFormat = (short) format;
		this.dTag = tag == null ? "" : tag;
		this.dArrayLength = length();
		this.dCompletionLength = dArrayLength;
	}

	public TDataType(int[] buffer) {
		this(buffer, 3, null);
	}

	public TDataType(double[] buffer) {
		this(buffer, 0, null);
	}

	public TDataType(String[] buffer) {
		this(buffer, 24, null);
	}

	public TDataType(DBLDBL[] buffer) {
		this(buffer, 9, null);
	}

	public TDataType(IMAGE image) {
		this(image, 55, null);
	}

	/** Raw bytes; structure bytes of an unknown layout are read into such a buffer too. */
	public TDataType(byte[] buffer) {
		this(buffer, 2, null);
	}

	public TDataType(byte[] buffer, String structTag) {
		this(buffer, 7, structTag);
	}

	/** Structure input: the structure's encoded fields. */
	public TDataType(TTaggedStructure structure) {
		this(structure.toByteArray(), 7, structure.getName());
	}

	public TDataType(int size, short format) {
		this(size, format, null);
	}

	/** A buffer of size elements suited to the format; for structures size counts structures of the tag. */
	public TDataType(int size, short format, String tag) {
		this(allocate(size, format, tag), format, tag);
	}

	private static Object allocate(int size, int format, String tag) {
		switch (format) {
		case 0:
			return new double[size];
		case 1:
			return new short[size];
		case 2:
			return new byte[size];
		case 3:
			return new int[size];
		case 4:
			return new char[size];
		case 5:
			return new float[size];
		case 6:
			return new long[size];
		case 7:
			int bytes = TStructRegistry.getSizeInBytes(tag);
			return new byte[bytes > 0 ? bytes * size : size];
		case 8:
			return fill(new FLTFLT[size], FLTFLT::new);
		case 9:
			return fill(new DBLDBL[size], DBLDBL::new);
		case 13:
			return new SPECTRUM(size);
		case 24:
			return fill(new String[size], () -> "");
		case 55:
		case 59:
			return fill(new IMAGE[size], IMAGE::new);
		case 56:
			return new HISTORY[size];
		default:
			return null;
		}
	}

	private static <T> T[] fill(T[] array, java.util.function.Supplier<T> maker) {
		for (int i = 0; i < array.length; i++) {
			array[i] = maker.get();
		}
		return array;
	}

	private int length() {
		if (data == null) {
			return 0;
		} else if (data instanceof IMAGE) {
			return 1;
		} else if (data instanceof SPECTRUM) {
			return ((SPECTRUM) data).d_spect_array.length;
		} else if (dFormat == 7) {
			int size = TStructRegistry.getSizeInBytes(dTag);
			return size > 0 ? ((byte[]) data).length / size : ((byte[]) data).length;
		}
		return Array.getLength(data);
	}

	/**
	 * Text to a value of the format: a list of numbers (separated by blanks, commas, semicolons or line
	 * breaks) for number formats, the whole text for text formats, no data for others.
	 *
	 * @return the value, or null if the text does not parse as numbers
	 */
	public static TDataType toTDataType(String text, short format) {
		if (format == 24) {
			return new TDataType(new String[] { text });
		} else if (format == 4) {
			return new TDataType(text.toCharArray(), 4, null);
		} else if (TFormat.isPlotable(format)) {
			String trimmed = text.trim();
			String[] tokens = trimmed.isEmpty() ? new String[0] : trimmed.split("[\\s,;]+");
			double[] values = new double[tokens.length];
			try {
				for (int i = 0; i < tokens.length; i++) {
					values[i] = Double.parseDouble(tokens[i]);
				}
			} catch (NumberFormatException e) {
				return null;
			}
			TDataType value = new TDataType(values.length, format, null);
			value.putData(new TDataType(values));
			return value;
		}
		return new TDataType(0, format, null);
	}

	public static TDataType toTDataType(String text, String formatName) {
		return toTDataType(text, TFormat.getFormatCode(formatName));
	}

	/**
	 * Fills this buffer in place with the delivered values of source, converted to this buffer's format,
	 * up to its capacity; the completion length becomes the number of elements delivered.
	 */
	public void putData(TDataType source) {
		int n = 0;
		if (data instanceof byte[] && (dFormat == 7 || source.dFormat == 7)) {
			byte[] from = source.data instanceof byte[] ? (byte[]) source.data : new byte[0];
			n = Math.min(from.length, ((byte[]) data).length);
			System.arraycopy(from, 0, data, 0, n);
			dFormat = 7;
			dTag = source.dTag;
			int size = TStructRegistry.getSizeInBytes(dTag);
			dCompletionLength = size > 0 ? n / size : n;
			return;
		} else if (data instanceof IMAGE || data instanceof IMAGE[]) {
			IMAGE from = source.image();
			if (from != null) {
				IMAGE to = image();
				IMAGE.FrameHeader h = to.getFrameHeader(), f = from.getFrameHeader();
				h.sourceWidth = f.sourceWidth;
				h.sourceHeight = f.sourceHeight;
				h.bytesPerPixel = f.bytesPerPixel;
				h.effectiveBitsPerPixel = f.effectiveBitsPerPixel;
				h.frameNumber = f.frameNumber;
				h.timestampSeconds = f.timestampSeconds;
				h.timestampMicroseconds = f.timestampMicroseconds;
				h.cameraPortName = f.cameraPortName;
				to.setImageFrameBuffer(from.getImageFrameBuffer().clone());
				n = 1;
			}
		} else if (data instanceof byte[] && source.image() != null) {
			byte[] from = source.image().getImageFrameBuffer();
			n = Math.min(from.length, ((byte[]) data).length);
			System.arraycopy(from, 0, data, 0, n);
		} else if (data instanceof char[]) {
			String text = String.join("\n", source.texts());
			n = Math.min(text.length(), ((char[]) data).length);
			text.getChars(0, n, (char[]) data, 0);
		} else if (data instanceof String[]) {
			String[] texts = source.texts();
			n = Math.min(texts.length, ((String[]) data).length);
			System.arraycopy(texts, 0, data, 0, n);
		} else if (data != null) {
			double[] values = source.numbers();
			Object to = data instanceof SPECTRUM ? ((SPECTRUM) data).d_spect_array : data;
			n = Math.min(values.length, Array.getLength(to));
			for (int i = 0; i < n; i++) {
				setNumber(to, i, values[i], source.x(i));
			}
		}
		dCompletionLength = n;
	}

	private static void setNumber(Object to, int i, double v, double x) {
		if (to instanceof double[]) {
			((double[]) to)[i] = v;
		} else if (to instanceof float[]) {
			((float[]) to)[i] = (float) v;
		} else if (to instanceof long[]) {
			((long[]) to)[i] = (long) v;
		} else if (to instanceof int[]) {
			((int[]) to)[i] = (int) v;
		} else if (to instanceof short[]) {
			((short[]) to)[i] = (short) v;
		} else if (to instanceof byte[]) {
			((byte[]) to)[i] = (byte) v;
		} else if (to instanceof DBLDBL[]) {
			((DBLDBL[]) to)[i].d1val = v;
			((DBLDBL[]) to)[i].d2val = x;
		} else if (to instanceof FLTFLT[]) {
			((FLTFLT[]) to)[i].f1val = (float) v;
			((FLTFLT[]) to)[i].f2val = (float) x;
		} else if (to instanceof HISTORY[]) {
			TDataType sample = new TDataType(new double[] { v });
			sample.dTimestamp = (long) (x * 1000);
			((HISTORY[]) to)[i] = new HISTORY(sample);
		}
	}

	private IMAGE image() {
		if (data instanceof IMAGE) {
			return (IMAGE) data;
		}
		return data instanceof IMAGE[] && ((IMAGE[]) data).length > 0 ? ((IMAGE[]) data)[0] : null;
	}

	/** The delivered elements as numbers (doublets give their value, text is parsed). */
	private double[] numbers() {
		if (data instanceof char[]) {
			TDataType parsed = toTDataType(new String((char[]) data, 0, dCompletionLength), (short) 0);
			return parsed == null ? new double[0] : (double[]) parsed.data;
		}
		Object from = data instanceof SPECTRUM ? ((SPECTRUM) data).d_spect_array : data;
		if (from == null || dFormat == 7 || !from.getClass().isArray()) {
			return new double[0];
		}
		double[] values = new double[Math.min(dCompletionLength, Array.getLength(from))];
		for (int i = 0; i < values.length; i++) {
			Object e = Array.get(from, i);
			if (e instanceof Number) {
				values[i] = ((Number) e).doubleValue();
			} else if (e instanceof DBLDBL) {
				values[i] = ((DBLDBL) e).d1val;
			} else if (e instanceof FLTFLT) {
				values[i] = ((FLTFLT) e).f1val;
			} else if (e instanceof HISTORY) {
				double[] v = ((HISTORY) e).getDataObject().numbers();
				values[i] = v.length > 0 ? v[0] : 0;
			} else if (e instanceof String) {
				TDataType parsed = toTDataType((String) e, (short) 0);
				values[i] = parsed == null || parsed.dCompletionLength == 0 ? 0 : ((double[]) parsed.data)[0];
			}
		}
		return values;
	}

	/** The x of a delivered element: a doublet's second value, a history sample's time in s, else its index. */
	private double x(int i) {
		if (data instanceof DBLDBL[]) {
			return ((DBLDBL[]) data)[i].d2val;
		} else if (data instanceof FLTFLT[]) {
			return ((FLTFLT[]) data)[i].f2val;
		} else if (data instanceof HISTORY[]) {
			return ((HISTORY[]) data)[i].getDataObject().dTimestamp / 1000.0;
		}
		return i;
	}

	/** The delivered elements as text lines. */
	private String[] texts() {
		if (data instanceof char[]) {
			return new String[] { new String((char[]) data, 0, dCompletionLength) };
		} else if (image() != null) {
			return new String[] { image().toString() };
		} else if (data instanceof byte[] && dFormat == 7) {
			TStructDescription description = description();
			if (description != null) {
				return description.toLines((byte[]) data, dCompletionLength).toArray(new String[0]);
			}
		}
		Object from = data instanceof SPECTRUM ? ((SPECTRUM) data).d_spect_array : data;
		if (from == null) {
			return new String[0];
		}
		String[] texts = new String[Math.min(dCompletionLength, Array.getLength(from))];
		double[] values = numbers();
		for (int i = 0; i < texts.length; i++) {
			Object e = Array.get(from, i);
			if (e instanceof DBLDBL || e instanceof FLTFLT || e instanceof HISTORY) {
				texts[i] = values[i] + " @ " + x(i);
			} else {
				texts[i] = String.valueOf(e);
			}
		}
		return texts;
	}

	private TStructDescription description() {
		if (tagKey != null && tagKey.split("/").length == 3) {
			return TStructRegistry.get(dTag, tagKey.split("/")[1], tagKey.split("/")[2]);
		}
		return TStructRegistry.getSizeInBytes(dTag) < 0 ? null : TStructRegistry.get(dTag, null, null);
	}

	/**
	 * Elements joined by the array delimiter, each labelled by its element name if names are set;
	 * structures as "[field]->value" lines.
	 */
	@Override
	public String toString() {
		List<String> items = new ArrayList<>(Arrays.asList(texts()));
		for (int i = 0; elementNames != null && i < items.size() && i < elementNames.length; i++) {
			items.set(i, elementNames[i] + ": " + items.get(i));
		}
		return String.join(delimiter, items);
	}

	/** Copies the delivered values, converted to long, into dest. */
	public int getData(long[] dest) {
		double[] values = numbers();
		int n = Math.min(values.length, dest.length);
		for (int i = 0; i < n; i++) {
			dest[i] = (long) values[i];
		}
		return n;
	}

	public Object getDataObject() {
		return data;
	}

	public short getFormat() {
		return dFormat;
	}

	public long getDataTimeStamp() {
		return dTimestamp;
	}

	public int getCompletionLength() {
		return dCompletionLength;
	}

	public int getUserDataStamp() {
		return usrDataStamp;
	}

	public int getSystemDataStamp() {
		return sysDataStamp;
	}

	public void setArrayElementNames(String[] names) {
		elementNames = names;
	}

	public void setArrayDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/** "/context/server" of the registry entry that decodes this structure tag. */
	public void setTagKey(String key) {
		tagKey = key;
	}
}
