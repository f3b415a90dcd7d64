// Stand-in for the AccuRev command line and its server, which cannot be had here: a small working
// replacement that answers the commands the plugin runs from the repository file named by the
// environment variable ACCUREV_STUB_REPOSITORY. Run through stubs/accurev/bin/accurev; compiled by
// the build, left out of the plugin jar.

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers AccuRev commands from an XML model of depots, streams, workspaces, rules and
 * transactions that load reads once per run. run takes the first argument as the command, pairs
 * each option listed in VALUED_OPTIONS with the next argument, and dispatches to a handler that
 * returns the text printed on standard output; any exception prints its message to standard error
 * and exits with status 1. What a stream shows comes from contents, which starts from its basis's
 * view, capped by any time lock, and then applies the stream's own transactions. at replays
 * chstream transactions so basis and time lock changes take effect only from their transaction on.
 */
public class AccuRevStub {
	/** A stream or a workspace, with its basis and time lock (epoch seconds, 0 for none). */
	static class Stream {
		String name, depot, basis, type, storage;
		long timeLock;
	}

	/** The version of one element that a transaction made. */
	static class Version {
		String path, eid, text, name;
		boolean defunct;
	}

	static class Transaction {
		int id;
		long time;
		String type, user, stream, comment, basis;
		Long timeLock;
		final List<Version> versions = new ArrayList<Version>();
	}

	private static final List<String> VALUED_OPTIONS = Arrays.asList("-s", "-t", "-k", "-e", "-p", "-v", "-V", "-L", "-H");

	private final Map<String, Stream> streams = new LinkedHashMap<String, Stream>();
	private final List<Transaction> transactions = new ArrayList<Transaction>();
	private final List<String[]> rules = new ArrayList<String[]>(); // stream, kind, location
	private String server, principal;
	private boolean replica;

	public static void main(String[] args) {
		try {
			System.out.print(new AccuRevStub().load(System.getenv("ACCUREV_STUB_REPOSITORY")).run(args));
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	AccuRevStub load(String repository) throws Exception {
		File file = repository == null ? null : new File(repository).getAbsoluteFile();
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		}
		catch (Exception e) {
			throw new IOException("Failed to connect to the AccuRev server: cannot read repository file " + repository);
		}
		server = root.getAttribute("server");
		principal = root.getAttribute("principal");
		replica = Boolean.parseBoolean(root.getAttribute("replica"));
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Element depot : children(root, "depot")) {
			for (Element e : children(depot, null)) {
				if (e.getTagName().equals("stream") || e.getTagName().equals("workspace")) {
					Stream s = new Stream();
					s.name = e.getAttribute("name");
					s.depot = depot.getAttribute("name");
					s.basis = e.hasAttribute("basis") ? e.getAttribute("basis") : null;
					s.type = e.hasAttribute("type") ? e.getAttribute("type") : "normal";
					s.timeLock = e.hasAttribute("time") ? Long.parseLong(e.getAttribute("time")) : 0;
					if (e.getTagName().equals("workspace")) {
						s.basis = e.getAttribute("stream");
						s.type = "workspace";
						File storage = new File(e.getAttribute("storage"));
						s.storage = (storage.isAbsolute() ? storage : new File(file.getParentFile(), storage.getPath())).toPath().normalize().toString();
					}
					streams.put(s.name, s);
				}
				else if (e.getTagName().equals("rule")) {
					rules.add(new String[] {e.getAttribute("stream"), e.getAttribute("kind"), e.getAttribute("location")});
				}
				else if (e.getTagName().equals("transaction")) {
					Transaction t = new Transaction();
					t.id = Integer.parseInt(e.getAttribute("id"));
					t.time = Long.parseLong(e.getAttribute("time"));
					t.type = e.getAttribute("type");
					t.user = e.getAttribute("user");
					t.stream = e.getAttribute("stream");
					t.basis = e.hasAttribute("basis") ? e.getAttribute("basis") : null;
					t.timeLock = e.hasAttribute("timelock") ? Long.valueOf(e.getAttribute("timelock")) : null;
					List<Element> comments = children(e, "comment");
					t.comment = comments.isEmpty() ? "" : comments.get(0).getTextContent();
					for (Element v : children(e, "element")) {
						Version version = new Version();
						version.path = v.getAttribute("path");
						version.eid = v.getAttribute("eid");
						version.text = v.getTextContent();
						version.defunct = t.type.equals("defunct");
						String key = t.stream + '\n' + version.eid;
						counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
						version.name = t.stream + "/" + counts.get(key);
						t.versions.add(version);
					}
					transactions.add(t);
				}
			}
		}
		return this;
	}

	String run(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		List<String> words = new ArrayList<String>();
		for (int i = 1; i < args.length; i++) {
			if (VALUED_OPTIONS.contains(args[i]) && i + 1 < args.length)
				options.put(args[i], args[++i]);
			else if (args[i].startsWith("-"))
				options.put(args[i], "");
			else
				words.add(args[i]);
		}
		String command = args.length == 0 ? "" : args[0];
		String subject = words.isEmpty() ? "" : words.get(0);
		if (options.containsKey("-H") && options.get("-H").trim().isEmpty())
			throw new IllegalArgumentException("No server named after -H");
		File here = new File(System.getProperty("user.dir"));
		// The real info command also prints lines such as host, port, and client and server time,
		// which this stub leaves out.
		if (command.equals("info"))
			return "Principal:\t" + principal + "\nServer name:\t" + server + "\nReplica:\t" + replica + "\n";
		// Output is always XML, and a format flag such as -fx is stored as an option and ignored;
		// the real show streams prints plain text unless -fx asks for XML.
		if (command.equals("show") && subject.equals("streams"))
			return showStreams(options.get("-s"), options.containsKey("-t") ? upTo(options.get("-t")) : lastId());
		if (command.equals("show") && subject.equals("wspaces"))
			return showWorkspaces();
		if (command.equals("hist"))
			return hist(options);
		if (command.equals("diff"))
			return diff(stream(options.get("-v")).name, options.get("-t"));
		if (command.equals("lsrules"))
			return lsrules(stream(options.get("-s")));
		if (command.equals("pop") && options.containsKey("-v"))
			return write(contents(stream(options.get("-v")).name, lastId()), new File(here, value(options, "-L", ".")), words, options.containsKey("-O"));
		if (command.equals("pop"))
			return write(contents(workspaceAt(here).name, lastId()), here, words, options.containsKey("-O"));
		if (command.equals("update"))
			return write(contents(workspaceAt(here).name, options.containsKey("-t") ? upTo(options.get("-t")) : lastId()), here, words, true);
		// The real replica sync brings a replica's data up to date with its master server; here it
		// only checks the replica flag and prints nothing.
		if (command.equals("replica") && subject.equals("sync")) {
			if (!replica)
				throw new IllegalStateException("This server is not a replica: nothing to synchronize");
			return "";
		}
		throw new IllegalArgumentException("Unknown command: " + String.join(" ", args));
	}

	private String showStreams(String name, int id) {
		StringBuilder xml = new StringBuilder("<streams>");
		for (Stream s : name == null ? streams.values() : Arrays.asList(stream(name))) {
			Stream at = at(s.name, id);
			xml.append("<stream").append(attr("name", at.name)).append(attr("depotName", at.depot));
			if (at.basis != null)
				xml.append(attr("basis", at.basis));
			xml.append(attr("type", at.type));
			if (at.timeLock != 0)
				xml.append(attr("time", String.valueOf(at.timeLock)));
			xml.append("/>");
		}
		return xml.append("</streams>\n").toString();
	}

	private String showWorkspaces() {
		StringBuilder xml = new StringBuilder("<AcResponse>");
		for (Stream s : streams.values())
			if (s.storage != null)
				xml.append("<Element").append(attr("Name", s.name)).append(attr("Storage", s.storage)).append(attr("Stream", s.basis)).append("/>");
		return xml.append("</AcResponse>\n").toString();
	}

	/** Transactions of a stream (-s) or a depot (-p), of a kind (-k), touching an element (-e). */
	private String hist(Map<String, String> options) {
		String stream = options.containsKey("-s") ? stream(options.get("-s")).name : null;
		String depot = options.get("-p");
		if (depot != null && !depots().contains(depot))
			throw new IllegalArgumentException("Unknown depot: " + depot);
		String spec = value(options, "-t", "now"), kind = options.get("-k"), eid = options.get("-e");
		int dash = spec.indexOf('-');
		int high = upTo(dash < 0 ? spec : spec.substring(0, dash));
		int low = dash < 0 ? 0 : from(spec.substring(dash + 1));
		if (dash >= 0 && high < low) { // range given oldest first
			high = upTo(spec.substring(dash + 1));
			low = from(spec.substring(0, dash));
		}
		StringBuilder xml = new StringBuilder("<AcResponse>");
		for (int i = transactions.size() - 1; i >= 0; i--) {
			Transaction t = transactions.get(i);
			if (t.id > high || t.id < low || (stream != null && !t.stream.equals(stream))
					|| (depot != null && !stream(t.stream).depot.equals(depot)) || (kind != null && !t.type.equals(kind)))
				continue;
			StringBuilder versions = new StringBuilder();
			for (Version v : t.versions)
				if (eid == null || v.eid.equals(eid))
					versions.append("<version").append(attr("path", v.path)).append(attr("eid", v.eid)).append(attr("realNamedVersion", v.name))
							.append(attr("virtualNamedVersion", v.name)).append(attr("real", v.name)).append("/>");
			if (eid != null && versions.length() == 0)
				continue;
			xml.append("<transaction").append(attr("id", String.valueOf(t.id))).append(attr("type", t.type))
					.append(attr("time", String.valueOf(t.time))).append(attr("user", t.user)).append(">");
			if (!t.comment.isEmpty())
				xml.append("<comment>").append(escape(t.comment)).append("</comment>");
			xml.append(versions).append("</transaction>");
			if (dash < 0)
				break; // a single time: the newest transaction at or before it
		}
		return xml.append("</AcResponse>\n").toString();
	}

	/** The elements whose version shown in the stream differs between the two ends of the range. */
	private String diff(String stream, String range) {
		int dash = range.indexOf('-');
		Map<String, Version> first = contents(stream, upTo(range.substring(0, dash)));
		Map<String, Version> second = contents(stream, upTo(range.substring(dash + 1)));
		Set<String> eids = new TreeSet<String>(first.keySet());
		eids.addAll(second.keySet());
		StringBuilder xml = new StringBuilder("<AcResponse>");
		for (String eid : eids) {
			Version one = first.get(eid), two = second.get(eid);
			if (one == two)
				continue;
			xml.append("<Change>");
			if (one != null)
				xml.append("<Stream1").append(attr("Name", one.path)).append(attr("eid", eid)).append(attr("Version", one.name)).append("/>");
			if (two != null)
				xml.append("<Stream2").append(attr("Name", two.path)).append(attr("eid", eid)).append(attr("Version", two.name)).append("/>");
			xml.append("</Change>");
		}
		return xml.append("</AcResponse>\n").toString();
	}

	/** Rules set in the stream or inherited from its basis chain; the nearest one for a location wins. */
	private String lsrules(Stream stream) {
		Map<String, String> kinds = new LinkedHashMap<String, String>();
		for (String name = stream.name; name != null; name = at(name, lastId()).basis)
			for (String[] rule : rules)
				if (rule[0].equals(name) && !kinds.containsKey(rule[2]))
					kinds.put(rule[2], rule[1]);
		StringBuilder xml = new StringBuilder("<AcResponse>");
		for (Map.Entry<String, String> rule : kinds.entrySet())
			xml.append("<element").append(attr("kind", rule.getValue())).append(attr("location", rule.getKey())).append("/>");
		return xml.append("</AcResponse>\n").toString();
	}

	/** What the stream shows as of transaction id, by element id. */
	Map<String, Version> contents(String name, int id) {
		Stream s = at(name, id);
		Map<String, Version> shown = s.basis == null ? new TreeMap<String, Version>()
				: contents(s.basis, s.timeLock == 0 ? id : Math.min(id, upTo(s.timeLock)));
		for (Transaction t : transactions)
			if (t.id <= id && t.stream.equals(name))
				for (Version v : t.versions)
					if (v.defunct)
						shown.remove(v.eid);
					else
						shown.put(v.eid, v);
		return shown;
	}

	/** The stream with the basis and time lock in force as of transaction id. */
	private Stream at(String name, int id) {
		Stream s = stream(name), at = new Stream();
		at.name = s.name;
		at.depot = s.depot;
		at.type = s.type;
		at.basis = s.basis;
		at.timeLock = s.timeLock;
		for (Transaction t : transactions) {
			if (t.id <= id && t.type.equals("chstream") && t.stream.equals(name)) {
				at.basis = t.basis != null ? t.basis : at.basis;
				at.timeLock = t.timeLock != null ? t.timeLock : at.timeLock;
			}
		}
		return at;
	}

	/** Writes the files under the given element paths (all when none) into the folder. */
	private String write(Map<String, Version> files, File folder, List<String> paths, boolean overwrite) throws IOException {
		StringBuilder out = new StringBuilder();
		for (Version v : files.values()) {
			boolean wanted = paths.isEmpty();
			for (String p : paths) {
				String prefix = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
				wanted |= v.path.equals(prefix) || v.path.startsWith(prefix + "/");
			}
			File target = new File(folder, v.path.replaceFirst("^/\\./", ""));
			if (!wanted || (target.exists() && !overwrite))
				continue;
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), v.text.getBytes(StandardCharsets.UTF_8));
			out.append("Populating element ").append(v.path).append('\n');
		}
		return out.toString();
	}

	private Stream workspaceAt(File folder) throws IOException {
		for (Stream s : streams.values())
			if (s.storage != null && new File(s.storage).getCanonicalFile().equals(folder.getCanonicalFile()))
				return s;
		throw new IllegalArgumentException("You are not in a directory associated with a workspace: " + folder);
	}

	private Stream stream(String name) {
		if (!streams.containsKey(name))
			throw new IllegalArgumentException("Unknown stream or workspace: " + name);
		return streams.get(name);
	}

	private Set<String> depots() {
		Set<String> depots = new TreeSet<String>();
		for (Stream s : streams.values())
			depots.add(s.depot);
		return depots;
	}

	private int lastId() {
		return transactions.isEmpty() ? 0 : transactions.get(transactions.size() - 1).id;
	}

	/** The newest transaction at or before a transaction number, "now" or a time. */
	private int upTo(String spec) {
		if (spec.matches("\\d+"))
			return Integer.parseInt(spec);
		return spec.equals("now") ? lastId() : upTo(seconds(spec));
	}

	private int upTo(long seconds) {
		int id = 0;
		for (Transaction t : transactions)
			if (t.time <= seconds)
				id = t.id;
		return id;
	}

	/** The oldest transaction at or after a transaction number, "now" or a time. */
	private int from(String spec) {
		if (spec.matches("\\d+") || spec.equals("now"))
			return upTo(spec);
		long seconds = seconds(spec);
		for (Transaction t : transactions)
			if (t.time >= seconds)
				return t.id;
		return lastId() + 1;
	}

	private static long seconds(String time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setLenient(false);
		try {
			return format.parse(time).getTime() / 1000;
		}
		catch (ParseException e) {
			throw new IllegalArgumentException("Invalid time specification: " + time);
		}
	}

	private static String value(Map<String, String> options, String option, String otherwise) {
		return options.containsKey(option) ? options.get(option) : otherwise;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element && (tag == null || ((Element) nodes.item(i)).getTagName().equals(tag)))
				list.add((Element) nodes.item(i));
		return list;
	}

	private static String attr(String name, String value) {
		return " " + name + "=\"" + escape(value) + "\"";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
