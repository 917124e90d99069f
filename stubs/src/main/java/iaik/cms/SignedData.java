// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.java.security.NoSuchAlgorithmException;
import iaik.java.security.cert.CertificateFactory;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;

/**
 * A CMS SignedData. IMPLICIT carries the content,
 * EXPLICIT does not.
 */
public class SignedData implements Content {

	public static final int IMPLICIT = 1;
	public static final int EXPLICIT = 2;

	private final ObjectID encapsulatedType;
	private final byte[] content;
	private final int mode;
	private final List certificates = new ArrayList();
	private final List signerInfos = new ArrayList();
	private final Map messageDigests = new HashMap();

	public SignedData(byte[] content, ObjectID contentType, int mode) {
		this.encapsulatedType = contentType;
		this.content = content;
		this.mode = mode;
	}

	public SignedData(byte[] content, int mode) {
		this(content, ObjectID.cms_data, mode);
	}

	public SignedData(InputStream is) throws CMSException, IOException {
		this(new ASN1Object(new ASN1InputStream(is).readObject()));
	}

	SignedData(ASN1Object obj) throws CMSException {
		try {
			org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(obj.toDERObject());
			encapsulatedType = ObjectID.getObjectID(sd.getEncapContentInfo().getContentType().getId());
			DEREncodable encapsulated = sd.getEncapContentInfo().getContent();
			content = encapsulated != null ? ASN1OctetString.getInstance(encapsulated).getOctets() : null;
			mode = content != null ? IMPLICIT : EXPLICIT;
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (Enumeration e = sd.getCertificates() != null ? sd.getCertificates().getObjects() : null; e != null && e.hasMoreElements(); )
				certificates.add(cf.generateCertificate(new java.io.ByteArrayInputStream(((DEREncodable) e.nextElement()).getDERObject().getDEREncoded())));
			for (Enumeration e = sd.getSignerInfos().getObjects(); e.hasMoreElements(); )
				signerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(e.nextElement())));
		} catch (CodingException e) {
			throw new CMSException("SignedData ilegible: " + e.getMessage(), e);
		} catch (java.security.GeneralSecurityException e) {
			throw new CMSException("SignedData ilegible: " + e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new CMSException("SignedData ilegible: " + e.getMessage(), e);
		}
	}

	public ObjectID getContentType() {
		return ObjectID.cms_signedData;
	}

	public int getMode() {
		return mode;
	}

	public void setCertificates(X509Certificate[] certs) {
		certificates.clear();
		addCertificates(certs);
	}

	public void addCertificates(X509Certificate[] certs) {
		for (int i = 0; i < certs.length; i++)
			if (!certificates.contains(certs[i])) certificates.add(certs[i]);
	}

	public X509Certificate getCertificate(CertificateIdentifier signerIdentifier) throws CMSException {
		for (int i = 0; i < certificates.size(); i++)
			if (signerIdentifier.identifiesCert((X509Certificate) certificates.get(i)))
				return (X509Certificate) certificates.get(i);
		throw new CMSException("Certificado no incluido: " + signerIdentifier);
	}

	/**
	 * Fails when the signer's digest algorithm is not available.
	 */
	public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
		signerInfo.getDigestAlgorithm().getMessageDigestInstance();
		signerInfos.add(signerInfo);
	}

	public SignerInfo[] getSignerInfos() {
		return (SignerInfo[]) signerInfos.toArray(new SignerInfo[signerInfos.size()]);
	}

	/**
	 * The messageDigest signed attribute of the signer at the given index.
	 */
	public byte[] getSignedDigest(int index) {
		return ((SignerInfo) signerInfos.get(index)).getDigest();
	}

	public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digest) {
		messageDigests.put(digestAlgorithm, digest);
	}

	/**
	 * The digest set for the algorithm, else the messageDigest of the first signer that uses it,
	 * else null.
	 */
	public byte[] getMessageDigest(AlgorithmID digestAlgorithm) {
		if (messageDigests.containsKey(digestAlgorithm))
			return (byte[]) messageDigests.get(digestAlgorithm);
		for (int i = 0; i < signerInfos.size(); i++)
			if (((SignerInfo) signerInfos.get(i)).getDigestAlgorithm().equals(digestAlgorithm))
				return getSignedDigest(i);
		return null;
	}

	public ASN1Object toASN1Object() throws CMSException {
		try {
			ASN1EncodableVector algorithms = new ASN1EncodableVector();
			ASN1EncodableVector infos = new ASN1EncodableVector();
			List seen = new ArrayList();
			for (int i = 0; i < signerInfos.size(); i++) {
				SignerInfo si = (SignerInfo) signerInfos.get(i);
				if (!seen.contains(si.getDigestAlgorithm())) {
					seen.add(si.getDigestAlgorithm());
					algorithms.add(si.getDigestAlgorithm().toAlgorithmIdentifier());
				}
				infos.add(si.toSignerInfo());
			}
			ASN1EncodableVector certs = new ASN1EncodableVector();
			for (int i = 0; i < certificates.size(); i++)
				certs.add(org.bouncycastle.asn1.ASN1Object.fromByteArray(((X509Certificate) certificates.get(i)).getEncoded()));
			org.bouncycastle.asn1.cms.ContentInfo encapsulated = new org.bouncycastle.asn1.cms.ContentInfo(
					new DERObjectIdentifier(encapsulatedType.getID()), mode == IMPLICIT ? new DEROctetString(content) : null);
			// CRLs are always left out because this stub has no setCRLs, unlike IAIK's SignedData,
			// which writes the CRLs it was given.
			return new ASN1Object(new org.bouncycastle.asn1.cms.SignedData(new DERSet(algorithms), encapsulated,
					certs.size() > 0 ? new DERSet(certs) : null, null, new DERSet(infos)));
		} catch (CodingException e) {
			throw new CMSException("Error codificando el SignedData: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new CMSException("Error codificando el SignedData: " + e.getMessage(), e);
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new CMSException("Error codificando el SignedData: " + e.getMessage(), e);
		}
	}
}
