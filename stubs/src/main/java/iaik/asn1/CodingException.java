// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1;

/**
 * An ASN.1 value that cannot be read or written.
 */
public class CodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodingException(String message) {
		super(message);
	}

	public CodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
