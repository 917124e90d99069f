/*
 * Raised by a signature format while building or extending a signature. Because it is a
 * SignManagerException, code that catches signing errors also catches this.
 */
package com.belraro.afirma.cliente.signatureformat;

import com.belraro.afirma.cliente.signatureformat.signaturemanager.SignManagerException;

public class ESignatureFormatException extends SignManagerException {

	private static final long serialVersionUID = 1L;

	public ESignatureFormatException(String message) {
		super(message);
	}

	public ESignatureFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
