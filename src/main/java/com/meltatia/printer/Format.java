package com.meltatia.printer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Print format: named parameters such as "bold", "size", "align", "reverse", "inversion" and
 * "HRI-location".
 */
public class Format {

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/** The value of that parameter, or null when it is not set. */
	public String getParameter(String key) {
		return parameters.get(key);
	}

	@Override
	public String toString() {
		return "Format" + parameters;
	}
}
