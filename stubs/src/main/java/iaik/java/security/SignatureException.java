package iaik.java.security;

/**
 * Stand-in for the unavailable IAIK library.
 */
public class SignatureException extends java.security.SignatureException {

	private static final long serialVersionUID = 1L;

	public SignatureException(String message) {
		super(message);
	}
}
