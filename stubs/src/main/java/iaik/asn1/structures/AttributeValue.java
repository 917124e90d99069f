package iaik.asn1.structures;

import iaik.asn1.ASN1Type;
import iaik.asn1.ObjectID;

/**
 * Stand-in for the unavailable IAIK library: one value of an attribute, which knows its type.
 */
public interface AttributeValue extends ASN1Type {

	ObjectID getAttributeType();
}
