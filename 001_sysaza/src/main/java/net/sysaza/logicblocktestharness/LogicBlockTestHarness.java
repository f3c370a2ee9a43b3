package net.sysaza.logicblocktestharness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.automation.AutomationEnvironment;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.logicblocktestharness.actioncoverage.CoverageManager;
import net.sysaza.logicblocktestharness.actioncoverage.LogicBlockTestCoverageKey;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The LogicBlockTestHarness class generates tenant environments for logic block tests and
 * executes the logic blocks.
 */
public class LogicBlockTestHarness {

    /**
     * The base NwContext for the harness.
     */
    private final NwContext nwCtx;
    /**
     * The automation batch session ID.
     */
    private final String sessionId;
    /**
     * The submitted configuration for the test.
     */
    private final Document submitDoc;
    /**
     * The type of logic block test. Automatically determined from the configuration.
     */
    private final LogicBlockTestType type;
    /**
     * The name of the test.
     */
    private final String testName;
    /**
     * The name of the primary logic block of the test.
     */
    private final String primaryLogicBlockName;
    /**
     * The name of the environment to use for the test.
     */
    private final String envName;
    /**
     * The environment control to manage the configuration and creation.
     */
    private TestTenantEnvironmentController envControl;
    /**
     * The tenant DB connection context for the test.
     */
    private NwContext lbRunCtx;
    /**
     * The flag if the test run should fail-fast on the test set run.
     */
    private final boolean failFastFlow;
    /**
     * The lifecycle as configured for the test.
     */
    private final String runLifecycle;
    /**
     * The lifecycle of the primary logic block. Can be determined only after generation.
     */
    private String primaryLbLifecycle;
    /**
     * The flag if the test is set up to attempt LB generation.
     */
    private final boolean generateLbs;
    /**
     * The list of logic block test runs for the test configuration.
     */
    private List<LogicBlockTestRun> lbTests;
    /**
     * The NW data document for {@link #resultHeader}
     */
    private NateRecord resultHeaderNate;
    /**
     * The primary document describing the test configuration across all runs.
     */
    private final Document resultHeader = new Document();
    /**
     * The primary document for storing the results of all run tests.
     */
    private final List<Document> lbTestResults = new ArrayList<>();
    /**
     * The primary document containing the header and all subdocuments for results.
     */
    private final Document testResults = new Document();
    /**
     * The overall test runs related runtime stats, for status and summary calculation.
     */
    private final LogicBlockTestStatistics stats = new LogicBlockTestStatistics();
    /**
     * The object to collect the action coverage stats for logic block runs and storage.
     */
    private final CoverageManager coverageManager;
    /**
     * A bucket for debugging purpose.
     */
    private final Document debugDoc = new Document();

    public static void validateTest(NwContext nwCtx, Document inDoc)
            throws NwSysAutomationException {
        LogicBlockTestType type = LogicBlockTestType.getType(nwCtx, inDoc);
        // Only FLOW tests may omit the environment type. Every other type must name one.
        if (type != LogicBlockTestType.FLOW) {
            if (inDoc.getString("NWATEnvironmentType") == null) {
                throw new NwSysAutomationException(
                        NwSysAutomationException.ErrorCode.ENV_REQUIRED);
            }
        }
    }

    public static String getSummary(Document testDefinition) {
        // A missing test name yields an empty summary.
        return testDefinition.get("NWATLBTestName", "");
    }

    public static String getNotificationMessage(Document testResult) {
        // A null result yields an empty message rather than failing.
        return testResult != null ? testResult.get("Name", "") : "";
    }

    public static String getNotificationDetails(Document testResult) {
        // A null result yields empty details.
        return testResult != null ? testResult.get("Summary", "") : "";
    }

    /**
     * Constructs the test harness.
     *
     * @param nwCtx     the base NwContext for the harness
     * @param sessionId the ID for the automation session
     * @param inDoc     the document for the test configuration
     */
    public LogicBlockTestHarness(NwContext nwCtx, String sessionId, Document inDoc) {
        this.nwCtx = nwCtx;
        this.sessionId = sessionId;
        submitDoc = inDoc;
        type = LogicBlockTestType.getType(nwCtx, submitDoc);
        envName = submitDoc.getString("NWATEnvironmentType");
        failFastFlow = submitDoc.getBoolean("NWATLBFastFail", false);
        // An unset Lifecycle falls back to the lifecycle of the base context.
        runLifecycle = submitDoc.get("Lifecycle", nwCtx.getLifecycle());
        testName = submitDoc.getString("NWATLBTestName");
        primaryLogicBlockName = submitDoc.getString("NWATLBPrimaryLB");

        generateLbs = submitDoc.getBoolean("NWATLBGenLogicBlocks", false);
        coverageManager = new CoverageManager();
        // Both debug lists start empty, so the error handlers can append to them without a null
        // check.
        resultHeader.put("NWATLBDebugDoc", new ArrayList<Document>());
        testResults.put("NWATLBDebugDoc", new ArrayList<Document>());
    }

    /**
     * Execute the logic block test described by {@link #submitDoc}.
     */
    public void executeTest() {
        try {
            // ### Overall job is starting
            stats.startJobTimer();
            // The header must be inserted first, because every updateResults call updates this
            // record by its nwId.
            createResultHeader();
            stats.setStatus("INCOMPLETE");

            // The core admin connection is needed only to build the runs. It is closed before the
            // environment is created.
            try (NwDbConnection connectCore = NwDbConnection.getConnection(nwCtx,
                    BdmType.TENANTCOREADMIN)) {
                lbTests = LogicBlockTestRun.buildTestRuns(nwCtx, type, sessionId, submitDoc,
                        connectCore);
            }
            stats.setStatus("INCOMPLETEGENERATING");
            updateResults();

            // ### Build the environment and generate all logic blocks
            buildEnvironment();
            try {
                generateEnvironment();

                // ### Run phase is starting
                stats.setStatus("INCOMPLETERUNNING");
                updateResults();

                runTest();

                // ### Cleanup phase is starting
                stats.setStatus("INCOMPLETECLEANUP");
                updateResults();

            } finally {
                cleanup();
                //### Overarching job finished
                stats.stopJobTimer();
            }
            uploadFinalResults();
        } catch (NwException nwEx) {
            Document exInfo = new Document();
            exInfo.put("Errors", nwEx.getMessageList(nwCtx.getLocale()).stream()
                    .map(FormattedErrorMessage::toEndpointContractDocument)
                    .collect(Collectors.toUnmodifiableList()));
            exInfo.put("ErrorDetailMessage", nwEx.getMessage());
            exInfo.put("StackTrace", Arrays.toString(nwEx.getStackTrace()));
            exInfo.put("DebugInfo", debugDoc);
            stats.setStatus("FAILEDSYSTEMERRORS");
            resultHeader.getList("NWATLBDebugDoc", Document.class).add(exInfo);
            testResults.getList("NWATLBDebugDoc", Document.class).add(exInfo);
            try {
                updateResults();
            } catch (NwException updateEx) {
                NwServerLogger.error(
                        "Failed to update test results on error: " + updateEx.getMessage());
                NwServerLogger.error(
                        "Original Exception Message: " + nwEx.getMessage());
            }
        }
    }

    public Document getResultHeader() {
        return resultHeader;
    }

    public LogicBlockTestStatistics getStats() {
        return stats;
    }

    /**
     * The same document is returned on each call, and Name, Summary and the result links are
     * refreshed every time.
     */
    public Document getTestResults() {
        testResults.put("Name", testName);
        testResults.put("Summary", stats.getLongSummary());
        testResults.put("NWATLBResults", resultHeader);
        testResults.put("NWATLBResultsRun", lbTestResults);
        return testResults;
    }

    /**
     * Builds the environment configuration and creates the environment itself.
     *
     * @throws NwException
     */
    private void buildEnvironment() throws NwException {
        // Only a FLOW test may name no environment (see validateTest). It runs in the submitting
        // user's own tenant and zone, with no test tenant to provision.
        if (envName == null) {
            lbRunCtx = new NwUserContextBuilder(nwCtx.getUser())
                    .setZone(nwCtx.getZone())
                    .setTenant(nwCtx.getTenant())
                    .setLifecycle(runLifecycle)
                    .build();
            lbRunCtx.setDisableAudit(true);
            return;
        }
        AutomationEnvironment autoEnv = new AutomationEnvironment(nwCtx, envName);
        String tenantConfig = autoEnv.getTenantConfiguration();
        // Without a tenant configuration, the environment name itself is used as the configuration
        // name.
        if (tenantConfig == null) {
            tenantConfig = envName;
        }
        NwContext testEnvCtx = nwCtx;
        // The environment can request creation under the system context instead of the caller's.
        if (autoEnv.isUseSystemContext()) {
            testEnvCtx = NwSystemContext.getSysCtx();
        }
        envControl = new TestTenantEnvironmentController(testEnvCtx, nwCtx.getUser(), tenantConfig);
        envControl.create();

        // Debug flows run as the submitting user. Directory links and role assignments are skipped
        // for them below.
        if (type == LogicBlockTestType.DEBUG_FLOW) {
            envControl.setTestUser(nwCtx.getUser());
        }

        try {
            Document directoryLinkUser = submitDoc.get("NWATLBDirectoryLinkUser", Document.class);
            if (directoryLinkUser != null && type != LogicBlockTestType.DEBUG_FLOW) {
                envControl.assignUserToDirectoryEntry(directoryLinkUser);
            }

            List<Document> additionalRoles = submitDoc.getList("NWATAssignedRoles", Document.class);
            boolean replaceRoles = submitDoc.getBoolean("NWATReplaceRoles", false);
            // Roles are assigned only when the list is non-empty, and existing roles are replaced
            // only if NWATReplaceRoles is true.
            if (additionalRoles != null && !additionalRoles.isEmpty()
                    && type != LogicBlockTestType.DEBUG_FLOW) {
                envControl.assignRoles(additionalRoles, replaceRoles);
            }

            // Create a new context for the generation and execution calls
            lbRunCtx = new NwUserContextBuilder(envControl.getTestUser())
                    .setZone(envControl.getZone())
                    .setTenant(envControl.getTenant())
                    .setLifecycle(runLifecycle)
                    .build();
            // Generation and execution run with auditing disabled on the test tenant context.
            lbRunCtx.setDisableAudit(true);
        } catch (NwException nwEx) {
            // Clean up, but then re-throw the exception before continuing
            cleanup();
            throw nwEx;
        }
    }

    /**
     * Generates the logic blocks for the test. Based on configuration, can reuse existing logic
     * blocks, or force regeneration
     *
     * @throws NwException
     */
    private void generateEnvironment() throws NwException {
        Document primaryLBMeta = LogicBlockTestRun.getLbMetadata(
                lbRunCtx.getNwMetadataContext(), primaryLogicBlockName);
        resultHeader.put("NWATLBLastModUser",
                primaryLBMeta.getString("nwLastModifiedByUser"));
        resultHeader.put("NWATLBLastModDate",
                primaryLBMeta.getString("nwLastModifiedDate"));
        // If the metadata has no lifecycle, the run lifecycle is used. This value forms the
        // coverage key for the primary block.
        primaryLbLifecycle = primaryLBMeta.get("Lifecycle", runLifecycle);
        // Generate each set of logic blocks
        for (LogicBlockTestRun run : lbTests) {
            run.generate(lbRunCtx.getNwMetadataContext(), generateLbs);
        }
    }

    /**
     * (Re-)Runs the generated logic block tests and upload the results.
     *
     * @throws NwException
     */
    private void runTest() throws NwException {
        stats.startTestTimer();
        for (LogicBlockTestRun run : lbTests) {
            // Each logic block test runs in its own context
            try (NwContext singleRunCtx = new NwUserContextBuilder(lbRunCtx.getUser())
                    .setZone(lbRunCtx.getZone())
                    .setTenant(lbRunCtx.getTenant())
                    .setLifecycle(lbRunCtx.getLifecycle())
                    .setAsyncType(true)
                    .cancelLongRunningLb(false)
                    .build()) {
                singleRunCtx.setDisableAudit(true);
                // Each run context carries the batch handle from the base context, so runs report
                // against the same automation batch.
                singleRunCtx.setProperty(AutomatedTestBatchService.CTX_KEY,
                        nwCtx.getProperty(AutomatedTestBatchService.class,
                                AutomatedTestBatchService.CTX_KEY));
                Document result = run.execute(singleRunCtx);
                lbTestResults.add(result);
                stats.addResult(run.passed());
                stats.addSubStats(run.getStats());
                coverageManager.addAllBlockCoverage(run.getCoverageManager().getCoverageData());

                addRunResult(result);
                // Fail-fast stops after the first failing run. The remaining runs show up only in
                // the skipped count.
                if (!run.passed() && failFastFlow) {
                    debugDoc.put("SkippedTests", true);
                    break;
                }
            }
        }

        stats.stopTestTimer();
        stats.determineFinalResult();
    }

    /**
     * Cleans up the environment and DB connection.
     *
     * @throws NwException
     */
    private void cleanup() throws NwException {
        // Tear down the environment that we built, if any
        if (envControl != null) {
            envControl.destroy();
        }
        // Close all connection objects
        if (lbRunCtx != null) {
            lbRunCtx.close();
        }
    }

    /**
     * Create the result header object based on the original test configuration
     */
    private void createResultHeader() throws NwException {
        resultHeader.put("NWATLBTestName", testName);
        resultHeader.put("NWATLBPrimaryLB", primaryLogicBlockName);
        resultHeader.put("SystemGroup", submitDoc.getString("SystemGroup"));
        resultHeader.put("ProductModule", submitDoc.getString("ProductModule"));
        resultHeader.put("TestArea", submitDoc.getString("TestArea"));

        resultHeader.put("NWATEnvironmentType", envName);
        resultHeader.put("Lifecycle", runLifecycle);
        resultHeader.put("NWATLBFastFail", failFastFlow);
        resultHeader.put("NWATLBTestType", type.toString());
        resultHeader.put("NWATLBResultStatus", stats.getStatus());
        resultHeader.put("NWATLBGenLogicBlocks", generateLbs);
        resultHeader.put("NWATLBResultTimeStart", stats.getISOJobStartTime());
        resultHeaderNate = new NateRecord.Builder()
                .table("NWATLBResults")
                .dataDocument(resultHeader)
                .build();
        InsertOperation insert = NateService.getService()
                .createInsertOperation(nwCtx, resultHeaderNate);
        // The stored record replaces the builder result. Later updates depend on the nwId it
        // carries.
        resultHeaderNate = insert.execute();

        // The header is committed at once so that the record exists before the long generation and
        // run phases.
        nwCtx.commit();
    }

    /**
     * Update the result header object to reflect intermediate status or details
     */
    private void updateResults() throws NwException {
        resultHeader.put("NWATLBResultStatus", stats.getStatus());
        // A total of -1 means the runs were not built yet, for instance when building them failed.
        resultHeader.put("NWATLBResultRunsTotal",
                lbTests != null ? lbTests.size() : -1);
        resultHeader.put("NWATLBResultRunsPassed", stats.getNumPassed());
        resultHeader.put("NWATLBResultRunsFailed", stats.getNumFailed());
        resultHeader.put("NWATLBRunValidationsTotal", stats.getSubTotal());
        resultHeader.put("NWATLBRunValidationsPassed", stats.getSubPassed());
        resultHeader.put("NWATLBRunValidationsFailed", stats.getSubFailed());
        resultHeader.put("NWATLBUncheckedErrorsTotal", stats.getSubUncheckedErrors());
        resultHeader.put("nwId", resultHeaderNate.getNwId());
        resultHeaderNate.setDataDocument(resultHeader);

        UpdateOperation update = NateService.getService()
                .createUpdateOperation(nwCtx, resultHeaderNate);
        resultHeaderNate = update.execute();
        nwCtx.commit();

        // Every status write also reports progress to the automation batch. A false return means
        // the batch asked the job to stop, so the job aborts at the next status update or after
        // the current run.
        boolean continueJob = AutomatedTestBatchService
                .updateBatchProgressFromContext(nwCtx, stats.getNumComplete() + " test ran.");
        // The isTerminated guard makes the termination throw happen once. When executeTest's error
        // handler calls updateResults again, a stopped batch is not reported a second time.
        if (!stats.isTerminated() && !continueJob) {
            stats.setTerminated("TERMINATED");
            throw new NwSysAutomationException(
                    NwSysAutomationException.ErrorCode.JOB_TERMINATED);
        }
    }

    /**
     * Add the individual results for the specified test run to the test results document
     *
     * @param result the results document
     */
    private void addRunResult(Document result) throws NwException {
        NateRecord detailNateDoc = new NateRecord.Builder()
                .table("NWATLBResultsRun")
                .dataDocument(result)
                .disposition(NateDisposition.INSERTED)
                .build();

        // The child is marked INSERTED and is written immediately by the update below. Each run
        // result is stored as it finishes, not at the end of the job.
        resultHeaderNate.addChild("NWATLBResultsRun", detailNateDoc);
        updateResults();
    }

    /**
     * Uploads all the results to the test DB
     *
     * @throws NwException
     */
    private void uploadFinalResults() throws NwException {
        // The final status is set before the last updateResults call so that the stored header
        // ends as PASSED or FAILED.
        stats.setStatus(stats.passed() ? "PASSED" : "FAILED");
        // A coverage failure is logged in the header's debug list only and does not change the
        // PASSED or FAILED outcome.
        try {
            coverageManager.setParentTest(testName);
            // Coverage is stamped with the test end time, so this call must follow the test timer
            // stop in runTest.
            // Tests running at the same time write and commit their coverage one at a time.
            synchronized (CoverageManager.class) {
                coverageManager.updateCoverageData(nwCtx, testName, stats.getISOTestEndTime());
                nwCtx.commit();
            }
        } catch (NwException nwEx) {
            nwCtx.rollback(null);
            Document exInfo = new Document();
            exInfo.put("Errors", nwEx.getMessageList(nwCtx.getLocale()).stream()
                    .map(FormattedErrorMessage::toEndpointContractDocument)
                    .toList());
            exInfo.put("ErrorDetailMessage", nwEx.getMessage());
            exInfo.put("StackTrace", Arrays.toString(nwEx.getStackTrace()));
            exInfo.put("DebugInfo", debugDoc);
            resultHeader.getList("NWATLBDebugDoc", Document.class).add(exInfo);
        }

        // Runs never started count as skipped. For example, with 5 runs where fail-fast stops
        // after 2 passed and 1 failed, 5 - 2 - 1 = 2 are skipped.
        resultHeader.put("NWATLBResultRunsSkipped",
                lbTests.size() - stats.getNumPassed() - stats.getNumFailed());
        resultHeader.put("NWATLBResultTimeTotal", stats.getJobDuration());
        resultHeader.put("NWATLBResultTimeEnd", stats.getISOJobEndTime());
        resultHeader.put("NWATLBResultRunTimeTotal", stats.getTestDuration());
        resultHeader.put("NWATLBResultRunTimeStart", stats.getISOTestStartTime());
        resultHeader.put("NWATLBResultRunTimeEnd", stats.getISOTestEndTime());
        resultHeader.put("DebugInfo", debugDoc);
        LogicBlockTestCoverageKey primaryLbKey = new LogicBlockTestCoverageKey(
                primaryLogicBlockName, primaryLbLifecycle);
        resultHeader.put("NWATLBPercentCovered",
                coverageManager.getCoveragePercentage(primaryLbKey, testName));
        updateResults();
    }

    protected CoverageManager getCoverageManager() {
        return coverageManager;
    }
}
