/*
 * Windows counterpart of LinuxHelper: the same directory lookup and presence checks, over its own
 * list of DLL names and a different zip name.
 */
package com.belraro.afirma.cliente.common;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JOptionPane;

public class WindowsHelper extends InstaladorHelper {

	protected WindowsHelper() {
		super(true);
	}

	private String[] LIBRERIAS = {"softokn3.dll", "ssl3.dll", "jss3.dll", "libnspr4.dll", "nss3.dll", "nssckbi.dll", "Afirma5Library2d4.dll", "libplc4.dll", "libplds4.dll", "smime3.dll"};

	/**
	 * Same rules as LinuxHelper: a null path resolves the default directory in a privileged block
	 * and gives null if that throws, while other paths are used as given.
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
		return "win32libraries.zip";
	}

	public void doAfterInstallation()  {
		JOptionPane.showMessageDialog(null, "Para completar la instalaci\u00f3n debe cerrar todos los navegadores abiertos.");
	}

	/**
	 * Stops at the first missing DLL. The result is also false when the directory is null or
	 * doesn't exist.
	 */
	protected boolean isLibreriasInstaladas(String path)  {
		boolean result = true;
		final File dir = getLibraryDir(path);
		if (dir != null && dir.exists()) {
			for (int i = 0; i < LIBRERIAS.length && result; i++) {
				final File file = new File(dir, LIBRERIAS[i]);
				result = file.exists();
			}
		} else
			result = false;
		return result;
	}

	/**
	 * The internal array is returned, not a copy.
	 */
	public String[] getLibNames() {
		return LIBRERIAS;
	}

	/**
	 * Returns null unless both the directory and the named file exist.
	 */
	public File getLibFile(final String filename, final String installDir) {
		File file = null;
		final File dir = getLibraryDir(installDir);
		if (dir != null &&  dir.exists()) {
			file = new File(dir, filename);
			if (!file.exists())
				file = null;
		}
		return file;
	}

	public void doBeforeLibrariesInstallation() {
	}
	
	
}
