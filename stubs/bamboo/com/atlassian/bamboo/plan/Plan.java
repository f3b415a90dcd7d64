// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.resultsummary.ResultsSummary;

public class Plan {
	private final String key;
	private final BuildDefinition buildDefinition = new BuildDefinition();
	private ResultsSummary latestResultsSummary;

	public Plan(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public BuildDefinition getBuildDefinition() {
		return buildDefinition;
	}

	/** The number of the latest build; 0 when the plan has never been built. */
	public int getLastBuildNumber() {
		return latestResultsSummary == null ? 0 : latestResultsSummary.getBuildNumber();
	}

	public ResultsSummary getLatestResultsSummary() {
		return latestResultsSummary;
	}

	public void setLatestResultsSummary(ResultsSummary latestResultsSummary) {
		this.latestResultsSummary = latestResultsSummary;
	}
}
