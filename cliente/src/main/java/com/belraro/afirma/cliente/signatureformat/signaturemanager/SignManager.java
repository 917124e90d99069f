/*
 * Produces a raw signature value. It asks the shared store for the certificate's private key, then
 * runs a JCA Signature of the given algorithm over data under the Mozilla-JSS provider.
 */
package com.belraro.afirma.cliente.signatureformat.signaturemanager;

import com.belraro.afirma.cliente.certmanager.ACertManager;
import com.belraro.afirma.cliente.certmanager.CertManagerException;

import iaik.java.security.cert.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Firma con la clave privada que el almacen de certificados guarda para un certificado, a traves
 * del proveedor Mozilla-JSS.
 */
public class SignManager {

	/**
	 * Devuelve el valor de la firma de data. hash, la huella del documento, no hace falta para
	 * firmar data.
	 */
	public byte[] signDigitally(byte[] data, String signAlgorithmName, X509Certificate cert, byte[] hash)
	throws SignManagerException, CertManagerException {
		PrivateKey key;
		try {
			key = (PrivateKey) ACertManager.getInstance().getPrivateKey(cert);
		} catch (CertManagerException e) {
			// Rethrown as it is, so a store error keeps its own message instead of being wrapped a
			// second time.
			throw e;
		} catch (Exception e) {
			// Also catches the ClassCastException thrown when the store's key is not a PrivateKey.
			throw new CertManagerException("No se ha encontrado la clave privada del certificado: " + e.getMessage(), e);
		}
		try {
			// An unknown algorithm or a missing provider throws a GeneralSecurityException here,
			// which becomes a SignManagerException below.
			Signature signature = Signature.getInstance(signAlgorithmName, "Mozilla-JSS");
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new SignManagerException("Error al firmar con " + signAlgorithmName + ": " + e.getMessage(), e);
		}
	}
}
