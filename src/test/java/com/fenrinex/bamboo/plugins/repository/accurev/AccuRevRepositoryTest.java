/*
 * Drives AccuRevRepository through each job Bamboo asks of it, against a repository XML file that
 * the accurev program under stubs/accurev reads. Before each test, writeRepository builds a stream
 * tree and fourteen transactions into depot, and save writes that to the file named by the
 * ACCUREV_STUB_REPOSITORY environment variable. A test that adds transactions must call save again
 * before using a repository. newRepository connects each repository to the shared capabilities map
 * and to plan, so later changes to either are seen on the next call. The last tests check
 * VersionsDifferenceFilter, AccuRevUtils and the timing rules directly.
 */
package com.fenrinex.bamboo.plugins.repository.accurev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.commit.CommitFileImpl;
import com.atlassian.bamboo.commit.CommitImpl;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.repository.RepositoryException;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.BuildRepositoryChanges;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job as Bamboo calls it, through AccuRevClientImpl running the stand-in accurev program
 * (stubs/accurev) on a repository file written here; the build names that file in
 * ACCUREV_STUB_REPOSITORY.
 */
public class AccuRevRepositoryTest {
	/**
	 * Prefix of every configuration property; validate also reports its errors under these full
	 * keys.
	 */
	private static final String KEY = "custom.repository.accurev.";
	/**
	 * Epoch seconds taken once, so every transaction time, revision spec and runtime timestamp in
	 * a run comes from the same instant.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Holds the depot's XML fragments in order; save wraps them in repository and depot elements.
	 */
	private final StringBuilder depot = new StringBuilder();
	/**
	 * Read on each lookup by the capability context from newRepository; a key absent here gives a
	 * null capability.
	 */
	private final Map<String, String> capabilities = new HashMap<String, String>();
	/**
	 * The only plan the PlanManager from newRepository returns, under key "PLAN"; its custom
	 * configuration holds runtime.lastSlowDetection.
	 */
	private final Plan plan = new Plan("PLAN");
	private File storage;

	/** Root <- Int <- Dev <- Dev_ws; Dev moves from Int onto Root 40 hours ago. */
	@Before
	public void writeRepository() throws Exception {
		storage = new File(temp.getRoot(), "ws");
		// Only the path is set here; publishesTheRetrievedRevisionInTheBuildData expects the
		// binary at this path plus /bin/accurev.
		capabilities.put("accurev.path", new File("stubs/accurev").getAbsolutePath());
		// Root includes the whole tree and Dev excludes /./docs; that exclude is what keeps
		// transaction 8 out of the collected changes.
		depot.append("<stream name='Root'/><stream name='Int' basis='Root'/><stream name='Dev' basis='Int'/>")
				.append("<workspace name='Dev_ws' stream='Dev' storage='" + storage + "'/>")
				.append("<rule stream='Root' kind='incl' location='/./'/><rule stream='Dev' kind='excl' location='/./docs'/>");
		// Ids rise as times move closer to now (100 hours ago down to 10), so id order and time
		// order agree.
		transaction(1, 100, "mkstream", "admin", "Root", "");
		transaction(2, 99, "mkstream", "admin", "Int", "");
		transaction(3, 98, "mkstream", "admin", "Dev", "");
		// mkws is not in VersionsDifferenceFilter's TRANSACTION_TYPES, so that filter never finds
		// this transaction relevant.
		transaction(4, 97, "mkws", "anna", "Dev_ws", "");
		// Both files get version 1 in Root, because versionOf counts per stream and eid.
		transaction(5, 90, "promote", "anna", "Root", "Initial", "/./src/Main.java=1", "/./docs/Guide.txt=2");
		transaction(6, 80, "promote", "ben", "Int", "Util in int", "/./src/Util.java=3");
		transaction(7, 70, "promote", "anna", "Dev", "Main in dev", "/./src/Main.java=1");
		transaction(8, 60, "promote", "ben", "Dev", "Guide in dev", "/./docs/Guide.txt=2");
		transaction(9, 50, "promote", "carl", "Dev", "Lib in dev", "/./lib/Lib.java=4");
		// Written directly because the helper cannot write a basis attribute; with no child nodes,
		// VersionsDifferenceFilter.isRelevant takes its no-children branch and keeps it.
		depot.append("<transaction id='10' type='chstream' time='" + ago(40) + "' user='admin' stream='Dev' basis='Root'/>");
		// Lands after Dev left Int, so workspace mode must not report it.
		transaction(11, 30, "promote", "ben", "Int", "Util v2", "/./src/Util.java=3");
		transaction(12, 25, "promote", "anna", "Root", "Tools", "/./tools/Build.txt=6");
		transaction(13, 20, "promote", "anna", "Root", "Root change", "/./src/Root.java=5");
		// Ten hours ago, after the spec(15) revision used when retrieving the workspace.
		transaction(14, 10, "keep", "anna", "Dev_ws", "ws keep", "/./src/Main.java=1");
		save();
	}

	// --- one test a job ---

	@Test
	public void validateChecksTheSettingsAgainstTheServer() throws Exception {
		// An empty error map prints as "{}".
		assertEquals("{}", newRepository().validate(configuration("stream", "Dev")).getErrors().toString());
		// A blank name fails like a missing one, reported under the stream key.
		assertEquals(KEY + "stream", singleError(configuration("stream", " ")));
		// "branch" is not a mode, so the error is under the mode key.
		assertEquals(KEY + "mode", singleError(configuration("branch", "Dev")));
		assertEquals(KEY + "stream", singleError(configuration("stream", "Nowhere")));
		// Dev exists but is a stream, not a workspace.
		assertEquals(KEY + "workspace", singleError(configuration("workspace", "Dev")));
		assertEquals("{}", newRepository().validate(configuration("workspace", "Dev_ws")).getErrors().toString());
		BuildConfiguration noOptions = configuration("stream", "Dev");
		noOptions.clearProperty(KEY + "advanced.development");
		assertEquals("{}", newRepository().validate(noOptions).getErrors().toString());
		// Without the repository file the client cannot answer, and that error is keyed by its
		// message text.
		new File(System.getenv("ACCUREV_STUB_REPOSITORY")).delete();
		assertEquals("Error connecting to AccuRev server ", singleError(configuration("stream", "Dev")));
	}

	@Test
	public void settingsSurviveSavingAndLoading() throws Exception {
		BuildConfiguration config = configuration("stream", "Dev");
		config.setProperty(KEY + "advanced.populateOnlySubDirectory", "true");
		config.setProperty(KEY + "advanced.populateSubDirectoryPath", "src, lib");
		AccuRevRepository saved = repository(config);
		AccuRevRepository loaded = new AccuRevRepository();
		loaded.populateFromConfig(saved.toConfiguration());
		// Reloading from toConfiguration must give an equal repository, including the untrimmed
		// "src, lib" path.
		assertEquals(saved, loaded);
		assertEquals("src, lib", loaded.getPopulateSubDirectoryPath());
		assertFalse(saved.isRepositoryDifferent(loaded));
		assertTrue(saved.isRepositoryDifferent(repository(configuration("stream", "Int"))));
	}

	@Test
	public void collectsTheStreamsOwnChangesSinceThePreviousRevision() throws Exception {
		BuildConfiguration config = configuration("stream", "Dev");
		config.setProperty(KEY + "comment.transaction", "true");
		config.setProperty(KEY + "comment.streamChange", "true");
		// spec(65) is 65 hours ago, between transactions 7 and 8.
		List<Commit> commits = repository(config).collectChangesSinceLastBuild("PLAN", spec(65)).getChanges();
		// 7 is the previous revision itself, 8 lies under the excluded /./docs
		assertEquals(2, commits.size());
		// The chstream comes first, so newer transactions come first in the list.
		assertTrue(commits.get(0).getComment().contains("# transaction id: 10\n# parent change:  Int => Root\n"));
		Commit lib = commits.get(1);
		assertEquals("carl", lib.getAuthor().getName());
		// Commit dates are milliseconds, hence the factor of 1000 on the epoch seconds.
		assertEquals(ago(50) * 1000, lib.getDate().getTime());
		assertEquals("\n# transaction id: 9\nLib in dev", lib.getComment());
		// Lib.java's eid 4 has its first version in Dev, hence Dev/1.
		assertEquals("[/./lib/Lib.java Dev/1]", files(lib));
	}

	@Test
	public void collectsTheChangesFlowingIntoTheStreamInADetectionPeriod() throws Exception {
		StringBuilder generated = new StringBuilder();
		// 52 paths joined by commas with no leading comma, then split back into the varargs.
		for (int i = 0; i < 52; i++)
			generated.append(i == 0 ? "" : ",").append("/./src/gen/G" + i + ".java=" + (100 + i));
		transaction(15, 5, "promote", "dora", "Root", "Generated", generated.toString().split(","));
		save();
		BuildConfiguration config = configuration("stream", "Dev");
		config.setProperty(KEY + "comment.transaction", "true");
		config.setProperty(KEY + "advanced.populateOnlySubDirectory", "true");
		config.setProperty(KEY + "advanced.populateSubDirectoryPath", "src");
		config.setProperty(KEY + "advanced.streamHierarchyDetection", "true");
		config.setProperty(KEY + "advanced.streamHierarchyDetectionFrequency", "1");
		// The last detection is 7200 seconds back, older than a frequency of 1, so this poll must
		// run hierarchy detection.
		plan.getBuildDefinition().getCustomConfiguration().put(KEY + "runtime.lastSlowDetection", String.valueOf((NOW - 7200) * 1000));
		// spec(45) falls between transaction 9 at 50 hours and transaction 10 at 40.
		List<Commit> commits = repository(config).collectChangesSinceLastBuild("PLAN", spec(45)).getChanges();
		// flowing in since transaction 9: Util.java gone, Root.java and 52 generated files new;
		// tools/Build.txt is outside the subdirectory list
		Commit other = commits.get(commits.size() - 1);
		assertEquals("Other Changes", other.getAuthor().getName());
		// Of the 54 files flowing in, 50 are expected in detailed commits and the remaining 4 in
		// the catch-all commit.
		assertEquals(54 - 50, other.getFiles().size());
		int detailed = 0;
		for (Commit commit : commits) {
			assertFalse(files(commit).contains("tools"));
			// Sums file counts over every commit except the catch-all, while the loop also checks
			// no path names tools.
			detailed += commit == other ? 0 : commit.getFiles().size();
		}
		assertTrue(detailed >= 49);
	}

	@Test
	public void workspaceModeWalksUpTheHierarchyThroughStreamChanges() throws Exception {
		// spec(95) falls between Dev_ws's creation at 97 hours and the first promote at 90.
		List<Commit> commits = repository(configuration("workspace", "Dev_ws")).collectChangesSinceLastBuild("PLAN", spec(95)).getChanges();
		List<String> comments = new ArrayList<String>();
		for (Commit commit : commits)
			comments.add(commit.getComment().trim());
		// Dev had Int as basis until 40 hours ago, then Root: Int's later "Util v2" never reached it
		assertEquals("[ws keep, , Lib in dev, Main in dev, Root change, Tools, Util in int, Initial]", comments.toString());
	}

	@Test
	public void retrievesWhatTheStreamShowsIntoTheBuildFolder() throws Exception {
		File build = temp.newFolder("build");
		repository(configuration("stream", "Dev")).retrieveSourceCode(new BuildContext(), null, build);
		// Every file Dev shows, including docs, which the Dev exclude rule keeps only out of
		// collected changes.
		assertEquals("[docs/Guide.txt, lib/Lib.java, src/Main.java, src/Root.java, tools/Build.txt]", listed(build));
		// File text comes from the element text written in the repository file: transaction 7's
		// Dev/1 version.
		assertEquals("Dev/1 of /./src/Main.java", read(new File(build, "src/Main.java")));

		BuildConfiguration config = configuration("stream", "Dev");
		config.setProperty(KEY + "advanced.populateOnlySubDirectory", "true");
		config.setProperty(KEY + "advanced.populateSubDirectoryPath", "src, lib");
		File some = temp.newFolder("some");
		repository(config).retrieveSourceCode(new BuildContext(), null, some);
		// Only entries under src and lib remain: docs and tools are dropped.
		assertEquals("[lib/Lib.java, src/Main.java, src/Root.java]", listed(some));
	}

	@Test
	public void retrievesTheWorkspaceAsOfTheRevisionAndLinksIt() throws Exception {
		// stale.txt is absent from the listing below, so retrieving must clear what earlier builds
		// left in storage.
		FileUtils.writeStringToFile(new File(storage, "stale.txt"), "from an earlier build", StandardCharsets.UTF_8);
		File build = temp.newFolder("build");
		// an earlier build's link to storage that is gone
		Files.createSymbolicLink(new File(build, "ws-link").toPath(), new File(temp.getRoot(), "gone").toPath());
		BuildConfiguration config = configuration("workspace", "Dev_ws");
		config.setProperty(KEY + "symlink", "ws-link");
		String revision = repository(config).retrieveSourceCode(new BuildContext(), spec(15), build);
		// The requested revision comes back unchanged.
		assertEquals(spec(15), revision);
		assertEquals("[docs/Guide.txt, lib/Lib.java, src/Main.java, src/Root.java, tools/Build.txt]", listed(storage));
		// the workspace's own keep came after the revision
		assertEquals("Dev/1 of /./src/Main.java", read(new File(storage, "src/Main.java")));
		// The link now points at the workspace storage.
		assertEquals(storage.toPath(), Files.readSymbolicLink(new File(build, "ws-link").toPath()));
	}

	@Test
	public void publishesTheRetrievedRevisionInTheBuildData() throws Exception {
		AccuRevRepository repository = repository(configuration("stream", "Dev"));
		File build = temp.newFolder("build");
		// The retrieval revision "42" comes back from the retrieval and is compared with the
		// published data below.
		String revision = repository.retrieveSourceCode(new BuildContext(), "42", build);
		BuildContext next = new BuildContext();
		// A fresh context is used, so the data below can only come from what the repository kept
		// from the retrieval.
		repository.preRetrieveSourceCode(next, build);
		Map<String, String> data = next.getBuildResult().getCustomBuildData();
		assertEquals("Dev", data.get("repository.accurev.config.name"));
		assertEquals("stream", data.get("repository.accurev.config.type"));
		assertEquals("stream", data.get("repository.accurev.config.mode"));
		assertEquals(capabilities.get("accurev.path") + "/bin/accurev", data.get("repository.accurev.path.binary"));
		// revision.sources holds what retrieveSourceCode returned, while the other two revision
		// entries hold the requested "42".
		assertEquals(revision, data.get("repository.accurev.revision.sources"));
		assertEquals("42", data.get("repository.accurev.revision.changes"));
		assertEquals("42", data.get("repository.accurev.revision"));
	}

	@Test
	public void aFailedLoginStopsTheCollection() throws Exception {
		// Points accurev.binary at a file that does not exist, so login fails.
		capabilities.put("accurev.binary", new File(temp.getRoot(), "missing/accurev").getPath());
		try {
			repository(configuration("stream", "Dev")).collectChangesSinceLastBuild("PLAN", spec(65));
			fail("no login, no changes");
		}
		catch (RepositoryException e) {
			// The failed login surfaces as a RepositoryException with this message.
			assertEquals("Error logging into AccuRev repository", e.getMessage());
		}
	}

	// --- the rules the jobs rest on ---

	@Test
	public void anInterruptedLoginKeepsThePasswordOutOfTheError() {
		AccuRevClient accurev = new AccuRevClientImplFactory().create(capabilities.get("accurev.path") + "/bin/accurev", false, false);
		// Setting the interrupt flag before login makes the call fail with an AccuRevException.
		Thread.currentThread().interrupt();
		try {
			accurev.login("anna", "secret");
			fail("interrupted");
		}
		catch (AccuRevException e) {
			assertFalse(e.getMessage(), e.getMessage().contains("secret"));
		}
		finally {
			// Clears the interrupt flag so it does not leak into later tests on this thread.
			Thread.interrupted();
			accurev.cleanup();
		}
	}

	@Test
	public void developmentOptionsOverrideTheRevisions() throws Exception {
		BuildConfiguration config = configuration("stream", "Dev");
		// Options are separated by ";", with or without a following space, and value options use
		// "=".
		config.setProperty(KEY + "advanced.development", "verbose.output; changes.revision.previous=" + spec(65) + ";changes.revision.current=10");
		AccuRevRepository repository = repository(config);
		assertTrue(repository.hasDevelopmentOption("verbose.output"));
		// The override wins over the spec(95) argument.
		assertEquals(spec(65), repository.getPreviousRevision(spec(95)));
		assertEquals("10", repository.getLatestRevision());
		// from transaction 7 on, whatever previous revision Bamboo gave: Dev's 9 and 10
		BuildRepositoryChanges changes = repository.collectChangesSinceLastBuild("PLAN", spec(95));
		assertEquals("10", changes.getVcsRevisionKey());
		assertEquals(2, changes.getChanges().size());
	}

	@Test
	public void hierarchyDetectionRunsOncePerPeriod() throws Exception {
		BuildConfiguration config = configuration("stream", "Dev");
		config.setProperty(KEY + "advanced.streamHierarchyDetection", "true");
		config.setProperty(KEY + "advanced.streamHierarchyDetectionFrequency", "2");
		AccuRevRepository repository = repository(config);
		Map<String, String> custom = plan.getBuildDefinition().getCustomConfiguration();
		// With no runtime.lastSlowDetection yet, the first call stores the time and answers false.
		assertFalse("a plan's first poll only records the time", repository.isTimeToLookThroughStreamHierarchy("PLAN"));
		assertFalse(repository.isTimeToLookThroughStreamHierarchy("PLAN"));
		// Three hours back, past the frequency of 2, so the next call is due.
		custom.put(KEY + "runtime.lastSlowDetection", String.valueOf((NOW - 3 * 3600) * 1000));
		assertTrue(repository.isTimeToLookThroughStreamHierarchy("PLAN"));
		// A due call stores the current time in milliseconds, which makes the following call not
		// due.
		assertTrue(Long.parseLong(custom.get(KEY + "runtime.lastSlowDetection")) >= NOW * 1000);
		assertFalse(repository.isTimeToLookThroughStreamHierarchy("PLAN"));
	}

	@Test
	public void aFileJoinsTheCommitOfItsOwnTransactionOnly() {
		AccuRevRepository repository = new AccuRevRepository();
		List<Commit> changes = new ArrayList<Commit>();
		// Two files carry transaction 12 and one carries transaction 1.
		for (String[] file : new String[][] {{"12", "/./a"}, {"1", "/./b"}, {"12", "/./c"}}) {
			CommitFileImpl commitFile = new CommitFileImpl("X/" + file[0], file[1]);
			repository.addFileToChanges(commitFile, changes, file[0], commit("# transaction id: " + file[0] + "\n", commitFile));
		}
		// Both transaction-12 files end up in one commit, so there are two commits.
		assertEquals(2, changes.size());
		assertEquals("[/./a X/12, /./c X/12]", files(changes.get(0)));
	}

	@Test
	public void filterWeighsIncludeAndExcludeRulesAndSubdirectories() throws Exception {
		VersionsDifferenceFilter filter = new VersionsDifferenceFilter(null);
		filter.computeRules(AccuRevUtils.createXmlDocument("<r><element kind='incl' location='/./'/><element kind='incl' location='/./src/core'/>"
				+ "<element kind='incl' location='/./tools'/><element kind='excl' location='/./src'/><element kind='excl' location='/./src/core/tmp'/></r>"));
		// Include "/./" matches; exclude "/./src" matches, but include "/./src/core" is in the
		// path and contains "/./src", so it wins.
		assertTrue(filter.isRelevant(transaction("/./src/core/A.java")));
		// Exclude "/./src" matches and no include rule both matches this path and contains
		// "/./src", so the version is skipped.
		assertFalse(filter.isRelevant(transaction("/./src/B.java")));
		// "/./src/core/tmp" also matches, and no include rule contains it, so whichever exclude is
		// checked first, the result is not included.
		assertFalse(filter.isRelevant(transaction("/./src/core/tmp/C.java")));
		assertTrue(filter.isRelevant(transaction("/./tools/D.java")));

		VersionsDifferenceFilter subdirectories = new VersionsDifferenceFilter("src, lib");
		// Without computeRules the rule sets stay null, so only the sub-directory check applies:
		// "/./lib" is in the path.
		assertTrue(subdirectories.isRelevant(transaction("/./lib/D.java")));
		assertFalse(subdirectories.isRelevant(transaction("/./docs/E.txt")));
		Map<String, CommitFileImpl> changes = new HashMap<String, CommitFileImpl>();
		changes.put("1", new CommitFileImpl("X/1", "/./src/F.java"));
		changes.put("2", new CommitFileImpl("X/1", "/./docs/G.txt"));
		// Names are matched without the root prefix: "/./src/F.java" contains "src", and
		// "/./docs/G.txt" contains neither token, so key 2 is removed.
		subdirectories.filterNonRelevant(changes);
		assertEquals("[1]", changes.keySet().toString());
	}

	@Test
	public void changesIntoAStreamTakeTheVersionOfTheSideThatHasTheElement() throws Exception {
		// Results are keyed by eid.
		Map<String, CommitFileImpl> changes = AccuRevUtils.parseChangesIntoStream(AccuRevUtils.createXmlDocument("<r>"
				+ "<Change><Stream2 Name='/./new' eid='1' Version='S/1'/></Change>"
				+ "<Change><Stream1 Name='/./gone' eid='2' Version='S/4'/></Change>"
				+ "<Change><Stream1 Name='/./both' eid='3' Version='S/1'/><Stream2 Name='/./both' eid='3' Version='S/2'/></Change></r>"));
		assertEquals("/./new S/1", changes.get("1").getName() + " " + changes.get("1").getRevision());
		assertEquals("/./gone S/4", changes.get("2").getName() + " " + changes.get("2").getRevision());
		// When both sides have the element, Stream2's version is taken.
		assertEquals("S/2", changes.get("3").getRevision());
	}

	// --- helpers: the host's part ---

	private AccuRevRepository newRepository() {
		AccuRevRepository repository = new AccuRevRepository();
		// Each lookup returns a Capability reading the map at that moment, or null for an absent
		// key.
		repository.setCapabilityContext(() -> key -> capabilities.containsKey(key) ? (Capability) () -> capabilities.get(key) : null);
		repository.setPlanManager(new PlanManager() {
			public Plan getPlanByKey(String planKey) {
				return planKey.equals(plan.getKey()) ? plan : null;
			}

			// Does nothing, so the repository's writes to plan's custom configuration are seen
			// only through the shared plan object.
			public void savePlan(Plan saved) {
			}
		});
		return repository;
	}

	private AccuRevRepository repository(BuildConfiguration config) {
		AccuRevRepository repository = newRepository();
		// The config must be complete, which configuration ensures.
		repository.populateFromConfig(config);
		return repository;
	}

	private String singleError(BuildConfiguration config) {
		ErrorCollection errors = newRepository().validate(config);
		// On failure the message lists every error.
		assertEquals(errors.getErrors().toString(), 1, errors.getTotalErrors());
		// Returns the key of the only error.
		return errors.getErrors().keySet().iterator().next();
	}

	/** The settings as the plan's form sends them. */
	private static BuildConfiguration configuration(String mode, String name) {
		BuildConfiguration config = new BuildConfiguration();
		config.setProperty(KEY + "mode", mode);
		config.setProperty(KEY + "stream", mode.equals("workspace") ? "" : name);
		config.setProperty(KEY + "workspace", mode.equals("workspace") ? name : "");
		config.setProperty(KEY + "symlink", "");
		config.setProperty(KEY + "advanced.development", "");
		config.setProperty(KEY + "advanced.populateSubDirectoryPath", "");
		config.setProperty(KEY + "advanced.streamHierarchyDetectionFrequency", "");
		for (String flag : new String[] {"disableUpdate", "comment.changeType", "comment.dateTime", "comment.stream", "comment.streamChange",
				"comment.transaction", "advanced.populateOnlySubDirectory", "advanced.streamHierarchyDetection"})
			config.setProperty(KEY + flag, "false");
		return config;
	}

	// --- helpers: the repository file ---

	/** Elements are "path=eid"; each file's text names its version. */
	private void transaction(int id, int hoursAgo, String type, String user, String stream, String comment, String... elements) {
		// Times are written as epoch seconds from ago.
		depot.append("<transaction id='" + id + "' type='" + type + "' time='" + ago(hoursAgo) + "' user='" + user + "' stream='" + stream + "'>");
		// The comment element is left out when the comment is empty.
		depot.append(comment.isEmpty() ? "" : "<comment>" + comment + "</comment>");
		for (String element : elements) {
			String[] pathAndEid = element.split("=");
			// Each element's text is "stream/version of path", which is what retrieved files
			// contain.
			depot.append("<element path='" + pathAndEid[0] + "' eid='" + pathAndEid[1] + "'>" + stream + "/" + versionOf(stream, pathAndEid[1]) + " of " + pathAndEid[0] + "</element>");
		}
		depot.append("</transaction>");
	}

	/**
	 * Version counters keyed by stream name followed by eid.
	 */
	private final Map<String, Integer> versions = new HashMap<String, Integer>();

	private int versionOf(String stream, String eid) {
		Integer n = versions.get(stream + eid);
		// The first version of an eid in a stream is 1, and later ones count up.
		versions.put(stream + eid, n == null ? 1 : n + 1);
		return versions.get(stream + eid);
	}

	/**
	 * Overwrites the whole file with every transaction so far.
	 */
	private void save() throws Exception {
		FileUtils.writeStringToFile(new File(System.getenv("ACCUREV_STUB_REPOSITORY")),
				"<repository server='test' principal='tester' replica='true'><depot name='Depot'>" + depot + "</depot></repository>", StandardCharsets.UTF_8);
	}

	private static long ago(int hours) {
		// The long literal keeps the product out of int arithmetic; ago(40) is NOW minus 144000.
		return NOW - hours * 3600L;
	}

	private static String spec(int hoursAgo) {
		// getTimeSpec takes an int, as in VersionsDifferenceFilter, hence the cast.
		return AccuRevUtils.getTimeSpec((int) ago(hoursAgo));
	}

	// --- helpers: reading results ---

	private static CommitImpl commit(String comment, CommitFileImpl file) {
		CommitImpl commit = new CommitImpl();
		commit.setComment(comment);
		commit.addFile(file);
		return commit;
	}

	private static String files(Commit commit) {
		// Entries are "name revision" in the commit's file order.
		List<String> files = new ArrayList<String>();
		for (CommitFileImpl file : commit.getFiles())
			files.add(file.getName() + " " + file.getRevision());
		return files.toString();
	}

	private static String listed(File folder) {
		// Lists files recursively; folders themselves are not listed.
		Collection<File> files = FileUtils.listFiles(folder, null, true);
		// Sorting makes the expected listings independent of file system order.
		TreeSet<String> names = new TreeSet<String>();
		for (File file : files)
			names.add(folder.toPath().relativize(file.toPath()).toString());
		return names.toString();
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	private static org.w3c.dom.Node transaction(String path) throws Exception {
		// The transaction has exactly one version child and no whitespace nodes, so isRelevant's
		// loop sees just that element; time 1 keeps Integer.parseInt happy.
		return AccuRevUtils.createXmlDocument("<transaction type='promote' time='1'><version path='" + path + "'/></transaction>").getDocumentElement();
	}
}
