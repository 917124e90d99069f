/*
 * Walks System.getenv() and returns the first entry whose name matches under equalsIgnoreCase;
 * when two names differ only in case, the map's unspecified iteration order picks the value.
 */
package com.belraro.afirma.cliente.common;

import java.util.Iterator;
import java.util.Map;

/**
 * Environment variables read without regard to the case of their names, as on Windows.
 */
public class EnvHelper {

	/**
	 * Returns the value of the environment variable whose name equals the given one ignoring case,
	 * or null when there is none.
	 */
	public static String getEnvVarIgnoreCase(final String name) {
		for (Iterator i = System.getenv().entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			if (((String) entry.getKey()).equalsIgnoreCase(name))
				return (String) entry.getValue();
		}
		return null;
	}
}
