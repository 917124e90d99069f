// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.java.security;

public class SignatureException extends java.security.SignatureException {

	private static final long serialVersionUID = 1L;

	public SignatureException(String message) {
		super(message);
	}
}
