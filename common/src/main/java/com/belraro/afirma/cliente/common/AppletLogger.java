/*
 * Writes log lines tagged with the category to standard output and, when a log file is set,
 * appends them with a timestamp to that file. Console output needs two checks to pass: the message
 * level must be at least this logger's level, and this logger's level must be at least the static
 * threshold shared by all instances. The file copy ignores both checks, so every call reaches the
 * file. The debug, info and other overloads all lead into the three log methods.
 */
package com.belraro.afirma.cliente.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console logger. Each instance has its own minimum level, and one static threshold is shared by
 * every instance. With a log file set, every message is also appended to it, with its date.
 */
public class AppletLogger {
	
	/**
	 * Levels are compared as plain ints. DEBUG and QUIET sit at the int extremes, so a DEBUG
	 * logger accepts every message level and a QUIET logger accepts only QUIET messages.
	 */
	public static final int DEBUG = Integer.MIN_VALUE;
	public static final int VERBOSE = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;
	public static final int FATAL = 5;
	public static final int QUIET = Integer.MAX_VALUE;

	
	/**
	 * This is compared with each logger's own level, not with the message level. After
	 * setGlobalThreshold(INFO), a logger built with DEBUG prints nothing to the console, while one
	 * built with INFO or higher still prints.
	 */
	private static int thresholdLevel = DEBUG;
	
	public static void setGlobalThreshold(final int threshold) {
		thresholdLevel = threshold;
	}
	
	private final int level;
	private final String category;
	/**
	 * This is static, so setLogFile changes the file for every logger instance, and null turns
	 * file output off.
	 */
	private static File logFile = null;
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z");

	public AppletLogger(final String category, final int level) {
		this.category = category;
		this.level = level;
	}
	
	/**
	 * Example: a logger at INFO given a WARN message prints it, since 2 <= 3 and 2 >= the default
	 * DEBUG threshold. A DEBUG message to the same logger skips the console but is still appended
	 * to the file if one is set.
	 */
	public void log(final int logLevel, final String msg) {
		if (level <= logLevel && level >= thresholdLevel) {
			final StringBuffer sb = new StringBuffer();
			sb.append('[').append(category).append("]: ").append(msg);
			System.out.println(sb.toString());
		}
		if (logFile != null) {
			try {
				// The file is opened in append mode and closed again for each message. An
				// IOException is printed to standard error, and only the file copy of the message
				// is lost.
				final PrintStream out = new PrintStream(new FileOutputStream(logFile, true));
				final StringBuffer sb = new StringBuffer();
				sb.append(sdf.format(new Date())).append(" [").append(category).append("]: ").append(msg);
				out.println(sb.toString());
				out.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void log(final int logLevel, final Throwable t) {
		Throwable th = t;
		if (level <= logLevel && level >= thresholdLevel) {
			final StringBuffer sb = new StringBuffer();
			sb.append('[').append(category).append("]: ").append(th);
			System.out.println(sb.toString());
			System.out.println("================================================================================");
			th.printStackTrace();
			while (th.getCause() != null) {
				System.out.println("--------------------------------------------------------------------------------\n");
				th = th.getCause();
				th.printStackTrace();
			}
			System.out.println("================================================================================\n");
		}
		if (logFile != null) {
			// The console loop moved th down to the deepest cause, so it is reset here to write
			// the file copy from the top-level throwable.
			th = t;
			try {
				final PrintStream out = new PrintStream(new FileOutputStream(logFile, true));
				final StringBuffer sb = new StringBuffer();
				sb.append(sdf.format(new Date())).append(" [").append(category).append("]: ").append(th);
				out.println(sb.toString());
				out.println("================================================================================");
				th.printStackTrace(out);
				while (th.getCause() != null) {
					out.println("--------------------------------------------------------------------------------\n");
					th = th.getCause();
					th.printStackTrace(out);
				}
				out.println("================================================================================\n");
				out.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * toString is called directly, so a null msg throws NullPointerException before anything is
	 * printed or written.
	 */
	public void log(final int logLevel, final Object msg) {
		log(logLevel, msg.toString());
	}
	
	public void debug(final String msg) {
		log(DEBUG, msg);
	}
	
	public void verbose(final String msg) {
		log(VERBOSE, msg);
	}
	
	public void info(final String msg) {
		log(INFO, msg);
	}
	
	public void warn(final String msg) {
		log(WARN, msg);
	}
	
	public void error(final String msg) {
		log(ERROR, msg);
	}
	
	public void fatal(final String msg) {
		log(FATAL, msg);
	}
	
	public void debug(final Object msg) {
		log(DEBUG, msg);
	}
	
	public void verbose(final Object msg) {
		log(VERBOSE, msg);
	}
	
	public void info(final Object msg) {
		log(INFO, msg);
	}
	
	public void warn(final Object msg) {
		log(WARN, msg);
	}
	
	public void error(final Object msg) {
		log(ERROR, msg);
	}
	
	public void fatal(final Object msg) {
		log(FATAL, msg);
	}

	public void debug(final Throwable th) {
		log(DEBUG, th);
	}
	
	public void verbose(final Throwable th) {
		log(VERBOSE, th);
	}
	
	public void info(final Throwable th) {
		log(INFO, th);
	}
	
	public void warn(final Throwable th) {
		log(WARN, th);
	}
	
	public void error(final Throwable th) {
		log(ERROR, th);
	}
	
	public void fatal(final Throwable th) {
		log(FATAL, th);
	}
	
	public static File getLogFile() {
		return logFile;
	}
	
	public static void setLogFile(final File logFile) {
		AppletLogger.logFile = logFile;
	}


}
