/*
 * Runs AccuRev commands as child processes and manages the temporary ACCUREV_HOME directory that
 * login uses. execute copies the current environment and points ACCUREV_HOME at the home directory
 * when one is set. It drains stdout and stderr on two StreamReader threads. A non-zero exit, an
 * interruption or an I/O error becomes an AccuRevException. createTempHomeDir and
 * removeTempHomeDir share the home directory held by the base class.
 */
package com.fenrinex.bamboo.plugins.repository.accurev;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class AccuRevClientImpl extends AccuRevClient {
	private final static Logger log = Logger.getLogger(AccuRevClientImpl.class);

	AccuRevClientImpl(String serverName, String serverPort, String binaryName, boolean verbose, boolean verboseLogin) {
		super(serverName, serverPort, binaryName, verbose, verboseLogin);
	}

	@Override
	String execute(boolean verbose, File dir, String[] cmd) throws AccuRevException {
		debug("execute( ... )");
		// Holds the full command line only when verbose, so exception messages and logs name the
		// arguments, such as a login password, only then.
		String commandText = "command";
		if (verbose) {
			commandText = "command = "+Utils.stringArrayToString(cmd);
			debug("execute(): "+commandText);
		}
		Process proc = null;
		try {
			Runtime runtime = Runtime.getRuntime();
			Map<String, String> env = new HashMap<String,String>(System.getenv());
			updateEnvironment(env);
			
			if (dir != null)
				debug("execute( ... ): running in '"+dir.getPath()+"'");
			
			// run AccuRev command
			proc = runtime.exec(cmd, Utils.getStringArrayFromMap(env), dir);
			// Both streams are read at the same time, so a child that fills one pipe does not
			// block while the other is being waited on.
			StreamReader stdoutReader = new StreamReader(proc.getInputStream());
			StreamReader stderrReader = new StreamReader(proc.getErrorStream());
			stdoutReader.start();
			stderrReader.start();
			int exitCode = proc.waitFor();
			// Joining after waitFor makes sure both buffers hold all the output before they are
			// read.
			stdoutReader.join();
			stderrReader.join();
			String stdout = stdoutReader.toString(); // command execution result
			String stderr = stderrReader.toString();
			if (!StringUtils.isBlank(stderr))
				log.warn("execute(): stderr: "+stderr);
			
			// Stdout goes only to the log, while the exception carries stderr.
			if (exitCode != 0) {
				log.warn("execute(): error =  "+stdout);
				throw new AccuRevException("AccuRev "+commandText+" completed with error code ("+exitCode+"): "+stderr);
			}
			return stdout;
		}
		catch (InterruptedException e) {
			// The child is stopped, which ends its pipes and the reader threads, and the interrupt
			// is kept for the caller.
			if (proc != null)
				proc.destroy();
			Thread.currentThread().interrupt();
			throw new AccuRevException("AccuRev "+commandText+" execution interrupted", e);
		}
		catch (IOException e) {
			throw new AccuRevException("Error executing AccuRev "+commandText, e);
		}
	}

	private void updateEnvironment(Map<String,String> env) {
		if (StringUtils.isNotEmpty(getHomeDirectory())) {
			env.put("ACCUREV_HOME", getHomeDirectory());
			debug("execute( ... ): using variable ACCUREV_HOME = \""+env.get("ACCUREV_HOME")+"\" for AccuRev execution");
		}
		else {
			debug("execute( ... ): using default environment to execute AccuRev");
		}
	}

	@Override
	void createTempHomeDir() {
		debug("createTempHomeDir()");
		// Removing any existing directory first keeps a repeated login from leaving an old
		// directory behind.
		removeTempHomeDir();
		try {
			// createTempDirectory makes a new directory under a unique name in one step. On failure
			// the home stays null, and commands use the default environment.
			File tempFile = Files.createTempDirectory("bamboo-accurev-").toFile();
			debug("createTempHomeDir(): creating temp directory \""+tempFile.getPath()+"\"");
			setHomeDirectory(tempFile.getPath());
		}
		catch (IOException e) {
			log.error("Error creating temporary AccuRev home directiry: "+e.getMessage());
		}
	}
	
	@Override
	void removeTempHomeDir() {
		if (getHomeDirectory() == null)
			return; // no temp dir created
		
		try {
			FileUtils.deleteDirectory(new File(getHomeDirectory()));
		}
		catch (IOException e) {
			log.warn("Failed to delete temp directory \""+getHomeDirectory()+"\"", e);
		}
		// Cleared even when deletion fails, so a later call does not retry the same path.
		setHomeDirectory(null);
	}

}
