// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1;

/**
 * What can be written as an ASN.1 value.
 */
public interface ASN1Type {

	ASN1Object toASN1Object() throws CodingException;
}
