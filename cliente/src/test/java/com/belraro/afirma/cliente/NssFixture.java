/*
 * Builds, once per JVM, a throwaway NSS setup with certutil and opens the shared store on it.
 * Every command runs with the temporary home as its working directory, so relative names such as
 * ca, ca.pem, noise and nickname.pem all live there. Tests also call run for openssl and addUser
 * to add more certificates.
 */
package com.belraro.afirma.cliente;

import com.belraro.afirma.cliente.certmanager.ACertManager;
import com.belraro.afirma.cliente.common.AppletLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A temporary home with a Firefox profile whose NSS database, made with certutil, holds a CA
 * (certificate only) and the user certificates "firma" and "autenticacion" (both CN=Usuario Uno)
 * and "otro" (CN=Usuario Dos), each with its private key. NSS is initialised once per JVM, so the
 * store opened on it is shared.
 */
public class NssFixture {

	public static File home;
	public static File profile;
	private static ACertManager store;
	/**
	 * Serials go to firma, autenticacion and otro as 11, 12 and 13, and 14 to the next user added.
	 * Each certificate therefore has its own serial and can be found by it; the CA gets 1.
	 */
	private static int serial = 10;

	public static synchronized ACertManager store() throws Exception {
		if (store == null) {
			AppletLogger.setGlobalThreshold(AppletLogger.INFO);
			home = Files.createTempDirectory("nss").toFile();
			profile = new File(home, ".mozilla/firefox/prueba.default");
			profile.mkdirs();
			new File(home, "ca").mkdir();
			// The noise file is passed with -z to every key generation, so certutil does not ask
			// for keyboard input.
			Files.write(new File(home, "noise").toPath(), "ruido para la generacion de claves".getBytes());
			certutil("-N", "-d", "sql:ca", "--empty-password");
			certutil("-N", "-d", "sql:" + profile, "--empty-password");
			certutil("-S", "-d", "sql:ca", "-n", "ca", "-s", "CN=CA de Pruebas,O=Security", "-x", "-t", "CT,C,C", "-k", "rsa", "-g", "2048", "-m", "1", "-z", "noise");
			certutil("-L", "-d", "sql:ca", "-n", "ca", "-a", "-o", "ca.pem");
			certutil("-A", "-d", "sql:" + profile, "-n", "ca", "-t", "CT,C,C", "-a", "-i", "ca.pem");
			addUser("firma", "CN=Usuario Uno,O=Security");
			addUser("autenticacion", "CN=Usuario Uno,OU=Autenticacion,O=Security");
			addUser("otro", "CN=Usuario Dos,O=Security");
			// Must be set before getInstance, the call that first opens the store; the instance is
			// then cached.
			System.setProperty("user.home", home.getAbsolutePath());
			store = ACertManager.getInstance();
		}
		return store;
	}

	/**
	 * Adds a user certificate issued by the CA, with its key, to the profile's database. Its PEM
	 * is left in the home as nickname.pem.
	 */
	public static void addUser(String nickname, String subject) throws IOException {
		// The key pair is generated inside the profile database, so the store sees each user
		// certificate together with its private key.
		certutil("-R", "-d", "sql:" + profile, "-s", subject, "-k", "rsa", "-g", "2048", "-z", "noise", "-a", "-o", nickname + ".req");
		certutil("-C", "-d", "sql:ca", "-c", "ca", "-m", String.valueOf(++serial), "-i", nickname + ".req", "-a", "-o", nickname + ".pem", "-Z", "SHA256");
		certutil("-A", "-d", "sql:" + profile, "-n", nickname, "-t", "u,u,u", "-a", "-i", nickname + ".pem");
	}

	private static void certutil(String... args) throws IOException {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "certutil";
		System.arraycopy(args, 0, cmd, 1, args.length);
		run(null, cmd);
	}

	/**
	 * Runs a command in the home, with the given standard input, and returns its standard output.
	 * Fails when it exits with an error.
	 */
	public static byte[] run(byte[] input, String... cmd) throws IOException {
		// directory(home) makes relative file names resolve in the home; error output goes to the
		// console of the test run.
		Process p = new ProcessBuilder(cmd).directory(home).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		if (input != null) p.getOutputStream().write(input);
		// Standard input is closed even when there is no input, so commands that read it reach end
		// of input instead of waiting.
		p.getOutputStream().close();
		// Output is read completely before waitFor, so a command that writes more than the pipe
		// can hold cannot stall.
		byte[] out = p.getInputStream().readAllBytes();
		try {
			if (p.waitFor() != 0) throw new IOException("Fallo de " + String.join(" ", cmd));
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return out;
	}
}
