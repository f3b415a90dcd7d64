/*
 * Checked exception for failed AccuRev command runs, interruptions and unparsable output.
 */
package com.fenrinex.bamboo.plugins.repository.accurev;

class AccuRevException extends Exception {
	
	AccuRevException(String message) {
		super(message);
	}
	
	AccuRevException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
