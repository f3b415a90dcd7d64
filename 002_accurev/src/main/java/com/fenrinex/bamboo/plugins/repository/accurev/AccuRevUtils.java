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
 * These are static helpers that run AccuRev commands through AccuRevClient and read their XML
 * results. Most getters return empty values instead of throwing.
 */
class AccuRevUtils {

	/**
	 * This holds the file.separator property, not the line separator. It is used to build element
	 * paths such as "/./".
	 */
	static String lineSeparator = System.getProperty("file.separator");
	
	@NotNull
	public static Document createXmlDocument(@NotNull final String xmlText) throws AccuRevException {
		Document document = null;
		try {
			document = Utils.parseXml(xmlText);
		} catch (Exception e) {
			// Any parse failure becomes an AccuRevException that carries only the original
			// message.
			throw new AccuRevException("Error parsing AccuRev command execution result (\"" + e.getMessage() + "\")");
		}
		return document;
	}
	
	@NotNull
	public static String getAttributeValue(@Nullable final NamedNodeMap attributes, @NotNull String name) {
		final Node attr = (attributes == null ? null : attributes.getNamedItem(name));
		// A null map or a missing attribute gives an empty string, never null.
		final String value = (attr == null ? StringUtils.EMPTY : attr.getNodeValue());

		return value;
	}

	@NotNull
	public static String getAttributeValue(@Nullable final NamedNodeMap attributes, @NotNull String name, @NotNull String defValue) {
		final String value = getAttributeValue(attributes, name);
		
		// An empty value is treated the same as a missing one.
		return (StringUtils.isEmpty(value) ? defValue : value);
	}
	
	public static boolean streamExists(@NotNull AccuRevClient accurev, @NotNull String stream) {
		try {
			// Any command failure is treated as the stream not existing.
			return getStreams(accurev).contains(stream);
		} catch (AccuRevException e) {
			return false;
		}
	}
	
	public static List<String> getStreams(@NotNull AccuRevClient accurev) throws AccuRevException {
		final List<String> streams = new LinkedList<String>();
		final NodeList elements = accurev.executeWithXmlResult("show", "streams").getElementsByTagName("stream");
		
		for (int i = 0; i < elements.getLength(); i++) {
			String stream = getAttributeValue(elements.item(i).getAttributes(), "name");
			if (StringUtils.isNotEmpty(stream)) {
				streams.add(stream);
			}
		}
		
		return streams;
	}
	
	@NotNull
	public static String getParentStream(@NotNull AccuRevClient accurev, @NotNull String stream) {
		return getParentStream(accurev, stream, null);
	}
	
	@NotNull
	public static String getParentStream(@NotNull AccuRevClient accurev, @NotNull String stream, @Nullable String time) {
		String parentStream = StringUtils.EMPTY;
		
		try {
			// Failures are swallowed, so an empty result means either no basis or a failed
			// command.
			parentStream = getStreamAttribute(accurev, stream, "basis", time);
		} catch (AccuRevException e) {
		}
		
		return parentStream;
	}
	
	@NotNull
	public static String getStreamDepot(@NotNull AccuRevClient accurev, @NotNull String stream) {
		String depot = StringUtils.EMPTY;
		
		try {
			depot = getStreamAttribute(accurev, stream, "depotName");
		} catch (AccuRevException e) {
		}
		
		return depot;
	}
	
	@Nullable
	public static String getStreamType(@NotNull AccuRevClient accurev, @NotNull String stream) {
		String type = null;
		
		try {
			type = getStreamAttribute(accurev, stream, "type");
			// "normal" is reported as "stream", and other types pass through unchanged. The result
			// is null only when the command fails.
			if (StringUtils.equals(type, "normal")) {
				type = "stream";
			}
		} catch (AccuRevException e) {
		}
		
		return type;
	}
	
	public static int getStreamTimeLock(@NotNull AccuRevClient accurev, @NotNull String stream) {
		return getStreamTimeLock(accurev, stream, null);
	}
	
	public static int getStreamTimeLock(@NotNull AccuRevClient accurev, @NotNull String stream, @Nullable String time) {
		int timelock = 0;
		
		try {
			final String t = getStreamAttribute(accurev, stream, "time", time);
			if (StringUtils.isNotEmpty(t)) {
				// NumberFormatException from a non-numeric value is not caught here. Only
				// AccuRevException gives the default of 0.
				timelock = Integer.parseInt(t);
			}
		} catch (AccuRevException e) {
		}
		
		return timelock;
	}
	
	@NotNull
	public static String getStreamAttribute(@NotNull AccuRevClient accurev, @NotNull String stream, @NotNull String attr, @Nullable String time) throws AccuRevException {
		String attribute = StringUtils.EMPTY;
		Document response = null;
		
		// A null or empty time asks for the current state of the stream, and otherwise the query
		// runs at that time.
		if (StringUtils.isEmpty(time)) {
			response = accurev.executeWithXmlResult("show", "-s", stream, "streams");
		} else {
			response = accurev.executeWithXmlResult("show", "-s", stream, "-t", time, "streams");
		}

		final NodeList streams = response.getElementsByTagName("stream");
		// The attribute is read only when exactly one stream comes back. Zero or several streams
		// give an empty string.
		if (streams.getLength() == 1) {
			attribute = getAttributeValue(streams.item(0).getAttributes(), attr);
		}
		
		return attribute;
	}
	
	@NotNull
	public static String getStreamAttribute(@NotNull AccuRevClient accurev, @NotNull String stream, @NotNull String attr) throws AccuRevException {
		return getStreamAttribute(accurev, stream, attr, null);
	}
	
	@NotNull
	public static String getWorkspaceAttribute(@NotNull AccuRevClient accurev, @NotNull String workspace, @NotNull String attr) throws AccuRevException {
		final Document response = accurev.executeWithXmlResult("show", "-a", "wspaces");
		// Tag and attribute names here are capitalised ("Element", "Name"), and the DOM lookups
		// are case-sensitive. The first matching workspace wins, and no match gives an empty
		// string.
		final NodeList workspaces = response.getElementsByTagName("Element");
		for (int i = 0; i < workspaces.getLength(); i++) {
			final String name = getAttributeValue(workspaces.item(i).getAttributes(), "Name");
			if (StringUtils.equals(name, workspace)) {
				return getAttributeValue(workspaces.item(i).getAttributes(), attr);
			}
		}
		
		return StringUtils.EMPTY;
	}

	@NotNull
	public static String getWorkspaceLocation(@NotNull AccuRevClient accurev, @NotNull String workspace) throws AccuRevException {
		return getWorkspaceAttribute(accurev, workspace, "Storage");
	}
	
	public static Document getStreamStat(@NotNull AccuRevClient accurev, @NotNull String stream) throws AccuRevException {
		return accurev.executeWithXmlResult("stat", "-a", "-s", stream);
	}
	
	public static String getStreamStatRawXml(@NotNull AccuRevClient accurev, @NotNull String stream) throws AccuRevException {
		return accurev.executeWithRawResult("stat", "-fx", "-a", "-s", stream);
	}
	
	@NotNull
	public static Map<String, String> getVersionsFromStat(@NotNull Document stat) {
		return getVersionsFromStat(stat, null);
	}
	
	@NotNull
	public static Map<String, String> getVersionsFromStat(@NotNull Document stat, @Nullable String status) {
		final Map<String, String> versions = new HashMap<String, String>();
		NodeList elements = stat.getElementsByTagName("element");
		
		for (int i = 0; i < elements.getLength(); i++) {
			final NamedNodeMap attributes = elements.item(i).getAttributes();
			final String statusValue = getAttributeValue(attributes, "status");
			if (StringUtils.isNotEmpty(status)) {
				// This is a substring match on "(status)", so an element whose status lists
				// several flags still matches. A null or empty status disables the filter.
				if (!StringUtils.contains(statusValue,  "(" + status + ")")) {
					continue;
				}
			}
			final String path = getAttributeValue(attributes, "location");
			if (StringUtils.isNotEmpty(path)) {
				// If two elements share a location, the later one wins. A missing namedVersion is
				// stored as an empty string.
				versions.put(path,  getAttributeValue(attributes, "namedVersion"));
			}
		}
		
		return versions;
	}
	
	public static Map<String, String> getUpdatedVersionsFromStat(@NotNull String parentStat, @NotNull String childStat) throws AccuRevException {
		// Only child elements whose status contains "(member)" are kept, while every parent
		// element is kept.
		final Map<String, String> childVersions = getVersionsFromStat(AccuRevUtils.createXmlDocument(childStat), "member");
		final Map<String, String> parentVersions = getVersionsFromStat(AccuRevUtils.createXmlDocument(parentStat));
		final Map<String, String> updatedVersions = new HashMap<String, String>();
		
		// Parent versions go in first so that a child entry for the same path replaces them. For
		// example, parent {a=v1, b=v2} and child member {b=v5} give {a=v1, b=v5}.
		updatedVersions.putAll(parentVersions);
		updatedVersions.putAll(childVersions);
		
		return updatedVersions;
	}
	
	public static void populate(@NotNull AccuRevClient accurev, @NotNull String path, @NotNull String stream, boolean overwrite) throws AccuRevException {
		if (overwrite) {
			accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", "-v", stream, "-L", ".", lineSeparator + "." + lineSeparator);
		} else {
			accurev.executeWithRawResult(new File(path), "pop", "-R", "-v", stream, "-L", ".", lineSeparator + "." + lineSeparator);
		}
	}

public static void populate(@NotNull AccuRevClient accurev, @NotNull String path, @NotNull String stream, boolean overwrite, String subDirPath) throws AccuRevException {
	// subDirPath is a comma-separated list of subdirectories to populate one by one
	if (overwrite) {
		if(subDirPath==null)
		{
			accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", "-v", stream, "-L", ".", lineSeparator + "." + lineSeparator);
		}else
		{
			// StringTokenizer skips empty tokens, so "a,,b" runs a then b. An empty subDirPath
			// runs no command at all, unlike null, which populates the whole tree.
			StringTokenizer st = new StringTokenizer(subDirPath, ",");

			while (st.hasMoreTokens())
			{
				final String subDir=st.nextToken();
				// Each token is trimmed and one command runs per token, in order. If one command
				// throws, the rest are skipped. For example, " src" becomes lineSeparator + "." +
				// lineSeparator + "src".
				accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", "-v", stream, "-L", ".", lineSeparator + "." + lineSeparator + subDir.trim());
			}
		
		}
	} else {
		
		if(subDirPath==null)
		{
			accurev.executeWithRawResult(new File(path), "pop", "-R", "-v", stream, "-L", ".", lineSeparator + "." + lineSeparator);
		}else
		{
			StringTokenizer st = new StringTokenizer(subDirPath, ",");

			while (st.hasMoreTokens())
			{
				final String subDir=st.nextToken();
				accurev.executeWithRawResult(new File(path), "pop", "-R", "-v", stream, "-L", ".", lineSeparator + "." + lineSeparator + subDir.trim());
			}
			
		}	
		
	}
		
	}
	
	public static void populate(@NotNull AccuRevClient accurev, @NotNull String path, boolean overwrite) throws AccuRevException {
		if (overwrite) {
			accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", lineSeparator + "." + lineSeparator );
		} else {
			accurev.executeWithRawResult(new File(path), "pop", "-R", lineSeparator + "." + lineSeparator );
		}
	} 

public static void populate(@NotNull AccuRevClient accurev, @NotNull String path, boolean overwrite, String subDirPath) throws AccuRevException {
	// subDirPath is a comma-separated list of subdirectories to populate one by one
	if (overwrite) {
		if(subDirPath==null)
		{
			accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", lineSeparator + "." + lineSeparator );

		}else
		{
			StringTokenizer st = new StringTokenizer(subDirPath, ",");

			while (st.hasMoreTokens())
			{
				final String subDir=st.nextToken();
				
				accurev.executeWithRawResult(new File(path), "pop", "-R", "-O", lineSeparator + "." + lineSeparator + subDir.trim());
			}
			
		}
	} else {
		
		if(subDirPath==null)
		{
			accurev.executeWithRawResult(new File(path), "pop", "-R", lineSeparator + "." + lineSeparator );

		}else
		{
			StringTokenizer st = new StringTokenizer(subDirPath, ",");

			while (st.hasMoreTokens())
			{
				final String subDir=st.nextToken();
				
				accurev.executeWithRawResult(new File(path), "pop", "-R", lineSeparator + "." + lineSeparator + subDir.trim());
			}
			
		}
		
	}
		
	}
	
	public static void update(@NotNull AccuRevClient accurev, boolean merge, @NotNull String path, @NotNull String transaction) throws AccuRevException {
		if (merge) {
			accurev.executeWithRawResult(new File(path), "update", "-m", "-t", transaction);
		} else {
			accurev.executeWithRawResult(new File(path), "update", "-t", transaction);
		}
	}
	
	public static void update(@NotNull AccuRevClient accurev, boolean merge, @NotNull String path) throws AccuRevException {
		if (merge) {
			accurev.executeWithRawResult(new File(path), "update", "-m");
		} else {
			accurev.executeWithRawResult(new File(path), "update");
		}
	}
	
	public static Document getStreamHistory(@NotNull AccuRevClient accurev, @NotNull String stream, @NotNull String latest, @NotNull String previous) throws AccuRevException {
		return getStreamHistory(accurev, stream, latest, previous, null);
	}
	
	public static Document getStreamHistory(@NotNull AccuRevClient accurev, @NotNull String stream, @NotNull String latest, @NotNull String previous, @Nullable String kind) throws AccuRevException {
		if (StringUtils.isEmpty(kind)) {
			// The range is passed as "latest-previous", for example "120-100".
			return accurev.executeWithXmlResult("hist", "-s", stream, "-t", latest + "-" + previous);
		} else {
			return accurev.executeWithXmlResult("hist", "-s", stream, "-t", latest + "-" + previous, "-k", kind);
		}
	}
	
	public static Document getElementHistory(@NotNull AccuRevClient accurev, @NotNull String depotName, @NotNull String elementId, @NotNull String startTransaction, @NotNull String endTransaction) throws AccuRevException {
		return accurev.executeWithXmlResult("hist", "-p", depotName, "-t", startTransaction + "-" + endTransaction, "-e", elementId, "-k", "promote");
	}
	
	@NotNull
	public static List<Integer> getStreamChangeTimes(@NotNull AccuRevClient accurev, @NotNull String stream, @NotNull String latest, @NotNull String previous) throws AccuRevException {
		final List<Integer> times = new LinkedList<Integer>();
		final Document response = getStreamHistory(accurev, stream, latest, previous, "chstream");
		final NodeList transactions = response.getElementsByTagName("transaction");
		
		if (transactions != null) {
			for (int i = 0; i < transactions.getLength(); i++) {
				NamedNodeMap attributes = transactions.item(i).getAttributes();
				
				// A missing time attribute yields an empty string, and parseInt then throws
				// NumberFormatException.
				times.add(Integer.parseInt(getAttributeValue(attributes, "time")));
			}
		}
		
		// Times are sorted newest first.
		Collections.sort(times, Collections.reverseOrder());
		
		return times;
	}
	
	public static String timeToTransaction(@NotNull AccuRevClient accurev, @NotNull String depotName, @NotNull String time) throws AccuRevException {
		Document response = null;
		
		response = accurev.executeWithXmlResult("hist", "-p", depotName, "-t", time);
		final NodeList transactions = response.getElementsByTagName("transaction");
		// The time must resolve to exactly one transaction. Otherwise the method throws.
		if ((transactions != null) && (transactions.getLength() == 1)) {
			NamedNodeMap attributes = transactions.item(0).getAttributes();
			
			return getAttributeValue(attributes, "id");
		}
		throw new AccuRevException("Failed to convert time \"" + time + "\" into transaction in \"" + depotName + "\"");		
	}
	
	public static String timeToTransactionOnStream(@NotNull AccuRevClient accurev, @NotNull String streamName, @NotNull String time) throws AccuRevException {
		Document response = null;

		response = accurev.executeWithXmlResult("hist", "-s", streamName, "-t", time);
		final NodeList transactions = response.getElementsByTagName("transaction");
		if ((transactions != null) && (transactions.getLength() == 1)) {
			NamedNodeMap attributes = transactions.item(0).getAttributes();

			return getAttributeValue(attributes, "id");
		}
		throw new AccuRevException("Failed to convert time \"" + time + "\" into transaction in \"" + streamName + "\"");
	}
	
	public static boolean syncronizeReplica(@NotNull AccuRevClient accurev) {
		try {
			// Any failure is reported as false rather than thrown.
			accurev.executeWithRawResult(new String[]{"replica", "sync"});
		} catch (AccuRevException e) {
			
			return false;
		}
		
		return true;
	}
	
	@NotNull
	public static List<String> getTimeSpec(@NotNull List<Integer> times) {
		final List<String> timeSpecs = new LinkedList<String>();
		
		for (Integer time : times) {
			timeSpecs.add(getTimeSpec(time));
		}
		
		return timeSpecs;
	}
	
	public static String getCurrentTimeSpec() {
		return getTimeSpec(new Date(System.currentTimeMillis()));
	}
	
	public static String getTimeSpec(Integer seconds) {
		// The multiplication is done in long because seconds times 1000 passes the int range past
		// roughly 2.1 million seconds. For example, 1300000000 gives 1300000000000 ms. A null
		// argument throws NullPointerException on unboxing.
		return getTimeSpec(new Date(seconds * 1000L));
	}
	
	private static String getTimeSpec(Date date) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe. The
		// output uses the default time zone, as in "2011/03/05 14:07:09".
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
	}
	
	@NotNull
	public static String getFriendlyChangeTypeName(@NotNull String type) {
		if (StringUtils.equals(type, "defcomp")) {
			return "include/exclude rules";
		} else if (StringUtils.equals(type, "co")) {
			return "checkout";
		} else {
			return type;
		}
	}
	
	/**
	 * AccuRev specific section. There are several functions, which are used from other classes
	 */
	
	public static Document getStreamExclRules(AccuRevClient accurev, String streamName) throws AccuRevException
	{
		return accurev.executeWithXmlResult("lsrules", "-s", streamName);
	}
	
	public static Document getChangesFlowingIntoStream(AccuRevClient accurev, String streamName, String startTrans, String endTrans) throws AccuRevException
	{
		return accurev.executeWithXmlResult("diff", "-a", "-i", "-v", streamName, "-V", streamName, "-t", startTrans + "-" + endTrans);
	}
	
	public static Document getChangesJustForMyStream(AccuRevClient accurev, String streamName) throws AccuRevException
	{
		//accurev hist -t now -s $streamName
		return accurev.executeWithXmlResult("hist", "-t", "now", "-s", streamName);
	}
	
	public static Map<String, CommitFileImpl> parseChangesIntoStream(Document xml)
	{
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
				// Names are compared without regard to case. If a change holds several Stream2
				// children, the last one is used.
				if ("Stream2".equalsIgnoreCase(streams.item(stream).getNodeName())) {
					hasStream2 = true;
					stream2 = streams.item(stream);
				}
				if ("Stream1".equalsIgnoreCase(streams.item(stream).getNodeName())) {
					hasStream1 = true;
					stream1 = streams.item(stream);
				}
			}			
			// A change with only Stream1 is taken from Stream1. Every other change is taken from
			// Stream2.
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
		String nameOfChangedFile = getAttributeValue(change.getAttributes(), "Name");
		String elementId = getAttributeValue(change.getAttributes(), "eid");
		String version = getAttributeValue(change.getAttributes(), "Version");
		CommitFileImpl commitFile = new CommitFileImpl(version, nameOfChangedFile);
		// Results are keyed by element id, so the first change seen for an eid is kept and later
		// ones are ignored.
		if (nameOfChangedFile != null && !differences.containsKey(elementId)) {
			differences.put(elementId, commitFile);
		}
	}
}
