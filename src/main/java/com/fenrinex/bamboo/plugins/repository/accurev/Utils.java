/*
 * Static helpers for the AccuRev client classes. They encrypt passwords with Bamboo's
 * StringEncrypter, and convert lists, arrays and maps into the command lines, environments and log
 * text that process execution needs. Other helpers read streams and resources, make a Unix symlink
 * and parse command XML output with external entities turned off. No state is held. Most failures
 * are logged and returned as an empty string, null or false; parseXml and the two-argument
 * readStringStream throw instead.
 */
package com.fenrinex.bamboo.plugins.repository.accurev;

import com.atlassian.bamboo.security.EncryptionException;
import com.atlassian.bamboo.security.StringEncrypter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class Utils {
    private static final Logger log = Logger.getLogger(AccuRevRepository.class);
    
    @NotNull
	public static String encryptPassword(@Nullable String plainPassword) {
		try {
			// A null or empty input, a null result and an EncryptionException all give an empty
			// string, so callers cannot tell a failure from an empty password.
			if (StringUtils.isNotEmpty(plainPassword)) {
				StringEncrypter encrypter = new StringEncrypter();
				String encryptedPassword = encrypter.encrypt(plainPassword);
				if (encryptedPassword != null)
					return encryptedPassword;
			}
		}
		catch(EncryptionException ex) {
			log.warn("encryptPassword(): failed to encrypt password", ex);
		}
		return "";
	}	

    @NotNull
	public static String decryptPassword(@Nullable String encryptedPassword) {
		try {
			// This catches every Exception, not only EncryptionException, so a stored value that
			// cannot be decrypted falls back to an empty password.
			if (StringUtils.isNotEmpty(encryptedPassword)) {
				StringEncrypter encrypter = new StringEncrypter();
				String password = encrypter.decrypt(encryptedPassword);
				if (password != null)
					return password;
			}
		}
		catch(Exception ex) {
			log.warn("decryptPassword(): failed to decrypt password", ex);
		}
		return "";
	}
	
	/**
	 * Null prefix or details are skipped, but the newline is always appended.
	 */
	public static void addExtraComment(@NotNull StringBuffer comment, @Nullable String prefix, @Nullable String details) {
		if (prefix != null)
			comment.append(prefix);
		if (details != null)
			comment.append(details);
		comment.append('\n');
	}

	@Nullable
	public static String[] stringListToArray(@Nullable List<String> list) {
		String[] result = null;
		// A null or empty list gives null, not an empty array; prepareCommand always passes a list
		// holding at least the binary and the command name.
		if (list != null && !list.isEmpty()) {
			result = new String[list.size()];
			int i = 0;
			for (String s : list) {
				result[i] = s;
				++i;
			}
		}
		return result;
	}

	@NotNull
	public static String stringArrayToString(@Nullable String[] array) {
		StringBuilder sb = new StringBuilder();
		if (array != null) {
			// Null entries are skipped, and the separator goes only between written items:
			// {"login", null, "-n"} gives 'login', '-n'.
			for (String s : array) {
				if (s != null) {
					if (sb.length() != 0)
						sb.append(", ");
					sb.append('\'');
					sb.append(s);
					sb.append('\'');
				}
			}
		}
		return sb.toString();
	}
	
	@NotNull
	public static String[] getStringArrayFromMap(@NotNull Map<String,String> map) {
		int i = 0;
		// Each entry becomes KEY=value, the form Runtime.exec takes for an environment:
		// ACCUREV_HOME mapped to /tmp/h gives "ACCUREV_HOME=/tmp/h". The order follows the map's
		// key set.
		String[] result = new String[map.size()]; 
		for (String key : map.keySet()) {
			result[i] = key + "=" + map.get(key);
			++i;
		}
		return result;
	}

	public static boolean isWindowsPlatform() {
		// Case-insensitive substring match on os.name.
		return System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	}
	
	@Nullable
	public static String getResourceAsString(@NotNull Class c, @NotNull String name) {
		// A name without a leading slash resolves relative to the package of c.
		InputStream res = c.getResourceAsStream(name);
		if (res == null)
			return null;
		try {
			return readStringStream(res);
		}
		finally {
			// The stream is closed here because readStringStream leaves it open.
			IOUtils.closeQuietly(res);
		}
	}

	@Nullable
	public static String readStringStream(InputStream stream) {
		StringBuffer buffer = new StringBuffer();
		try {
			readStringStream(stream, buffer);
		}
		catch (IOException e) {
			// An I/O error returns null and drops whatever was read before it.
			log.warn("readStringStream(): error reading input stream ("+e.getMessage()+")");
			return null;
		}
		return buffer.toString();
	}
	
	/**
	 * Reads to end of stream with the platform default charset. The stream is not closed.
	 */
	public static void readStringStream(InputStream stream, StringBuffer buffer) throws IOException {
		// Each char is appended one at a time; the BufferedReader keeps this from becoming a read
		// per byte on the stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		int ch;
        while((ch = reader.read()) != -1)
        	buffer.append((char)ch);			
	}
	
	/**
	 * Points sourceDir/symlinkName at targetDir using "ln -s". Returns true only on exit code 0,
	 * and always false on Windows.
	 */
	public static boolean createSymLink(@NotNull File sourceDir, @NotNull String symlinkName, @NotNull String targetDir) {
		// This if covers the whole try/catch, and the else below pairs with it, so Windows goes
		// straight to the warning.
		if (!isWindowsPlatform())
		try {
			File symlink = new File(sourceDir.getPath()+File.separator+symlinkName);
			// A link whose target is gone does not exist to exists(), but is still in the way of ln.
			if (symlink.exists() || Files.isSymbolicLink(symlink.toPath()))
				symlink.delete();
			// unix only
			int exitCode = Runtime.getRuntime().exec(new String[] {"ln", "-s", targetDir, symlink.getPath()}).waitFor();
			if (exitCode != 0) {
				log.warn("createSymLink(): error creating symlink, 'ln' command executed with error code "+exitCode);
			}
			return (exitCode == 0);
		}
		catch (Exception ex) {
			// Any exception, including an interrupted waitFor, is reported as false with only its
			// message logged.
			log.warn("createSymLink(): error creating symlink \""+symlinkName+"\" in \""+sourceDir.getPath()+"\" ("+ex.getMessage()+")");
			return false;
		}
		else {
			log.warn("createSymLink(): NOT implemented for Windows");
			return false;
		}
	}
    
    /**
     * Parses an in-memory string. Parser and I/O errors propagate as checked exceptions.
     */
    public static Document parseXml(String xml) throws ParserConfigurationException, SAXException, IOException {
		InputSource input = new InputSource(new StringReader(xml));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Even with validation off, a DOCTYPE naming an external DTD would otherwise be loaded.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(null); // default error handler writes to stderr
		// Malformed input throws SAXException; executeWithXmlResult turns it into an
		// AccuRevException that carries only the message.
		return builder.parse(input);
    }

}
