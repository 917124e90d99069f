/*
 * Checked exception for installer failures, such as an unsupported platform in
 * InstaladorHelper.getInstance.
 */
package com.belraro.afirma.cliente.common;

public class InstaladorException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstaladorException() {
		super();
	}

	public InstaladorException(String message) {
		super(message);
	}

	public InstaladorException(Throwable cause) {
		super(cause);
	}

	public InstaladorException(String message, Throwable cause) {
		super(message, cause);
	}

}
