// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.SignerIdentifier;

/**
 * A CMS SignerInfo. The signature value is computed by
 * the caller over the DER SET OF the signed attributes and given with setSignatureValue. Signed
 * attributes read from an encoding keep that encoding, so that the signature still covers them.
 */
public class SignerInfo {

	private final IssuerAndSerialNumber signerIdentifier;
	private final AlgorithmID digestAlgorithm;
	private final AlgorithmID signatureAlgorithm;
	private Attribute[] signedAttributes;
	private ASN1Set encodedSignedAttributes;
	private byte[] signatureValue;
	private final List unsignedAttributes = new ArrayList();

	/**
	 * No caller gives a private key: the signature value is set with setSignatureValue.
	 */
	public SignerInfo(IssuerAndSerialNumber signerIdentifier, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
		// The private key is ignored, unlike IAIK-CMS, which signs with it when the SignerInfo is
		// encoded; here signatureValue stays null until setSignatureValue is called.
		this(signerIdentifier, digestAlgorithm, AlgorithmID.rsaEncryption);
	}

	protected SignerInfo(IssuerAndSerialNumber signerIdentifier, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm) {
		this.signerIdentifier = signerIdentifier;
		this.digestAlgorithm = digestAlgorithm;
		this.signatureAlgorithm = signatureAlgorithm;
	}

	protected SignerInfo(org.bouncycastle.asn1.cms.SignerInfo si) throws CodingException {
		// A signer named by subject key identifier is refused with a CodingException here, unlike
		// IAIK-CMS, which accepts both that form and issuer and serial number.
		if (si.getSID().isTagged())
			throw new CodingException("Solo se admiten firmantes identificados por emisor y numero de serie");
		signerIdentifier = new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(si.getSID().getId()));
		digestAlgorithm = new AlgorithmID(si.getDigestAlgorithm());
		signatureAlgorithm = new AlgorithmID(si.getDigestEncryptionAlgorithm());
		encodedSignedAttributes = si.getAuthenticatedAttributes();
		signedAttributes = toAttributes(encodedSignedAttributes);
		signatureValue = si.getEncryptedDigest().getOctets();
		Attribute[] unsigned = toAttributes(si.getUnauthenticatedAttributes());
		for (int i = 0; unsigned != null && i < unsigned.length; i++)
			unsignedAttributes.add(unsigned[i]);
	}

	private static Attribute[] toAttributes(ASN1Set set) throws CodingException {
		if (set == null) return null;
		Attribute[] attributes = new Attribute[set.size()];
		int i = 0;
		for (Enumeration e = set.getObjects(); e.hasMoreElements(); )
			attributes[i++] = new Attribute(org.bouncycastle.asn1.cms.Attribute.getInstance(e.nextElement()));
		return attributes;
	}

	private static ASN1Set toSet(Attribute[] attributes) throws CodingException {
		if (attributes == null || attributes.length == 0) return null;
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < attributes.length; i++)
			v.add(attributes[i].toASN1Object().toDERObject());
		return new DERSet(v);
	}

	public org.bouncycastle.asn1.cms.SignerInfo toSignerInfo() throws CodingException {
		try {
			return new org.bouncycastle.asn1.cms.SignerInfo(new SignerIdentifier(signerIdentifier.toIssuerAndSerialNumber()),
					digestAlgorithm.toAlgorithmIdentifier(),
					encodedSignedAttributes != null ? encodedSignedAttributes : toSet(signedAttributes),
					signatureAlgorithm.toAlgorithmIdentifier(), new DEROctetString(signatureValue),
					toSet(getUnsignedAttributes()));
		} catch (IOException e) {
			throw new CodingException("Error codificando el SignerInfo", e);
		}
	}

	public CertificateIdentifier getSignerIdentifier() {
		return signerIdentifier;
	}

	public AlgorithmID getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public void setSignedAttributes(Attribute[] attributes) {
		signedAttributes = attributes;
		encodedSignedAttributes = null;
	}

	/**
	 * The value of the messageDigest signed attribute, or null without one.
	 */
	public byte[] getDigest() {
		for (int i = 0; signedAttributes != null && i < signedAttributes.length; i++) {
			if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
				try {
					return ASN1OctetString.getInstance(signedAttributes[i].getAttributeValues()[0].toASN1Object().toDERObject()).getOctets();
				} catch (CodingException e) {
					return null;
				}
			}
		}
		return null;
	}

	public byte[] getSignatureValue() {
		return signatureValue;
	}

	public void setSignatureValue(byte[] signatureValue) {
		this.signatureValue = signatureValue;
	}

	/**
	 * Null when there are none.
	 */
	public Attribute[] getUnsignedAttributes() {
		return unsignedAttributes.isEmpty() ? null : (Attribute[]) unsignedAttributes.toArray(new Attribute[unsignedAttributes.size()]);
	}

	/**
	 * The unsigned attributes of the given type, or null when there are none.
	 */
	public Attribute[] getUnsignedAttributes(ObjectID type) {
		List found = new ArrayList();
		for (Iterator i = unsignedAttributes.iterator(); i.hasNext(); ) {
			Attribute attribute = (Attribute) i.next();
			if (attribute.getType().equals(type)) found.add(attribute);
		}
		return found.isEmpty() ? null : (Attribute[]) found.toArray(new Attribute[found.size()]);
	}

	public void setUnsignedAttributes(Attribute[] attributes) {
		unsignedAttributes.clear();
		addUnsignedAttributes(attributes);
	}

	public void addUnsignedAttributes(Attribute[] attributes) {
		for (int i = 0; i < attributes.length; i++)
			unsignedAttributes.add(attributes[i]);
	}

	public void removeUnSignedAttribute(ObjectID type) {
		for (Iterator i = unsignedAttributes.iterator(); i.hasNext(); )
			if (((Attribute) i.next()).getType().equals(type)) i.remove();
	}

	public String toString(boolean detailed) {
		return "SignerInfo de " + signerIdentifier + (detailed ? ", " + digestAlgorithm + ", " + unsignedAttributes.size() + " atributos sin firmar" : "");
	}
}
