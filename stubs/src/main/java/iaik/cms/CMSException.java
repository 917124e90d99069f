// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

/**
 * A CMS structure that cannot be built or read.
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
