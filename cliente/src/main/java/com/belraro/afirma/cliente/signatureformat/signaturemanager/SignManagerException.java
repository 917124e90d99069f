/*
 * Checked exception for signing failures. Format errors and unsupported-algorithm errors extend
 * it, so catching it covers both.
 */
package com.belraro.afirma.cliente.signatureformat.signaturemanager;

import com.belraro.afirma.cliente.exceptions.ClienteFirmaException;

public class SignManagerException extends ClienteFirmaException {

	private static final long serialVersionUID = 1L;

	public SignManagerException(String message) {
		super(message);
	}

	public SignManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
