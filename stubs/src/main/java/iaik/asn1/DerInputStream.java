// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1;

import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;

/**
 * Reads DER values with Bouncy Castle.
 */
public class DerInputStream extends ASN1InputStream {

	public DerInputStream(InputStream is) {
		super(is);
	}
}
