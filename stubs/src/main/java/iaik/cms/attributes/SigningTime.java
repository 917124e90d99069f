// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

import java.util.Date;

import org.bouncycastle.asn1.cms.Time;

/**
 * The signingTime attribute.
 */
public class SigningTime implements AttributeValue {

	private final Date date;

	public SigningTime(Date date) {
		this.date = date;
	}

	public ObjectID getAttributeType() {
		return ObjectID.signingTime;
	}

	public ASN1Object toASN1Object() {
		return new ASN1Object(new Time(date));
	}
}
