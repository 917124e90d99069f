package iaik.asn1;

/**
 * Stand-in for the unavailable IAIK library: what can be written as an ASN.1 value.
 */
public interface ASN1Type {

	ASN1Object toASN1Object() throws CodingException;
}
