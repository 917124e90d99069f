// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.javax.crypto;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * A cipher of the JDK.
 */
public class Cipher {

	public static final int DECRYPT_MODE = javax.crypto.Cipher.DECRYPT_MODE;

	private final javax.crypto.Cipher cipher;

	public Cipher(javax.crypto.Cipher cipher) {
		this.cipher = cipher;
	}

	public void init(int mode, Key key, AlgorithmParameters params) throws GeneralSecurityException {
		cipher.init(mode, key, params);
	}

	public byte[] doFinal(byte[] input) throws GeneralSecurityException {
		return cipher.doFinal(input);
	}
}
