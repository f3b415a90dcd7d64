package com.fenrinex.bamboo.plugins.repository.accurev;

import com.atlassian.bamboo.commit.CommitFileImpl;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Decides whether one history transaction element counts as a change; true keeps it.
 */
interface ChangeFilter {
	boolean isRelevant(Node transaction);

	/**
	 * Removes from changes (keyed by element id) the files that are not relevant.
	 */
	void filterNonRelevant(Map<String, CommitFileImpl> changes);
}
