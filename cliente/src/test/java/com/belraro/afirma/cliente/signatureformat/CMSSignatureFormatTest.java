/*
 * Drives the shared CMSSignatureFormat with the fixture's keys and checks each result in two ways.
 * openssl cms -verify checks the top-level signatures and the embedded or supplied content. arbol
 * rebuilds the signer tree with Bouncy Castle, verifies every countersignature by hand, and prints
 * the tree as sorted aliases, so one string asserts its whole shape. The tests cover implicit and
 * explicit signing, cosigning, four ways of countersigning, and extra attributes.
 */
package com.belraro.afirma.cliente.signatureformat;

import static org.junit.Assert.*;

import com.belraro.afirma.cliente.NssFixture;
import com.belraro.afirma.cliente.certmanager.ACertManager;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;

public class CMSSignatureFormatTest {

	private static final byte[] DATOS = "Documento que se firma".getBytes();
	/**
	 * Most signatures use SHA-256 with RSA; the stream variants switch to SHA-512 or SHA-384 to
	 * cover other digests.
	 */
	private static final AlgorithmID SHA256 = AlgorithmID.sha256WithRSAEncryption;

	/**
	 * getInstance hands the same instance to every test, which is why extraAttributes clears the
	 * attributes it sets.
	 */
	private final CMSSignatureFormat cms = CMSSignatureFormat.getInstance();
	private ACertManager store;

	@Before
	public void setUp() throws Exception {
		store = NssFixture.store();
		// nodos asks provider "BC" for digests. Adding the provider again in later tests leaves
		// the copy already installed.
		Security.addProvider(new BouncyCastleProvider());
	}

	private X509Certificate cert(String alias) {
		// The store returns IAIK's java.security.cert type, while the format methods here are
		// given iaik.x509.X509Certificate, hence the cast.
		return (X509Certificate) store.getCertificateWithAlias(alias);
	}

	/**
	 * The data in a file, read as a stream that cannot go back to its start.
	 */
	private static InputStream fichero() throws IOException {
		File f = new File(NssFixture.home, "datos");
		// Rewritten on every call, so each stream starts at the first byte of DATOS.
		Files.write(f.toPath(), DATOS);
		return new FileInputStream(f);
	}

	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/**
	 * Checks every signer with openssl, against the content when it is given, and returns what
	 * openssl gives as the signed content.
	 */
	private static byte[] openssl(byte[] firma, byte[] content) throws Exception {
		// Without -content, openssl uses the content embedded in the signature, so an implicit
		// signature must yield DATOS. -noverify skips certificate chain checks, because openssl
		// does not trust the fixture CA; signatures are still checked.
		if (content == null)
			return NssFixture.run(firma, "openssl", "cms", "-verify", "-noverify", "-inform", "DER", "-binary");
		Files.write(new File(NssFixture.home, "contenido").toPath(), content);
		// A nonzero exit from openssl, such as for content that does not match, makes run throw
		// IOException.
		return NssFixture.run(firma, "openssl", "cms", "-verify", "-noverify", "-inform", "DER", "-binary", "-content", "contenido");
	}

	/**
	 * The signers as "alias(countersigners)", sorted, after checking every countersignature read by
	 * Bouncy Castle: its signature over its signed attributes with its certificate's key, and its
	 * messageDigest against the signature value it countersigns. (Bouncy Castle's own verify()
	 * refuses them: RFC 5652 forbids the content-type attribute that CMSSignatureFormat signs in
	 * every node, as RFC 2630 allowed.)
	 */
	private String arbol(byte[] firma) throws Exception {
		return nodos(new CMSSignedData(firma).getSignerInfos().getSigners(), null);
	}

	private String nodos(java.util.Collection signers, byte[] contrafirmado) throws Exception {
		List<String> nodos = new ArrayList<>();
		for (Object o : signers) {
			SignerInformation si = (SignerInformation) o;
			String alias = alias(si.getSID().getSerialNumber());
			// Only countersignature nodes are checked here; top-level signers are left to openssl.
			if (contrafirmado != null) {
				Signature verifier = Signature.getInstance(si.getEncryptionAlgOID());
				verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert(alias).getEncoded())));
				// A SignerInfo's signature covers the DER encoding of its signed attributes, so
				// those bytes are what the verifier gets.
				verifier.update(si.getEncodedSignedAttributes());
				assertTrue(verifier.verify(si.getSignature()));
				// A countersignature's digest is taken over the signature value of the node it
				// countersigns, which is why nodos passes si.getSignature() down to the children.
				assertArrayEquals(MessageDigest.getInstance(si.getDigestAlgOID(), "BC").digest(contrafirmado),
						((ASN1OctetString) si.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());
			}
			String hijos = nodos(si.getCounterSignatures().getSigners(), si.getSignature());
			// For example, "otro" with a single countersignature by "autenticacion" prints as
			// "otro(autenticacion)"; a node with none prints its bare alias.
			nodos.add(alias + (hijos.isEmpty() ? "" : "(" + hijos + ")"));
		}
		// Sorting makes the string independent of the order of signers in each set, so two signers
		// always print as "firma otro".
		Collections.sort(nodos);
		return String.join(" ", nodos);
	}

	private String alias(BigInteger serial) {
		for (String alias : store.getAliases())
			if (cert(alias).getSerialNumber().equals(serial)) return alias;
		// A serial that matches no certificate in the store prints as a number, so a stray signer
		// shows up in the assertion; this relies on each fixture certificate having its own
		// serial.
		return serial.toString();
	}

	@Test
	public void implicitSignatures() throws Exception {
		// Three ways to make an implicit signature: from bytes, from a stream of known length, and
		// from a precomputed digest plus the data to embed. Each must embed DATOS and have "firma"
		// as its only signer.
		byte[][] firmas = {
				cms.signImplicitData(DATOS, cert("firma"), SHA256),
				cms.signImplicitData(fichero(), DATOS.length, cert("firma"), AlgorithmID.sha512WithRSAEncryption),
				cms.signImplicitHash(sha256(DATOS), DATOS, cert("firma"), SHA256)};
		for (byte[] firma : firmas) {
			assertArrayEquals(DATOS, openssl(firma, null));
			assertEquals("firma", arbol(firma));
		}
	}

	@Test
	public void explicitSignatures() throws Exception {
		// Detached variants: the signature carries no content, so openssl is given DATOS
		// separately.
		byte[][] firmas = {
				cms.signExplicitData(DATOS, cert("otro"), SHA256),
				cms.signExplicitData(fichero(), DATOS.length, cert("otro"), AlgorithmID.sha384WithRSAEncryption),
				cms.signExplicitHash(sha256(DATOS), cert("otro"), SHA256)};
		for (byte[] firma : firmas) {
			openssl(firma, DATOS);
			assertEquals("otro", arbol(firma));
		}
		try {
			// Checking against other data must make openssl fail, which shows the signature is
			// bound to its content.
			openssl(firmas[0], "Otro documento".getBytes());
			fail();
		} catch (IOException e) {
			// la firma no corresponde a otros datos
		}
	}

	@Test
	public void implicitCoSignatures() throws Exception {
		// A cosignature adds a second signer next to "firma" over the same content, not beneath
		// it.
		byte[] firma = cms.signImplicitData(DATOS, cert("firma"), SHA256);
		byte[][] cofirmas = {
				cms.coSignImplicitData(firma, DATOS, cert("otro"), SHA256),
				cms.coSignImplicitData(firma, fichero(), DATOS.length, cert("otro"), SHA256)};
		for (byte[] cofirma : cofirmas) {
			assertArrayEquals(DATOS, openssl(cofirma, null));
			assertEquals("firma otro", arbol(cofirma));
		}
		// openssl crl2pkcs7 gives a SignedData that holds only the certificate of "firma" and no
		// signers. Cosigning it must create the first signer and embed DATOS.
		byte[] sinFirmantes = NssFixture.run(null, "openssl", "crl2pkcs7", "-nocrl", "-certfile", "firma.pem", "-outform", "DER");
		byte[] nueva = cms.coSignImplicitData(sinFirmantes, DATOS, cert("otro"), SHA256);
		assertArrayEquals(DATOS, openssl(nueva, null));
		assertEquals("otro", arbol(nueva));
		try {
			// A digest of other data cannot be cosigned onto a signature whose embedded content is
			// DATOS.
			cms.coSignImplicitHash(firma, sha256("Otro documento".getBytes()), DATOS, cert("otro"), SHA256);
			fail();
		} catch (ESignatureFormatException e) {
			assertEquals("Error CMSException en coSign: Hash no corresponde al contenido del mensaje.", e.getMessage());
		}
	}

	@Test
	public void explicitCoSignatures() throws Exception {
		byte[] firma = cms.signExplicitData(DATOS, cert("firma"), SHA256);
		byte[][] cofirmas = {
				cms.coSignExplicitData(firma, DATOS, cert("otro"), SHA256),
				cms.coSignExplicitData(firma, fichero(), DATOS.length, cert("otro"), SHA256)};
		for (byte[] cofirma : cofirmas) {
			openssl(cofirma, DATOS);
			assertEquals("firma otro", arbol(cofirma));
		}
	}

	private byte[] dosFirmantes() throws Exception {
		// Two parallel signers, "firma" and then "otro", over DATOS; the starting point for the
		// countersignature tests.
		return cms.coSignImplicitData(cms.signImplicitData(DATOS, cert("firma"), SHA256), DATOS, cert("otro"), SHA256);
	}

	@Test
	public void counterSignTheSignersOfGivenCertificates() throws Exception {
		// Only signers whose certificate is in the array get a countersignature, so "firma" stays
		// bare.
		byte[] contrafirma = cms.counterSignSigners(dosFirmantes(), new X509Certificate[] {cert("otro")}, cert("autenticacion"), SHA256);
		assertArrayEquals(DATOS, openssl(contrafirma, null));
		assertEquals("firma otro(autenticacion)", arbol(contrafirma));
		// Targets are matched at every depth: the "autenticacion" node under "otro" gets
		// countersigned by "firma".
		byte[] again = cms.counterSignSigners(contrafirma, new X509Certificate[] {cert("autenticacion")}, cert("firma"), SHA256);
		assertEquals("firma otro(autenticacion(firma))", arbol(again));
		byte[] sinFirmantes = NssFixture.run(null, "openssl", "crl2pkcs7", "-nocrl", "-certfile", "firma.pem", "-outform", "DER");
		try {
			// A SignedData with no signers has nothing to countersign and is refused.
			cms.counterSignSigners(sinFirmantes, new X509Certificate[] {cert("firma")}, cert("otro"), SHA256);
			fail();
		} catch (ESignatureFormatException e) {
			assertTrue(e.getMessage().endsWith("La firma recibida no posee ning\u00fan firmante"));
		}
	}

	/**
	 * The same tree with the countersignatures of each node as the values of one attribute, as
	 * Bouncy Castle writes them.
	 */
	private static byte[] juntar(byte[] firma) throws Exception {
		CMSSignedData cms = new CMSSignedData(firma);
		// Swaps in the rebuilt top-level signers and leaves the content and certificates as they
		// are.
		return CMSSignedData.replaceSigners(cms, new SignerInformationStore(juntar(cms.getSignerInfos()))).getEncoded();
	}

	private static List juntar(SignerInformationStore signers) {
		List juntos = new ArrayList();
		for (Object o : signers.getSigners()) {
			SignerInformation si = (SignerInformation) o;
			List contras = juntar(si.getCounterSignatures());
			// All unsigned attributes are dropped first, so each node ends up with exactly one
			// counterSignature attribute whose values are its rebuilt countersignatures. Children
			// are merged before their parent.
			si = SignerInformation.replaceUnsignedAttributes(si, null);
			juntos.add(contras.isEmpty() ? si : SignerInformation.addCounterSigners(si, new SignerInformationStore(contras)));
		}
		return juntos;
	}

	@Test
	public void counterSignSignersKeepsEveryValueOfACounterSignatureAttribute() throws Exception {
		// Builds the tree in three steps: firma(autenticacion) otro, then
		// firma(autenticacion(otro) otro) otro, then firma(autenticacion(firma otro) otro) otro.
		byte[] arbol = cms.counterSignSigners(dosFirmantes(), new X509Certificate[] {cert("firma")}, cert("autenticacion"), SHA256);
		arbol = cms.counterSignSigners(arbol, new X509Certificate[] {cert("firma"), cert("autenticacion")}, cert("otro"), SHA256);
		arbol = juntar(cms.counterSignSigners(arbol, new X509Certificate[] {cert("autenticacion")}, cert("firma"), SHA256));
		assertEquals("firma(autenticacion(firma otro) otro) otro", arbol(arbol));
		// Three "otro" nodes at three depths each gain "autenticacion". The one held as a value of
		// a merged attribute shows that every value is read and written back, not only the first.
		byte[] contrafirma = cms.counterSignSigners(arbol, new X509Certificate[] {cert("otro")}, cert("autenticacion"), SHA256);
		assertEquals("firma(autenticacion(firma otro(autenticacion)) otro(autenticacion)) otro(autenticacion)", arbol(contrafirma));
	}

	@Test
	public void counterSignTheWholeTree() throws Exception {
		// Every node of the tree gets a countersignature from the given certificate.
		byte[] arbol = cms.counterSignTree(dosFirmantes(), cert("autenticacion"), SHA256);
		assertEquals("firma(autenticacion) otro(autenticacion)", arbol(arbol));
		// Nodes added in this pass are not countersigned again. Each of the four existing nodes
		// gets one "otro", so firma(autenticacion) becomes firma(autenticacion(otro) otro).
		byte[] again = cms.counterSignTree(arbol, cert("otro"), SHA256);
		assertArrayEquals(DATOS, openssl(again, null));
		assertEquals("firma(autenticacion(otro) otro) otro(autenticacion(otro) otro)", arbol(again));
	}

	@Test
	public void counterSignTheLeaves() throws Exception {
		byte[] arbol = cms.counterSignSigners(dosFirmantes(), new X509Certificate[] {cert("firma")}, cert("autenticacion"), SHA256);
		// Leaves are the nodes without countersignatures: "autenticacion" under "firma" and the
		// bare "otro". "firma" itself is skipped because it already has a countersignature.
		byte[] hojas = cms.counterSignLeafs(arbol, cert("otro"), SHA256);
		assertArrayEquals(DATOS, openssl(hojas, null));
		assertEquals("firma(autenticacion(otro)) otro(otro)", arbol(hojas));
	}

	@Test
	public void counterSignChosenNodes() throws Exception {
		// preorden: 0 firma, 1 su contrafirma, 2 otro, 3 su contrafirma
		byte[] arbol = cms.counterSignTree(dosFirmantes(), cert("autenticacion"), SHA256);
		// Picks node 1, the countersignature under "firma", and node 2, the signer "otro"; nodes 0
		// and 3 are left alone.
		byte[] nodos = cms.counterSignNodes(arbol, new TreeSet(Arrays.asList(1, 2)), cert("firma"), SHA256);
		assertArrayEquals(DATOS, openssl(nodos, null));
		assertEquals("firma(autenticacion(firma)) otro(autenticacion firma)", arbol(nodos));
	}

	@Test
	public void extraAttributes() throws Exception {
		HashMap firmados = new HashMap();
		firmados.put("1.2.3.4", "valor firmado");
		// A signed attribute under an OID the signature already carries. The assertions below
		// expect a single attribute of that OID and a signature that openssl still accepts.
		firmados.put("1.2.840.113549.1.9.4", "reservado");
		HashMap noFirmados = new HashMap();
		// Unsigned values come as an ArrayList, one entry per value, and both must land in a
		// single attribute.
		noFirmados.put("1.2.3.5", new ArrayList(Arrays.asList("uno", "dos")));
		HashMap atributos = new HashMap();
		atributos.put("inSignedAttributes", firmados);
		atributos.put("inUnsignedAttributes", noFirmados);
		cms.setAttributes(atributos);
		byte[] firma;
		try {
			firma = cms.signImplicitData(DATOS, cert("firma"), SHA256);
		} finally {
			// Cleared in finally because the format instance is shared, so the attributes would
			// otherwise carry over into later tests' signatures.
			cms.setAttributes(null);
		}
		assertArrayEquals(DATOS, openssl(firma, null));
		SignerInformation si = (SignerInformation) new CMSSignedData(firma).getSignerInfos().getSigners().iterator().next();
		AttributeTable signed = si.getSignedAttributes();
		assertEquals("valor firmado", signed.get(new DERObjectIdentifier("1.2.3.4")).getAttrValues().getObjectAt(0).toString());
		assertEquals(1, signed.getAll(new DERObjectIdentifier("1.2.840.113549.1.9.4")).size());
		// Signed and unsigned attributes stay apart: the signed OID must not appear among the
		// unsigned ones.
		assertNull(si.getUnsignedAttributes().get(new DERObjectIdentifier("1.2.3.4")));
		assertEquals(2, si.getUnsignedAttributes().get(new DERObjectIdentifier("1.2.3.5")).getAttrValues().size());
	}
}
