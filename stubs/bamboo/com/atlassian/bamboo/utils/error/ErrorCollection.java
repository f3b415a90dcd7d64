// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.utils.error;

import java.util.LinkedHashMap;
import java.util.Map;

public class ErrorCollection {
	private final Map<String, String> errors = new LinkedHashMap<String, String>();

	public void addError(String field, String message) {
		errors.put(field, message);
	}

	public int getTotalErrors() {
		return errors.size();
	}

	/** Messages by field. */
	public Map<String, String> getErrors() {
		return errors;
	}
}
