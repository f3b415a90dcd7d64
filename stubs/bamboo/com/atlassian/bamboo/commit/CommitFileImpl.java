// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.commit;

public class CommitFileImpl {
	private final String name;
	private String revision;

	public CommitFileImpl(String name) {
		this.name = name;
	}

	public CommitFileImpl(String revision, String name) {
		this.revision = revision;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}
}
