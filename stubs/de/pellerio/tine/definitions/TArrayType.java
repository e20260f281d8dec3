/* Stand-in for the control-system client library (not available): array type bits. */
package de.pellerio.tine.definitions;

/**
 * Array type bits: 16 one value per device, 32 trace, 64 matrix (rows of the property's row size).
 */
public class TArrayType {
	public static boolean isMatrix(int arrayType) {
		return (arrayType & 64) == 64;
	}
}
