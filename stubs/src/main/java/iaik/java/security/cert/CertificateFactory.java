// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.java.security.cert;

import java.io.InputStream;

/**
 * Reads X.509 certificates with the JDK.
 */
public class CertificateFactory {

	private final java.security.cert.CertificateFactory factory;

	private CertificateFactory(java.security.cert.CertificateFactory factory) {
		this.factory = factory;
	}

	public static CertificateFactory getInstance(String type) throws CertificateException {
		try {
			return new CertificateFactory(java.security.cert.CertificateFactory.getInstance(type));
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateException(e.getMessage(), e);
		}
	}

	public iaik.x509.X509Certificate generateCertificate(InputStream is) throws CertificateException {
		try {
			return new iaik.x509.X509Certificate((java.security.cert.X509Certificate) factory.generateCertificate(is));
		} catch (java.security.cert.CertificateException e) {
			throw new CertificateException(e.getMessage(), e);
		}
	}
}
