package iaik.asn1;

import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;

/**
 * Stand-in for the unavailable IAIK library: reads DER values with Bouncy Castle.
 */
public class DerInputStream extends ASN1InputStream {

	public DerInputStream(InputStream is) {
		super(is);
	}
}
