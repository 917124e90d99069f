package iaik.java.security.cert;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;

/**
 * Stand-in for the unavailable IAIK library: an X.509 certificate.
 */
public abstract class X509Certificate {

	public abstract byte[] getEncoded() throws CertificateEncodingException;

	public abstract BigInteger getSerialNumber();

	public abstract Principal getIssuerDN();

	public abstract Principal getSubjectDN();
}
