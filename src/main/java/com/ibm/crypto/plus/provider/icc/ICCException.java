/*
 * Checked exception carrying a message, thrown by native calls such as ICCContext's constructor.
 */
package com.ibm.crypto.plus.provider.icc;

public class ICCException extends Exception {

	private static final long serialVersionUID = 1L;

	public ICCException(String message) {
		super(message);
	}
}
