package iaik.cms;

/**
 * Stand-in for the unavailable IAIK library: a CMS structure that cannot be built or read.
 */
public class CMSException extends Exception {

	private static final long serialVersionUID = 1L;

	public CMSException(String message) {
		super(message);
	}

	public CMSException(String message, Throwable cause) {
		super(message, cause);
	}
}
