// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/**
 * One value of an attribute, which knows its type.
 */
public interface AttributeValue extends ASN1Type {

	ObjectID getAttributeType();
}
