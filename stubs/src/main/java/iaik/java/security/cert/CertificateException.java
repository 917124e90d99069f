package iaik.java.security.cert;

/**
 * Stand-in for the unavailable IAIK library.
 */
public class CertificateException extends java.security.cert.CertificateException {

	private static final long serialVersionUID = 1L;

	public CertificateException(String message, Throwable cause) {
		super(message, cause);
	}
}
