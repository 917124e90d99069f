// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * A CMS EnvelopedData, read bare or inside a
 * ContentInfo.
 */
public class EnvelopedData {

	private final org.bouncycastle.asn1.cms.EnvelopedData envelopedData;

	public EnvelopedData(InputStream is) throws IOException, CMSException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(new ASN1InputStream(is).readObject());
			if (seq.getObjectAt(0) instanceof DERObjectIdentifier) {
				org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(seq);
				if (!ci.getContentType().equals(org.bouncycastle.asn1.cms.ContentInfo.envelopedData))
					throw new CMSException("El ContentInfo no contiene un EnvelopedData");
				seq = ASN1Sequence.getInstance(ci.getContent());
			}
			envelopedData = org.bouncycastle.asn1.cms.EnvelopedData.getInstance(seq);
		} catch (RuntimeException e) {
			throw new CMSException("EnvelopedData ilegible", e);
		}
	}

	public byte[] getEncoded() {
		return envelopedData.getDEREncoded();
	}
}
