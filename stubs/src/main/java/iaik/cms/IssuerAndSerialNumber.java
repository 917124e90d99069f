// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

import iaik.asn1.structures.Name;
import iaik.java.security.cert.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERSequence;

/**
 * A certificate named by its issuer and serial number.
 */
public class IssuerAndSerialNumber implements CertificateIdentifier {

	private final Name issuer;
	private final BigInteger serialNumber;

	public IssuerAndSerialNumber(X509Certificate cert) {
		issuer = (Name) cert.getIssuerDN();
		serialNumber = cert.getSerialNumber();
	}

	public IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber ias) {
		issuer = new Name(ias.getName().getDEREncoded());
		serialNumber = ias.getSerialNumber().getValue();
	}

	public boolean identifiesCert(X509Certificate cert) {
		return issuer.equals(cert.getIssuerDN()) && serialNumber.equals(cert.getSerialNumber());
	}

	/**
	 * This method gives a Bouncy Castle structure, which IAIK's IssuerAndSerialNumber does not
	 * offer.
	 */
	public org.bouncycastle.asn1.cms.IssuerAndSerialNumber toIssuerAndSerialNumber() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(ASN1Object.fromByteArray(issuer.getEncoded()));
		v.add(new DERInteger(serialNumber));
		return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(new DERSequence(v));
	}

	public String toString() {
		return issuer + " SN#=" + serialNumber;
	}
}
