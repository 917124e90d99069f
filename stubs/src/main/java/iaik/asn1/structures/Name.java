// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1.structures;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name read from its DER
 * encoding; getName gives its RFC 2253 text.
 */
public class Name implements Principal {

	private final X500Principal principal;

	public Name(byte[] encoded) {
		principal = new X500Principal(encoded);
	}

	public byte[] getEncoded() {
		return principal.getEncoded();
	}

	public String getName() {
		return principal.getName();
	}

	public boolean equals(Object obj) {
		return obj instanceof Name && principal.equals(((Name) obj).principal);
	}

	public int hashCode() {
		return principal.hashCode();
	}

	public String toString() {
		return getName();
	}
}
