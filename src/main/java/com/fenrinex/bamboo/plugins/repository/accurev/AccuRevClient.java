/*
 * Builds AccuRev command lines and hands them to a subclass's execute, which returns either raw
 * output or output parsed into an XML Document. Every command goes through prepareCommand, which
 * puts the binary and subcommand first, then the server, then the XML flag, then the remaining
 * arguments. login(user, password) makes a fresh temporary home directory before logging in, so
 * the session is kept there. cleanup, which finalize also calls, removes that directory.
 * Subclasses create and delete the directory through homeDirName.
 */
package com.fenrinex.bamboo.plugins.repository.accurev;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

abstract class AccuRevClient implements Serializable {
	private final static Logger log = Logger.getLogger(AccuRevClient.class);

	private final String serverName;
	private final String serverPort;
	private final String binaryName;
	/**
	 * Path of the temporary home directory, or null when none exists; subclasses set and clear it.
	 */
	private String homeDirName;
	
	private boolean verbose = false;
	/**
	 * Passed as the verbose flag to both login commands in place of verbose; the command line of
	 * the password login includes the password.
	 */
	private boolean verboseLogin = false;
	
	AccuRevClient(String serverName, String serverPort, String binaryName, boolean verbose, boolean verboseLogin) {
		this.serverName = serverName;
		this.serverPort = serverPort;
		this.binaryName = binaryName;
		this.verbose = verbose;
		this.verboseLogin = verboseLogin;
	}
	
	@Override
	protected void finalize() throws Throwable {
		cleanup();
		super.finalize();
	}

	public void login(String user, String password) throws AccuRevException {
		debug("login( user = \""+user+"\" )");
		createTempHomeDir();
		if (StringUtils.isEmpty(password) && Utils.isWindowsPlatform())
			password = "\"\""; // pass an explicit empty password on Windows
		executeWithRawResult(verboseLogin, "login", "-n", user, password);
	}
	
	/**
	 * Relies on the session that the user running this process already holds: no temp home
	 * directory is made, and "info" asks the server, so an unreachable server or a missing binary
	 * fails here.
	 */
	public void login() throws AccuRevException {
		debug("login()");
		executeWithRawResult(verboseLogin, "info");
	}

	void cleanup() {
		removeTempHomeDir();
	}
	
	abstract String execute(boolean verbose, File dir, String[] cmd) throws AccuRevException;
	abstract void createTempHomeDir();
	abstract void removeTempHomeDir();

	@NotNull
	String getServerName() {return serverName;}
		
	@NotNull
	String getServerPort() {return serverPort;}

	@NotNull
	String getFullServerName() {
		return getFullServerName(getServerName(), getServerPort());
	}
		
	@NotNull
	static String getFullServerName(String serverName, String serverPort) {
		return StringUtils.isBlank(serverPort) ? serverName : serverName + ':' + serverPort;
	}
		
	@NotNull
	String getBinaryName() {return binaryName;}
	
	void setHomeDirectory(@Nullable String homeDirName) {this.homeDirName = homeDirName;}

	String getHomeDirectory() {return homeDirName;}

	Document executeWithXmlResult(String... command) throws AccuRevException {
		return executeWithXmlResult(null, command);
	}

	Document executeWithXmlResult(File dir, String... command) throws AccuRevException  {
		debug("executeWithXmlResult( ... )");
		boolean resultAsXml = true;
		// Forced on, so XML commands always pass verbose to execute, whatever the client setting.
		boolean verbose = true;
		String xml = execute(verbose, dir, prepareCommand(resultAsXml, command));
		try {
			return Utils.parseXml(xml);
		}
		catch (Exception ex) {
			// Only the parser's message is kept; the raw output is not included.
			throw new AccuRevException("Error parsing AccuRev command execution result ("+ex.getMessage()+")");
		}
	}
	
	String executeWithRawResult(boolean verbose, String... command) throws AccuRevException {
		return executeWithRawResult(verbose, null, command);
	}
	
	String executeWithRawResult(boolean verbose, File dir, String... command) throws AccuRevException {
		boolean resultAsXml = false;
		return execute(verbose, dir, prepareCommand(resultAsXml, command));
	}
	
	String executeWithRawResult(String... command) throws AccuRevException {
		return executeWithRawResult(null, command);
	}
	
	String executeWithRawResult(File dir, String... command) throws AccuRevException {
		return executeWithRawResult(true, dir, command);
	}
	
	@Nullable
	String[] prepareCommand(boolean xmlCommand, String... command) {
		if (command.length == 0)
			return null;
		
		List<String> cmd = new LinkedList<String>();
		
		// command name
		cmd.add(getBinaryName());
		cmd.add(command[0]);
		
		// server specification, left out when no server is named
		if (StringUtils.isNotBlank(getServerName())) {
			cmd.add("-H");
			cmd.add(getFullServerName());
		}
		
		// xml option
		if (xmlCommand)
			cmd.add("-fx");
			
		// additional arguments
		for (int i = 1; i < command.length; ++i)
			cmd.add(command[i]);
		
		return Utils.stringListToArray(cmd); 
	}
	
	void debug(@NotNull String message) {
		// Verbose clients log at info, so these messages show without debug logging turned on.
		if (verbose)
			log.info(message);
		else
			log.debug(message);
	}

}
