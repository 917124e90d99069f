/*
 * Loads installer configuration from Properties into one base Module read from unprefixed keys and
 * named plugin Modules read from keys under "plugins.<name>.", plus the raw "instalador." entries.
 * Each Module reads a class name, jar and native-library lists, install entries and a Version,
 * with extra jars chosen by the running JRE's first two version numbers. Plugins can be changed
 * with setPlugin, addPlugin and removePlugin, and save rebuilds a Properties from the base and the
 * named plugins. Lists are joined by toCSV and split again on commas when read.
 */
package com.belraro.afirma.cliente.common;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ConfigFile {

	private static final AppletLogger logger = new AppletLogger("ConfigFile", AppletLogger.DEBUG);
	
	public static class Module {
		/**
		 * Reads and writes "version.*" keys under an optional prefix. equals compares mayor,
		 * minor, build and date, but not release.
		 */
		public static class Version {
			public final int mayor;
			public final int minor;
			public final int build;
			public final String date;
			public final boolean release;
			
			public Version(final int mayor, final int minor, final int build, final String date) {
				this.mayor = mayor;
				this.minor = minor;
				this.build = build;
				this.date = date;
				this.release = false;
			}
			
			/**
			 * Crea una versión.
			 */
			public Version(final int mayor, final int minor, final int build, final String date, final boolean release) {
				this.mayor = mayor;
				this.minor = minor;
				this.build = build;
				this.date = date;
				this.release = release;
			}

			/**
			 * A non-blank prefix gets a trailing dot if it lacks one, so "plugins.x" and
			 * "plugins.x." read the same keys. Missing numbers become 0, a missing release flag
			 * counts as released, and any value other than "true" (in any case) means prerelease.
			 */
			public Version(final String prefix, final Properties prop) {
				String lprefix;
				if (prefix != null && prefix.trim().length() > 0) {
					if (!prefix.endsWith(".")) lprefix = prefix + ".";
					else lprefix = prefix;
				} else
					lprefix = "";
				mayor = getIntProp(prop, lprefix + "version.mayor");
				minor = getIntProp(prop, lprefix + "version.minor");
				build = getIntProp(prop, lprefix + "version.build");
				date = prop.getProperty(lprefix + "version.bDate"); 
				final String releaseProp = prop.getProperty(lprefix + "version.release", "True");
				release = Boolean.valueOf(releaseProp).booleanValue();
			}
			
			public int getIntProp(final Properties prop, final String name) {
				final String str = prop.getProperty(name);
				if (str == null) return 0;
				// A value that is present but not numeric throws NumberFormatException out of the
				// constructor.
				return Integer.parseInt(str);
			}
			
			public Properties getProperties() {
				Properties prop = new Properties();

				prop.put("version.mayor", String.valueOf(mayor));
				prop.put("version.minor", String.valueOf(minor));
				prop.put("version.build", String.valueOf(build));
				if (!release) prop.put("version.release", "False");
				prop.put("version.bDate" , date);
				
				return prop;
			}
			
			public String toString() {
				// Example: 5.0.2, not released, with a null date, prints as "5.0.2Prerelease
				// (null)".
				return mayor + "." + minor + "." + build + (release ? "" : "Prerelease") + " (" + date + ")";
			}

			public boolean equals(Object obj) {
				return (obj != null && obj instanceof Version &&
						mayor == ((Version)obj).mayor &&
						minor == ((Version)obj).minor &&
						build == ((Version)obj).build &&
						(date == null ? ((Version)obj).date == null : date.equals(((Version)obj).date)));
			}
			
			public void save(final String prefix, final Properties prop) {
				String lprefix;
				if (prefix != null && prefix.trim().length() > 0) {
					if (!prefix.endsWith(".")) lprefix = prefix + '.';
					else lprefix = prefix;
				} else {
					lprefix = "";
				}
				prop.put(lprefix + "version.mayor", String.valueOf(mayor));
				prop.put(lprefix + "version.minor", String.valueOf(minor));
				prop.put(lprefix + "version.build", String.valueOf(build));
				if (!release)
					prop.put(lprefix + "version.release", "False");
				// Properties is a Hashtable and rejects null values, so a missing date is written
				// as an empty string.
				prop.put(lprefix + "version.bDate", (date != null ? date : ""));
			}
		}
		
		public final String name;
		public final String className;
		public final Version version;
		public final String[] jars; //No se distingue windows linux MAC
		public final String[] libsWindows;
		public final String[] libsLinux;
		//Installer
		public final String installJars;
		public final String installWindowsLibs;
		public final String installLinuxLibs;
		public final String installSpecificJars;
		public final String[] specificJars;

		/**
		 * For a named module, save adds a dot to the empty prefix, so the keys show as ".jars",
		 * ".class" and so on.
		 */
		public String toString() {
			Properties p = new Properties();
			save("", p);
			return p.toString();
		}
		
		/**
		 * The list is chosen by the helper that InstaladorHelper.getInstance returns, which throws
		 * InstaladorException when neither Windows nor Linux is detected.
		 */
		public String[] getLibraries(String detectedOS) throws InstaladorException {
			InstaladorHelper ih = InstaladorHelper.getInstance(detectedOS);
			return ih.isWin ? libsWindows : libsLinux;
		}
		
		public String getLibrariesInstaller(String detectedOS) throws InstaladorException {
			InstaladorHelper ih = InstaladorHelper.getInstance(detectedOS);
			return ih.isWin ? installWindowsLibs : installLinuxLibs;
		}

		/**
		 * Values are split on commas without trimming, so "a, b" yields " b". An empty value
		 * yields one empty string, not an empty array.
		 */
		private String[] getPropSplitted(final Properties prop, final String name) {
			final String str = prop.getProperty(name);
			String[] ret;
			if (str != null)
				ret = str.split(",");
			else
				ret = new String[0];
			return ret;
		}
		
		public String getProp(final Properties prop,
								final String name) {
			final String str = prop.getProperty(name);
			return (str == null ? "" : str);
		}
		
		/**
		 * A null name reads unprefixed keys and builds the base module. Any other name, including
		 * "", reads keys under "plugins.<name>.".
		 */
		public Module(final String name, final Properties prop) {
			String prefix;
			if (name != null) {
				prefix = "plugins." + name + ".";
			} else {
				prefix = "";
			}
			logger.debug("Nuevo modulo: " + name);
			this.name = name;
			
			className = getProp(prop, prefix + "class");
			
			version = new Version(prefix, prop);			
			jars = getPropSplitted(prop, prefix + "jars");
			libsWindows = getPropSplitted(prop, prefix + "libs.windows");
			libsLinux = getPropSplitted(prop, prefix + "libs.linux");
			
			installJars = getProp(prop, prefix + "install.jars");			
			installLinuxLibs = getProp(prop, prefix + "install.libs.linux");		
			installWindowsLibs =  getProp(prop, prefix + "install.libs.windows");
			installSpecificJars =  getArchiveToSpecificJarsToJRE(prop, prefix);
			specificJars = getExtraJarsToJRE(prop, prefix);
		
			logger.debug("Cargando m\u00f3dulo " + name + ". Prefijo: " + prefix + ". Prop= " + this.toString());
		}
		
		private String[] getExtraJarsToJRE(final Properties prop, String prefix) {
			String version = getJREVersion();
			if (version != null) return getPropSplitted(prop, prefix + "jars." +  version);
			return new String[] {};
		}

		/**
		 * This returns null, not "" like the other install fields, when the JRE version can't be
		 * derived.
		 */
		private String getArchiveToSpecificJarsToJRE(final Properties prop, String prefix) {
			String version = getJREVersion();
			if (version != null) return getProp(prop, prefix + "install.jars." + version);
			return null ;
		}

		/**
		 * Joins the first two dot-separated parts of java.version: "1.8.0_392" gives "1_8",
		 * "17.0.2" gives "17_0", and a bare "17" gives null.
		 */
		private String getJREVersion() {
			String[] sVersion = System.getProperty("java.version").split("\\.");
			String versionDeseada = null;
			if (sVersion.length >= 2) versionDeseada = sVersion[0] + "_" + sVersion[1];
			return versionDeseada;
		}
		
		public String[] getJarsWithJRESpecific() {
			String[] plusSpecific = new String[jars.length + specificJars.length];
			System.arraycopy(jars, 0, plusSpecific, 0, jars.length);
			System.arraycopy(specificJars, 0, plusSpecific, jars.length, specificJars.length);
			return plusSpecific;
			
		}
		
		/**
		 * The jars entry holds the JRE-specific jars too, so on reload they become plain jars. It
		 * is written only when the jars list is non-empty, and install.* keys are not saved.
		 */
		public void save(final String prefix, final Properties prop) {
			String lprefix = prefix;
			if (name != null && name.trim().length() > 0) {
				if (!prefix.endsWith(".")) lprefix = prefix + ".";
			}
			if (jars != null && jars.length > 0)
				prop.put(lprefix + "jars", ConfigFile.toCSV(getJarsWithJRESpecific()));
			if (className != null && !className.trim().equals(""))
				prop.put(lprefix + "class", className);
			if (libsWindows != null && libsWindows.length > 0)
				prop.put(lprefix + "libs.windows", ConfigFile.toCSV(libsWindows));
			if (libsLinux != null && libsLinux.length > 0)
				prop.put(lprefix + "libs.linux", ConfigFile.toCSV(libsLinux));
			version.save(lprefix, prop);
		}
	}
	
	/**
	 * Maps each plugin name to its Module. It can hold an entry keyed "" when the source had no
	 * plugins.names key.
	 */
	private Map plugins = new HashMap();
	private Map paramsInstaller = new HashMap();
	private Module base;
	private String instDisclTexto;
	
	public void setPlugin(final Module module) {
		// A blank name replaces the base module and drops all plugins.
		if (module.name == null || module.name.trim().length() == 0) {
			base = module; 
			plugins.clear();
		} else
			plugins.put(module.name, module);
	}
	
	private ConfigFile(final Properties prop) {
		base = new Module(null, prop);
		String numPlugins = prop.getProperty("plugins.names");
		// Names aren't trimmed. Without plugins.names the loop still runs once with "", adding a
		// plugin keyed "" that reads "plugins.." keys. isPluginInstalled("") is then true, while
		// getModule("") returns the base.
		String[] plugNames = numPlugins != null ? numPlugins.split(",") : new String[] {""};
		for (int i = 0; i < plugNames.length; i++) {
			plugins.put(plugNames[i], new Module(plugNames[i], prop));
		}
		//cargar parametros del instalador
		String instParam = "";
		
		for (Enumeration e = prop.propertyNames() ;e.hasMoreElements() ;) {
			instParam=e.nextElement().toString();
			if (!instParam.equals(null)) {
				if (instParam.startsWith("instalador.")) {
					//alojar en dicionario para adquisicion del valor del parametro.
					paramsInstaller.put(instParam,prop.getProperty(instParam));
				}
			}
		}
	}
	
	public static ConfigFile load(final Properties prop) {
		return new ConfigFile(prop);
	}
	
	public static ConfigFile load(final String path) throws IOException {
		final Properties prop = new Properties();
		// The stream is closed in finally even when parsing fails. A path that can't be opened
		// throws before any object is built.
		FileInputStream fis = new FileInputStream(path);
		try {
			prop.load(fis);
		} finally {
			fis.close();
		}
		return new ConfigFile(prop);
	}

    public void addPlugin(final Module mod) {
        // The copy is swapped in under the lock, so a caller already iterating the old map doesn't
        // see the change. A plugin with the same name is replaced.
        Map tmp = new HashMap();
        tmp.putAll(plugins);
        tmp.put(mod.name, mod);
        //Se sustituye el mapa completo en lugar de modificar el existente
        synchronized (this) {
            plugins = tmp;
        }
    }
    
    public void removePlugin(final String name) {
    	synchronized (this) {
    		plugins.remove(name);
    	}
    }
    
	public void save(final String path) throws IOException {
		logger.debug("Salvando a " + path);
		OutputStream os = new FileOutputStream(path);
		Properties prop = new Properties();
		// This header goes out raw in the platform default charset, before store writes its own
		// dated comment and the entries.
		os.write("#NO MODIFICAR. La modificaci\u00f3n de este fichero puede da\u00f1ar el cliente de @Firma 5.\n".getBytes());
		base.save("", prop);
		logger.debug("INFO: " + prop.toString());
		// The names come from the map keys, including a "" key, which the loop below skips.
		// Reloading such a file recreates that entry, since "".split gives one empty name.
		prop.put("plugins.names", toCSV(getPluginNames()));
		for (Iterator i = plugins.values().iterator(); i.hasNext(); ) {
			Module module = (Module) i.next();
			if (module.name != null && module.name.trim().length() > 0)
				module.save("plugins." + module.name, prop);
		}
		try {
			prop.store(os, "Guardado el " + new Date());
		} finally {
			os.close();
		}
	}
	
	public boolean isPluginInstalled(final String name) {
		return plugins.containsKey(name);
	}
	
	public boolean isPluginUpdated(final String name, final Module.Version ver) {
		if (isPluginInstalled(name))
			return ((Module) plugins.get(name)).version.equals(ver);
		return false;
	}
	
	public String[] getPluginNames() {
		String[] results = (String[]) plugins.keySet().toArray(new String[plugins.size()]);
		for (int i = 0; i < results.length; i++)
			logger.debug("PLUGIN: " + results[i]);
		return results;
	}
	
	public Module getPlugin(final String name) {
		return (Module) plugins.get(name);
	}
	
	public Module.Version getVersion() {
		return base.version;
	}
	
	public Module getModule(final String name) {
		if (name != null && name.trim().length() != 0)
			return (Module) plugins.get(name);
		else {
			return base;
		}
	}

	/**
	 * Example: {"a","b"} gives "a,b", and null or empty gives "". Items are not escaped, so an
	 * item containing a comma is read back as two.
	 */
	public static String toCSV(final String[] arr) {
		String ret;
		if (arr != null && arr.length > 0) {
			final StringBuffer sb = new StringBuffer();
			sb.append(arr[0]);
			for (int i = 1; i < arr.length; i++) {
				sb.append(',').append(arr[i]);
			}
			ret = sb.toString();
		} else {
			ret = "";
		}
		return ret;
	}

	/**
	 * The internal map is returned, so changes made by callers show in this object.
	 */
	public Map getParamsInstaller() {
		return this.paramsInstaller;
	}
	

}
