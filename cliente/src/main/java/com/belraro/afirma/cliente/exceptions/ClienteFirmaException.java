/*
 * Checked base exception of the client; store errors, signing errors and format errors all extend
 * it.
 */
package com.belraro.afirma.cliente.exceptions;

public class ClienteFirmaException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClienteFirmaException(String message) {
		super(message);
	}

	public ClienteFirmaException(String message, Throwable cause) {
		super(message, cause);
	}
}
