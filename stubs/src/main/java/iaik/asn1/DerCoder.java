package iaik.asn1;

/**
 * Stand-in for the unavailable IAIK library: DER encoding through Bouncy Castle.
 */
public class DerCoder {

	public static byte[] encode(ASN1Object obj) {
		return obj.toDERObject().getDEREncoded();
	}
}
