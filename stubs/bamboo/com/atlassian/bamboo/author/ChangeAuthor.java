// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.author;

public class ChangeAuthor {
	private final String name;

	public ChangeAuthor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
