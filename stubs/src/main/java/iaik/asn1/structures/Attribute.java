// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.cms.attributes.CounterSignature;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

/**
 * An Attribute (type and SET OF values). Values of a
 * countersignature attribute are read as CounterSignature objects.
 */
public class Attribute implements ASN1Type {

	private ObjectID type;
	private final List values = new ArrayList();

	public Attribute() {
	}

	public Attribute(AttributeValue value) {
		addAttributeValue(value);
	}

	public Attribute(ObjectID type, ASN1Object[] values) {
		this.type = type;
		for (int i = 0; i < values.length; i++)
			this.values.add(new Value(type, values[i]));
	}

	public Attribute(org.bouncycastle.asn1.cms.Attribute attribute) throws CodingException {
		type = ObjectID.getObjectID(attribute.getAttrType().getId());
		for (Enumeration e = attribute.getAttrValues().getObjects(); e.hasMoreElements(); ) {
			ASN1Object value = new ASN1Object((DEREncodable) e.nextElement());
			// Values of every other type, such as contentType or signingTime, stay raw values in
			// this stub. IAIK instead turns values of its registered attribute types into their
			// own classes.
			values.add(type.equals(ObjectID.countersignature) ? (AttributeValue) new CounterSignature(value) : new Value(type, value));
		}
	}

	public ObjectID getType() {
		return type;
	}

	public AttributeValue[] getAttributeValues() {
		return (AttributeValue[]) values.toArray(new AttributeValue[values.size()]);
	}

	public void addAttributeValue(AttributeValue value) {
		if (type == null) type = value.getAttributeType();
		values.add(value);
	}

	public ASN1Object toASN1Object() throws CodingException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < values.size(); i++)
			v.add(((AttributeValue) values.get(i)).toASN1Object().toDERObject());
		return new ASN1Object(new org.bouncycastle.asn1.cms.Attribute(new DERObjectIdentifier(type.getID()), new DERSet(v)));
	}

	private static class Value implements AttributeValue {
		private final ObjectID type;
		private final ASN1Object value;

		Value(ObjectID type, ASN1Object value) {
			this.type = type;
			this.value = value;
		}

		public ObjectID getAttributeType() {
			return type;
		}

		public ASN1Object toASN1Object() {
			return value;
		}
	}
}
