package com.fenrinex.bamboo.plugins.repository.accurev;

import com.atlassian.bamboo.commit.CommitFileImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A transaction is relevant if any element it touches differs between the latest stream versions
 * and those of the previous build.
 */
class StatVersionsDifferenceFilter implements ChangeFilter {
    private final static Logger log = Logger.getLogger(StatVersionsDifferenceFilter.class);

    private final Map<String,String> latest; // latest versions of the all files in the stream
	private final Map<String,String> previous; // stream versions from the previous build
	private final Map<String,Long> updated; // inner helper to track the most recent updates
	private boolean verbose;
	
	StatVersionsDifferenceFilter(@NotNull Map<String,String> latestVersions, @NotNull Map<String,String> prevVersions) {
		verbose = false;
		latest = latestVersions;
		previous = prevVersions;
		updated = new HashMap<String,Long>();
	}
	
	void setVerbosity(boolean verbose) {this.verbose = verbose;}
	
	/**
	 * Clears the per-path times. Call this before a new pass so that times from an earlier pass do
	 * not suppress updates.
	 */
	void reset() {updated.clear();
	}

	public boolean isRelevant(@NotNull Node transaction) {
		// processing transaction element
		NamedNodeMap attributes = transaction.getAttributes();
		String type = AccuRevUtils.getAttributeValue(attributes, "type");
		// A non-numeric time attribute throws NumberFormatException out of isRelevant.
		int time = Integer.parseInt(AccuRevUtils.getAttributeValue(attributes, "time"));
		debug("isRelevant(): type = " + type +", time = " + AccuRevUtils.getTimeSpec(time));
		
		// skip not relevant transaction types
		if (isTransactionTypeToIgnore(type))
			return false;

		// always relevant transactions
		if (isTransactionTypeRelevant(type))
			return true;

		// process affected elements of other transaction types
		boolean relevant = false;
		NodeList params = transaction.getChildNodes();
		for (int j = 0; j < params.getLength(); ++j) {
			Node node = params.item(j);
			// Only version children are examined; other child nodes are skipped.
			if (StringUtils.equals(node.getNodeName(), "version")) {
				// processing version element
				String path = AccuRevUtils.getAttributeValue(node.getAttributes(), "path", "");
				String version = AccuRevUtils.getAttributeValue(node.getAttributes(), "virtualNamedVersion", "");
				debug("isRelevant(): processing element = \"" + path + "\", version = \"" + version + "\"");

				// skip updates not older than the one already recorded for this element
				if (isMoreRecentUpdate(time, path)) {
					debug("isRelevant(): update is more recent and not relevant");
					continue;
				}

				// element's change type
				if (StringUtils.equals(type, "add")) { // added element
					if (!latest.containsKey(path)) {
						// transient element - not in the log any more
						debug("isRelevant(): added but not visible, not relevant");
						continue;
					}
				} else if (StringUtils.equals(type, "defunct")) { // deleted element
					if (latest.containsKey(path)) {
						// element was re-added - not in the log any more
						debug("isRelevant(): deleted but still visible, not relevant");
						continue;
					}
				} else if (latest.containsKey(path) && previous.containsKey(path)) {
					// element change history continuation (or no change at all)
					String latestVersion = latest.get(path);
					String prevVersion = previous.get(path);
					if (StringUtils.equals(latestVersion, prevVersion)) {
						debug("isRelevant(): no version \"" + latestVersion + "\" change since the last build");
						continue;
					}
				} else if (!latest.containsKey(path) && !previous.containsKey(path)) {
					// excluded file
					debug("isRelevant(): excluded file, not relevant");
					continue;
				}

				// The loop continues after a match so that every version element still has its
				// time recorded.
				relevant = true;
			}
		}

		debug("isRelevant(): relevant = "+(relevant ? "yes": "no"));
		return relevant;
	}

	/**
	 * Relevance is decided per transaction from the version maps; no change is removed here.
	 */
	public void filterNonRelevant(@NotNull Map<String, CommitFileImpl> changes) {
	}

	private boolean isTransactionTypeToIgnore(String type) {
		// skip not relevant transaction types
		if (StringUtils.equals(type, "mkstream") || StringUtils.equals(type, "dispatch")) {
			debug("isRelevant(): skipping this type ("+type+")");
			return true;
		}
		return false;
	}

	private boolean isTransactionTypeRelevant(String type) {
		// always relevant transactions
		if (StringUtils.equals(type, "chstream") || StringUtils.equals(type, "defcomp")) {
			debug("isRelevant(): relevant type ("+type+")");
			return true;
		}
		return false;
	}

	/**
	 * The time is recorded only when the update is not skipped.
	 */
	private boolean isMoreRecentUpdate(long time, String path) {
		if (updated.containsKey(path) && time >= updated.get(path))
			return true;
		updated.put(path, time);
		return false;
	}

	private void debug(@NotNull String message) {
		if (verbose)
			log.info(message);
		else
			log.debug(message);
	}
}
