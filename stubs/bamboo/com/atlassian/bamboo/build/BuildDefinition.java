// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.build;

import java.util.HashMap;
import java.util.Map;

public class BuildDefinition {
	private final Map<String, String> customConfiguration = new HashMap<String, String>();

	public Map<String, String> getCustomConfiguration() {
		return customConfiguration;
	}
}
