// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.DERPrintableString;

/**
 * An ASN.1 PrintableString.
 */
public class PrintableString extends ASN1Object {

	public PrintableString(String value) {
		super(new DERPrintableString(value));
	}
}
