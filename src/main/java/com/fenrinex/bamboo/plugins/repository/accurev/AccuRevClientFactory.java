package com.fenrinex.bamboo.plugins.repository.accurev;

/**
 * Creates clients for callers. getFullServerName must produce the same "host:port" form that the
 * clients use.
 */
interface AccuRevClientFactory {
	AccuRevClient create(String serverName, String serverPort, String binaryName, boolean verbose, boolean verboseLogin);
	/** A client for the server that the AccuRev client on this machine is set up for. */
	AccuRevClient create(String binaryName, boolean verbose, boolean verboseLogin);
	String getFullServerName(String serverName, String serverPort);
}
