/*
 * Keeps one certificate store for the whole JVM. getInstance builds a CertManagerMozilla on first
 * use and returns that same object to every later caller. Subclasses supply the listing, lookup,
 * private key access and envelope decryption. getCertificateName is the shared helper that turns a
 * certificate's subject into the display name a subclass can offer through getNames.
 */
package com.belraro.afirma.cliente.certmanager;

import com.belraro.afirma.cliente.common.AppletLogger;

import iaik.java.security.cert.CertificateException;
import iaik.java.security.cert.X509Certificate;

import java.security.Key;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.crypto.ObjectNotFoundException;
import org.mozilla.jss.crypto.TokenException;
import org.mozilla.jss.pkix.primitive.Name;

/**
 * Almacen de certificados del usuario. getInstance() da el almacen de Firefox, creado la primera
 * vez que se pide.
 */
public abstract class ACertManager {

	/**
	 * Static, so every subclass and instance writes through this one logger.
	 */
	protected static final AppletLogger logger = new AppletLogger("CertManager", AppletLogger.DEBUG);

	private static ACertManager instance = null;

	/**
	 * Devuelve el almacen de certificados del usuario, el mismo en cada llamada.
	 * 
	 * @throws CertManagerException Si no se puede abrir el almacen.
	 */
	public static synchronized ACertManager getInstance() throws CertManagerException {
		// If the constructor throws, nothing is assigned and instance stays null, so the next call
		// tries to open the store again.
		if (instance == null)
			instance = new CertManagerMozilla();
		return instance;
	}

	/**
	 * El nombre que se muestra del certificado: el CN del titular o, sin CN, su nombre completo.
	 */
	protected String getCertificateName(X509Certificate cert) {
		String subject = cert.getSubjectDN().getName();
		try {
			// LdapName indexes its RDNs from right to left, so walking down from the last index
			// reaches the leftmost RDN first. For "CN=Usuario Uno,OU=Autenticacion,O=Security" the
			// RDN at index 2 is the CN, and "Usuario Uno" is returned. If there are several CNs,
			// the leftmost one wins.
			List rdns = new LdapName(subject).getRdns();
			for (int i = rdns.size() - 1; i >= 0; i--) {
				Rdn rdn = (Rdn) rdns.get(i);
				if (rdn.getType().equalsIgnoreCase("CN"))
					return rdn.getValue().toString();
			}
		} catch (InvalidNameException e) {
			logger.debug("Nombre no interpretable: " + subject);
		}
		// Reached when the subject has no CN or LdapName cannot parse it; the whole subject string
		// is then used as the name.
		return subject;
	}

	public abstract void reload() throws CertManagerException;

	public abstract void restrictTo(X509Certificate[] certificates);

	public abstract String[] getNames();

	public abstract String[] getAliases();

	public abstract X509Certificate[] getCertificates();

	public abstract X509Certificate getCertificateWithIndex(int index);

	public abstract X509Certificate getCertificateWithAlias(String alias);

	public abstract X509Certificate getCertificateWithName(String name);

	public abstract Key getPrivateKey(X509Certificate cert) throws CertificateException, java.security.cert.CertificateException, ObjectNotFoundException, TokenException;

	public abstract Key getPrivateKey(INTEGER serialNumber, Name issuerDN) throws ObjectNotFoundException, TokenException;

	public abstract byte[] decipherEnvelopedCMS(byte[] envelopedData);
}
