/*
 * Wraps AccuRev command-line calls made through an AccuRevClient and turns their XML output into
 * plain values. These values include stream names, stream and workspace attributes,
 * path-to-version maps, transaction ids, lists of times, and maps of changed files keyed by
 * element id. Most queries run a command with executeWithXmlResult, select elements by tag name
 * and read attributes through getAttributeValue, which yields an empty string for a missing map or
 * attribute. Many lookups catch AccuRevException and return a fallback such as "", 0, false or
 * null instead of passing the failure on. Populate and update commands run with the workspace
 * directory as working directory. The only shared state is the static fileSeparator, read from the
 * system property once when the class loads.
 */
package com.fenrinex.bamboo.plugins.repository.accurev;

import com.atlassian.bamboo.commit.CommitFileImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static helpers, so its methods can be called in any order; each query runs a
 * fresh command rather than caching earlier output.
 */
class AccuRevUtils {

	/**
	 * Used to build element paths such as "/./".
	 */
	static String fileSeparator = System.getProperty("file.separator");
	
	@NotNull
	public static Document createXmlDocument(final @NotNull String xml) throws AccuRevException {
		// Any exception from parsing, checked or not, is turned into AccuRevException carrying
		// only its message, so callers handle one exception type; the original exception is not
		// attached as a cause.
		try {
			return Utils.parseXml(xml);
		} catch (final Exception e) {
			throw new AccuRevException("Error parsing AccuRev command execution result (\"" + e.getMessage() + "\")");
		}
	}
	
    // Returns value of attribute with given name from given attributes map
    @NotNull
    public static String getAttributeValue(final @Nullable NamedNodeMap attributes, final @NotNull String attrName) {
        // A null attribute map, as returned for nodes that are not elements, is treated the same
        // as a missing attribute.
        final Node node = (attributes == null ? null : 
            attributes.getNamedItem(attrName));
        // Returns "" rather than null when the attribute is absent, so callers can test with
        // StringUtils without separate null checks.
        return node == null ? "" : node.getNodeValue();
    }

	@NotNull
	public static String getAttributeValue(final @Nullable NamedNodeMap attributes, 
	        final @NotNull String attrName, final @NotNull String defaultValue) {
	    final String val = AccuRevUtils.getAttributeValue(attributes, attrName);
	    // An attribute that is present but empty also gets the default; for example name="" with
	    // default "x" returns "x".
	    return StringUtils.isEmpty(val) ? defaultValue : val;
	}

	// Check if given stream exists with no errors
	public static boolean streamExists(final @NotNull AccuRevClient accurev, final @NotNull String stream) {
		try {
			// Any command failure reads as "does not exist", and the match is exact,
			// case-sensitive string equality against the listed names.
			return getStreams(accurev).contains(stream);
		} catch (final AccuRevException e) {
			return false;
		}
	}
	
    // Returns list of stream names
    public static List<String> getStreams(final @NotNull AccuRevClient accurev) throws AccuRevException {
        final List<String> result = new LinkedList<String>();
        final Document streams = accurev.executeWithXmlResult("show", "streams");
        final NodeList nodes = streams.getElementsByTagName("stream");
        for (int i = 0; i < nodes.getLength(); ++i) {
            final NamedNodeMap attributes = nodes.item(i).getAttributes();
            final String stream = AccuRevUtils.getAttributeValue(attributes, "name");
            // Stream elements without a name attribute, or with an empty one, are left out of the
            // list.
            if (StringUtils.isNotEmpty(stream)) {
                result.add(stream);
            }
        }
        return result;
    }
	
	@NotNull
	public static String getParentStream(final @NotNull AccuRevClient accurev, final @NotNull String stream) {
	    // A null specifier makes getStreamAttribute query the stream's current state, with no -t
	    // option.
	    return getParentStream(accurev, stream, null);
	}

	@NotNull
	public static String getParentStream(final @NotNull AccuRevClient accurev, final @NotNull String stream, 
	        final @Nullable String specifier) {
		try {
			// Returns "" both when the command fails and when the stream is not found exactly
			// once, so callers cannot tell these cases apart.
			return getStreamAttribute(accurev, stream, "basis", specifier);
		} catch (final AccuRevException e) {
			return "";
		}
	}
	
	// Returns depot name of given stream
	@NotNull
	public static String getStreamDepot(final @NotNull AccuRevClient accurev, final @NotNull String stream) {
		try {
			return getStreamAttribute(accurev, stream, "depotName");
		} catch (final AccuRevException e) {
			return "";
		}
	}

    // Returns stream type ("normal" is reported as "stream")
    @Nullable
    public static String getStreamType(final @NotNull AccuRevClient accurev, final @NotNull String stream) {
        try {
            final String streamType = getStreamAttribute(accurev, stream, "type");
            // For example type="normal" gives "stream", any other value is returned unchanged, and
            // an unmatched stream gives "".
            if (StringUtils.equals(streamType, "normal")) {
                return "stream";
            }
            return streamType;
        } catch (final AccuRevException e) {
            // null is returned only when the command itself fails, unlike "", which means no
            // single stream matched.
            return null;
        }
    }
    
    // Returns stream time lock
    public static int getStreamTimeLock(final @NotNull AccuRevClient accurev, final @NotNull String stream) {
        return getStreamTimeLock(accurev, stream, null);
    }

    public static int getStreamTimeLock(final @NotNull AccuRevClient accurev, final @NotNull String stream, 
    		final @Nullable String specifier) {
        try {
        	final String time = getStreamAttribute(accurev, stream, "time", specifier);
        	// An empty time, whether there is no lock or no single match, maps to 0; a non-numeric
        	// value makes Integer.parseInt throw NumberFormatException, which is not caught here
        	// because only AccuRevException is.
        	return StringUtils.isEmpty(time) ? 0 : Integer.parseInt(time);
        } catch (final AccuRevException e) {
            return 0;
        }
    }
	
	@NotNull
    public static String getStreamAttribute(final @NotNull AccuRevClient accurev, final @NotNull String stream,
            final @NotNull String attrName, final @Nullable String specifier) throws AccuRevException {
        // With a non-empty specifier, -t asks for the stream as of that transaction or time; null
        // and "" both take the first branch.
        final Document stat = StringUtils.isEmpty(specifier) 
            ? accurev.executeWithXmlResult("show", "-s", stream, "streams")
        	: accurev.executeWithXmlResult("show", "-s", stream, "-t", specifier, "streams");
        final NodeList nodes = stat.getElementsByTagName("stream");
        // Exactly one stream element is required; zero or several give "" instead of a guess.
        return nodes.getLength() == 1 
            ? AccuRevUtils.getAttributeValue(nodes.item(0).getAttributes(), attrName) 
            : "";
    }

    @NotNull
    public static String getStreamAttribute(final @NotNull AccuRevClient accurev, final @NotNull String stream, 
            final @NotNull String attrName) throws AccuRevException 
    {
        return AccuRevUtils.getStreamAttribute(accurev, stream, attrName, null);
    }
    
	// Returns workspace attribute value
	@NotNull
	public static String getWorkspaceAttribute(final @NotNull AccuRevClient accurev, 
			final @NotNull String workspace, final @NotNull String attrName) throws AccuRevException 
	{
		// The workspace listing uses the tag "Element" and the attribute "Name" with capitals,
		// unlike the lowercase "stream" and "name" used for stream output.
		final Document workspaces = accurev.executeWithXmlResult("show", "wspaces", "-a");
		final NodeList nodes = workspaces.getElementsByTagName("Element");
		for (int i = 0; i < nodes.getLength(); ++i) {
			final String extName = AccuRevUtils.getAttributeValue(nodes.item(i).getAttributes(), "Name");
			// The first workspace whose Name equals the argument exactly decides the result; if
			// none matches, "" is returned.
			if (StringUtils.equals(extName, workspace)) {
				return AccuRevUtils.getAttributeValue(nodes.item(i).getAttributes(), attrName);
			}
		}
		return "";
	}

	// Returns workspace location
	@NotNull
	public static String getWorkspaceLocation(final @NotNull AccuRevClient accurev, 
			final @NotNull String workspace) throws AccuRevException 
	{
		return AccuRevUtils.getWorkspaceAttribute(accurev, workspace, "Storage");
	}

    // Returns stream stat
    public static Document getStreamStat(final @NotNull AccuRevClient accurev, final @NotNull String stream) 
    		throws AccuRevException 
    {
        // Returns the parsed document; getStreamStatRawXml runs the same query with -fx and
        // returns the text unparsed.
        return accurev.executeWithXmlResult("stat", "-a", "-s", stream);
    }

    // Returns stream stat
    public static String getStreamStatRawXml(final @NotNull AccuRevClient accurev, final @NotNull String stream)
            throws AccuRevException
    {
        // The raw text suits getUpdatedVersionsFromStat, which takes XML strings and parses them
        // itself.
        return accurev.executeWithRawResult("stat", "-fx", "-a", "-s", stream);
    }

    @NotNull
    public static Map<String, String> getVersionsFromStat(final @NotNull Document stat) {
    	return getVersionsFromStat(stat, null);
    }
    
    // Returns map relpath => version from given stat
    @NotNull
    public static Map<String, String> getVersionsFromStat(final @NotNull Document stat, final @Nullable String status) {
        final Map<String, String> versions = new HashMap<String, String>();
        final NodeList nodes = stat.getElementsByTagName("element");
        for (int i = 0; i < nodes.getLength(); ++i) {
            final NamedNodeMap attributes = nodes.item(i).getAttributes();
            final String fileStatus = AccuRevUtils.getAttributeValue(attributes, "status");
            // A null or empty status accepts every element; otherwise the status attribute must
            // contain the word in parentheses, so "member" matches "(kept)(member)" but not a bare
            // "member".
            if (!StringUtils.isNotEmpty(status) || StringUtils.contains(fileStatus, "(" + status + ")")) {
                final String path = AccuRevUtils.getAttributeValue(attributes, "location");
                // Elements without a location are skipped; when a location repeats, the later
                // element overwrites the earlier one, and a missing namedVersion is stored as "".
                if (StringUtils.isNotEmpty(path)) {
                    versions.put(path, AccuRevUtils.getAttributeValue(attributes, "namedVersion"));
                }
            }
        }
        return versions;
    }

    // Returns map relpath => version from given parent and child stat
    public static Map<String, String> getUpdatedVersionsFromStat(final @NotNull String parentStatXml, 
            final @NotNull String childStatXml) throws AccuRevException 
    {
        // Only child elements whose status contains "(member)" are taken, while every parent
        // element with a location is taken.
        final Map<String, String> childVersions = 
            AccuRevUtils.getVersionsFromStat(AccuRevUtils.createXmlDocument(childStatXml), "member");

        // Child versions override parent versions for the same path
        final Map<String, String> parentVersions = 
            AccuRevUtils.getVersionsFromStat(AccuRevUtils.createXmlDocument(parentStatXml));

        final Map<String, String> allVersions = new HashMap<String, String>();
        allVersions.putAll(parentVersions);
        // Worked example: the parent maps "/./a" to "v1" and "/./b" to "v3", and the child member
        // maps "/./a" to "v2"; the result is a to v2 and b to v3.
        allVersions.putAll(childVersions);
        return allVersions;
    }
	
	// Populate given workspace with given stream
	public static void populate(final @NotNull AccuRevClient accurev, final @NotNull String location, 
			final @NotNull String stream, final boolean overwrite) throws AccuRevException {
		if (overwrite) {
			// The command runs in the location directory, so "-L ." points at that directory; -R
			// recurses from the root path "/./" and -O is added only when overwrite is true.
			accurev.executeWithRawResult(new File(location), "pop", "-R", "-O", "-v", stream, "-L", ".", "/./");
		} else {
			accurev.executeWithRawResult(new File(location), "pop", "-R", "-v", stream, "-L", ".", "/./");
		}
	}
	
    // Populate given workspace using previously mapped stream
    public static void populate(final @NotNull AccuRevClient accurev, final @NotNull String location,
            final boolean overwrite) throws AccuRevException 
    {
        if (overwrite) {
            // Without -v or -L this relies on a stream already tied to the workspace at location.
            accurev.executeWithRawResult(new File(location), "pop", "-R", "-O", "/./");
        } else {
            accurev.executeWithRawResult(new File(location), "pop", "-R", "/./");
        }
    }
	
	// Update given workspace using given mapped stream
	public static void update(final @NotNull AccuRevClient accurev, final boolean mergeForward, 
	        final @NotNull String location, final @NotNull String specifier) throws AccuRevException 
	{
		if (mergeForward) {
			// -m is added only for merge-forward; the specifier after -t limits the update to that
			// transaction or time.
			accurev.executeWithRawResult(new File(location), "update", "-m", "-t", specifier);
		} else {
			accurev.executeWithRawResult(new File(location), "update", "-t", specifier);
		}
	}

    // Update given workspace using previously mapped stream
    public static void update(final @NotNull AccuRevClient accurev, final boolean mergeForward, 
    		final @NotNull String location) throws AccuRevException 
    {
        if (mergeForward) {
            accurev.executeWithRawResult(new File(location), "update", "-m");
        } else {
            accurev.executeWithRawResult(new File(location), "update");
        }
    }

    public static Document getStreamHistory(final @NotNull AccuRevClient accurev,
            final @NotNull String stream, final @NotNull String stTransaction, final @NotNull String endTransaction)
            throws AccuRevException
    {
        return getStreamHistory(accurev, stream, stTransaction, endTransaction, null);
    }
    
    public static Document getStreamHistory(final @NotNull AccuRevClient accurev,
        final @NotNull String stream, final @NotNull String stTransaction, final @NotNull String endTransaction, 
        final @Nullable String kind) throws AccuRevException 
    {
        // The range is built as "start-end", so "100" and "200" become "100-200"; -k is added only
        // for a non-empty kind.
        return StringUtils.isEmpty(kind)
            ? accurev.executeWithXmlResult("hist", "-s", stream, "-t", stTransaction + "-" + endTransaction)
            : accurev.executeWithXmlResult("hist", "-s", stream, "-t", stTransaction + "-" + endTransaction, "-k", kind);
    }
    
	@NotNull
    public static List<Integer> getStreamChangeTimes(final @NotNull AccuRevClient accurev, 
    		final @NotNull String stream, final @NotNull String stTransaction, 
    		final @NotNull String endTransaction) throws AccuRevException 
    {
        final List<Integer> result = new LinkedList<Integer>();
        final Document hist = AccuRevUtils.getStreamHistory(accurev, stream, stTransaction, 
        		endTransaction, "chstream");  // Consider chstream transactions only
        final NodeList nodes = hist.getElementsByTagName("transaction");
        // Guards only against a null list; an empty history gives an empty result.
        if (nodes != null) {
        	for (int i = 0; i < nodes.getLength(); ++i) {
        		final NamedNodeMap attributes = nodes.item(i).getAttributes();
        		// Each transaction needs a numeric time attribute; a missing one gives "", and
        		// Integer.parseInt then throws NumberFormatException.
        		result.add(Integer.parseInt(AccuRevUtils.getAttributeValue(attributes, "time")));
        	}
        }
        // Sorted newest first, so times [100, 300, 200] become [300, 200, 100].
        Collections.sort(result, Collections.reverseOrder());
        return result;
    }

    // Translate transaction time specifier to transaction specifier in given depot
    // Throws if not exactly one transaction is found
    public static String timeToTransaction(final @NotNull AccuRevClient accurev, final @NotNull String depot,
            final @NotNull String timeSpecifier) throws AccuRevException 
    {
        final Document hist = accurev.executeWithXmlResult("hist", "-p", depot, "-t", timeSpecifier);
        final NodeList nodes = hist.getElementsByTagName("transaction");
        // Zero matches and several matches both throw, because either would make the conversion
        // ambiguous.
        if (nodes == null || nodes.getLength() != 1) {
            throw new AccuRevException("Failed to convert time \"" + timeSpecifier + "\" into transaction in depot \"" 
                    + depot + "\"");
        }
        final NamedNodeMap attributes = nodes.item(0).getAttributes();
        // Returns the id attribute, or "" if the single transaction lacks one.
        return AccuRevUtils.getAttributeValue(attributes, "id");
    }
    
    // Updates replica cache
    public static boolean syncronizeReplica(final @NotNull AccuRevClient accurev) {
        try {
            accurev.executeWithRawResult("replica", "sync");
            return true;
        } catch (final AccuRevException e) {
            // A failure is reported as false and the exception detail is dropped.
            return false;
        }
    }

    // Converts seconds to time specifier that AccuRev understands
    @NotNull
    public static List<String> getTimeSpec(final @NotNull List<Integer> seconds)  {
    	final List<String> result = new LinkedList<String>();
    	// Keeps the input order, producing one specifier for each entry.
    	for (final Integer secs : seconds) {
    		result.add(getTimeSpec(secs));
    	}
    	return result;
    }
    
    public static String getCurrentTimeSpec() {
        // Formats the current moment in the JVM's default time zone.
        return getTimeSpec(new Date(System.currentTimeMillis()));
    }

    public static String getTimeSpec(final Integer seconds) {
        // Multiplying by 1000L works in long arithmetic, so 2,000,000,000 seconds does not
        // overflow int; a null Integer throws NullPointerException on unboxing.
        return getTimeSpec(new Date(1000L * seconds));
    }

    private static String getTimeSpec(final Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // uses the default time zone, so 0 seconds prints "1970/01/01 00:00:00" only under UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return formatter.format(date);
    }
    
    // Returns user-friendly version of change type (replacing abbr names with more explicit ones)
    @NotNull
    public static String getFriendlyChangeTypeName(final @NotNull String type) {
        // Matching is exact and case-sensitive; any other type, such as "promote", is returned
        // unchanged.
        if (StringUtils.equals(type, "defcomp"))
            return "include/exclude rules";
        
        if (StringUtils.equals(type, "co"))
            return "checkout";
        
        return type;
    }

/**
 * Like the earlier four-argument populate, but the root path is built from fileSeparator, and the
 * optional subDirPath narrows which paths are populated.
 */
public static void populate(@NotNull AccuRevClient accurev, @NotNull String path, @NotNull String stream, boolean overwrite, String subDirPath) throws AccuRevException {
	// subDirPath is a comma-separated list of subdirectories to populate one by one
	if (overwrite) {
		// A null subDirPath populates the whole root once; an empty string yields no tokens, so no
		// command runs at all.
		if(subDirPath==null)
		{
			accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", "-v", stream, "-L", ".", fileSeparator + "." + fileSeparator);
		}else
		{
			// StringTokenizer skips empty tokens, so "a,,b" runs two commands, not three.
			StringTokenizer st = new StringTokenizer(subDirPath, ",");

			while (st.hasMoreTokens())
			{
				final String subDir=st.nextToken();
				// Each token is trimmed and one command runs per token, in order. If one command
				// throws, the rest are skipped. For example, " src" becomes fileSeparator + "." +
				// fileSeparator + "src".
				accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", "-v", stream, "-L", ".", fileSeparator + "." + fileSeparator + subDir.trim());
			}
		
		}
	} else {
		
		if(subDirPath==null)
		{
			// Same whole-root populate as the overwrite branch, but without -O.
			accurev.executeWithRawResult(new File(path), "pop", "-R", "-v", stream, "-L", ".", fileSeparator + "." + fileSeparator);
		}else
		{
			StringTokenizer st = new StringTokenizer(subDirPath, ",");

			while (st.hasMoreTokens())
			{
				final String subDir=st.nextToken();
				// For example "lib , docs" runs two commands whose last arguments end in "lib" and
				// "docs" after the root prefix.
				accurev.executeWithRawResult(new File(path), "pop", "-R", "-v", stream, "-L", ".", fileSeparator + "." + fileSeparator + subDir.trim());
			}
			
		}	
		
	}
		
	}
	
/**
 * Variant without -v or -L that relies on the stream already mapped to the workspace at path;
 * subDirPath is split the same way as in the overload above.
 */
public static void populate(@NotNull AccuRevClient accurev, @NotNull String path, boolean overwrite, String subDirPath) throws AccuRevException {
	// subDirPath is a comma-separated list of subdirectories to populate one by one
	if (overwrite) {
		if(subDirPath==null)
		{
			// Whole-root populate with overwrite, used when subDirPath is null.
			accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", fileSeparator + "." + fileSeparator );

		}else
		{
			// An empty subDirPath gives no tokens here either, so nothing is populated.
			StringTokenizer st = new StringTokenizer(subDirPath, ",");

			while (st.hasMoreTokens())
			{
				final String subDir=st.nextToken();
				
				// One command per trimmed token, in order; the first failure stops the loop.
				accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", fileSeparator + "." + fileSeparator + subDir.trim());
			}
			
		}
	} else {
		
		if(subDirPath==null)
		{
			// Whole-root populate without overwrite.
			accurev.executeWithRawResult(new File(path), "pop", "-R", fileSeparator + "." + fileSeparator );

		}else
		{
			StringTokenizer st = new StringTokenizer(subDirPath, ",");

			while (st.hasMoreTokens())
			{
				final String subDir=st.nextToken();
				
				// Same per-subdirectory loop as the overwrite branch, without -O.
				accurev.executeWithRawResult(new File(path), "pop", "-R", fileSeparator + "." + fileSeparator + subDir.trim());
			}
			
		}
		
	}
		
	}
	
	public static Document getElementHistory(@NotNull AccuRevClient accurev, @NotNull String depotName, @NotNull String elementId, @NotNull String startTransaction, @NotNull String endTransaction) throws AccuRevException {
		// Limits the depot history to one element, given by id, and to promote transactions within
		// the "start-end" range.
		return accurev.executeWithXmlResult("hist", "-p", depotName, "-t", startTransaction + "-" + endTransaction, "-e", elementId, "-k", "promote");
	}
	
	public static String timeToTransactionOnStream(@NotNull AccuRevClient accurev, @NotNull String streamName, @NotNull String time) throws AccuRevException {
		// Scoped to a stream with -s, unlike timeToTransaction, which searches a whole depot with
		// -p.
		final Document response = accurev.executeWithXmlResult("hist", "-s", streamName, "-t", time);
		final NodeList transactions = response.getElementsByTagName("transaction");
		if ((transactions != null) && (transactions.getLength() == 1)) {
			NamedNodeMap attributes = transactions.item(0).getAttributes();

			return getAttributeValue(attributes, "id");
		}
		// Thrown when the lookup finds zero transactions or more than one.
		throw new AccuRevException("Failed to convert time \"" + time + "\" into transaction in \"" + streamName + "\"");
	}
	
	/**
	 * AccuRev specific section. There are several functions, which are used from other classes
	 */
	
	public static Document getStreamExclRules(AccuRevClient accurev, String streamName) throws AccuRevException
	{
		// Returns the stream's rules as listed by lsrules, parsed into a document.
		return accurev.executeWithXmlResult("lsrules", "-s", streamName);
	}
	
	public static Document getChangesFlowingIntoStream(AccuRevClient accurev, String streamName, String startTrans, String endTrans) throws AccuRevException
	{
		// Both -v and -V name the same stream, so the diff compares the stream with itself across
		// the "start-end" transaction range.
		return accurev.executeWithXmlResult("diff", "-a", "-i", "-v", streamName, "-V", streamName, "-t", startTrans + "-" + endTrans);
	}
	
	/**
	 * Uses the time specifier "now" in place of a transaction range.
	 */
	public static Document getChangesJustForMyStream(AccuRevClient accurev, String streamName) throws AccuRevException
	{
		//accurev hist -t now -s $streamName
		return accurev.executeWithXmlResult("hist", "-t", "now", "-s", streamName);
	}
	
	public static Map<String, CommitFileImpl> parseChangesIntoStream(Document xml)
	{
		Map<String, CommitFileImpl> differences = new HashMap<String, CommitFileImpl>();
		// Tag and child names are matched differently: "Change" is found case-sensitively, while
		// Stream1 and Stream2 children are compared ignoring case.
		NodeList nodes = xml.getElementsByTagName("Change");
		for (int change = 0; change < nodes.getLength(); change++)
		{
			NodeList streams = nodes.item(change).getChildNodes();
			boolean hasStream1 = false;
			Node stream1 = null;
			boolean hasStream2 = false;
			Node stream2 = null;
			// If a child name appears more than once, the last one seen is kept.
			for (int stream = 0; stream < streams.getLength() ; stream++)
			{
				if ("Stream2".equalsIgnoreCase(streams.item(stream).getNodeName())) {
					hasStream2 = true;
					stream2 = streams.item(stream);
				}
				if ("Stream1".equalsIgnoreCase(streams.item(stream).getNodeName())) {
					hasStream1 = true;
					stream1 = streams.item(stream);
				}
			}			
			// Stream1 is used only when Stream2 is absent; if neither child exists, stream2 is
			// null and addChange throws NullPointerException.
			if (hasStream1 && !hasStream2) { // if deleted
				addChange(differences, stream1);
			}
			else {
				addChange(differences, stream2);
			}
		}
		
		return differences;
	}

	public static Map<String, CommitFileImpl> parseStreamTransactions(Document xml)
	{
		// Uses the same Change, Stream1 and Stream2 selection rule as parseChangesIntoStream.
		Map<String, CommitFileImpl> differences = new HashMap<String, CommitFileImpl>();
		NodeList nodes = xml.getElementsByTagName("Change");
		
		for (int change = 0; change < nodes.getLength(); change++)
		{
			NodeList streams = nodes.item(change).getChildNodes();
			boolean hasStream1 = false;
			Node stream1 = null;
			boolean hasStream2 = false;
			Node stream2 = null;
			for (int stream = 0; stream < streams.getLength() ; stream++)
			{
				if ("Stream2".equalsIgnoreCase(streams.item(stream).getNodeName())) {
					hasStream2 = true;
					stream2 = streams.item(stream);
				}
				if ("Stream1".equalsIgnoreCase(streams.item(stream).getNodeName())) {
					hasStream1 = true;
					stream1 = streams.item(stream);
				}
			}
			// if file was deleted
			if (hasStream1 && !hasStream2) { 
				addChange(differences, stream1);
			}
			else {
				addChange(differences, stream2);
			}
		}
		
		return differences;
	}
	
	private static void addChange(Map<String, CommitFileImpl> differences, Node change) {
		// Missing attributes come back as "", never null.
		String nameOfChangedFile = getAttributeValue(change.getAttributes(), "Name");
		String elementId = getAttributeValue(change.getAttributes(), "eid");
		String version = getAttributeValue(change.getAttributes(), "Version");
		// CommitFileImpl is given the version first and the file name second.
		CommitFileImpl commitFile = new CommitFileImpl(version, nameOfChangedFile);
		// The first change seen for an element id is kept and later ones are ignored; for example,
		// two changes with eid 12 keep the first one's name and version, and all changes without
		// an eid share the "" key.
		if (nameOfChangedFile != null && !differences.containsKey(elementId)) {
			differences.put(elementId, commitFile);
		}
	}
}
