// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * The content of a ContentInfo.
 */
public interface Content {

	ObjectID getContentType();

	ASN1Object toASN1Object() throws CMSException;
}
