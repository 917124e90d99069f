// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.java.security;

public class NoSuchAlgorithmException extends java.security.NoSuchAlgorithmException {

	private static final long serialVersionUID = 1L;

	public NoSuchAlgorithmException(String message) {
		super(message);
	}
}
