// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.repository;

import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildRepositoryChanges;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;

import org.apache.commons.configuration.HierarchicalConfiguration;

public interface Repository {
	String getName();

	String getHost();

	void prepareConfigObject(BuildConfiguration buildConfiguration);

	ErrorCollection validate(BuildConfiguration buildConfiguration);

	BuildRepositoryChanges collectChangesSinceLastBuild(String planKey, String lastVcsRevisionKey) throws RepositoryException;

	boolean isRepositoryDifferent(Repository repository);

	void populateFromConfig(HierarchicalConfiguration config);

	HierarchicalConfiguration toConfiguration();
}
