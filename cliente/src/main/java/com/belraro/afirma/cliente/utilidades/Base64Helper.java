/*
 * Encodes bytes as a single line of standard Base64 with padding, through one shared instance.
 */
package com.belraro.afirma.cliente.utilidades;

import java.util.Base64;

public class Base64Helper {

	private static final Base64Helper INSTANCE = new Base64Helper();

	public static Base64Helper getInstance() {
		return INSTANCE;
	}

	public String encodeBytes(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
