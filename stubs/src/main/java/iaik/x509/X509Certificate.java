// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.x509;

import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;

/**
 * An X.509 certificate held by the JDK. Its issuer
 * and subject are Names; two certificates are equal when their encodings are.
 */
public class X509Certificate extends iaik.java.security.cert.X509Certificate {

	private final java.security.cert.X509Certificate cert;

	public X509Certificate(java.security.cert.X509Certificate cert) {
		this.cert = cert;
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return new Name(cert.getIssuerX500Principal().getEncoded());
	}

	public Principal getSubjectDN() {
		return new Name(cert.getSubjectX500Principal().getEncoded());
	}

	public boolean equals(Object obj) {
		return obj instanceof X509Certificate && cert.equals(((X509Certificate) obj).cert);
	}

	public int hashCode() {
		return cert.hashCode();
	}

	public String toString(boolean detailed) {
		return getSubjectDN() + (detailed ? " (emisor " + getIssuerDN() + ", SN#=" + getSerialNumber() + ")" : "");
	}
}
