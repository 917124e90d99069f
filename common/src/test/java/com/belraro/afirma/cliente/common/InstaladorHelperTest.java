/*
 * Tests how InstaladorHelper picks a platform helper and resolves installation and library
 * directories. user.home is pointed at a temporary folder so the default directory lands there.
 * Both user.home and os.name are put back afterwards because they are JVM-wide.
 */
package com.belraro.afirma.cliente.common;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstaladorHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String home;
	private String osName;

	@Before
	public void setUp() {
		home = System.getProperty("user.home");
		osName = System.getProperty("os.name");
		System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", home);
		System.setProperty("os.name", osName);
	}

	@Test
	public void helperIsChosenByTheOperatingSystemName() throws Exception {
		System.setProperty("os.name", "Linux");
		assertTrue(InstaladorHelper.getInstance("Windows XP") instanceof WindowsHelper);
		assertTrue(InstaladorHelper.getInstance("Windows XP").isWin);
		// A null name falls back to the os.name property, which is set to Linux just above.
		assertTrue(InstaladorHelper.getInstance(null) instanceof LinuxHelper);
		System.setProperty("os.name", "SunOS");
		// Matching ignores case, so lowercase linux is accepted.
		assertFalse(InstaladorHelper.getInstance("linux").isWin);
		try {
			InstaladorHelper.getInstance("Mac OS X");
			fail();
		} catch (InstaladorException e) {
			// The message shows the requested name lowercased, then os.name as it stands.
			assertEquals("Plataforma no soportada: mac os x / SunOS", e.getMessage());
		}
	}

	@Test
	public void installationDirectories() {
		String def = new File(tmp.getRoot(), ".clienteFirmaArrobaFirma5").getAbsolutePath();
		assertEquals(def, InstaladorHelper.getInstallationDirectory(null));
		// Both null and undefined, in any case and with surrounding spaces, give the default
		// directory under user.home.
		assertEquals(def, InstaladorHelper.getInstallationDirectory(" UNDEFINED "));
		// A relative name is resolved against the working directory.
		assertEquals(new File("dir").getAbsolutePath(), InstaladorHelper.getInstallationDirectory("dir"));
		assertEquals(def + File.separator + "libs", InstaladorHelper.getInstallationDirectory("undefined", "libs"));
		// An undefined subdirectory is dropped, leaving the base directory alone.
		assertEquals(new File("dir").getAbsolutePath(), InstaladorHelper.getInstallationDirectory("dir", "undefined"));
		assertEquals(new File("dir", "libs").getAbsolutePath(), InstaladorHelper.getInstallationDirectory("dir", "libs"));
	}

	@Test
	public void libraryDirectoryAndFiles() throws Exception {
		InstaladorHelper ih = InstaladorHelper.getInstance("Linux");
		assertEquals(new File(tmp.getRoot(), ".clienteFirmaArrobaFirma5"), ih.getLibraryDir(null));
		File dir = tmp.newFolder("libs");
		assertEquals(dir, ih.getLibraryDir(dir.getAbsolutePath()));
		File lib = new File(dir, "libnss3.so");
		assertTrue(lib.createNewFile());
		assertEquals(lib, ih.getLibFile("libnss3.so", dir.getAbsolutePath()));
		assertNull(ih.getLibFile("libjss3.so", dir.getAbsolutePath()));
		// A file that does not exist, or a null directory, gives null rather than a File.
		assertNull(ih.getLibFile("libnss3.so", null));
	}
}
