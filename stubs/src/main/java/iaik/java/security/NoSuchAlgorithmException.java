package iaik.java.security;

/**
 * Stand-in for the unavailable IAIK library.
 */
public class NoSuchAlgorithmException extends java.security.NoSuchAlgorithmException {

	private static final long serialVersionUID = 1L;

	public NoSuchAlgorithmException(String message) {
		super(message);
	}
}
