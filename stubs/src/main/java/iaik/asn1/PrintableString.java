package iaik.asn1;

import org.bouncycastle.asn1.DERPrintableString;

/**
 * Stand-in for the unavailable IAIK library: an ASN.1 PrintableString.
 */
public class PrintableString extends ASN1Object {

	public PrintableString(String value) {
		super(new DERPrintableString(value));
	}
}
