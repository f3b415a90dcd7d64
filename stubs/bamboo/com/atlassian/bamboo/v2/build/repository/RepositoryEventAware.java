// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.v2.build.repository;

import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;

public interface RepositoryEventAware {
	void preRetrieveSourceCode(BuildContext buildContext, File sourceDirectory);

	void postRetrieveSourceCode(BuildContext buildContext, File sourceDirectory);
}
