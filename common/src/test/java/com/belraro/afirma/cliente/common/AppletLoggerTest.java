/*
 * Checks AppletLogger by pointing System.out and System.err at in-memory buffers for each test and
 * reading them back; the static threshold and log file are reset afterwards so no test inherits
 * another's setting.
 */
package com.belraro.afirma.cliente.common;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppletLoggerTest {

	private PrintStream out, err;
	private ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
	private ByteArrayOutputStream errBytes = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		out = System.out;
		err = System.err;
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
	}

	@After
	public void tearDown() {
		System.setOut(out);
		System.setErr(err);
		// Resets the static threshold, which the first test raises to WARN.
		AppletLogger.setGlobalThreshold(AppletLogger.DEBUG);
	}

	@Test
	public void messagesFollowTheirLevelTheLoggerLevelAndTheThreshold() {
		AppletLogger logger = new AppletLogger("cat", AppletLogger.INFO);
		logger.verbose("no");
		logger.info("si");
		logger.error(Integer.valueOf(7));
		AppletLogger.setGlobalThreshold(AppletLogger.WARN);
		logger.fatal("tampoco");
		new AppletLogger("error", AppletLogger.ERROR).fatal("fatal");
		// Expected trace: verbose is under the INFO logger's level and dropped; info and error
		// print, the Integer through its string form; after the threshold rises to WARN the INFO
		// logger prints nothing, not even fatal, while the ERROR logger still does.
		assertEquals("[cat]: si\n[cat]: 7\n[error]: fatal\n", outBytes.toString().replace("\r", ""));
	}

	@Test
	public void throwableIsPrintedWithItsCauses() {
		Exception e = new Exception("arriba", new IllegalStateException("abajo"));
		new AppletLogger("cat", AppletLogger.DEBUG).warn(e);
		new AppletLogger("cat", AppletLogger.QUIET).error(new Exception("oculto"));
		assertTrue(outBytes.toString().startsWith("[cat]: java.lang.Exception: arriba\n"));
		assertFalse(outBytes.toString().contains("oculto"));
		String trace = errBytes.toString();
		assertTrue(trace.contains("java.lang.Exception: arriba"));
		assertTrue(trace.indexOf("java.lang.IllegalStateException: abajo") > trace.indexOf("arriba"));
		// Only one run of 80 dashes is expected on standard output across both calls, so the QUIET
		// logger adds no separator of its own.
		assertEquals(1, outBytes.toString().split("-{80}").length - 1);
	}

	@Test
	public void withALogFileMessagesAndThrowablesAreWrittenToIt() throws Exception {
		File log = File.createTempFile("applet", ".log");
		log.deleteOnExit();
		AppletLogger.setLogFile(log);
		try {
			AppletLogger logger = new AppletLogger("cat", AppletLogger.INFO);
			logger.info("al fichero");
			logger.warn(new Exception("arriba", new IllegalStateException("abajo")));
		} finally {
			AppletLogger.setLogFile(null);
		}
		// With a log file set, the message still reaches the console exactly once.
		assertEquals(1, outBytes.toString().split("al fichero").length - 1);
		String escrito = new String(Files.readAllBytes(log.toPath()));
		assertTrue(escrito.contains(" [cat]: al fichero\n"));
		assertTrue(escrito.contains(" [cat]: java.lang.Exception: arriba\n"));
		assertTrue(escrito.lastIndexOf("java.lang.IllegalStateException: abajo") > escrito.indexOf("arriba"));
	}
}
