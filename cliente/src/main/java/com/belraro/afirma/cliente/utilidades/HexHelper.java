/*
 * Turns bytes into uppercase hexadecimal, two digits per byte.
 */
package com.belraro.afirma.cliente.utilidades;

public class HexHelper {

	private static final HexHelper INSTANCE = new HexHelper();

	public static HexHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Por ejemplo, {0x0A, (byte) 0xFF} da "0AFF".
	 */
	public String toString(byte[] data) {
		final StringBuffer sb = new StringBuffer();
		// The mask after the shift removes sign extension: byte 0xFF is -1, shifting gives -1,
		// masking gives 15, printed as F.
		for (int i = 0; i < data.length; i++)
			sb.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0xF, 16)))
				.append(Character.toUpperCase(Character.forDigit(data[i] & 0xF, 16)));
		return sb.toString();
	}
}
