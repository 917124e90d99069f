/*
 * Picks the platform installer helper and resolves installation directories. getInstance builds a
 * new WindowsHelper or LinuxHelper on each call. Subclasses supply library lookup and the hooks
 * run before library installation and after installation, while ConfigFile.Module reads only
 * isWin.
 */
package com.belraro.afirma.cliente.common;

import java.io.File;

public abstract class InstaladorHelper {
	public final boolean isWin;
	protected InstaladorHelper(boolean isWinOS) {
		this.isWin = isWinOS;
	}
	
	/**
	 * Windows is tested first and either source can match, so a detectedOS of "Linux" on a machine
	 * whose os.name contains "windows" still gives a WindowsHelper. Any other platform, with no
	 * match in either source, throws InstaladorException.
	 */
	public static InstaladorHelper getInstance(String detectedOS) throws InstaladorException {
		String oscase = detectedOS != null ? detectedOS.toLowerCase():"";
		InstaladorHelper ih = null;
		if (oscase.indexOf("windows")>=0 ||System.getProperty("os.name").toLowerCase().indexOf("windows")>=0) {
			ih = new WindowsHelper();
		}else if (oscase.indexOf("linux")>=0 || System.getProperty("os.name").toLowerCase().indexOf("linux")>=0) {
			ih = new LinuxHelper();
		} else throw new InstaladorException("Plataforma no soportada: " + oscase +" / "+System.getProperty("os.name"));
		return ih;
	}

	public abstract File getLibraryDir(String path)  throws InstaladorException;
	public abstract void doAfterInstallation() throws InstaladorException;
	public abstract void doBeforeLibrariesInstallation() throws InstaladorException;
	
	public abstract File getLibFile(final String filename, final String installDir);
	/**
	 * A null, blank or "undefined" (any case) path falls back to ".clienteFirmaArrobaFirma5" under
	 * user.home. Any other path is made absolute against the working directory.
	 */
	public static String getInstallationDirectory(String path) {
		if (path == null || path.trim().equals("") || path.trim().equalsIgnoreCase("undefined")) {
			path = System.getProperty("user.home");
			final File pathFile = new File(path);
			return new File(pathFile,
			".clienteFirmaArrobaFirma5").getAbsolutePath();
		} else {
			final File pathFile = new File(path);
			return pathFile.getAbsolutePath();
		}
	}
	
	public static String getInstallationDirectory(String basePath,
													String specificPath) {
		String path;
		if (basePath == null || basePath.trim().equals("") || basePath.trim().equalsIgnoreCase("undefined")) {
			String basePath_default = System.getProperty("user.home");
			final File pathFile = new File(basePath_default);
			path = new File(pathFile, ".clienteFirmaArrobaFirma5").getAbsolutePath();
		} else {
			final File pathFile = new File(basePath);
			path =  pathFile.getAbsolutePath();
		}
		// The specific path is added as a subdirectory unless it is null, blank or "undefined".
		// For example, base "/opt" and "libs" give "/opt/libs".
		if (specificPath == null || specificPath.trim().equals("") || specificPath.trim().equalsIgnoreCase("undefined")) {
			return path;
		} else {
			final File pathFile = new File(path+File.separator+specificPath);
			return pathFile.getAbsolutePath();
		}
	}
	
	
}
