// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.v2.build.repository;

import com.atlassian.bamboo.repository.Repository;
import com.atlassian.bamboo.repository.RepositoryException;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;

public interface CustomSourceDirectoryAwareRepository extends Repository {
	String retrieveSourceCode(BuildContext buildContext, String vcsRevisionKey, File sourceDirectory) throws RepositoryException;
}
