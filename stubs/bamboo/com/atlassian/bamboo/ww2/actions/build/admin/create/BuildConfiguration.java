// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.ww2.actions.build.admin.create;

import org.apache.commons.configuration.HierarchicalConfiguration;

/** The settings of a plan's form; a comma-separated value is kept whole. */
public class BuildConfiguration extends HierarchicalConfiguration {
	public BuildConfiguration() {
		setDelimiterParsingDisabled(true);
	}
}
