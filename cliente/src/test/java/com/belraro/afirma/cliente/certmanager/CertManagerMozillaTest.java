/*
 * Checks the Mozilla store against the fixture database: listing and lookup by index, alias and
 * name, reloading, restriction, signing with a returned key, and opening CMS envelopes made by
 * openssl. All tests share one store, so setUp reloads it first and the assertions avoid depending
 * on which tests ran before.
 */
package com.belraro.afirma.cliente.certmanager;

import static org.junit.Assert.*;

import com.belraro.afirma.cliente.NssFixture;
import com.belraro.afirma.cliente.exceptions.ClienteFirmaRuntimeException;

import iaik.java.security.cert.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class CertManagerMozillaTest {

	private ACertManager store;

	@Before
	public void setUp() throws Exception {
		store = NssFixture.store();
		// Brings the shared store back to what the database holds, whatever an earlier test
		// restricted or added.
		store.reload();
	}

	private X509Certificate cert(String alias) {
		return store.getCertificateWithAlias(alias);
	}

	private static java.security.cert.X509Certificate jdk(X509Certificate cert) throws Exception {
		// Re-parses the IAIK certificate through the JDK factory so the JDK's subject-name and
		// public-key API can be used.
		return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
	}

	@Test
	public void listsTheUserCertificatesIndexByIndex() throws Exception {
		assertSame(store, ACertManager.getInstance());
		String[] aliases = store.getAliases();
		// "nuevo" stays in the database once reloadSeesACertificateAddedAfterOpening has run, so
		// it is filtered out. Sorting removes any dependence on the store's order.
		assertEquals(Arrays.asList("autenticacion", "firma", "otro"), Arrays.asList(aliases).stream().filter(a -> !a.equals("nuevo")).sorted().toList());
		for (int i = 0; i < aliases.length; i++) {
			X509Certificate cert = store.getCertificates()[i];
			assertSame(cert, store.getCertificateWithIndex(i));
			assertSame(cert, store.getCertificateWithAlias(aliases[i]));
			// The name at index i is that certificate's CN: subject "CN=Usuario Uno,O=Security"
			// must start with "CN=Usuario Uno,".
			assertTrue(jdk(cert).getSubjectX500Principal().getName().startsWith("CN=" + store.getNames()[i] + ","));
		}
		assertEquals("CN=Usuario Dos,O=Security", jdk(store.getCertificateWithName("Usuario Dos")).getSubjectX500Principal().getName());
		// The CA certificate was imported into the profile without a private key, and the store
		// finds it neither by alias nor by its CN.
		assertNull(store.getCertificateWithAlias("ca"));
		assertNull(store.getCertificateWithName("CA de Pruebas"));
	}

	@Test
	public void reloadSeesACertificateAddedAfterOpening() throws Exception {
		NssFixture.addUser("nuevo", "CN=Usuario Nuevo,O=Security");
		// The store keeps its own list, so a certificate added to the database stays invisible
		// until reload.
		assertNull(store.getCertificateWithAlias("nuevo"));
		store.reload();
		assertNotNull(store.getCertificateWithAlias("nuevo"));
		assertNotNull(store.getCertificateWithName("Usuario Nuevo"));
	}

	@Test
	public void restrictToKeepsOnlyTheGivenCertificates() throws Exception {
		store.restrictTo(new X509Certificate[] {cert("firma"), cert("autenticacion")});
		assertEquals(Arrays.asList("autenticacion", "firma"), Arrays.asList(store.getAliases()).stream().sorted().toList());
		// Both certificates kept have CN Usuario Uno, so the names repeat while the aliases stay
		// distinct.
		assertArrayEquals(new String[] {"Usuario Uno", "Usuario Uno"}, store.getNames());
		for (int i = 0; i < 2; i++)
			assertEquals(store.getCertificateWithAlias(store.getAliases()[i]), store.getCertificates()[i]);
		assertNull(store.getCertificateWithName("Usuario Dos"));
	}

	@Test
	public void privateKeySignsForItsCertificate() throws Exception {
		PrivateKey key = (PrivateKey) store.getPrivateKey(cert("otro"));
		Signature signer = Signature.getInstance("SHA256withRSA", "Mozilla-JSS");
		signer.initSign(key);
		signer.update("datos".getBytes());
		byte[] signature = signer.sign();
		// Verified with the JDK's default provider, so the check does not rely on JSS.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(jdk(cert("otro")).getPublicKey());
		verifier.update("datos".getBytes());
		assertTrue(verifier.verify(signature));
		// Verifying with another certificate's key must fail, which shows the signature came from
		// the key of "otro" and not from that of "firma".
		verifier.initVerify(jdk(cert("firma")).getPublicKey());
		verifier.update("datos".getBytes());
		assertFalse(verifier.verify(signature));
	}

	private byte[] envelope(String cipher, String recipientPem) throws Exception {
		// Encrypts a fixed text with openssl for the certificate in recipientPem, a PEM that
		// addUser left in the home, and returns a DER envelope.
		return NssFixture.run("texto en claro".getBytes(), "openssl", "cms", "-encrypt", "-binary", "-" + cipher, "-outform", "DER", recipientPem);
	}

	@Test
	public void opensEnvelopesForItsCertificates() throws Exception {
		// Two content ciphers, AES-128 and triple DES, must both open.
		assertEquals("texto en claro", new String(store.decipherEnvelopedCMS(envelope("aes128", "firma.pem"))));
		assertEquals("texto en claro", new String(store.decipherEnvelopedCMS(envelope("des3", "otro.pem"))));
	}

	@Test
	public void envelopesForOthersAndNonEnvelopesAreRefused() throws Exception {
		// A self-signed certificate and key made by openssl outside the store, so no key in the
		// store matches the envelope's recipient.
		NssFixture.run(null, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=Ajeno", "-keyout", "ajeno.key", "-out", "ajeno.pem");
		try {
			store.decipherEnvelopedCMS(envelope("aes256", "ajeno.pem"));
			fail();
		} catch (ClienteFirmaRuntimeException e) {
			assertEquals("Error al descifrar el sobre digital", e.getMessage());
		}
		// Input that is not an envelope gives null instead of the exception.
		assertNull(store.decipherEnvelopedCMS("esto no es un sobre".getBytes()));
	}
}
