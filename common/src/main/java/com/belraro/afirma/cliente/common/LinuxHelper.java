/*
 * Linux installer helper: finds the library directory, checks that every file named in LIBRERIAS
 * is present, and shows a dialog after installation. Nothing is done before library installation.
 */
package com.belraro.afirma.cliente.common;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

public class LinuxHelper extends InstaladorHelper {

	protected LinuxHelper() {
		super(false);
	}
	AppletLogger logger = new AppletLogger("LinuxHelper", AppletLogger.DEBUG);

	private String[] LIBRERIAS = new String[]{"libplc4.a", "libplc4.so", "libplds4.a", "libplds4.so" , "libnss3.so" , "libnssckbi.so", "libsmime3.so", "libsoftokn3.so", "libssl3.so" ,"libjss3.so", "libnspr4.a" ,"libnspr4.so"};
	
	/**
	 * A null path resolves the default directory inside AccessController.doPrivileged, so reading
	 * user.home is checked against this class's permissions, not those of every caller. Any
	 * exception there gives null. A non-null path is used as given, without the "undefined"
	 * fallback.
	 */
	public File getLibraryDir(String path)  {
		if (path == null) {
			final String sPath = (String)AccessController.doPrivileged(new PrivilegedAction() {
				
				public Object run() {
					String result;
					try {
						result = InstaladorHelper.getInstallationDirectory(null);
					} catch (Exception e) {
						result = null;
					}
					return result;
				}
			});
			return sPath != null ? new File(sPath) : null;
		} else {
			return new File(path);
		}

	}

	protected String getLibrariesZipName() {
		return "linuxLibraries.zip";
	}

	public void doAfterInstallation()  {
		JOptionPane.showMessageDialog(null, "Para completar la instalaci\u00f3n debe cerrar todos los navegadores abiertos.");
	}

	/**
	 * True only when the directory exists and every listed file exists in it. The loop stops at
	 * the first missing file.
	 */
	protected boolean isLibreriasInstaladas(String path)  {
		boolean result = true;
		final File dir = getLibraryDir(path);
		if (dir != null && dir.exists()) {
			for (int i = 0; i < LIBRERIAS.length && result; i++) {
				final File file = new File(dir, LIBRERIAS[i]);
				result = file.exists();
			}
		} else result = false;
		return result;
	}

	/**
	 * The array itself is returned, so a caller that changes an element changes what
	 * isLibreriasInstaladas checks.
	 */
	public String[] getLibNames() {
		return LIBRERIAS;
	}

	/**
	 * Returns null when the directory or the named file doesn't exist.
	 */
	public File getLibFile(final String filename, final String installDir) {
		File file = null;
		final File dir = getLibraryDir(installDir);
		if (dir != null && dir.exists()) {
			file = new File(dir, filename);
			if (!file.exists())
				file = null;
		}
		return file;
	}

	public void doBeforeLibrariesInstallation() throws InstaladorException {
	}


}
