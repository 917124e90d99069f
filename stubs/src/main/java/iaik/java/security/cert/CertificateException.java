// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.java.security.cert;

public class CertificateException extends java.security.cert.CertificateException {

	private static final long serialVersionUID = 1L;

	public CertificateException(String message, Throwable cause) {
		super(message, cause);
	}
}
