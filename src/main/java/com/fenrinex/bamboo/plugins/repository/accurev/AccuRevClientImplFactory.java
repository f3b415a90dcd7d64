/*
 * Maps each factory call onto a new AccuRevClientImpl, and the overload without a server hands
 * empty strings to the full create method.
 */
package com.fenrinex.bamboo.plugins.repository.accurev;

import java.io.Serializable;

/**
 * Default factory. It delegates name formatting to AccuRevClient, so both give identical strings.
 */
class AccuRevClientImplFactory implements AccuRevClientFactory, Serializable {
	public AccuRevClient create(String serverName, String serverPort, String binaryName, boolean verbose, boolean verboseLogin) {
		return new AccuRevClientImpl(serverName, serverPort, binaryName, verbose, verboseLogin);
	}

	public AccuRevClient create(String binaryName, boolean verbose, boolean verboseLogin) {
		// An empty server name makes prepareCommand leave out -H, so the AccuRev binary uses the
		// server set up on this machine.
		return create("", "", binaryName, verbose, verboseLogin);
	}

	public String getFullServerName(String serverName, String serverPort) {
		return AccuRevClient.getFullServerName(serverName, serverPort);
	}
}
