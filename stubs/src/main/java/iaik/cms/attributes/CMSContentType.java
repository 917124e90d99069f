// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;

/**
 * The contentType attribute.
 */
public class CMSContentType implements AttributeValue {

	private final ObjectID contentType;

	public CMSContentType(ObjectID contentType) {
		this.contentType = contentType;
	}

	public ObjectID getAttributeType() {
		return ObjectID.contentType;
	}

	public ASN1Object toASN1Object() {
		return contentType;
	}
}
