/* Stand-in for the Cosylab widget library (not available): the library's checked exception. */
package com.cosylab.util;

/**
 * Checked exception raised by library users; the source is the object that failed.
 */
public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The source is not kept: no caller asks for it.
	 */
	public CommonException(Object source, String message, Throwable cause) {
		super(message, cause);
	}

}
