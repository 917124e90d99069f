// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.java.security;

/**
 * A message digest, computed by the JDK.
 */
public class MessageDigest {

	private final java.security.MessageDigest digest;

	public MessageDigest(java.security.MessageDigest digest) {
		this.digest = digest;
	}

	public byte[] digest(byte[] input) {
		return digest.digest(input);
	}
}
