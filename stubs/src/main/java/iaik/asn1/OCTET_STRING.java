// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.DEROctetString;

/**
 * An ASN.1 OCTET STRING.
 */
public class OCTET_STRING extends ASN1Object {

	public OCTET_STRING(byte[] value) {
		super(new DEROctetString(value));
	}
}
