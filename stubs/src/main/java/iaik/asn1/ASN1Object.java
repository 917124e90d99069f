// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;

/**
 * An ASN.1 value, held as a Bouncy Castle object.
 */
public class ASN1Object {

	private final DERObject value;

	public ASN1Object(DEREncodable value) {
		this.value = value.getDERObject();
	}

	public DERObject toDERObject() {
		return value;
	}

	public boolean equals(Object obj) {
		return obj instanceof ASN1Object && value.equals(((ASN1Object) obj).value);
	}

	public int hashCode() {
		return value.hashCode();
	}
}
