package com.belraro.afirma.cliente.common;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
		assertEquals(1, outBytes.toString().split("-{80}").length - 1);
	}
}
