package com.fenrinex.bamboo.plugins.repository.accurev;

import org.w3c.dom.Node;

/**
 * Decides whether one history transaction element counts as a change; true keeps it.
 */
interface ChangeFilter {
	boolean isRelevant(Node transaction);
}
