// Stand-in for the unavailable IAIK library (iaik.*), handing on to Bouncy Castle 1.45 and the JDK.
package iaik.asn1.structures;

import iaik.asn1.CodingException;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.java.security.MessageDigest;
import iaik.java.security.NoSuchAlgorithmException;
import iaik.javax.crypto.Cipher;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An AlgorithmIdentifier, with the JDK name of the
 * digest, signature or cipher it stands for.
 */
public class AlgorithmID {

	private static final Map known = new HashMap();

	/**
	 * Only these digests and signatures, plus the ciphers defined below, are known to this stub,
	 * all with NULL parameters. IAIK's AlgorithmID defines many more, so any other identifier here
	 * gets its dotted object identifier as every name.
	 */
	public static final AlgorithmID sha1 = define("1.3.14.3.2.26", "SHA-1", "SHA-1", "SHA-1");
	public static final AlgorithmID sha256 = define("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA-256", "SHA-256");
	public static final AlgorithmID sha384 = define("2.16.840.1.101.3.4.2.2", "SHA-384", "SHA-384", "SHA-384");
	public static final AlgorithmID sha512 = define("2.16.840.1.101.3.4.2.3", "SHA-512", "SHA-512", "SHA-512");
	public static final AlgorithmID rsaEncryption = define("1.2.840.113549.1.1.1", "RSA", "RSA", "RSA");
	public static final AlgorithmID sha256WithRSAEncryption = define("1.2.840.113549.1.1.11", "SHA256withRSA", "SHA256withRSA", "SHA256withRSA");
	public static final AlgorithmID sha384WithRSAEncryption = define("1.2.840.113549.1.1.12", "SHA384withRSA", "SHA384withRSA", "SHA384withRSA");
	public static final AlgorithmID sha512WithRSAEncryption = define("1.2.840.113549.1.1.13", "SHA512withRSA", "SHA512withRSA", "SHA512withRSA");

	static {
		define("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding", "AES");
		define("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding", "AES");
		define("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding", "AES");
		define("1.2.840.113549.3.7", "3DES-CBC", "DESede/CBC/PKCS5Padding", "3DES");
		define("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding", "DES");
	}

	private final ObjectID algorithm;
	private final DEREncodable parameters;
	/** The name, the implementation name and the raw implementation name. */
	private final String[] names;

	private AlgorithmID(String oid, DEREncodable parameters, String[] names) {
		this.algorithm = ObjectID.getObjectID(oid);
		this.parameters = parameters;
		this.names = names;
	}

	private static AlgorithmID define(String oid, String name, String implementationName, String rawImplementationName) {
		AlgorithmID id = new AlgorithmID(oid, DERNull.INSTANCE, new String[] {name, implementationName, rawImplementationName});
		known.put(oid, id);
		return id;
	}

	/**
	 * Reads an AlgorithmIdentifier. An unknown algorithm is named by its object identifier.
	 */
	public AlgorithmID(DerInputStream is) throws CodingException {
		this(read(is));
	}

	/**
	 * This constructor and toAlgorithmIdentifier take and give Bouncy Castle types, which IAIK's
	 * own AlgorithmID does not use.
	 */
	public AlgorithmID(AlgorithmIdentifier ai) {
		this(ai.getObjectId().getId(), ai.getParameters(), namesOf(ai.getObjectId().getId()));
	}

	private static String[] namesOf(String oid) {
		AlgorithmID id = (AlgorithmID) known.get(oid);
		return id != null ? id.names : new String[] {oid, oid, oid};
	}

	private static AlgorithmIdentifier read(DerInputStream is) throws CodingException {
		try {
			return AlgorithmIdentifier.getInstance(is.readObject());
		} catch (IOException e) {
			throw new CodingException("AlgorithmIdentifier ilegible", e);
		} catch (IllegalArgumentException e) {
			throw new CodingException("AlgorithmIdentifier ilegible", e);
		}
	}

	public AlgorithmIdentifier toAlgorithmIdentifier() {
		return new AlgorithmIdentifier(new DERObjectIdentifier(algorithm.getID()), parameters);
	}

	public String getName() {
		return names[0];
	}

	public String getImplementationName() {
		return names[1];
	}

	public String getRawImplementationName() {
		return names[2];
	}

	public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
		try {
			return new MessageDigest(java.security.MessageDigest.getInstance(getImplementationName()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new NoSuchAlgorithmException(getName());
		}
	}

	public Cipher getCipherInstance() throws NoSuchAlgorithmException {
		try {
			return new Cipher(javax.crypto.Cipher.getInstance(getImplementationName()));
		} catch (GeneralSecurityException e) {
			throw new NoSuchAlgorithmException(getName());
		}
	}

	/**
	 * The cipher's parameters (the IV of a CBC mode) read from the identifier.
	 */
	public AlgorithmParameters getAlgorithmParameters() throws GeneralSecurityException, IOException {
		AlgorithmParameters params = AlgorithmParameters.getInstance(getImplementationName().split("/")[0]);
		params.init(parameters.getDERObject().getEncoded());
		return params;
	}

	public boolean equals(Object obj) {
		return obj instanceof AlgorithmID && algorithm.equals(((AlgorithmID) obj).algorithm);
	}

	public int hashCode() {
		return algorithm.hashCode();
	}

	public String toString() {
		return getName();
	}
}
