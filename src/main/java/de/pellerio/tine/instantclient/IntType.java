package de.pellerio.tine.instantclient;

/**
 * This enumeration represents different types of numbers to be displayed in the
 * client. These are Decimal, Binary and Hexadecimal numbers.<br>
 * Each name of this enumeration has something akin to an adaptable
 * {@link #transform(long[], int, String[]) transform} method, which converts
 * the data in the array of <i>signed</i> integers to a string. The provided
 * data is <i>signed</i> because Java does not have any <i>unsigned</i> integer
 * type. This is essential to support. The types which have less than 64-bits
 * (e.g. bytes, shorts) are in fact <i>translated</i> into longs, thus the sign
 * of these types is retained and are displayed exactly as received from the
 * device.
 * 
 * @see #transform(long[], int, String[])
 */
public enum IntType {
	DECIMAL("Decimal"), BINARY("Binary"), HEXADECIMAL("Hex");

	private String name;

	IntType(String name) {
		this.name = name;
	}

	/**
	 * @return the name of this enumeration
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the name of this enumeration
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Converts the given array of data to a string which depends on the given
	 * size and this particular type of number. The primary point of adjusting
	 * the size is the Binary representation.
	 * 
	 * @param data
	 *            the data to be converted to a string
	 * @param size
	 *            the size of the numbers (for binary representations), e.g. it
	 *            is 8 for byte
	 * @return the converted string
	 */
	public String transform(long[] data, int size) {
		return transform(data, size, null);
	}

	/**
	 * Converts the given array of data to a string which depends on the given
	 * size and this particular type of number. The primary point of adjusting
	 * the size is the Binary representation.
	 * 
	 * @param data
	 *            the data to be converted to a string
	 * @param size
	 *            the size of the numbers (for binary representations), e.g. it
	 *            is 8 for byte
	 * @param devs
	 *            the array of property names
	 * @return the converted string
	 */
	public String transform(long[] data, int size, String[] devs) {
		// Null or empty data yields an empty string, and no names are printed.
		if (data == null || data.length == 0)
			return "";

		boolean applyNames = (devs != null && devs.length > 0);
		StringBuilder sb = new StringBuilder();
		switch (this) {
		case DECIMAL:
			for (int i = 0; i < data.length; i++) {
				if (applyNames) {
					// Names are optional per entry: with two names and three values, the third
					// line is labelled "#2".
					String n = (i < devs.length) ? devs[i] : ("#" + i);
					sb.append(n).append(": ");
				}

				sb.append(data[i]);
				sb.append('\n');
			}
			break;
		case BINARY:
			for (int i = 0; i < data.length; i++) {
				if (applyNames) {
					String n = (i < devs.length) ? devs[i] : ("#" + i);
					sb.append(n).append(": ");
				}

				// A negative value gives its full 64-bit two's complement form here. The cut below
				// then keeps only the low size bits: a byte of -1 prints as "11111111" for size 8.
				String s = Long.toBinaryString(data[i]);
				int t = s.length();
				StringBuilder z = new StringBuilder();
				// Short values are left-padded to size digits: 5 with size 8 prints as "00000101".
				if (t < size) {
					for (int k = 0; k < size - t; k++) {
						z.append('0');
					}

					sb.append(z.toString());
				} else if (t > size) {
					// Remove left MSB
					s = s.substring(t - size);
				}
				sb.append(s);
				sb.append('\n');
			}
			break;
		case HEXADECIMAL:
			// Each hex digit covers 4 bits, so size 16 pads to 4 digits. Only padding happens, so
			// a longer string, such as a negative value, prints in full.
			size = size / 4;
			for (int i = 0; i < data.length; i++) {
				if (applyNames) {
					String n = (i < devs.length) ? devs[i] : ("#" + i);
					sb.append(n).append(": ");
				}

				String s = Long.toHexString(data[i]).toUpperCase();
				int t = s.length();
				StringBuilder z = new StringBuilder();
				sb.append("0x");
				if (t < size) {
					for (int k = 0; k < size - t; k++) {
						z.append('0');
					}

					sb.append(z.toString());
				}
				sb.append(s);
				sb.append('\n');
			}
			break;
		}
		// Drops the trailing newline of the last entry.
		return sb.toString().trim();
	}
}
