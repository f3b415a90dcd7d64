// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.commit.Commit;

import java.util.List;

public class BuildRepositoryChangesImpl implements BuildRepositoryChanges {
	private final String vcsRevisionKey;
	private final List<Commit> changes;

	public BuildRepositoryChangesImpl(String vcsRevisionKey, List<Commit> changes) {
		this.vcsRevisionKey = vcsRevisionKey;
		this.changes = changes;
	}

	public String getVcsRevisionKey() {
		return vcsRevisionKey;
	}

	public List<Commit> getChanges() {
		return changes;
	}
}
