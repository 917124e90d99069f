/*
 * Checked exception for failures to open the certificate store or to reach a certificate's private
 * key. It is a sibling of SignManagerException, not a subclass.
 */
package com.belraro.afirma.cliente.certmanager;

import com.belraro.afirma.cliente.exceptions.ClienteFirmaException;

public class CertManagerException extends ClienteFirmaException {

	private static final long serialVersionUID = 1L;

	public CertManagerException(String message) {
		super(message);
	}

	public CertManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
