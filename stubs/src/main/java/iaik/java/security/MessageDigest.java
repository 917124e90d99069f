package iaik.java.security;

/**
 * Stand-in for the unavailable IAIK library: a message digest, computed by the JDK.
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
