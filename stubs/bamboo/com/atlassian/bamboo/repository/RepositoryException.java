// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.repository;

public class RepositoryException extends Exception {
	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
