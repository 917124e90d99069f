/*
 * Points user.home at a fresh folder that holds only an empty .mozilla/firefox directory, and
 * expects opening the store to fail with its initialisation message.
 */
package com.belraro.afirma.cliente.certmanager;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs in a JVM of its own (the build forks one per test class), before NSS is initialised.
 */
public class SinPerfilTest {

	@Test
	public void aHomeWithoutProfileIsRefused() throws Exception {
		File home = Files.createTempDirectory("sinperfil").toFile();
		new File(home, ".mozilla/firefox").mkdirs();
		// Must happen before the first getInstance in this JVM, because the store, once created,
		// is cached.
		System.setProperty("user.home", home.getAbsolutePath());
		try {
			ACertManager.getInstance();
			fail();
		} catch (CertManagerException e) {
			assertEquals("Error al inicializar el almacen de certificados Mozilla.", e.getMessage());
		}
	}
}
