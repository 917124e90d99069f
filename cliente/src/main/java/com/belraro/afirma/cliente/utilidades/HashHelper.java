/*
 * Digest helpers: derive a digest name from a signature algorithm name, and hash bytes or a
 * fixed-length prefix of a stream with a JDK MessageDigest. They also look up the IAIK identifier
 * of a digest name in AlgorithmHelper's table.
 */
package com.belraro.afirma.cliente.utilidades;

import com.belraro.afirma.cliente.signatureformat.signaturemanager.AlgoritmoDeFirmaNoSoportado;
import com.belraro.afirma.cliente.signatureformat.signaturemanager.SignManagerException;

import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {

	/**
	 * El algoritmo de huella de un algoritmo de firma: SHA256withRSA da SHA-256.
	 */
	public String getHashAlgorithm(String signAlgorithm) throws AlgoritmoDeFirmaNoSoportado {
		// Called only for its exception: it rejects names outside the signature table before the
		// substring relies on "SHA" and "with" being present. For "SHA384withRSA", substring(3, 6)
		// gives "384", so the result is "SHA-384".
		AlgorithmHelper.getInstance().getAlgorithmID(signAlgorithm, true);
		return "SHA-" + signAlgorithm.substring(3, signAlgorithm.indexOf("with"));
	}

	public byte[] calculateHash(byte[] data, String hashAlgorithm) throws AlgoritmoDeFirmaNoSoportado {
		try {
			return MessageDigest.getInstance(hashAlgorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo " + hashAlgorithm + " no est\u00e1 soportado.", e);
		}
	}

	/**
	 * Calcula la huella de los size bytes siguientes del flujo, que quedan leidos.
	 */
	public byte[] calculateHash(InputStream is, int size, String hashAlgorithm) throws SignManagerException {
		// A negative size fails here with NegativeArraySizeException. A size of zero reads nothing
		// and hashes the empty array.
		byte[] data = new byte[size];
		try {
			int leidos = 0, n;
			// read may return fewer bytes than asked, so the loop runs until size bytes have
			// arrived or read returns -1. Any bytes after size stay unread in the stream.
			while (leidos < size && (n = is.read(data, leidos, size - leidos)) >= 0)
				leidos += n;
			if (leidos < size)
				throw new SignManagerException("Los datos tienen menos de " + size + " bytes.");
		} catch (IOException e) {
			throw new SignManagerException("Error al leer los datos.", e);
		}
		return calculateHash(data, hashAlgorithm);
	}

	public AlgorithmID getHashAlgorithmIdUsed(String hashAlgorithm) throws AlgoritmoDeFirmaNoSoportado {
		return AlgorithmHelper.getInstance().getAlgorithmID(hashAlgorithm, false);
	}
}
