// Plays Bamboo's part, as far as the AccuRev plugin needs it: loads AccuRevRepository and calls it in
// Bamboo's order through the stand-in host API (stubs/bamboo). Compiled by the build, left out of the
// plugin jar. Arguments: a plan file, a build folder and, optionally, the previous build's revision.

import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.commit.CommitFileImpl;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.repository.RepositoryException;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.BuildRepositoryChanges;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;
import com.fenrinex.bamboo.plugins.repository.accurev.AccuRevRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Runs AccuRevRepository through the host's call order and prints each result: it reads a
 * properties plan file, sets up agent capabilities and a plan manager, validates and loads the
 * repository settings, collects changes since the given previous revision, and then retrieves the
 * sources into the build folder. Settings must pass validate before populateFromConfig runs, and
 * the revision key from the collected changes is the one passed to retrieveSourceCode. The exit
 * code is 2 for bad usage and 1 for validation errors or a RepositoryException.
 */
public class BambooHost {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: BambooHost <plan.properties> <build folder> [previous revision]");
			System.exit(2);
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		Properties planFile = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			planFile.load(in);
		}
		File buildFolder = new File(args[1]).getAbsoluteFile();
		buildFolder.mkdirs();
		// Every argument after the build folder is joined with single spaces, so the arguments
		// "12" and "x" give "12 x". With none, null is passed as the previous revision.
		String previous = args.length > 2 ? String.join(" ", Arrays.asList(args).subList(2, args.length)) : null;

		// 1. The plugin and what Bamboo injects: the agent's capabilities and the plan manager.
		AccuRevRepository repository = new AccuRevRepository();
		Map<String, String> capabilities = new HashMap<String, String>();
		// Only these two keys become capabilities, and each is turned into an absolute path
		// against the current directory.
		for (String key : new String[] {"accurev.path", "accurev.binary"})
			if (planFile.containsKey(key))
				capabilities.put(key, new File(planFile.getProperty(key)).getAbsolutePath());
		// An unknown key gives null rather than a capability.
		repository.setCapabilityContext(() -> key -> capabilities.containsKey(key) ? (Capability) () -> capabilities.get(key) : null);
		String planKey = planFile.getProperty("plan.key");
		Plan plan = new Plan(planKey);
		BuildConfiguration config = new BuildConfiguration();
		// Every "custom." key goes to the plan's custom configuration. A key such as
		// "custom.repository.accurev.stream" also goes to the build configuration.
		for (String key : planFile.stringPropertyNames()) {
			if (key.startsWith("custom."))
				plan.getBuildDefinition().getCustomConfiguration().put(key, planFile.getProperty(key));
			if (key.startsWith("custom.repository.accurev."))
				config.setProperty(key, planFile.getProperty(key));
		}
		repository.setPlanManager(new PlanManager() {
			public Plan getPlanByKey(String key) {
				// Only the plan file's own key resolves; any other key gives null.
				return key.equals(planKey) ? plan : null;
			}

			// Saved plans are discarded, so changes the plugin saves are not kept between runs.
			public void savePlan(Plan saved) {
			}
		});

		// 2. and 3. The plan's repository settings.
		ErrorCollection errors = repository.validate(config);
		for (Map.Entry<String, String> error : errors.getErrors().entrySet())
			System.out.println("Error: " + error.getKey() + ": " + error.getValue());
		// All errors are printed before exiting, and populateFromConfig is never reached.
		if (errors.getTotalErrors() > 0)
			System.exit(1);
		repository.populateFromConfig(config);

		try {
			// 4. The changes since the previous build.
			BuildRepositoryChanges changes = repository.collectChangesSinceLastBuild(planKey, previous);
			System.out.println("Revision: " + changes.getVcsRevisionKey());
			for (Commit commit : changes.getChanges()) {
				// The lookahead indents each non-empty comment line by four spaces and leaves
				// blank lines as they are.
				System.out.println("Commit by " + commit.getAuthor().getName() + " at " + commit.getDate() + ":" + commit.getComment().replaceAll("(?m)^(?=.)", "    "));
				for (CommitFileImpl file : commit.getFiles())
					System.out.println("    file " + file.getName() + " " + file.getRevision());
			}

			// 5. The sources for the build.
			BuildContext buildContext = new BuildContext();
			// The pre, retrieve and post steps run in this order on the same build context.
			repository.preRetrieveSourceCode(buildContext, buildFolder);
			String revision = repository.retrieveSourceCode(buildContext, changes.getVcsRevisionKey(), buildFolder);
			repository.postRetrieveSourceCode(buildContext, buildFolder);
			System.out.println("Retrieved revision: " + revision);
			// Copying into a TreeMap sorts the build data by key, so the output order is stable.
			for (Map.Entry<String, String> data : new TreeMap<String, String>(buildContext.getBuildResult().getCustomBuildData()).entrySet())
				System.out.println("Build data " + data.getKey() + " = " + data.getValue());
			// In workspace mode the files are listed from the workspace location instead of the
			// build folder.
			File sources = "workspace".equals(repository.getOptionMode()) ? new File(repository.getWorkspaceLocation()) : buildFolder;
			for (File file : FileUtils.listFiles(sources, null, true))
				System.out.println("Source " + file.getPath());
		}
		catch (RepositoryException e) {
			// The cause's message is added in parentheses only when a cause is present.
			System.out.println("Repository error: " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause().getMessage() + ")"));
			System.exit(1);
		}
	}
}
