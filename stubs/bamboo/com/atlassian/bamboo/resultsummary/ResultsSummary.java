// Stand-in for the Bamboo host API, which no registry serves: only what the AccuRev plugin calls
// and what the host reads back. Compiled for tests and the example, left out of the plugin jar.
package com.atlassian.bamboo.resultsummary;

public class ResultsSummary {
	private final int buildNumber;
	private final String buildTime;

	/** @param buildTime such as "2026-12-01 10:00:00" */
	public ResultsSummary(int buildNumber, String buildTime) {
		this.buildNumber = buildNumber;
		this.buildTime = buildTime;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public String getBuildTime() {
		return buildTime;
	}
}
