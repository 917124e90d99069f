// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.java.security.cert;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;

/**
 * An X.509 certificate.
 */
public abstract class X509Certificate {

	public abstract byte[] getEncoded() throws CertificateEncodingException;

	public abstract BigInteger getSerialNumber();

	public abstract Principal getIssuerDN();

	public abstract Principal getSubjectDN();
}
