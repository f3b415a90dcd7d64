// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.repository;

import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;

import org.apache.commons.configuration.HierarchicalConfiguration;

public abstract class AbstractRepository implements Repository {
	public ErrorCollection validate(BuildConfiguration buildConfiguration) {
		return new ErrorCollection();
	}

	public void populateFromConfig(HierarchicalConfiguration config) {
	}

	/** A comma-separated value is kept whole. */
	public HierarchicalConfiguration toConfiguration() {
		HierarchicalConfiguration config = new HierarchicalConfiguration();
		config.setDelimiterParsingDisabled(true);
		return config;
	}
}
