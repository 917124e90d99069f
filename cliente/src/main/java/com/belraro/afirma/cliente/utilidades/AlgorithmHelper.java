/*
 * Maps algorithm names to IAIK AlgorithmIDs through two tables, one for digests and one for
 * signatures. The tables are filled once, when the single instance is built, and are never changed
 * afterwards.
 */
package com.belraro.afirma.cliente.utilidades;

import com.belraro.afirma.cliente.signatureformat.signaturemanager.AlgoritmoDeFirmaNoSoportado;

import iaik.asn1.structures.AlgorithmID;

import java.util.HashMap;
import java.util.Map;

/**
 * Identificadores de los algoritmos de huella y de firma admitidos. Las firmas son las RSA que
 * firma el proveedor Mozilla-JSS de JSS 5.3, que ya no firma con SHA-1.
 */
public class AlgorithmHelper {

	private static final AlgorithmHelper INSTANCE = new AlgorithmHelper();

	/**
	 * Keys are exact, case-sensitive names, so "sha-256" and "SHA256" are not found.
	 */
	private final Map hashAlgorithms = new HashMap();
	private final Map signAlgorithms = new HashMap();

	private AlgorithmHelper() {
		hashAlgorithms.put("SHA-1", AlgorithmID.sha1);
		hashAlgorithms.put("SHA-256", AlgorithmID.sha256);
		hashAlgorithms.put("SHA-384", AlgorithmID.sha384);
		hashAlgorithms.put("SHA-512", AlgorithmID.sha512);
		// SHA-1 appears only as a digest name, so "SHA1withRSA" is refused as a signature
		// algorithm.
		signAlgorithms.put("SHA256withRSA", AlgorithmID.sha256WithRSAEncryption);
		signAlgorithms.put("SHA384withRSA", AlgorithmID.sha384WithRSAEncryption);
		signAlgorithms.put("SHA512withRSA", AlgorithmID.sha512WithRSAEncryption);
	}

	public static AlgorithmHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * El identificador de un algoritmo de firma (signature true) o de huella (false).
	 */
	public AlgorithmID getAlgorithmID(String name, boolean signature) throws AlgoritmoDeFirmaNoSoportado {
		// The flag only picks the table. A digest name asked for as a signature, such as "SHA-256"
		// with true, is refused.
		AlgorithmID id = (AlgorithmID) (signature ? signAlgorithms : hashAlgorithms).get(name);
		if (id == null)
			throw new AlgoritmoDeFirmaNoSoportado("El algoritmo " + name + " no est\u00e1 soportado.");
		return id;
	}
}
