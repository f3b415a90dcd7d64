// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.security;

public class EncryptionException extends Exception {
	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
