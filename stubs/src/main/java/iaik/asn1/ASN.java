// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERSet;

/**
 * Builds ASN.1 constructed values.
 */
public class ASN {

	/**
	 * A SET OF the given components; sorted, the SET is in DER order, else in the given order.
	 */
	public static ASN1Object createSetOf(ASN1Type[] components, boolean sort) throws CodingException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < components.length; i++)
			v.add(components[i].toASN1Object().toDERObject());
		return new ASN1Object(sort ? new DERSet(v) : new BERSet(v));
	}
}
