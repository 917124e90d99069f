// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

/**
 * A secret key from its raw bytes. "3DES" is the JDK's
 * DESede.
 */
public class SecretKey extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	public SecretKey(byte[] key, String algorithm) {
		super(key, "3DES".equals(algorithm) ? "DESede" : algorithm);
	}
}
