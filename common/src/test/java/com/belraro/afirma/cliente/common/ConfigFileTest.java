/*
 * Tests how ConfigFile turns a flat Properties set into a base module, named plugins and installer
 * parameters. It loads them either from a file written by Properties.store or straight from the
 * Properties object. The java.version property is forced to 1.6.0_20 around each test, which makes
 * the keys ending in .1_6 the JRE-specific ones. It is restored afterwards so that other tests see
 * the real JVM.
 */
package com.belraro.afirma.cliente.common;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String javaVersion;

	@Before
	public void setUp() {
		javaVersion = System.getProperty("java.version");
		System.setProperty("java.version", "1.6.0_20");
	}

	@After
	public void tearDown() {
		System.setProperty("java.version", javaVersion);
	}

	/**
	 * Fixture: top-level keys describe the base module, plugins.firma.* keys describe the plugin
	 * listed in plugins.names, and instalador.idioma is the only installer parameter.
	 */
	private static Properties props() {
		Properties p = new Properties();
		p.put("class", "es.Base");
		p.put("jars", "a.jar,b.jar");
		p.put("jars.1_6", "jre16.jar");
		p.put("install.jars", "base.zip");
		p.put("install.jars.1_6", "jre16.zip");
		p.put("libs.windows", "w.dll");
		p.put("libs.linux", "l.so,m.so");
		p.put("install.libs.windows", "win.zip");
		p.put("install.libs.linux", "linux.zip");
		p.put("version.mayor", "5");
		p.put("version.minor", "1");
		p.put("version.build", "3");
		p.put("version.bDate", "2009-01-01");
		p.put("plugins.names", "firma");
		p.put("plugins.firma.class", "es.Firma");
		p.put("plugins.firma.jars", "firma.jar");
		p.put("plugins.firma.install.jars.1_6", "firma16.zip");
		// Only the major number is given for the plugin, so minor and build are expected to read
		// as 0, and release False shows as Prerelease in toString.
		p.put("plugins.firma.version.mayor", "2");
		p.put("plugins.firma.version.release", "False");
		p.put("plugins.firma.version.bDate", "2009-02-02");
		p.put("instalador.idioma", "es");
		return p;
	}

	private ConfigFile loadFromFile(Properties p) throws Exception {
		File f = tmp.newFile("config.properties");
		FileOutputStream os = new FileOutputStream(f);
		p.store(os, null);
		os.close();
		return ConfigFile.load(f.getAbsolutePath());
	}

	@Test
	public void loadReadsBaseModulePluginsAndInstallerParameters() throws Exception {
		ConfigFile cf = loadFromFile(props());
		ConfigFile.Module base = cf.getModule(null);
		assertEquals("es.Base", base.className);
		assertArrayEquals(new String[] {"a.jar", "b.jar"}, base.jars);
		assertEquals("base.zip", base.installJars);
		assertArrayEquals(new String[] {"firma"}, cf.getPluginNames());
		assertEquals("es.Firma", cf.getPlugin("firma").className);
		// A blank name also selects the base module, and the same instance comes back.
		assertSame(base, cf.getModule(" "));
		assertEquals("es", cf.getParamsInstaller().get("instalador.idioma"));
		// None of the module or plugin keys count as installer parameters.
		assertEquals(1, cf.getParamsInstaller().size());
	}

	@Test
	public void versionsAndPluginUpdates() throws Exception {
		ConfigFile cf = ConfigFile.load(props());
		assertEquals(new ConfigFile.Module.Version(5, 1, 3, "2009-01-01"), cf.getVersion());
		assertEquals("5.1.3 (2009-01-01)", cf.getVersion().toString());
		ConfigFile.Module.Version plugin = cf.getPlugin("firma").version;
		assertEquals("2.0.0Prerelease (2009-02-02)", plugin.toString());
		// Expected: the same 2.0.0 and date, passed with the extra true flag, count as updated;
		// 2.0.1 does not; an unknown plugin name gives false.
		assertTrue(cf.isPluginUpdated("firma", new ConfigFile.Module.Version(2, 0, 0, "2009-02-02", true)));
		assertFalse(cf.isPluginUpdated("firma", new ConfigFile.Module.Version(2, 0, 1, "2009-02-02")));
		assertFalse(cf.isPluginUpdated("otro", plugin));
	}

	@Test
	public void librariesAndInstallerFollowTheOperatingSystem() throws Exception {
		ConfigFile.Module base = ConfigFile.load(props()).getModule(null);
		// The OS name picks the key: Windows XP reads libs.windows and Linux reads libs.linux,
		// with each comma list split in order.
		assertArrayEquals(new String[] {"w.dll"}, base.getLibraries("Windows XP"));
		assertArrayEquals(new String[] {"l.so", "m.so"}, base.getLibraries("Linux"));
		assertEquals("win.zip", base.getLibrariesInstaller("Windows XP"));
		assertEquals("linux.zip", base.getLibrariesInstaller("Linux"));
	}

	@Test
	public void jreSpecificJarsAreReadForTheRunningJre() throws Exception {
		ConfigFile cf = ConfigFile.load(props());
		ConfigFile.Module base = cf.getModule(null);
		// The .1_6 jars are appended after the common ones because of the forced 1.6 version.
		assertArrayEquals(new String[] {"a.jar", "b.jar", "jre16.jar"}, base.getJarsWithJRESpecific());
		assertEquals("jre16.zip", base.installSpecificJars);
		assertEquals("firma16.zip", cf.getPlugin("firma").installSpecificJars);
	}

	@Test
	public void addRemoveAndSetPlugins() throws Exception {
		ConfigFile cf = ConfigFile.load(props());
		Properties p = new Properties();
		p.put("plugins.nuevo.class", "es.Nuevo");
		cf.addPlugin(new ConfigFile.Module("nuevo", p));
		assertTrue(cf.isPluginInstalled("nuevo"));
		// Adding a plugin keeps the ones already loaded, and removing one takes away only the
		// plugin named.
		assertTrue(cf.isPluginInstalled("firma"));
		cf.removePlugin("nuevo");
		assertFalse(cf.isPluginInstalled("nuevo"));
		ConfigFile.Module base = new ConfigFile.Module(null, new Properties());
		// A module named null takes the base slot, and the plugin list is expected to be empty
		// afterwards, so firma goes too.
		cf.setPlugin(base);
		assertSame(base, cf.getModule(null));
		assertEquals(0, cf.getPluginNames().length);
	}

	@Test
	public void saveAndLoadAgainGivesTheSameModules() throws Exception {
		Properties p = props();
		p.remove("jars.1_6");
		ConfigFile cf = ConfigFile.load(p);
		File f = tmp.newFile("saved.properties");
		cf.save(f.getAbsolutePath());
		ConfigFile again = ConfigFile.load(f.getAbsolutePath());
		// The base module (null) and the plugin are each compared field by field after the save
		// and reload.
		for (String name : new String[] {null, "firma"}) {
			ConfigFile.Module a = cf.getModule(name), b = again.getModule(name);
			assertEquals(a.className, b.className);
			assertEquals(a.version, b.version);
			assertEquals(a.version.release, b.version.release);
			assertArrayEquals(a.jars, b.jars);
			assertArrayEquals(a.libsWindows, b.libsWindows);
			assertArrayEquals(a.libsLinux, b.libsLinux);
		}
		// List equality is ordered, so plugin order must survive the round trip too.
		assertEquals(Arrays.asList(cf.getPluginNames()), Arrays.asList(again.getPluginNames()));
	}
}
