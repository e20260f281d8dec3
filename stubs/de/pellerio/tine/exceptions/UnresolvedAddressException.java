/* Stand-in for the control-system client library (not available): an address that names no server or device. */
package de.pellerio.tine.exceptions;

/**
 * Thrown when a context, server or device name cannot be resolved.
 */
public class UnresolvedAddressException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnresolvedAddressException(String message) {
		super(message);
	}
}
