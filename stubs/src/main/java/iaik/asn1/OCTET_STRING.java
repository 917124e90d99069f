package iaik.asn1;

import org.bouncycastle.asn1.DEROctetString;

/**
 * Stand-in for the unavailable IAIK library: an ASN.1 OCTET STRING.
 */
public class OCTET_STRING extends ASN1Object {

	public OCTET_STRING(byte[] value) {
		super(new DEROctetString(value));
	}
}
