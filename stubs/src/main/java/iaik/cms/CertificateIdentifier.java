// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

import iaik.java.security.cert.X509Certificate;

/**
 * What names the certificate of a signer.
 */
public interface CertificateIdentifier {

	boolean identifiesCert(X509Certificate cert);
}
