package iaik.asn1;

/**
 * Stand-in for the unavailable IAIK library: an ASN.1 value that cannot be read or written.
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
