package com.belraro.afirma.cliente.signatureformat;

/**
 * Formato de firma electronica.
 */
public interface ESignatureFormat {
}
