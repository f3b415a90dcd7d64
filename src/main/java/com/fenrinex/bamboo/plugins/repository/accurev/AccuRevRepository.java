package com.fenrinex.bamboo.plugins.repository.accurev;

import com.atlassian.bamboo.author.ChangeAuthor;
import com.atlassian.bamboo.commit.Commit;
import com.atlassian.bamboo.commit.CommitFileImpl;
import com.atlassian.bamboo.commit.CommitImpl;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.plan.PlanManager;
import com.atlassian.bamboo.repository.AbstractRepository;
import com.atlassian.bamboo.repository.Repository;
import com.atlassian.bamboo.repository.RepositoryException;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.BuildRepositoryChanges;
import com.atlassian.bamboo.v2.build.BuildRepositoryChangesImpl;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;
import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;
import com.atlassian.bamboo.v2.build.repository.CustomSourceDirectoryAwareRepository;
import com.atlassian.bamboo.v2.build.repository.RepositoryEventAware;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * AccuRev repository integration.
 */

public class AccuRevRepository extends AbstractRepository implements CustomSourceDirectoryAwareRepository, RepositoryEventAware
{
	private final static Logger log = Logger.getLogger (AccuRevRepository.class);
	/**
	 * Timing laps are logged under the perf4j StopWatch category, separately from this class's
	 * log.
	 */
	private final static Logger timesLog = Logger.getLogger(StopWatch.class);

	// Keys used in Build Plan and Build Definition to store repository configuration. Avoid changing those keys.

	private static final String ACCUREV_PREFIX            = "custom.repository.accurev.";

	private static final String STREAM                    = "stream",
	ACCUREV_STREAM                                        = ACCUREV_PREFIX + STREAM,
	ACCUREV_WORKSPACE                                     = ACCUREV_PREFIX + "workspace";

	private static final String ACCUREV_MODE              = ACCUREV_PREFIX + "mode",
	ACCUREV_DISABLEUPDATE                                 = ACCUREV_PREFIX + "disableUpdate",
	ACCUREV_SYMLINK                                       = ACCUREV_PREFIX + "symlink";

	private static final String ACCUREV_COMMENT_CHANGE    = ACCUREV_PREFIX + "comment.changeType",
	ACCUREV_COMMENT_DATETIME                              = ACCUREV_PREFIX + "comment.dateTime",
	ACCUREV_COMMENT_STREAM                                = ACCUREV_PREFIX + "comment.stream",
	ACCUREV_COMMENT_CHSTREAM                              = ACCUREV_PREFIX + "comment.streamChange",
	ACCUREV_COMMENT_TRANSACTION                           = ACCUREV_PREFIX + "comment.transaction";

	private static final String ACCUREV_ADVANCED_DEVELOPMENT = ACCUREV_PREFIX + "advanced.development",
        ACCUREV_POP_SUB_DIR = ACCUREV_PREFIX + "advanced.populateOnlySubDirectory",
        ACCUREV_POP_SUB_DIR_PATH = ACCUREV_PREFIX + "advanced.populateSubDirectoryPath",
        ACCUREV_STREAMS_HIERARCHY_DETECTION = ACCUREV_PREFIX + "advanced.streamHierarchyDetection",
        ACCUREV_STREAMS_HIERARCHY_DETECTION_FREQUENCY = ACCUREV_PREFIX + "advanced.streamHierarchyDetectionFrequency",
        ACCUREV_LAST_SLOW_DETECTION_KEY = ACCUREV_PREFIX + "runtime.lastSlowDetection";

	// Keys used in agent capabilities. Avoid changing those keys.

	private static final String ACCUREV_CAPABILITY_PATH   = "accurev.path",
	ACCUREV_CAPABILITY_BINARY                             = "accurev.binary";

	// Keys used to transfer build related data from BuildContext to appropriate tasks. Avoid changing those keys.

	private static final String ACCUREV_VARIABLE_PREFIX         = "repository.accurev.";
	private static final String ACCUREV_VARIABLE_CONFIG         = ACCUREV_VARIABLE_PREFIX + "config.";
	private static final String ACCUREV_VARIABLE_CONFIG_NAME    = ACCUREV_VARIABLE_CONFIG + "name",
	ACCUREV_VARIABLE_CONFIG_TYPE                                = ACCUREV_VARIABLE_CONFIG + "type",
	ACCUREV_VARIABLE_CONFIG_MODE                                = ACCUREV_VARIABLE_CONFIG + "mode",
	ACCUREV_VARIABLE_CONFIG_WORKSPACE                           = ACCUREV_VARIABLE_CONFIG + "workspace";

	private static final String ACCUREV_VARIABLE_PATH           = ACCUREV_VARIABLE_PREFIX + "path.";
	private static final String ACCUREV_VARIABLE_PATH_BASE      = ACCUREV_VARIABLE_PATH + "base",
	ACCUREV_VARIABLE_PATH_BINARY                                = ACCUREV_VARIABLE_PATH + "binary";

	private static final String ACCUREV_VARIABLE_DEBUG          = ACCUREV_VARIABLE_PREFIX + "debug";

	/**
	 * ACCUREV_VARIABLE_REVISION sits directly under the repository prefix, not under "revision."
	 * like the two keys before it.
	 */
	private static final String ACCUREV_VARIABLE_REVISION_PREFIX = ACCUREV_VARIABLE_PREFIX + "revision.",
	ACCUREV_VARIABLE_SOURCES                                    = ACCUREV_VARIABLE_REVISION_PREFIX + "sources",
	ACCUREV_VARIABLE_CHANGES                                    = ACCUREV_VARIABLE_REVISION_PREFIX + "changes",
	ACCUREV_VARIABLE_REVISION                                   = "repository.accurev.revision";

	private static final String DEVELOPMENT_OPTION_SEPARATOR    = ";";
	private static final String DEVELOPMENT_PARAMETER_SEPARATOR = "=";

	private static final String DEBUG_VERBOSE_OUTPUT            = "verbose.output",
	DEBUG_VERBOSE_LOGIN                                         = "verbose.login",
	DEBUG_CHANGES_REV_PREVIOUS                                  = "changes.revision.previous",
	DEBUG_CHANGES_REV_CURRENT                                   = "changes.revision.current";

	private String basePath = "";
	private String binaryPath = "";

	private String mode = "";
	private String stream = "";
	private String workspace = "";

	private String symlink = "";
	private boolean disableUpdate, commentChange, commentDateTime, commentStream, commentTransaction, commentStreamChange;

	private String debugOptions;

	private String changesRevision = "";
	private String sourcesRevision = "";
	/**
	 * Set on each retrieveSourceCode call and published by preRetrieveSourceCode. It may be null.
	 */
	private String vcsRevisionKey = "";
	private String configurationType = "";

	private transient CapabilityContext capabilityContext;
	private AccuRevClientFactory accurevClientFactory;

    private boolean populateSubDirectoryOnly = false;
    private String populateSubDirectoryPath;
    private transient PlanManager planManager;

    private boolean streamHierarchyDetectionEnabled = false;
    private String streamHierarchyDetectionFrequency;

    public void setPlanManager(final PlanManager planManager) {
        this.planManager = planManager;
    }

    public void setCapabilityContext(final CapabilityContext capabilityContext) {
        this.capabilityContext = capabilityContext;
    }

    public String getPopulateSubDirectoryPath() {
        return populateSubDirectoryPath;
    }

    public void setPopulateSubDirectoryPath(final String populateSubDirectoryPath) {
        this.populateSubDirectoryPath = populateSubDirectoryPath;
    }

    public boolean isPopulateSubDirectoryOnly() {
        return populateSubDirectoryOnly;
    }

    public void setPopulateSubDirectoryOnly(final boolean populateSubDirectoryOnly) {
        this.populateSubDirectoryOnly = populateSubDirectoryOnly;
    }

    public void setStreamHierarchyDetection(final boolean doesStreamHierarchyDetection) {
        streamHierarchyDetectionEnabled = doesStreamHierarchyDetection;
    }

    public void setStreamHierarchyDetectionFrequency(final String frequencyValue) {
        streamHierarchyDetectionFrequency = frequencyValue;
    }

    public String getStreamHierarchyDetectionFrequency() {
        return streamHierarchyDetectionFrequency;
    }

    public boolean isStreamHierarchyDetectionEnabled() {
        return streamHierarchyDetectionEnabled;
    }

    public void setAccuRevClientFactory(final AccuRevClientFactory accuRevClientFactory)
    {
        this.accurevClientFactory = accuRevClientFactory;
    }

    public AccuRevRepository()
    {
        super();
        // Default client factory; setAccuRevClientFactory can replace it.
        this.accurevClientFactory = new AccuRevClientImplFactory();
    }

	private void debug (@NotNull final String message)
    {
		// The verbose.output development option raises debug messages to info level.
		if (hasDevelopmentOption (DEBUG_VERBOSE_OUTPUT))
		{
			log.info (message);
		}
		else
		{
			log.debug (message);
		}
	}

	@NotNull
	public String getName ()
	{
		return "AccuRev";
	}

	public void prepareConfigObject (@NotNull final BuildConfiguration buildConfiguration)
	{
		debug ("prepareConfigObject( ... )");
	}

	@NotNull
	public String getHost ()
	{
		// Returns repository server host (appears in GUI) for monitoring purposes:
		// it's supposed to return the location of your code.

		return "host";
	}

	/**
	 * Compares configuration and the revisions recorded by the last retrieval; paths, symlink and
	 * debug options are not compared.
	 */
	@Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof AccuRevRepository))
        {
            return false;
        }

        final AccuRevRepository that = (AccuRevRepository) o;

        if (commentChange != that.commentChange)
        {
            return false;
        }
        if (commentDateTime != that.commentDateTime)
        {
            return false;
        }
        if (commentStream != that.commentStream)
        {
            return false;
        }
        if (commentStreamChange != that.commentStreamChange)
        {
            return false;
        }
        if (commentTransaction != that.commentTransaction)
        {
            return false;
        }
        if (disableUpdate != that.disableUpdate)
        {
            return false;
        }
        if (populateSubDirectoryOnly != that.populateSubDirectoryOnly)
        {
            return false;
        }
        if (!getChangesRevision().equals(that.getChangesRevision()))
        {
            return false;
        }
        if (!configurationType.equals(that.configurationType))
        {
            return false;
        }
        if (!mode.equals(that.mode))
        {
            return false;
        }
        if (populateSubDirectoryPath != null ?
                !populateSubDirectoryPath.equals(that.populateSubDirectoryPath) :
                that.populateSubDirectoryPath != null)
        {
            return false;
        }
        if (streamHierarchyDetectionEnabled != that.streamHierarchyDetectionEnabled)
        {
            return false;
        }
        if (streamHierarchyDetectionFrequency != null ?
                !streamHierarchyDetectionFrequency.equals(that.streamHierarchyDetectionFrequency) :
                that.streamHierarchyDetectionFrequency != null)
        {
            return false;
        }

        if (!sourcesRevision.equals(that.sourcesRevision))
        {
            return false;
        }
        if (stream != null ? !stream.equals(that.stream) : that.stream != null)
        {
            return false;
        }
        if (workspace != null ? !workspace.equals(that.workspace) : that.workspace != null)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int result = mode.hashCode();
        result = 31 * result + (stream != null ? stream.hashCode() : 0);
        result = 31 * result + (workspace != null ? workspace.hashCode() : 0);
        result = 31 * result + (disableUpdate ? 1 : 0);
        result = 31 * result + (commentChange ? 1 : 0);
        result = 31 * result + (commentDateTime ? 1 : 0);
        result = 31 * result + (commentStream ? 1 : 0);
        result = 31 * result + (commentTransaction ? 1 : 0);
        result = 31 * result + (commentStreamChange ? 1 : 0);
        result = 31 * result + getChangesRevision().hashCode();
        result = 31 * result + sourcesRevision.hashCode();
        result = 31 * result + configurationType.hashCode();
        result = 31 * result + (populateSubDirectoryOnly ? 1 : 0);
        result = 31 * result + (populateSubDirectoryPath != null ? populateSubDirectoryPath.hashCode() : 0);
        result = 31 * result + (streamHierarchyDetectionEnabled ? 1 : 0);
        result = 31 * result + (streamHierarchyDetectionFrequency != null ? streamHierarchyDetectionFrequency.hashCode() :
                0);
        return result;
    }

    /**
	 * Validates build settings (operation mode and stream/workspace) and confirms
	 * that selected stream/workspace exists (a step done in order to prevent
	 * wasting time on checking out and rebuilding build objects without any
	 * chance to complete successfully).
	 *
	 * @param buildConfiguration build configuration (used to obtain user's input)
	 * @return appropriate validation results requested by Bamboo
	 */
	@Override
	@NotNull
    public ErrorCollection validate(@NotNull final BuildConfiguration buildConfiguration)
    {
		// Keeps the stored options so the finally block can restore them. Meanwhile, validation
		// applies the options from the dialog being edited.
		final String debugOptions = getOptionDevelopment();

		// Set default options.

		setOptionsFromCapabilities();

        try
        {
            // For easier parameters retrieval set the options according to user's choice.

            setOptionAdvancedDevelopment(buildConfiguration.getString(ACCUREV_ADVANCED_DEVELOPMENT));

            debug("validate( ... )");

            final ErrorCollection errorCollection = super.validate(buildConfiguration);

            final String mode = buildConfiguration.getString(ACCUREV_MODE, STREAM);
            final String stream = buildConfiguration.getString(ACCUREV_STREAM);
            final String workspace = buildConfiguration.getString(ACCUREV_WORKSPACE);

            validateRepositoryConfig(errorCollection, mode, stream, workspace);

            // Perform extended repository validation with local AccuRev client.

            if (errorCollection.getTotalErrors() == 0)
            {
                String advancedOptions = buildConfiguration.getString(ACCUREV_ADVANCED_DEVELOPMENT);

                // Create local (temporary) AccuRev client instance using advanced parameters from this build configuration.
                final AccuRevClient accurev = this.accurevClientFactory.create(getBinaryName(),
                        hasDevelopmentOption(DEBUG_VERBOSE_OUTPUT, advancedOptions),
                        hasDevelopmentOption(DEBUG_VERBOSE_LOGIN, advancedOptions));

                try
                {
                    accurev.login();

                    validateConfigurationName(errorCollection, accurev, mode, stream, workspace);
                }
                catch (final AccuRevException e)
                {
                    // This error is added without a field key, so it does not point at a single
                    // input.
                    errorCollection.addError("Error connecting to AccuRev server ", e.getMessage()); //$NON-NLS-2$
                }
                finally
                {
                    accurev.cleanup();
                }
            }

            return errorCollection;
        }
        finally
        {
            // Restore user's settings.

            setOptionAdvancedDevelopment(debugOptions);
        }
    }
    
	/**
	* Validates build settings.
	
	* @param errorCollection Bamboo object used to store validation error messages
	* @param mode AccuRev integration mode
	* @param stream stream (workspace included) name to be validated
	* @param workspace reftree (dynamic workspace) name to be validated
	*/
	private void validateRepositoryConfig(@NotNull final ErrorCollection errorCollection, 
	@NotNull final String mode, @NotNull final String stream, @NotNull final String workspace) {
		
		// Only the modes "stream" and "workspace" are accepted. A blank name is rejected only for
		// the mode that uses it.
		if (!isStreamMode (mode) && !isWorkspaceMode (mode))
		{
			errorCollection.addError (ACCUREV_MODE, //$NON-NLS-1$
			"Unknown plugin operation mode \"" + mode + "\"."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			if (isStreamMode (mode) && StringUtils.isBlank (stream))
			{
				errorCollection.addError (ACCUREV_STREAM, //$NON-NLS-1$
				"Please specify AccuRev stream to use (can be workspace, stream or snapshot name)."); //$NON-NLS-1$
			}

			if (isWorkspaceMode (mode) && StringUtils.isBlank (workspace))
			{
				errorCollection.addError (ACCUREV_WORKSPACE, //$NON-NLS-1$
				"Please specify AccuRev workspace to use (can be workspace or reftree name)."); //$NON-NLS-1$
			}
		}		
	}

	/**
	* Validates build settings.

	* @param errorCollection Bamboo object used to store validation error messages 
	* @param accurev client used to validate stream, workspace or reftree name
	* @param mode AccuRev integration mode
	* @param stream stream (workspace included) name to be validated
	* @param workspace reftree (dynamic workspace) name tp be validated
	*/
	private void validateConfigurationName(ErrorCollection errorCollection, 
		final AccuRevClient accurev, @NotNull final String mode,
		@NotNull final String stream, @NotNull final String workspace)
	{
		if (isStreamMode (mode) && !AccuRevUtils.streamExists (accurev, stream))
		{
			errorCollection.addError (ACCUREV_STREAM, //$NON-NLS-1$
			"Stream, snapshot or workspace \"" + stream + "\" was not found in repository."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// A workspace name must exist and report stream type "workspace". A plain stream under
		// that name is rejected.
		if (isWorkspaceMode (mode))
		{	
			if (AccuRevUtils.streamExists (accurev, workspace))
			{
				final String type = AccuRevUtils.getStreamType (accurev, workspace);

				if (!StringUtils.equals (type, "workspace"))
				{
					errorCollection.addError (ACCUREV_WORKSPACE, //$NON-NLS-1$
					"\"" + workspace + "\" is not a workspace or a reftree."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else
			{
				errorCollection.addError (ACCUREV_WORKSPACE, //$NON-NLS-1$
				"Workspace or reftree \"" + workspace + "\" was not found in repository."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}		
	}

	public void preRetrieveSourceCode (@NotNull final BuildContext buildContext)
	{
	}

	public void preRetrieveSourceCode (@NotNull final BuildContext buildContext, @NotNull final File sourceDirectory)
	{
		// In this stage store configuration settings for later use by GUI and tasks.

		final Map<String, String> customDataMap = buildContext.getBuildResult().getCustomBuildData();

		// Each variable begins with the repository prefix (with ending dot).

		customDataMap.put (ACCUREV_VARIABLE_CONFIG_NAME, getConfigurationName());
		// Records the values held at this point. The revision fields are empty strings until
		// retrieveSourceCode first sets them.
		customDataMap.put (ACCUREV_VARIABLE_CONFIG_TYPE, getConfigurationType());
		customDataMap.put (ACCUREV_VARIABLE_CONFIG_MODE, getOptionMode());
		customDataMap.put (ACCUREV_VARIABLE_CONFIG_WORKSPACE, getWorkspaceLocation());

		customDataMap.put (ACCUREV_VARIABLE_PATH_BASE, getBasePath());
		customDataMap.put (ACCUREV_VARIABLE_PATH_BINARY, getBinaryName());

		customDataMap.put (ACCUREV_VARIABLE_DEBUG, getOptionDevelopment());

		customDataMap.put (ACCUREV_VARIABLE_SOURCES, getSourcesRevision()); // Actually retrieved sources revision
		customDataMap.put (ACCUREV_VARIABLE_CHANGES, getChangesRevision()); // Revision returned by Bamboo or manually overriden
		customDataMap.put (ACCUREV_VARIABLE_REVISION, this.vcsRevisionKey);	// Revision of the source code to retrieve
	}

	public void postRetrieveSourceCode (@NotNull final BuildContext buildContext)
	{
	}

	public void postRetrieveSourceCode (@NotNull final BuildContext buildContext, @NotNull final File file)
	{
	}

	/**
	* Updates workspace to indicated transaction if the workspace updating
	* has not been disabled in AccuRev integration options.

	* @param accurev an AccuRev client to be used
	* @param workspaceLocation file system path to workspace root
	* @param transaction id of the transaction to update the workspace to
	* @throws AccuRevException if updating workspace fails
	*/
	private void updateWorkspace(final AccuRevClient accurev, final String workspaceLocation,
	final String transaction) throws AccuRevException {

		if (!getOptionDisableUpdate())
		{
			// The workspace is updated without merging.
			final boolean mergeOnUpdate = false;
			AccuRevUtils.update (accurev, mergeOnUpdate, workspaceLocation, transaction);
		}
		else
		{
			debug ("updateWorkspace(): workspace update disabled in Build Plan");
		}		
	}

	/**
	* Deletes and recreates workspace directory to populate it from scratch.

	* @param workspaceLocation file system path to workspace to be prepared
	* @throws AccuRevException when workspace root directory creation fails
	*/
	private void prepareWorkspaceDir(final String workspaceLocation)
	throws AccuRevException {

		debug ("prepareWorkspaceDir( " + workspaceLocation + ")");
		
		// Only workspace mode has a directory of its own to rebuild; in any other mode this does
		// nothing.
		if (isWorkspaceMode())
			{
				final File workspaceDir = new File (workspaceLocation);

				try
				{
					FileUtils.deleteDirectory (workspaceDir);
				}
				catch (final IOException e)
				{
					log.warn ("prepareWorkspaceDir(): error deleting workspace directory (" + e.getMessage() + ")");
				}

				// mkdir returns false when the directory still exists. A delete that failed above
				// is therefore reported here as a creation failure.
				if (!workspaceDir.mkdir ())
				{
					throw new AccuRevException ("Could not create the workspace directory");
				}

				log.debug ("Workspace directory created");
		}		
	}

    String getLastBuildTime(final String planKey)
    {
        String lastBuildTime = null;
        debug("getLastBuildTime( planKey: " + planKey);
        try
        {
            if(planManager != null) {
                final Plan plan = planManager.getPlanByKey(planKey);

                if(plan != null)
                {
                    final int lastBuildNumber = plan.getLastBuildNumber();
                    debug("getLastBuildTime - LastBuild number: " + lastBuildNumber);
                    // Without a completed build (number 0 or below) no time is returned, and the
                    // caller falls back to previousRevision.
                    if(lastBuildNumber > 0) {
                        debug("getLastBuildTime - Attempting to get the last build results");
                        final ResultsSummary resultsSummary = plan.getLatestResultsSummary();
                        if(resultsSummary != null)
                        {
                            lastBuildTime = resultsSummary.getBuildTime();
                            debug("getLastBuildTime - Last build time was: " + lastBuildTime);
                            // Dashes become slashes, the separator of the yyyy/MM/dd form used for
                            // previousRevision in collectChangesSinceLastBuild.
                            lastBuildTime = lastBuildTime.replaceAll("-","/");
                        }
                    }
                }
            } else {
                debug("getLastBuildTime - plan manager is null");
            }
        }
        catch(final Exception e)
        {
            debug("getLastBuildTime failed, but not critical: " + e);
            lastBuildTime = null;
        }

        return lastBuildTime;
    }

    boolean isTimeToLookThroughStreamHierarchy(final String planKey)
    {
        if(!isStreamHierarchyDetectionEnabled())
        {
            return false;
        }
        debug("isTimeToLookThroughStreamHierarchy( planKey: " + planKey);
        try
        {
            if(planManager != null) {
                final Plan plan = planManager.getPlanByKey(planKey);

                if(plan != null)
                {
                    final Map<String,String> myPlanCustomConfiguration = plan.getBuildDefinition().getCustomConfiguration();
                    if(myPlanCustomConfiguration != null)
                    {
                        final DateTime now = new DateTime(DateTimeZone.UTC);
                        final long nowInMs = now.getMillis();

                        // The first call for a plan only stores the current time and returns
                        // false. Later calls return true at most once per frequency period, moving
                        // the stored time forward when they do. Example: frequency "6", stored
                        // 00:00 UTC, now 07:00 UTC gives true and a new stored time of 07:00.
                        if(myPlanCustomConfiguration.containsKey(ACCUREV_LAST_SLOW_DETECTION_KEY))
                        {
                            final String lastSlowDetectionTime = myPlanCustomConfiguration.get(ACCUREV_LAST_SLOW_DETECTION_KEY);
                            // The stored value is epoch milliseconds in UTC as a decimal string,
                            // written below.
                            final long lastSlowDetectionTimeInMs = Long.parseLong(lastSlowDetectionTime);

                            final DateTime lastDetectionDate = new DateTime(lastSlowDetectionTimeInMs, DateTimeZone.UTC);

                            // The frequency is parsed as whole hours. A null or non-numeric value
                            // throws, which is caught below, so detection is then never triggered.
                            if(lastDetectionDate.isBefore(now.minusHours(Integer.parseInt(getStreamHierarchyDetectionFrequency()))))
                            {
                                debug("Last detection through hierarchy for plan [" + planKey + "] was: [" +
                                    lastDetectionDate.toString(DateTimeFormat.forPattern("YYYY/MM/dd - HH:mm:ss")) + "]");
                                // The stamp is saved before the hierarchy detection runs. If that
                                // detection fails, the next one still waits a full period.
                                myPlanCustomConfiguration.put(ACCUREV_LAST_SLOW_DETECTION_KEY, String.valueOf(nowInMs));
                                planManager.savePlan(plan);
                                debug("Plan [" + planKey + "] Saved successfully. Detection through stream hierarchy should get triggered.");
                                return true;
                            }
                            else
                            {
                                return false;
                            }
                        }
                        else
                        {
                            debug("Creating new lastSlowDetection entry [" + nowInMs + "] for plan [" + planKey + "]");
                            myPlanCustomConfiguration.put(ACCUREV_LAST_SLOW_DETECTION_KEY, String.valueOf(nowInMs));
                            planManager.savePlan(plan);
                            debug("Plan [" + planKey + "] Saved successfully");
                            return false;
                        }
                    }
                }
            }
            else
            {
                debug("isTimeToLookThroughStreamHierarchy - plan manager is null");
                return false;
            }
        }
        catch(final Exception e)
        {
            log.info("isTimeToLookThroughStreamHierarchy failed, but not critical: " + e);

            debug("isTimeToLookThroughStreamHierarchy failed, but not critical: " + e);
        }

        // Reached when the plan or its custom configuration is missing, or after any exception.
        // All of these mean no hierarchy detection.
        return false;
    }

	public @NotNull BuildRepositoryChanges collectChangesSinceLastBuild(@NotNull final String planKey, final String previous)
		throws RepositoryException {

        final StopWatch stopWatch = new Log4JStopWatch(timesLog);
        final StopWatch globalWatch = new Log4JStopWatch(timesLog);
		debug ("collectChangesSinceLastBuild( planKey = \"" + planKey + "\", previous = \"" + previous + "\" )");

		// Set default options. Ensure the location of AccuRev binary will not change until we finished connecting to it.

		setOptionsFromCapabilities();

		AccuRevClient accurev = null;
		try {
			// Fail fast in case of unavailable source control repository

			accurev = createAccuRevClient();
			login(accurev);
		}
		catch (final RepositoryException e) {
			// Login sits outside the try whose finally cleans up, so a failed login has to release
			// the client here.
			if (accurev != null) {
				accurev.cleanup();
			}
			throw e;
		}
        stopWatch.lap("Step1-optionsAndAccurevLogin");

		// The previous revision may be overridden through the changes.revision.previous
		// development option.
		String previousRevision = getPreviousRevision(previous);
		String latest = getLatestRevision();

		debug ("collectChangesSinceLastBuild(): latest = " + latest);

		try {
			AccuRevUtils.syncronizeReplica(accurev);

            stopWatch.lap("Step2-syncReplica");

			final VersionsDifferenceFilter filter = createFilter();
			// Exclusion rules are fetched from the server for the configured stream on every
			// collection.
			filter.computeRules(AccuRevUtils.getStreamExclRules(accurev, getConfigurationName()));
			filter.setVerbosity(hasDevelopmentOption(DEBUG_VERBOSE_OUTPUT));

			// With no previous revision the current time is used, so the first collection starts
			// at now.
			if (previousRevision == null)
				{
				final SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
				previousRevision = dateFormatter.format (new Date ());
			}

			List<Commit> changes = new LinkedList<Commit> ();

            stopWatch.lap("Step3-computeRules");

			// Workspace mode always walks the parent hierarchy. Stream mode looks either at
			// changes on the stream itself or, once per detection period, at changes flowing into
			// it.
			if (isWorkspaceMode())
			{
				// Only Workspace mode gathers information by walking through the full stream hierarchy
				changes = getChangesInHierarchy(accurev, getConfigurationName(), latest, previousRevision,
				filter);

                stopWatch.stop("Step4-getChangesThroughHierarchy-TOTAL");
			}
			else
			{

                // The last build's time takes precedence over the revision Bamboo passed in.
                // previousRevision is used only when no build time is found.
                String previousTimeToUseForDetection = getLastBuildTime(planKey);

                if(previousTimeToUseForDetection != null)
                {
                    debug("Found last build time: " + previousTimeToUseForDetection);
                }
                else
                {
                    //we need to use the previous build time as the build plan has never been built.
                    debug("lastbuild time is null or empty so using the previous build time: " + previousRevision);

                    previousTimeToUseForDetection = previousRevision;
                }

                if(isTimeToLookThroughStreamHierarchy(planKey))
                {
                    changes = getStreamChangesByNotWalkingHierarchy(accurev, stream, previousTimeToUseForDetection,
                            filter);
                    stopWatch.stop("Step4-getChangesFlowingIntoStream-TOTAL");
                }
                else
                {
                    getStreamOnlyChanges(accurev, stream, previousTimeToUseForDetection, filter, changes);
                    stopWatch.stop("Step4-getStreamOnlyChanges-TOTAL");
                }
			}

			debug ("collectChangesSinceLastBuild(): collected " + changes.size() + " change(s)");

            globalWatch.stop("TOTAL-CollectChangesSinceLastBuild");

			// The latest time spec becomes the revision key that Bamboo hands back as previous on
			// the next collection.
			return new BuildRepositoryChangesImpl (latest, changes);
		}
		catch (AccuRevException e) {
			throw new RepositoryException ("Error collecting changes in \"" + getConfigurationName() + "\"", e);
		}
		finally {
			accurev.cleanup();
		}
	}

	VersionsDifferenceFilter createFilter() {
		// The subdirectory path reaches the filter only when populateSubDirectoryOnly is set, so a
		// path left in the dialog has no effect otherwise.
		return new VersionsDifferenceFilter(this.populateSubDirectoryOnly ? populateSubDirectoryPath : null);
	}


	private void login(AccuRevClient accurev) throws RepositoryException
	{
		try
		{
			accurev.login();
		}
		catch (final AccuRevException e)
		{
			// Fail fast in case of source control error

			throw new RepositoryException ("Error logging into AccuRev repository", e);
		}

	}

	/** Get the list of changes in the workspace by walking up from current stream to the
	 * parent stream.
	* @param accurev AccuRev client to be used
	* @param stream a name of a stream to look for change
	* @param latest transaction to export ('now' for latest)
	* @param previous name of transaction to start comparison from
	* @param filter used to filter out irrelevant stuff (based on PP configuration options)
	* @return list of collected changes
	* @throws AccuRevException when failed to obtain stream information
	*/
	private List<Commit> getChangesInHierarchy (@NotNull final AccuRevClient accurev, @NotNull final String stream,
		@NotNull final String latest, @NotNull final String previous,
		final ChangeFilter filter)
    throws AccuRevException
    {
		debug ("getChangesInHierarchy( stream = \"" + stream + "\" )");

		List<Commit> changes = new LinkedList<Commit> ();

		getStreamChanges(accurev, stream, latest, previous, filter, changes);

		return changes;
	}

	/**
	 * Checks the given stream only for changes since the last build.
	 * @param accurev AccuRev client to be used
	 * @param stream a name of a stream to look for change
	 * @param latest time of the last build
	 * @param filter relevant change filter
	 * @param changes list to collect the changes into
	 * @throws AccuRevException when failed to obtain stream information
	 */
	private void getStreamOnlyChanges (@NotNull final AccuRevClient accurev, @NotNull final String stream,
            @NotNull final String latest, final ChangeFilter filter, @NotNull final List<Commit> changes)
    throws AccuRevException {
		debug ("getStreamOnlyChanges( stream = \"" + stream + "\", latest = \"" + latest + "\" )");

        final StopWatch stopWatch = new Log4JStopWatch(timesLog);

        final String transAtLastBuild = AccuRevUtils.timeToTransactionOnStream(accurev, stream, latest);

        stopWatch.lap("Step4-getStreamOnlyChanges-1-timeToTransaction1");

        debug("getStreamOnlyChanges(transAtLastBuild: (" + transAtLastBuild + ")");

        final String lastTransactionFromNow = AccuRevUtils.timeToTransactionOnStream(accurev, stream, "now");

        stopWatch.lap("Step4-getStreamOnlyChanges-2-timeToTransaction2");

        debug("getStreamOnlyChanges(lastTransactionFromNow: (" + lastTransactionFromNow + ")");

        // Equal transaction numbers at the last build time and at now mean nothing happened on the
        // stream, so the history query is skipped.
        if(!lastTransactionFromNow.equalsIgnoreCase(transAtLastBuild))
        {
            final Document response = AccuRevUtils.getStreamHistory(accurev, stream, lastTransactionFromNow, transAtLastBuild);

            stopWatch.lap("Step4-getStreamOnlyChanges-3-AccurevGetChanges");

            getChangesFromResponse (accurev, response, stream, filter, changes, transAtLastBuild);
        }
        else
        {
            debug("getChangesFlowingIntoStream(lastTransactionFromNow and transAtLastBuild are identical: no need to diff)");
        }
    }

	/**
	* Checks the whole stream hierarchy of given AccuRev stream for changes
	* since the last build.

	* @param accurev AccuRev client to be used
	* @param stream a name of a stream to look for change
	* @param latest transaction to export ('now' for latest)
	* @param previous name of transaction to start comparison from
	* @throws AccuRevException when failed to obtain stream information
	*/
	private void getStreamChanges (@NotNull final AccuRevClient accurev, @NotNull final String stream,
		@NotNull final String latest, @NotNull final String previous, final ChangeFilter filter,
		@NotNull final List<Commit> changes)
		throws AccuRevException {

		// Walks the stream and, recursively, each parent it had over time. Boundaries run from
		// latest back to previous; for every span between two boundaries the parent in effect at
		// the older boundary is searched over that same span. Recursion stops where
		// getParentStream returns an empty name.
		debug ("getStreamChanges( stream = \"" + stream + "\", latest = \"" + latest + "\", previous = \"" + previous + "\" )");

		final Document response = AccuRevUtils.getStreamHistory (accurev, stream, latest, previous);

        // Get all the changes that occur on this stream
		getChangesFromResponse (accurev, response, stream, filter, changes, null);

		final List<String> times = AccuRevUtils.getTimeSpec (
			AccuRevUtils.getStreamChangeTimes (accurev, stream, latest, previous)); 
		                                                                        
		// previous is appended as the last boundary so the oldest span, from the last stream
		// change back to previous, is searched too. The list returned by getTimeSpec must
		// therefore accept additions.
		times.add (previous);

		String current = latest;
		for (final String time : times)
		{
			// Interested in only change periods
			if (!StringUtils.equals (time, current)) {
				final String parent = AccuRevUtils.getParentStream (accurev, stream, time);
				if (StringUtils.isNotEmpty (parent)) {
					getStreamChanges(accurev, parent, current, time, filter, changes);
				}
				current = time;
			}
		}
	}


	/**
	 * Collects the changes flowing into the given stream since the last build.
	 * @param accurev AccuRev client to be used
	 * @param stream a name of a stream to look for change
	 * @param lastBuildTime time of the last build
	 * @param filter relevant change filter
	 * @return list of collected changes
	 * @throws AccuRevException when failed to obtain stream information
	 */
	private List<Commit> getStreamChangesByNotWalkingHierarchy (@NotNull final AccuRevClient accurev, @NotNull final String stream,
		@NotNull final String lastBuildTime, final ChangeFilter filter) throws AccuRevException
    {
		debug("getStreamChangesByNotWalkingHierarchy( stream = \"" + stream + "\", lastBuildTime = \"" + lastBuildTime + "\" )");

        final List<Commit> changes = new LinkedList<Commit> ();

        getChangesFlowingIntoStream(accurev, stream, lastBuildTime, changes, filter);

        return changes;
	}

    private void getChangesFlowingIntoStream(final AccuRevClient accurev, final String stream, final String lastBuildTime,
        final List<Commit> changes, final ChangeFilter filter) throws AccuRevException
    {
        final StopWatch stopWatch = new Log4JStopWatch(timesLog);
        debug("getChangesFlowingIntoStream(stream: " + stream + ", lastBuildTime: " + lastBuildTime + ")");

        // get the depot name for the stream from the accurev server
        final String depotName = AccuRevUtils.getStreamDepot(accurev, stream);

        stopWatch.lap("Step4-getChanges-1-getStreamDepot");

        debug("getChangesFlowingIntoStream(depotName: (" + depotName + ")");

        // Get the AccuRev transaction which corresponds to the time at the last build
        // (Not the time we are actually polling for new ones)
        final String transAtLastBuild = AccuRevUtils.timeToTransaction(accurev, depotName, lastBuildTime);

        stopWatch.lap("Step4-getChanges-2-timeToTransaction1");

        debug("getChangesFlowingIntoStream(transAtLastBuild: (" + transAtLastBuild + ")");

        // Get the last transaction from this moment in time on this depot
        final String lastTransactionFromNow = AccuRevUtils.timeToTransaction(accurev, depotName, "now");

        stopWatch.lap("Step4-getChanges-3-timeToTransaction2");

        debug("getChangesFlowingIntoStream(lastTransactionFromNow: (" + lastTransactionFromNow + ")");

        if(!lastTransactionFromNow.equalsIgnoreCase(transAtLastBuild))
        {
            final Document changesFlowingDown = AccuRevUtils.getChangesFlowingIntoStream(accurev, stream, transAtLastBuild, lastTransactionFromNow);

            stopWatch.lap("Step4-getChanges-4-ActualAccurevGetChanges");

            final Map<String, CommitFileImpl> upstreamChanges = AccuRevUtils.parseChangesIntoStream(changesFlowingDown);

            stopWatch.lap("Step4-getChanges-5-parseChangesIntoStream");

            debug("getChangesFlowingIntoStream(The size of the changes list is: (" + upstreamChanges.size() + ")");

            // Filtering is skipped when nothing was parsed.
            if(!upstreamChanges.isEmpty()) {
                filter.filterNonRelevant(upstreamChanges);

                stopWatch.lap("Step4-getChanges-6-filterNonRelevant");
            }

            // Checked again because filterNonRelevant may have removed every entry.
            if(!upstreamChanges.isEmpty())
            {
               getCommitDetails(accurev, upstreamChanges, depotName, transAtLastBuild, lastTransactionFromNow, changes);

               stopWatch.stop("Step4-getChanges-7-getCommitDetails");
            }
        }
        else
        {
            debug("getChangesFlowingIntoStream(lastTransactionFromNow and transAtLastBuild are identical: no need to diff)");
        }
    }


    void getCommitDetails(final AccuRevClient accurev, final Map<String, CommitFileImpl> upstreamChanges,
        final String depotName, final String transAtLastBuild, final String lastTransactionFromNow,
        final List<Commit> changes) throws AccuRevException
    {
        // cap on the number of files whose history details are queried one by one
        final int CAP = 50;
        debug("getCommitDetails - There are " + upstreamChanges.size() + " in upstream changes");
        int count = 0;
        CommitImpl otherCommits = null;
        for(final Map.Entry<String, CommitFileImpl> file : upstreamChanges.entrySet())
        {
            if(count < CAP)
            {
                // the history is looked up on the depot rather than on the stream
                final Document response = AccuRevUtils.getElementHistory(accurev, depotName, file.getKey(), transAtLastBuild, lastTransactionFromNow);

                getChangesFromElementHistory(response, file.getValue(), changes);

                count++;
            }
            //if you have more than 50 change create 1 new entire commit and
            //add all the remaining file as files under this commit
            else
            {
                if(otherCommits == null)
                {
                    otherCommits = new CommitImpl();
                    otherCommits.setAuthor(new ChangeAuthor("Other Changes"));
                    otherCommits.setComment("Too many changes to cycle through, the remaining files are as follows:");
                    // The synthetic commit is dated at collection time, not at any transaction
                    // time.
                    otherCommits.setDate(new Date());
                }

                otherCommits.addFile(file.getValue());
            }
        }

        if(otherCommits != null)
        {
            // The synthetic commit always comes after the detailed ones.
            changes.add(otherCommits);
        }
    }

    void getChangesFromElementHistory(final Document response, final CommitFileImpl file, final List<Commit> changes)
    {
        debug("getChangesFromElementHistory()");

        final NodeList versions = response.getElementsByTagName("version");

        if (versions != null) {
            final int versionCount = versions.getLength();

            for(int i=0; i<versionCount; i++)
            {
                // get the file version node.
                final Node version = versions.item(i);
                final NamedNodeMap verAttrs = version.getAttributes();

                final String real = AccuRevUtils.getAttributeValue (verAttrs, "real", "");

                //only ones which match the real revision
                if(file.getRevision().equals(real)) {

                    // Get the file's history record transaction attributes

                    //must be of type version so the parent will be a transaction!
                    final Node associatedTrans = version.getParentNode();

                    getTransactionDetails(file, changes, associatedTrans);
                }
            }
        }
    }

    void getTransactionDetails(final CommitFileImpl file, final List<Commit> changes, final Node associatedTrans) {

        final NamedNodeMap transAttributes = associatedTrans.getAttributes();

        final StringBuffer comment = new StringBuffer();
        final String id = AccuRevUtils.getAttributeValue(transAttributes, "id", "0");
        final String user = AccuRevUtils.getAttributeValue(transAttributes, "user", "");

        final int seconds = Integer.parseInt(AccuRevUtils.getAttributeValue(transAttributes, "time", "0"));

        if(getOptionCommentChange()) {
            final String changeType = AccuRevUtils.getFriendlyChangeTypeName(AccuRevUtils.getAttributeValue(transAttributes, "type"));
            Utils.addExtraComment(comment, "# change type:    ", changeType);
        }
        if(getOptionCommentDateTime()) {
            Utils.addExtraComment(comment, "# changed at:     ", AccuRevUtils.getTimeSpec(seconds));
        }
        if(getOptionCommentTransaction()) {
            Utils.addExtraComment(comment, "# transaction id: ", id);
        }

        // Get the comment which we are tagging on at the start of the real change comment

        getTransactionComment(associatedTrans, comment);

        final CommitImpl commit = new CommitImpl();
        commit.setAuthor(new ChangeAuthor (user));
        commit.setComment (comment.toString());
        commit.setDate(new Date((long)seconds * 1000));

        commit.addFile(file);

        addFileToChanges(file, changes, id, commit);
    }

    void getTransactionComment(final Node associatedTrans, final StringBuffer comment) {

        final NodeList childNodes = associatedTrans.getChildNodes();

        for(int j=0; j < childNodes.getLength(); j++)
        {
            // find the comment node
            final Node node = childNodes.item(j);

            if(StringUtils.equals(node.getNodeName(), "comment"))
            {
                // Each comment could have been entered as a multi line
                // so append each child of the comment node
                final NodeList content = node.getChildNodes();
                // Each text child of the first comment node is followed by a blank line, so a
                // multi-line comment keeps its paragraphs apart.
                for (int k = 0; k < content.getLength(); k++) {
                    comment.append(content.item(k).getNodeValue());
                    comment.append("\n\n");
                }

                // only the first comment node is used
                break;
            }
        }
    }

    void addFileToChanges(final CommitFileImpl file, final List<Commit> changes, final String id, final CommitImpl commit) {

        boolean transactionFound = false;

        for(final Commit addedCommit: changes)
        {
            //we already added the commit to changes so add this file to the same commit

            //this will depend on the comment; without its transaction id line, the same comment,
            //time and author mark the same transaction
            if(addedCommit.getComment().contains("# transaction id: " + id + "\n") || (!getOptionCommentTransaction()
                    && addedCommit.getComment().equals(commit.getComment()) && addedCommit.getDate().equals(commit.getDate())
                    && addedCommit.getAuthor().getName().equals(commit.getAuthor().getName())))
            {
                addedCommit.getFiles().add(file);

                transactionFound = true;
                break;
            }
        }

        // only ones which aren't previous ones
        if(!transactionFound)
        {
            // The new commit is kept only when no earlier commit is of its transaction. Otherwise it
            // is discarded, and only its file is added to the earlier commit.
            changes.add(commit);
        }
    }

    /**
	* Checks an XML repsonse from AccuRev server for changes since its last 
	* invoke (for instance after switching to another stream).

	* @param accurev AccuRev client to be used
	* @param response parsed XML representation of server's response
	* @param stream name of the stream in which changes were made
	* @param filter relevant change filter
	* @param changes list to collect the changes into
	* @param transAtLastBuild trans id of the last build (if it was specified), this string can be null
	*/
	void getChangesFromResponse(@NotNull final AccuRevClient accurev, final Document response,
	final String stream, final ChangeFilter filter, final List<Commit> changes, final String transAtLastBuild) {


		debug ("getChangesFromResponse( stream = \"" + stream + "\" )");

		int transactCount = 0;
		int changeCount = 0;

		final NodeList transactions = response.getElementsByTagName("transaction");

		if (transactions != null) {
			transactCount = transactions.getLength();

			for(int i = 0; i < transactCount; i++) {

				// get the transactions
				final Node transaction = transactions.item(i);

				final NamedNodeMap attributes = transaction.getAttributes();
				final String type = AccuRevUtils.getAttributeValue (attributes, "type");
				final String id = AccuRevUtils.getAttributeValue (attributes, "id", "0");
				final String user = AccuRevUtils.getAttributeValue (attributes, "user", "");
				final String time = AccuRevUtils.getAttributeValue (attributes, "time", "0");

				debug ("getChangesFromResponse(): transaction = { id = " + id + ", type = " + type + ", user = " + user + ", date = " + time + " }");

				// The bound transaction transAtLastBuild is dropped from the range, compared
				// without regard to case. With a null bound nothing is dropped, because
				// equalsIgnoreCase(null, id) is false.
				if(!StringUtils.equalsIgnoreCase(transAtLastBuild, id) && filter.isRelevant(transaction))  {
					// A missing time attribute defaults to "0"; a non-numeric one throws
					// NumberFormatException out of this method.
					final int seconds = Integer.parseInt (time);
					final NodeList params = transaction.getChildNodes();
					final String comment = getTransactionComment (accurev, params, id, type, stream, seconds);

					debug ("getChangesFromResponse(): comment = \"" + comment + "\"");

					// Store the comment and any files modified, note that we store the version in the file object now
					final CommitImpl commit = new CommitImpl();
					commit.setAuthor(new ChangeAuthor (user));
					commit.setComment (comment);
					// Cast to long before multiplying: seconds * 1000 in int overflows past
					// 2,147,483 seconds. For example, 1,300,000,000 s needs 1,300,000,000,000 ms,
					// which fits only in a long.
					commit.setDate(new Date((long)seconds * 1000));

					// Add files from this transaction to change
					addCommittedFiles (params, commit);

					changes.add(commit);
					changeCount++;
				}
				else
				{
					debug ("getChangesFromResponse(): not relevant transaction");
				}
			}
		}

		debug ("getChangesFromResponse(): " + changeCount + " change(s) out of " + transactCount + " transaction(s)");

	}

    // stores the file path and the real version of each file
    private void addCommittedFiles(final NodeList transactionParams, final CommitImpl commit) {
        // Now process finding the files in the transaction
        for(int j=0; j < transactionParams.getLength(); j++)
        {
            // find the files in the transaction
            final Node node = transactionParams.item(j);
            if(StringUtils.equals(node.getNodeName(), "version"))
            {
                final NamedNodeMap verAttrs = node.getAttributes();
                final String path = AccuRevUtils.getAttributeValue (verAttrs, "path", "");
                final String real = AccuRevUtils.getAttributeValue (verAttrs, "realNamedVersion", "");

                final CommitFileImpl commitFile = new CommitFileImpl(path);
                commitFile.setRevision(real);

                commit.addFile(commitFile);

                debug ("addCommittedFiles(): file = { file = \"" + path + "\", real = " + real + "}");
            }
        }
    }


    /**
     * Gets change set comment, if any. If required it will store ChangeList details in the change set comment.
     *
     * @param accurev AccuRev client to be used
     * @param transactionParams response parameter nodes
     * @param id transaction id
     * @param type change type
     * @param stream stream name in which the change was made
     * @param seconds time at which the commit was made
     * @return extracted change comment
     */
    private String getTransactionComment(@NotNull final AccuRevClient accurev, final NodeList transactionParams, 
        final String id, final String type, final String stream, final int seconds)
    {
        final StringBuffer comment = new StringBuffer("\n");
        final String time = AccuRevUtils.getTimeSpec(seconds);
        // The parent stream and time lock are read one second before and at the chstream
        // transaction. The comment lines below show only what that transaction changed.
        final String past = AccuRevUtils.getTimeSpec(seconds - 1); // Minus one second is used for historical stats

        if(getOptionCommentDateTime())
        {
            Utils.addExtraComment(comment, "# changed at:     ", time);
        }

        if(getOptionCommentTransaction())
        {
            Utils.addExtraComment(comment, "# transaction id: ", id);
        }

        if(getOptionCommentStream())
        {
            Utils.addExtraComment(comment, "# changed in:     " , stream);
        }

        if(getOptionCommentChange())
        {
            Utils.addExtraComment(comment, "# change type:    ", AccuRevUtils.getFriendlyChangeTypeName(type));
        }

        // Put more information on the comment if this was a chstream command
        if(StringUtils.equals(type, "chstream") && getOptionCommentStreamChange()) {
            final String stream1 = AccuRevUtils.getParentStream(accurev, stream, past);
            final String stream2 = AccuRevUtils.getParentStream(accurev, stream, time);

            if (!StringUtils.equals (stream1, stream2)) {
                Utils.addExtraComment(comment, "# parent change:  " , stream1 + " => " + stream2);
            }

            final int t1 = AccuRevUtils.getStreamTimeLock(accurev, stream, past);
            final int t2 = AccuRevUtils.getStreamTimeLock(accurev, stream, time);

            // A time lock of 0 means the stream is not locked and is shown as "now", so "now =>
            // <time>" records a lock being set.
            final String time1 = (t1 == 0 ? "now" : AccuRevUtils.getTimeSpec(t1));
            final String time2 = (t2 == 0 ? "now" : AccuRevUtils.getTimeSpec(t2));

            if (!StringUtils.equals(time1, time2)) {
                Utils.addExtraComment(comment, "# time change:    ", time1 + " => " + time2);
            }
        }

        // Only collection comment paragraphs, other data was already stored in the change object
        for (int j = 0; j < transactionParams.getLength(); j++) {
            final Node node = transactionParams.item(j);
            if (StringUtils.equals (node.getNodeName(), "comment")) {
                final NodeList content = node.getChildNodes();

                // Text from every comment node is appended with no separator, after the optional
                // "# ..." lines. The buffer starts with a newline.
                for(int k=0; k < content.getLength(); k++) {
                    comment.append(content.item(k).getNodeValue());
                }
            }
        }

        return comment.toString();
    }

	/**
	* Checks conditions for overriding previous revision (possibly from Bamboo) and returns right revision.

	* @param previous previous build revision reported by Bamboo
	* @return current for chosen revision on revision options
	*/
	String getPreviousRevision (String previous) {

		// Allows to override last build revision (handy for debugging filters)

		debug ("getPreviousRevision( " + previous + " )");
		final String prev = getDevelopmentOption (DEBUG_CHANGES_REV_PREVIOUS);
		if (StringUtils.isNotEmpty (prev))
		{
			previous = prev;
			debug ("getPreviousRevision(): overriding previous revision with \"" + previous + "\"");
		}

		return previous;
	}

	/**
	* Returns latest revision by either chosen revision on revision options or latest on the AccuRev repository.

	* @return the latest revision
	*/
	String getLatestRevision() {
		String revision = getDevelopmentOption (DEBUG_CHANGES_REV_CURRENT);

		if (StringUtils.isNotEmpty (revision))
			{
				debug ("collectChangesSinceLastBuild(): overriding latest revision with \"" + revision + "\"");
		}
		else
		{
			revision = AccuRevUtils.getCurrentTimeSpec ();
		}

		debug ("getLatestRevision(): revision = " + revision);

		return revision;
	}

	/**
	* Compares current repository with the one given as the parameter
	* to check whether they used to store projects data at the same source code location
	* or not.

	* @param repository repository to be compared with current one
	* @return whether current repository is different from the one given as the parameter
	*/
	public boolean isRepositoryDifferent (@NotNull final Repository repository)
	{
		debug ("isRepositoryDifferent( name = \"" + repository.getName() + "\" )");

		// Any repository that is not an AccuRevRepository counts as different.
		boolean different = true;

		if (repository instanceof AccuRevRepository)
			{
				final AccuRevRepository accurevRepository = (AccuRevRepository) repository;

				// Only configuration fields are compared. Recorded revisions and workspace
				// location do not make repositories different, unlike in equals.
				different = !(new EqualsBuilder()
						.append(getConfigurationName(), accurevRepository.getConfigurationName())
						.append(getOptionMode(), accurevRepository.getOptionMode())
						.append(getConfigurationType(), accurevRepository.getConfigurationType())
						.append(getOptionDisableUpdate(), accurevRepository.getOptionDisableUpdate())
                        .append(isPopulateSubDirectoryOnly(), accurevRepository.isPopulateSubDirectoryOnly())
                        .append(getPopulateSubDirectoryPath(), accurevRepository.getPopulateSubDirectoryPath())
                        .append(isStreamHierarchyDetectionEnabled(), accurevRepository.isStreamHierarchyDetectionEnabled())
                        .append(getStreamHierarchyDetectionFrequency(), accurevRepository.getStreamHierarchyDetectionFrequency())
						.isEquals());
			}

		return different;
	}

	@Override
	public void populateFromConfig (@NotNull final HierarchicalConfiguration config)
	{
		// Invoked to retrieve repository configuration entered in repository editing dialog and store it in fields

		// Enable debug settings as soon as possible:

		setOptionAdvancedDevelopment(config.getString(ACCUREV_ADVANCED_DEVELOPMENT));
		debug ("populateFromConfig( ... )");

		super.populateFromConfig (config);

		setOptionMode(config.getString(ACCUREV_MODE, STREAM));

        // The configuration name comes from the key that matches the mode. An unknown mode leaves
        // the name unchanged.
        if (isWorkspaceMode())
        {
            setConfigurationName(config.getString(ACCUREV_WORKSPACE));
        }

        if (isStreamMode())
        {
            setConfigurationName(config.getString(ACCUREV_STREAM));
        }

        setOptionDisableUpdate(config.getBoolean(ACCUREV_DISABLEUPDATE));
        setOptionSymlink(config.getString(ACCUREV_SYMLINK));

        setOptionCommentChange(config.getBoolean(ACCUREV_COMMENT_CHANGE));
        setOptionCommentDateTime(config.getBoolean(ACCUREV_COMMENT_DATETIME));
        setOptionCommentStream(config.getBoolean(ACCUREV_COMMENT_STREAM));
        setOptionCommentTransaction(config.getBoolean(ACCUREV_COMMENT_TRANSACTION));
        setOptionCommentStreamChange(config.getBoolean(ACCUREV_COMMENT_CHSTREAM));

        setOptionAdvancedDevelopment(config.getString(ACCUREV_ADVANCED_DEVELOPMENT));

        setPopulateSubDirectoryOnly(config.getBoolean(ACCUREV_POP_SUB_DIR));
        setPopulateSubDirectoryPath(config.getString(ACCUREV_POP_SUB_DIR_PATH));

        setStreamHierarchyDetection(config.getBoolean(ACCUREV_STREAMS_HIERARCHY_DETECTION));
        setStreamHierarchyDetectionFrequency(config.getString(ACCUREV_STREAMS_HIERARCHY_DETECTION_FREQUENCY));
    }

    @Override
    @NotNull
    public HierarchicalConfiguration toConfiguration()
    {
        debug("toConfiguration( ... )");

        final HierarchicalConfiguration config = super.toConfiguration();

        config.setProperty(ACCUREV_MODE, getOptionMode());
        config.setProperty(ACCUREV_DISABLEUPDATE, getOptionDisableUpdate());
        config.setProperty(ACCUREV_SYMLINK, getOptionSymlink());
        // The same name is written under both the stream and workspace keys, so populateFromConfig
        // finds it whichever mode is read back.
        config.setProperty(ACCUREV_STREAM, getConfigurationName());
        config.setProperty(ACCUREV_WORKSPACE, getConfigurationName());
        config.setProperty(ACCUREV_COMMENT_CHANGE, getOptionCommentChange());
        config.setProperty(ACCUREV_COMMENT_DATETIME, getOptionCommentDateTime());
        config.setProperty(ACCUREV_COMMENT_STREAM, getOptionCommentStream());
        config.setProperty(ACCUREV_COMMENT_TRANSACTION, getOptionCommentTransaction());
        config.setProperty(ACCUREV_COMMENT_CHSTREAM, getOptionCommentStreamChange());

        config.setProperty(ACCUREV_ADVANCED_DEVELOPMENT, getOptionDevelopment());
        config.setProperty(ACCUREV_POP_SUB_DIR, isPopulateSubDirectoryOnly());
        config.setProperty(ACCUREV_POP_SUB_DIR_PATH, getPopulateSubDirectoryPath());

        config.setProperty(ACCUREV_STREAMS_HIERARCHY_DETECTION, isStreamHierarchyDetectionEnabled());
        config.setProperty(ACCUREV_STREAMS_HIERARCHY_DETECTION_FREQUENCY, getStreamHierarchyDetectionFrequency());

        return config;
    }

	private AccuRevClient createAccuRevClient ()
	{
		return this.accurevClientFactory.create (getBinaryName(),
		hasDevelopmentOption (DEBUG_VERBOSE_OUTPUT), hasDevelopmentOption (DEBUG_VERBOSE_LOGIN));
	}

	protected void setOptionsFromCapabilities()
	{
		debug("setOptionsFromCapabilities( ... )");

		if(this.capabilityContext != null)
		{
			ReadOnlyCapabilitySet capabilitySet = this.capabilityContext.getCapabilitySet();

			if(capabilitySet != null)
			{
				// A capability present on the agent overwrites the stored path. An absent one
				// leaves the previous value in place.
				Capability capability = capabilitySet.getCapability(ACCUREV_CAPABILITY_PATH);

				if(capability != null)
				{
					setBasePath(capability.getValue());
					debug ("setOptionsFromCapabilities(): got AccuRev base path \"" + getBasePath() + "\" from property");
				}

				capability = capabilitySet.getCapability(ACCUREV_CAPABILITY_BINARY);
				if(capability != null)
				{
					setBinaryPath(capability.getValue());
					debug ("setOptionsFromCapabilities(): got AccuRev binary path \"" + getBinaryPath() + "\" from property");
				}
			}
		}

		// A warning only, since getBinaryName still yields a name without either path.
		if (StringUtils.isEmpty (getBasePath()) && StringUtils.isEmpty (getBinaryPath()))
		{
			log.warn ("setOptionsFromCapabilities(): properties for AccuRev base and binary paths are missing, using defaults");
		}		
	}

	/**
	 * Checks for presence of given development option specified in debug options for this repository.
	 * @param option option to be checked
	 * @return whether given option is present or not
	 */
	boolean hasDevelopmentOption (final String option) {
		return hasDevelopmentOption (option, getOptionDevelopment());		
	}

	/**
	 * Options are separated by ";" and trimmed, and must match exactly. Example: "verbose.output;
	 * verbose.login" contains both flags. A null option string holds none.
	 */
	private static boolean hasDevelopmentOption (final String option, final String allOptions) {
		final String[] options = StringUtils.defaultString (allOptions).split (DEVELOPMENT_OPTION_SEPARATOR);
		for (final String o : options) {
			if (StringUtils.equals (option, StringUtils.trim (o))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Gets value of given development option specified in debug options for this repository.
	 * @param option option to be looked up
	 * @return value of the option, or an empty string if it is not present
	 */
	@NotNull
	String getDevelopmentOption (final String option) {
		final String[] options = getOptionDevelopment().split (DEVELOPMENT_OPTION_SEPARATOR);
		for (final String o : options) {
			// Only entries of exactly one "=" count. The key is trimmed and the value is returned
			// as written. Example: "changes.revision.current=now" gives "now". A value that itself
			// contains "=" is not found.
			final String[] params = o.split (DEVELOPMENT_PARAMETER_SEPARATOR);
			if (params.length == 2 && StringUtils.equals (StringUtils.trim (params[0]), option)) {
				return params[1];
			}
		}

		return "";
	}

	private void setBasePath (final String basePath)
	{
		this.basePath = basePath;
	}

	/**
	 * Gets base AccuRev path where binary and config directories are located
	 * @return path to base AccuRev directory
	 */
	protected String getBasePath ()
	{
		return this.basePath;
	}

	/**
	 * Sets the path to AccuRev executable binary
	 * @param binaryPath
	 */
	private void setBinaryPath (final String binaryPath)
	{
		this.binaryPath = binaryPath;
	}

	/**
	 * Gets the path to AccuRev executable binary
	 * @return AccuRev binary path
	 */
	private String getBinaryPath ()
	{
		return  this.binaryPath;
	}

	/**
	 * Gets AccuRev executable binary name based on previously set values
	 * @return AccuRev binary name
	 */
	@NotNull
	private String getBinaryName()
	{
		String binaryName = getBinaryPath();

		// An explicit binary path wins. Otherwise the name is base + separator + "bin" + separator
		// + "accurev", or just "accurev" when no base is set. Example: base "/opt/ac" gives
		// "/opt/ac/bin/accurev" on Unix.
		if (StringUtils.isEmpty (binaryName))
		{
			binaryName = getBasePath();

			if (StringUtils.isNotEmpty (binaryName))
			{
				binaryName += File.separator + "bin" + File.separator;
			}

			binaryName += "accurev";
		}

		debug ("getBinaryName(): AccuRev binary name to use is \"" + binaryName + "\"");

		return binaryName;
	}

	/**
	 * Used by GUI to set configuration name in controls and to save it for further use.
	 *
	 * @param stream name of the stream or workspace to return modifications in
	 */
	public void setConfigurationName (final String stream)
	{
		this.stream = stream;
	}

	/**
	 * Used to obtain stream options, for instance to check files for modifications or to store the name in build plan.
	 *
	 * @return name of the stream or workspace
	 */
	public String getConfigurationName()
	{
		return this.stream;
	}

	/**
	 * Sets AccuRev integration operation mode to be used.
	 *
	 * @param mode AccuRev integration operation mode
	 */
	public void setOptionMode (final String mode)
	{
		this.mode = mode;
	}

	/**
	 * Gets AccuRev integration operation mode used.
	 *
	 * @return AccuRev integration operation mode
	 */
	public String getOptionMode ()
	{
		return this.mode;
	}

	/**
	 * Sets workspace updating option.
	 *
	 * @param disableUpdate true if workspace updating is disabled
	 */
	private void setOptionDisableUpdate(final boolean disableUpdate)
	{
		this.disableUpdate = disableUpdate;
	}

	/**
	 * Gets option to update workspace before finding latest change in it.
	 *
	 * @return true if workspace updating is disabled
	 */
	public boolean getOptionDisableUpdate ()
	{
		return this.disableUpdate;
	}

	/**
	 * Sets symbolic link path (relative to workspace root) to create to current workspace.
	 *
	 * @param symlink path to trying to create symlink to
	 */
	private void setOptionSymlink (final String symlink)
	{
		this.symlink = symlink;
	}

	/**
	 * Gets symbolic link path (relative to workspace root) to create to current workspace.
	 *
	 * @return path to trying to create symlink to
	 */
	public String getOptionSymlink ()
	{
		return this.symlink;
	}

	/**
	 * Gets option to put change type in build comments.
	 *
	 * @return true if change type details are added to comments
	 */
	public boolean getOptionCommentChange()
	{
		return this.commentChange;
	}

	/**
	 * Sets option to put change type in build comments.
	 *
	 * @param commentChange true if change type details are added to comments
	 */
	void setOptionCommentChange(final boolean commentChange)
	{
		this.commentChange = commentChange;
	}

	/**
	 * Gets option to put date and time in build comments.
	 *
	 * @return true if change date and time are added to comments
	 */
	public boolean getOptionCommentDateTime()
	{
		return this.commentDateTime;
	}

	/**
	 * Sets option to put date and time in build comments.
	 *
	 * @param commentDateTime true if change date and time are added to comments
	 */
	void setOptionCommentDateTime(final boolean commentDateTime)
	{
		this.commentDateTime = commentDateTime;
	}

	/**
	 * Gets option to put stream affected by change in build comments.
	 *
	 * @return true if comment name of the stream where the change was made
	 */
	public boolean getOptionCommentStream()
	{
		return this.commentStream;
	}

	/**
	 * Sets option to put stream name in build comments.
	 *
	 * @param commentStream true if comment name of the stream where the change was made
	 */
	void setOptionCommentStream(final boolean commentStream)
	{
		this.commentStream = commentStream;
	}

	/**
	 * Gets option to put transaction ID in build comments.
	 *
	 * @return true if transaction ID is added to comments
	 */
	public boolean getOptionCommentTransaction()
	{
		return this.commentTransaction;
	}

	/**
	 * Sets option to put transaction ID in build comments.
	 *
	 * @param commentTransaction true if transaction ID is added to comments
	 */
	void setOptionCommentTransaction(final boolean commentTransaction)
	{
		this.commentTransaction = commentTransaction;
	}


	/**
	 * Gets option to put stream history details in build comments.
	 *
	 * @return true if stream history details are added to comments
	 */
	public boolean getOptionCommentStreamChange()
	{
		return this.commentStreamChange;
	}

	/**
	 * Sets option to put stream history details in build comments.
	 *
	 * @param commentStreamChange true if stream history details are added to comments
	 */
	void setOptionCommentStreamChange(final boolean commentStreamChange)
	{
		this.commentStreamChange = commentStreamChange;
	}

	/**
	 * Gets development (and extended options) used by the repository.
	 *
	 * @return all embedded options compromising one string, separated by semicolon
	 */
	public String getOptionDevelopment()
	{
		// Null options read as an empty string, so callers of getOptionDevelopment can split
		// without a null check.
		return (this.debugOptions != null ? this.debugOptions : "");
	}

	/**
	 * Sets development (and extended options) to be used by the repository.
	 *
	 * @param advancedDevelopment all embedded options compromising one string, separated by semicolon
	 */
	public void setOptionAdvancedDevelopment (final String advancedDevelopment)
	{
		this.debugOptions = advancedDevelopment;
	}

	/**
	 * Sets the last processed revision to be stored in result custom build data
	 *
	 * @param revision latest source code revision
	 */
	private void setChangesRevision (final String revision)
	{
		this.changesRevision = revision;
	}

	/**
	 * Notifies all tasks about last processed revision
	 *
	 * @return latest source code revision
	 */
	private String getChangesRevision ()
	{
		return (this.changesRevision != null ? this.changesRevision : "");
	}

	/**
	 * Sets the latest revision (the one used to retrieve repository)
	 *
	 * @param revision latest source code revision
	 */
	private void setSourcesRevision (final String revision)
	{
		this.sourcesRevision = revision;
	}

	/**
	 * Returns the latest revision (the one used to retrieve repository)
	 *
	 * @return latest source code revision
	 */
	private String getSourcesRevision ()
	{
		return this.sourcesRevision;
	}

	/**
	 * Sets configuration type (stream, workspace or other one)
	 *
	 * @param type AccuRev configuration type
	 */
	public void setConfigurationType (final String type)
	{
		this.configurationType = type;
	}

	/**
	 * Returns repository configuration type (stream, workspace or other one).
	 *
	 * @return AccuRev configuration type
	 */
	public String getConfigurationType ()
	{
		return this.configurationType;
	}

	/**
	 * Sets workspace directory to be used by the repository
	 *
	 * @param workspace path to workspace directory being used by the repository
	 */
	public void setWorkspaceLocation(final String workspace)
	{
		this.workspace = workspace;
	}

	/**
	 * Gets workspace directory being used by the repository.
	 *
	 * @return workspace directory
	 */
	public String getWorkspaceLocation ()
	{
		return this.workspace;
	}

	/**
	 * Checks whether given repository mode is stream mode or not
	 *
	 * @return true if given repository mode is stream mode
	 */
	private boolean isStreamMode (@NotNull final String mode)
	{
		return StringUtils.equals (mode, STREAM);
	}

	/**
	 * Checks whether currently processed repository mode is stream mode or not
	 *
	 * @return true if currently processed repository mode is stream mode
	 */
	private boolean isStreamMode ()
	{
		return isStreamMode (getOptionMode());
	}

	/**
	 * Checks whether given repository mode is workspace mode or not
	 *
	 * @return true if given repository mode is workspace mode
	 */
	private boolean isWorkspaceMode (@NotNull final String mode)
	{
		return StringUtils.equals (mode, "workspace");
	}

	/**
	 * Checks whether currently processed repository mode is workspace mode or not
	 *
	 * @return true if currently processed repository mode is workspace mode
	 */
	private boolean isWorkspaceMode ()
	{
		return isWorkspaceMode (getOptionMode());
	}

	/**
	 * Main method invoked by Bamboo, responsible for retrieving source files from repository.
	 *
	 * Note: in workspace mode the sources are populated into the workspace location
	 * rather than into the given source directory.
	 */
	@NotNull
	public String retrieveSourceCode( @NotNull final BuildContext buildContext, @Nullable final String vcsRevisionKey,
		@NotNull final File sourceDirectory) throws RepositoryException
	{
		debug ("retrieveSourceCode( sourceDirectory = \"" + sourceDirectory + "\", revision = \"" + vcsRevisionKey + "\" )");

		// Internal variable used by this plugin:

		this.vcsRevisionKey = vcsRevisionKey;

		// Set advanced options from capabilities:

		setOptionsFromCapabilities();

		String realRevision = vcsRevisionKey; // predefined revision provided type 'vcsRevisionKey'

		final AccuRevClient accurev = createAccuRevClient();
		try {
			login(accurev);

			// Stream mode ignores the requested revision and always populates the latest state.
			if (isStreamMode()) {
				realRevision = getLatestRevision();
			}

			// In workspace mode an empty requested revision falls back to the latest time spec.
			realRevision = (StringUtils.isEmpty(realRevision) ? getLatestRevision() : realRevision);

			debug ("retrieveSourceCode(): using revision = \"" + realRevision + "\"");

			// Store retrieved revision details for later use

			setChangesRevision(vcsRevisionKey);
			setSourcesRevision(realRevision);
			setConfigurationType(AccuRevUtils.getStreamType(accurev, getConfigurationName()));

			if (isWorkspaceMode()) {

                 final String workspaceLocation = AccuRevUtils.getWorkspaceLocation(accurev, getConfigurationName());

                setWorkspaceLocation (workspaceLocation);

				// Deletes and recreates the workspace directory, so populate below starts from an
				// empty tree.
				prepareWorkspaceDir(workspaceLocation);

				// Create symbolic link to workspace if needed (depending on repository configuration)

				final String symlink = getOptionSymlink();

				if (StringUtils.isNotBlank(symlink)) {
					if (!Utils.createSymLink (sourceDirectory, symlink, workspaceLocation)) {
						log.warn("retrieveSourceCode(): problem creating symbolic link \"" + symlink + "\"");
					}
				}

				final String depot = AccuRevUtils.getStreamDepot (accurev, getConfigurationName());
				// The time spec is turned into a depot transaction, because the workspace update
				// is done to a transaction.
				final String transaction = AccuRevUtils.timeToTransaction (accurev, depot, realRevision);
				debug ("retrieveSourceCode(): translated time \"" + realRevision + "\" into transaction \"" + transaction + "\"");

				updateWorkspace(accurev, workspaceLocation, transaction);

				final boolean overwrite = false;

				// retrieves the code by pulling to workspace

				AccuRevUtils.populate(accurev, workspaceLocation, overwrite);

				if (StringUtils.isNotEmpty(vcsRevisionKey) && getOptionDisableUpdate()) {
					realRevision = vcsRevisionKey;
				}
			}
            else {
                if (isStreamMode()) {
                    // retrieves the code by populating the source directory
                    final boolean overwrite = true;
                    // Limits the populate to the configured subdirectory of the stream.
                    if(isPopulateSubDirectoryOnly())
                    {
                        AccuRevUtils.populate(accurev, sourceDirectory.getPath(), getConfigurationName(), overwrite,
                                getPopulateSubDirectoryPath());
                    }
                    else
                    {
                        AccuRevUtils.populate(accurev, sourceDirectory.getPath(), getConfigurationName(), overwrite);
                    }
                }
            }
        }
        catch (final AccuRevException e) {
            log.warn ("retrieveSourceCode(): error populating source code: " + e.getMessage());
            throw new RepositoryException ("Error populating sources from repository: " + e.getMessage(), e);
        }
        finally {
            accurev.cleanup();
        }

		debug ("retrieveSourceCode(): retrieved revision = \"" + realRevision + "\"");

		return realRevision;
	}
}
