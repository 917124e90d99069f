package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the unavailable IAIK library: a secret key from its raw bytes. "3DES" is the JDK's
 * DESede.
 */
public class SecretKey extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	public SecretKey(byte[] key, String algorithm) {
		super(key, "3DES".equals(algorithm) ? "DESede" : algorithm);
	}
}
