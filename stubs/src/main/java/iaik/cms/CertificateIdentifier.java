package iaik.cms;

import iaik.java.security.cert.X509Certificate;

/**
 * Stand-in for the unavailable IAIK library: what names the certificate of a signer.
 */
public interface CertificateIdentifier {

	boolean identifiesCert(X509Certificate cert);
}
