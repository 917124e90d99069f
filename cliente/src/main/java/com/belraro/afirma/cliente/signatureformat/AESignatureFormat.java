/*
 * Holds what every signature format shares. Each instance gets a logger named after its concrete
 * class, hash and signing helpers, and the extra attributes to add to its signatures.
 */
package com.belraro.afirma.cliente.signatureformat;

import com.belraro.afirma.cliente.common.AppletLogger;
import com.belraro.afirma.cliente.signatureformat.signaturemanager.SignManager;
import com.belraro.afirma.cliente.utilidades.AlgorithmHelper;
import com.belraro.afirma.cliente.utilidades.HashHelper;

import java.util.HashMap;

/**
 * Base de los formatos de firma: las huellas, los algoritmos, el firmante y los atributos
 * adicionales de las firmas.
 */
public abstract class AESignatureFormat {

	protected final AppletLogger logger = new AppletLogger(getClass().getName(), AppletLogger.DEBUG);
	protected final HashHelper hashHelper = new HashHelper();
	protected final AlgorithmHelper algHelper = AlgorithmHelper.getInstance();
	protected final SignManager signManager = new SignManager();

	/**
	 * Atributos adicionales de las firmas: "inSignedAttributes" da un HashMap de OID a un valor
	 * String, y "inUnsignedAttributes" un HashMap de OID a un ArrayList de valores String.
	 */
	protected HashMap Attributes = null;

	/**
	 * Stores the caller's map itself, not a copy, and keeps it on this instance until set again;
	 * the field starts as null.
	 */
	public void setAttributes(HashMap attributes) {
		this.Attributes = attributes;
	}
}
