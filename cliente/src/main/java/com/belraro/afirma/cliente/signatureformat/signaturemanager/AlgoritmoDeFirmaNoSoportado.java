/*
 * Raised when a name is missing from AlgorithmHelper's tables or the JDK has no digest of that
 * name; used for digest and signature names alike.
 */
package com.belraro.afirma.cliente.signatureformat.signaturemanager;

public class AlgoritmoDeFirmaNoSoportado extends SignManagerException {

	private static final long serialVersionUID = 1L;

	public AlgoritmoDeFirmaNoSoportado(String message) {
		super(message);
	}

	public AlgoritmoDeFirmaNoSoportado(String message, Throwable cause) {
		super(message, cause);
	}
}
