// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * An ASN.1 OBJECT IDENTIFIER. The constants are
 * registered, so getObjectID gives the same instance for a known identifier.
 */
public class ObjectID extends ASN1Object {

	private static final Map registered = new HashMap();

	public static final ObjectID cms_data = register("1.2.840.113549.1.7.1");
	public static final ObjectID cms_signedData = register("1.2.840.113549.1.7.2");
	public static final ObjectID cms_envelopedData = register("1.2.840.113549.1.7.3");
	public static final ObjectID contentType = register("1.2.840.113549.1.9.3");
	public static final ObjectID messageDigest = register("1.2.840.113549.1.9.4");
	public static final ObjectID signingTime = register("1.2.840.113549.1.9.5");
	public static final ObjectID countersignature = register("1.2.840.113549.1.9.6");
	public static final ObjectID serialNumber = register("2.5.4.5");

	public ObjectID(String id) {
		super(new DERObjectIdentifier(id));
	}

	private static ObjectID register(String id) {
		ObjectID oid = new ObjectID(id);
		registered.put(id, oid);
		return oid;
	}

	public static ObjectID getObjectID(String id) {
		ObjectID oid = (ObjectID) registered.get(id);
		return oid != null ? oid : new ObjectID(id);
	}

	public String getID() {
		return ((DERObjectIdentifier) toDERObject()).getId();
	}

	public String toString() {
		return getID();
	}
}
