// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.java.security.NoSuchAlgorithmException;
import iaik.java.security.SignatureException;

import java.security.PrivateKey;
import java.util.Arrays;

/**
 * The countersignature attribute (RFC 5652, 11.4), a
 * SignerInfo over the signature value of the node it is attached to.
 */
public class CounterSignature extends SignerInfo implements AttributeValue {

	/**
	 * No caller gives a private key: the signature value is set with setSignatureValue.
	 */
	public CounterSignature(IssuerAndSerialNumber signerIdentifier, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
		// The private key is ignored, unlike IAIK-CMS, which signs with it; here the signature
		// value stays null until setSignatureValue is called.
		super(signerIdentifier, digestAlgorithm, signatureAlgorithm);
	}

	public CounterSignature(ASN1Object obj) throws CodingException {
		super(readSignerInfo(obj));
	}

	private static org.bouncycastle.asn1.cms.SignerInfo readSignerInfo(ASN1Object obj) throws CodingException {
		try {
			return org.bouncycastle.asn1.cms.SignerInfo.getInstance(obj.toDERObject());
		} catch (IllegalArgumentException e) {
			throw new CodingException("Contrafirma ilegible", e);
		}
	}

	public ObjectID getAttributeType() {
		return ObjectID.countersignature;
	}

	public ASN1Object toASN1Object() throws CodingException {
		return new ASN1Object(toSignerInfo());
	}

	/**
	 * Checks that this countersignature's messageDigest is the digest of the countersigned
	 * signature value.
	 */
	public void counterSign(byte[] signatureValue) throws SignatureException {
		try {
			if (!Arrays.equals(getDigestAlgorithm().getMessageDigestInstance().digest(signatureValue), getDigest()))
				throw new SignatureException("El resumen de la contrafirma no corresponde al valor firmado");
		} catch (NoSuchAlgorithmException e) {
			throw new SignatureException(e.getMessage());
		}
	}
}
