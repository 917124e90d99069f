/*
 * Unchecked counterpart of ClienteFirmaException, so it needs no throws clause; the tests expect a
 * failed envelope decryption to arrive as this type.
 */
package com.belraro.afirma.cliente.exceptions;

public class ClienteFirmaRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ClienteFirmaRuntimeException(String message) {
		super(message);
	}

	public ClienteFirmaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
