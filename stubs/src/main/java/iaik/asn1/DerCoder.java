// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1;

/**
 * DER encoding through Bouncy Castle.
 */
public class DerCoder {

	public static byte[] encode(ASN1Object obj) {
		return obj.toDERObject().getDEREncoded();
	}
}
