// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * A CMS ContentInfo. Only SignedData content is read;
 * of any other type only the content type is kept.
 */
public class ContentInfo {

	private final ObjectID contentType;
	private final Content content;

	public ContentInfo(Content content) {
		this.contentType = content.getContentType();
		this.content = content;
	}

	public ContentInfo(InputStream is) throws IOException, CMSException {
		org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo.getInstance(new ASN1InputStream(is).readObject());
		contentType = ObjectID.getObjectID(ci.getContentType().getId());
		// Any type but SignedData leaves the content null here, while IAIK-CMS also decodes other
		// types such as Data and EnvelopedData.
		content = contentType.equals(ObjectID.cms_signedData) ? create(contentType, new ASN1Object(ci.getContent())) : null;
	}

	public static Content create(ObjectID contentType, ASN1Object content) throws CMSException {
		if (!contentType.equals(ObjectID.cms_signedData))
			throw new CMSException("Tipo de contenido no soportado: " + contentType);
		return new SignedData(content);
	}

	public ObjectID getContentType() {
		return contentType;
	}

	public Content getContent() {
		return content;
	}

	public byte[] getEncoded() throws CMSException {
		return new org.bouncycastle.asn1.cms.ContentInfo(new DERObjectIdentifier(contentType.getID()),
				content.toASN1Object().toDERObject()).getDEREncoded();
	}
}
