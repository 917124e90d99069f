package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * Stand-in for the unavailable IAIK library: the content of a ContentInfo.
 */
public interface Content {

	ObjectID getContentType();

	ASN1Object toASN1Object() throws CMSException;
}
