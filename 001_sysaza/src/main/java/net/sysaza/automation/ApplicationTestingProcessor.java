/*
 * Runs one automated application test job from start to finish. It loads a test suite, or a single
 * test action, from the tenant admin tables and expands each action's steps, pulling in the steps
 * of any imported action. It writes one TypeScript spec file per test flow, builds and compiles
 * the Node test project, and runs the test driver as a child process. It then parses the JUnit XML
 * results and attaches the spec, videos and logs to the stored result. processTest fixes the order
 * of these stages, and its finally block cleans the test folder, tears down any generated tenant
 * and releases the folder lock. The instance fields testData, testDetails, roleGroups and suite
 * are filled while metadata loads and are read later when specs and results are written; the
 * static maps are shared by every job in the JVM.
 */
package net.sysaza.automation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sysaza.automation.NwSysAutomationException.ErrorCode;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.dataaccess.AutomationBatchService;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.S3Handler;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.workflow.models.WorkflowInstanceRecord;
import net.sysaza.logicblocktestharness.TestTenantEnvironmentController;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.psr.PSRStackInstance;
import net.sysaza.psr.PSRTestRun;
import net.sysaza.psr.PSRTestRunResults;
import net.sysaza.reportautotest.ReportAppTestHandler;
import net.sysaza.reportautotest.ReportAutoTestDefinition;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.xml.sax.SAXException;

public class ApplicationTestingProcessor {
    /**
     * Each entry pairs a table name with the admin data model type that
     * NwDbQueryStatementLowLevelBuilder queries. The five entries cover flow details, flow
     * headers, action headers, suite details and suite headers.
     */
    private static final Map.Entry<String, BdmType> TEST_FLOW_DETAIL = Map.entry("NWATTestFlowDetail", BdmType.TENANTCOREADMIN);
    private static final Map.Entry<String, BdmType> TEST_FLOW_HEADER = Map.entry("NWATTestFlowHeader", BdmType.TENANTCOREADMIN);
    private static final Map.Entry<String, BdmType> TEST_ACTION = Map.entry("NWATTestActionsHeader", BdmType.TENANTCOREADMIN);
    private static final Map.Entry<String, BdmType> TEST_SUITE_DETAIL = Map.entry("NWATTestSuiteDetail", BdmType.TENANTCOREADMIN);
    private static final Map.Entry<String, BdmType> TEST_SUITE_HEADER = Map.entry("NWATTestSuiteHeader", BdmType.TENANTCOREADMIN);
    /**
     * Sort key for suite detail and flow detail queries, so flows and actions come back in their
     * stored InternalSeq order.
     */
    private static final List<String> SEQUENCE_AS_LIST = Collections.singletonList("InternalSeq");

    /**
     * Maps a key to the last S3 object date that was downloaded. The key is clientPath for
     * prod.jar and clientPath + "nw-app-test" for nwtest.jar. When a key's date matches the
     * current S3 date, the download is skipped. The map is static and concurrent, so every job in
     * the JVM reads and updates the same dates.
     */
    protected static final Map<String, String> s3ObjectDates = new ConcurrentHashMap<>();

    // One lock a test folder, held by the application test or PDF run using it.
    private static final Map<String, ReentrantLock> AGENT_LOCKS = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent returns the same lock for equal path strings, so two jobs using one folder
     * always contend on one lock. Entries are never removed from this private map. The lock is
     * reentrant, so a thread that already holds it can lock it again.
     */
    public static ReentrantLock getAgentLock(String nwAppTestPath) {
        return AGENT_LOCKS.computeIfAbsent(nwAppTestPath, path -> new ReentrantLock());
    }

    // Cache of app styles
    private static final Map<String, String> appStyleMap = Collections.synchronizedMap(new HashMap<>());
    // Cache of app types
    private static final Map<String, String> appTypeMap = Collections.synchronizedMap(new HashMap<>());

    // Data document, each entry is a test flow containing a list of test actions
    private final Map<String, List<Document>> testData = new LinkedHashMap<>();
    // Test meta data, such as test run name, etc.
    private final Document testDetails = new Document();
    // File path for snippet test files
    private String nwAppTestPath = null;
    // Test results data
    private final TestResults testResults;
    // Class that manages test tenants, users, and roles.
    private TestTenantEnvironmentController suite = null;
    // Class to handle mapping test step documents to steps
    private final DataMapper dataMapper = new DataMapper();
    // Class to handle constructing steps from a test action
    private final TestActionHandler testActionHandler;
    // Did job run successfully
    private boolean jobSuccess = false;
    // Is this a PSR Test Suite
    private boolean psrTest = false;
    // Record success videos
    private boolean saveSuccessVideos = false;

    /**
     * Audit is turned off on this context in the constructor, and the context is used for every
     * query and upload made during the run.
     */
    private final NwContext nwCtx;
    /**
     * Selects in the constructor where testId and lifecycle are read from. Also selects in
     * getTestMetadata whether a whole suite or a single action is loaded, and in processTest which
     * results writer runs.
     */
    private final ApplicationTestingType jobType;
    /**
     * For most job types this comes from "nwId"; the *_WITH_OPTIONS types read "NWATTestId"
     * instead. It identifies a suite header or a test action record, depending on the job type.
     */
    private String testId; // ID of the test to run
    /**
     * Falls back to the zone's base lifecycle when the specification has none. It is written into
     * every generated spec and used to pick between application records in
     * addApplicationInformation.
     */
    private String lifecycle; // Lifecycle to use

    // List that contains all the user roles to generate in the test.
    private final List<String> roleGroups = new ArrayList<>();
    // User defined Tenant name to use
    private String personalTenantName = null;
    // Value to control whether to preserve a personal environment
    private String preserveTenant = null;

    /**
     * Set only for the PSR job types. Its login URL is written into the PSR spec variants.
     */
    private PSRStackInstance psrStackInstance; // PSR Stack Instance information
    /**
     * Name used to load the PSR test run that generatePSRTestResults adds this suite's counts to.
     */
    private String psrTestRunName; // PSR Test Run Name
    /**
     * The whole PSR specification document. psrSpecType() reads its load and performance flags,
     * and genSpecFile reads its duration and performance time values.
     */
    private Document currentPsrTestSuite;
    // PSR Spec Type
    private String psrSpecType = "";

    // Report tests
    private final ReportAppTestHandler reportTests;

    /**
     * Registered with reportTests so that report tests run by the driver can be handled here. Its
     * port is passed to the driver in the MESSAGE_PORT environment variable.
     */
    private final AppTestMessageServer messageServer;

    /**
     * Builds the processor for one job. Audit is disabled before anything else, and the test id
     * and lifecycle are read from the specification under keys that depend on the job type. For
     * ACTION_WITH_OPTIONS, for example, the id comes from NWATTestId, the lifecycle from Lifecycle
     * or else the base lifecycle, and the personal tenant and preserve option are also read. The
     * debug document is seeded at the end so that later error logging has a list to append to.
     */
    public ApplicationTestingProcessor(NwContext nwCtx, ApplicationTestingType jobType, Document testSpecification, int jobNumber) throws NwException {
        nwCtx.setDisableAudit(true);
        this.nwCtx = nwCtx;
        testResults = new TestResults(nwCtx);
        testResults.setJobNumber(jobNumber);
        this.jobType = jobType;

        reportTests = new ReportAppTestHandler(nwCtx);
        messageServer = new AppTestMessageServer().registerMessageHandler(reportTests);
        testActionHandler = new TestActionHandler(nwCtx);

        // There is no default branch, so a job type without a case here leaves testId and
        // lifecycle null and sets no PSR state.
        switch (jobType) {
            case ACTION:
            case SUITE:
            case SUITE_NIGHTLY:
                testId = testSpecification.getString("nwId");
                lifecycle = nwCtx.getZoneData().getBaseLife();
                break;
            case SUITE_TEST_DESIGN:
            case SUITE_BATCH_WITH_OPTIONS:
            case SUITE_TEST_DESIGN_REGRESSION:
                testId = testSpecification.getString("nwId");
                if (testSpecification.getString("Lifecycle") != null) {
                    lifecycle = testSpecification.getString("Lifecycle");
                } else {
                    lifecycle = nwCtx.getZoneData().getBaseLife();
                }
                break;
            case ACTION_WITH_OPTIONS:
            case SUITE_WITH_OPTIONS:
                testId = testSpecification.getString("NWATTestId");
                if (testSpecification.getString("Lifecycle") != null) {
                    lifecycle = testSpecification.getString("Lifecycle");
                } else {
                    lifecycle = nwCtx.getZoneData().getBaseLife();
                }
                personalTenantName = testSpecification.getString("NWATTenantSearch_ServerTestSuite");
                preserveTenant = testSpecification.getString("NWATPreserveTenantDI");
                break;
            case SUITE_TEST_PSR:
            case SUITE_TEST_ALL_PSR:
                testId = testSpecification.getString("nwId");
                lifecycle = nwCtx.getZoneData().getBaseLife();
                psrTest = true;
                psrStackInstance = PSRStackInstance.loadByName(nwCtx, testSpecification.getString("PSRTDName"));
                psrTestRunName = testSpecification.getString("PSRTRName");
                currentPsrTestSuite = testSpecification;
                break;
        }

        // logError and the finally block of runTest both read NWATDebugDoc and its ResultErrors
        // list, and logError does not check them for null. Both must therefore exist before any
        // stage can fail.
        Document resultDebugDoc = new Document();
        resultDebugDoc.put("ResultErrors", new ArrayList<>());
        testResults.getResultsDoc().put("NWATDebugDoc", resultDebugDoc);
    }


    /**
     * Entry point for a job, and the only caller of the stage methods. Each stage depends on the
     * one before it: metadata fills testData, spec generation writes into dist/e2e, and the build
     * and compile work on those files before the driver runs. The batch progress text is updated
     * before each stage, and a termination check runs before each one. A failure is recorded in
     * the results and rethrown. The finally block always attempts cleanup and tenant teardown, and
     * always releases the folder lock.
     */
    public void processTest() throws NwException {
        testResults.setStartDate(ZonedDateTime.now());
        String clientPath = nwCtx.getZoneData().getClientPath();
        ReentrantLock agentLock = null;
        try {
            AutomationBatchService.updateBatchProgressFromContext(nwCtx, "Install Environment");
            // With a local automation path configured, that folder is used as-is and the S3
            // install below is skipped.
            if (ConfigProperties.getLocalAutomationPath() == null) {
                // For example, a runtime path of /opt/rt and a client path of abc give
                // /opt/rt/nw-app-test/abc on a system that uses / as the separator.
                nwAppTestPath = NwUtilities.getRuntimePath() + File.separator + "nw-app-test" + File.separator + clientPath;
            } else {
                nwAppTestPath = ConfigProperties.getLocalAutomationPath();
            }
            // Runs share the test folder (specs, results, logs), so they take turns on its lock.
            agentLock = getAgentLock(nwAppTestPath);
            // The lock is taken before installing, because the install, spec generation, run and
            // cleanup all write into this folder. It is released only in the innermost finally
            // block.
            agentLock.lock();
            if (ConfigProperties.getLocalAutomationPath() == null) {
                installTestEnvironment(clientPath);
            }
            AutomationBatchService.updateBatchProgressFromContext(nwCtx, "Retrieving test meta data");
            checkTermination(null);
            getTestMetadata();
            AutomationBatchService.updateBatchProgressFromContext(nwCtx, "Generating Spec file");
            checkTermination(null);
            genSpecFile();
            AutomationBatchService.updateBatchProgressFromContext(nwCtx, "Building Node environment");
            checkTermination(null);
            buildLocalEnvironment(nwAppTestPath);
            AutomationBatchService.updateBatchProgressFromContext(nwCtx, "Compile the Spec File");
            checkTermination(null);
            compileSpecFile(nwAppTestPath);
            // Set once the spec has compiled but before the driver runs. buildAndInsertResults
            // receives the flag, so a failing driver run still reports that the preparation stages
            // succeeded.
            jobSuccess = true;
            AutomationBatchService.updateBatchProgressFromContext(nwCtx, "Executing Tests");
            checkTermination(null);
            runTest();
            // PSR jobs add their counts to a PSR test run. Other jobs store a result record and
            // upload attachments to it.
            if (jobType.isTestPSR()) {
                generatePSRTestResults();
            } else {
                generateTestResults();
            }

        } catch (NwException nwEx) {
            // The error goes into the debug document before it is rethrown, so getResults still
            // carries it for the caller.
            logError(nwEx);
            throw nwEx;
        } finally {

            // Cleanup errors are logged on their own, so the destroy step below still runs.
            try {
                try {
                    // A cleanup failure is only logged, so tenant teardown and the unlock below
                    // still happen.
                    cleanUp();
                } catch (NwSysAutomationException cleanEx) {
                    logError(cleanEx);
                }

                // Set the tenant name if this was an automation suite
                if (personalTenantName == null && suite != null) {
                    // Lets getResults report the generated tenant name when no personal tenant
                    // name was given.
                    personalTenantName = suite.getGeneratedTestSuiteName();
                }

                // Only this exact option text keeps the tenant. Any other value, or null, lets a
                // generated tenant be destroyed.
                boolean preserve = "Create & Preserve Tenant".equals(preserveTenant);

                // Personal environments and preserved tenants are left in place. When no tenant
                // was set up, suite is null and nothing is destroyed.
                if (suite != null && !suite.isPersonalEnvironment() && !preserve) {
                    suite.destroy();
                }
            } catch (NwException nwEx2) {
                // Catching here keeps a teardown failure from replacing the exception already
                // propagating from the try block.
                logError(nwEx2);
            } finally {
                // agentLock is null only if the job failed before the lock was looked up; in that
                // case there is nothing to release.
                if (agentLock != null) {
                    agentLock.unlock();
                }
            }
        }
    }

    /**
     * Always returns a setup. When no active setup is found, a default AutomationEnvironment is
     * used, and callers then read its tenant configuration and system-context flag.
     */
    private AutomationEnvironment getEnvironmentSetup(Document inDoc) throws NwException {
        // Look up the AutomationEnvironment
        AutomationEnvironment autoEnv = getNewEnvironmentSetup(inDoc);
        // Check if autoEnv is null - if so then assign default values
        if (autoEnv == null) {
            autoEnv = new AutomationEnvironment();
        }
        return autoEnv;
    }

    /**
     * Returns null when there is no matching setup, it has no workflow, or its workflow state is
     * not active. The caller then uses default settings.
     */
    private AutomationEnvironment getNewEnvironmentSetup(Document inDoc) throws NwException {
        // The setup record is looked up by the NWATEnvironmentType of the suite header or action
        // document that is passed in.
        AutomationEnvironment autoEnv = null;
        // Set the filter
        Document filter = new Document("NWATEnvironmentType", inDoc.getString("NWATEnvironmentType"));
        // Search for NWATAutomationSetup record matching the environment type
        Document environmentSetupDoc = AutomationNateUtils.getNateRecord(nwCtx, "NWATAutomationSetup",
                filter).getDataDocument();
        WorkflowInstanceRecord rec = NwDataUtils.documentToObject(WorkflowInstanceRecord.class, environmentSetupDoc
                .get("znwWorkflowInstance", Document.class));
        // Check that the workflow state of this environment setup is active
        if (rec != null && "ACTIVE".equalsIgnoreCase(rec.getCurrentStateType())) {
            // The tenant configuration and the system-context flag are both copied from the active
            // setup record.
            autoEnv = new AutomationEnvironment(environmentSetupDoc.getString("NWATTenantConfiguration"), environmentSetupDoc.getBoolean("NWATUseSystemContext"));
        }
        return autoEnv;
    }

    /**
     * Call after processTest. Writes Name and Summary into the results document and returns it.
     * For example, 5 tests with 3 passed, 1 failed, 1 skipped and no personal tenant give "Test:
     * X\nTotal: 5 Successes: 3 Failures: 1 Skipped: 1\nPersonal Tenant: None". As a side effect, a
     * null personalTenantName becomes "None".
     */
    public Document getResults() {
        if (personalTenantName == null) {
            personalTenantName = "None";
        }

        // When no suite header was found, as for single action jobs whose action was missing, the
        // name falls back to "No Name".
        String suiteName = testDetails.get("TestSuiteName", "No Name");
        testResults.getResultsDoc().put("Name", suiteName);
        testResults.getResultsDoc().put("Summary", String.format("Test: %s\nTotal: %s Successes: %s Failures: %s Skipped: %s\nPersonal Tenant: %s",

                suiteName, testResults.getTotal(), testResults.getNumSuccesses(), testResults.getNumFailures(), testResults.getNumSkipped(), personalTenantName));
        return testResults.getResultsDoc();
    }

    /**
     * Parses the XML results to fill the counts, then adds a PSRTestRunResults entry for this
     * suite to the named PSR test run and saves the run. No attachments are uploaded for PSR jobs.
     */
    private void generatePSRTestResults() throws NwException {
        String testSuiteName = testDetails.getString("TestSuiteName");

        // Set Test Suite
        testResults.getResultsDoc().put("NWATTestSuiteName", testSuiteName);

        // parse the generated xml file and upload to the database
        parseResults();

        PSRTestRunResults psrResults;

        try {
            // Build the PSR Test Run Results Obj
            psrResults = new PSRTestRunResults();
            psrResults.setTestSuiteName(testSuiteName);
            // Each count is set only when it is above zero, so a count of zero leaves the
            // PSRTestRunResults value untouched.
            if (testResults.getNumFailures() > 0)
                psrResults.setFailedTestSuites(testResults.getNumFailures());
            if (testResults.getNumSuccesses() > 0)
                psrResults.setSuccesfulTestSuites(testResults.getNumSuccesses());
            if (testResults.getNumSkipped() > 0)
                psrResults.setFailedToRunSuites(testResults.getNumSkipped());

            // Load the current PSR Test Run and add the Test Suites results
            PSRTestRun psrTestRun = PSRTestRun.loadByName(nwCtx, psrTestRunName, true);
            psrTestRun.addPsrTestResults(psrResults);
            psrTestRun.save(nwCtx);

        } catch (NwException e) {
            NwServerLogger.error(() -> "Error inserting test results: ", e);
            throw e;
        }
    }

    /**
     * Parses the XML results, inserts the result record, and attaches files to that record using
     * the id returned by the insert. Only a parsing or insert failure is thrown. Upload failures
     * are logged into the debug document, so the stored result survives a failed upload.
     */
    private void generateTestResults() throws NwException {
        String testSuiteName = testDetails.getString("TestSuiteName");

        // Set Test Suite
        testResults.getResultsDoc().put("NWATTestSuiteName", testSuiteName);

        // parse the generated xml file and upload to the database
        try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
            List<AutomationTestDefinition> results;
            try {
                results = parseResults();
            } catch (NwSysAutomationException autoEx) {
                NwServerLogger.error(() -> "Error parsing results from file: ", autoEx);
                throw autoEx;
            }
            // The returned nwId is the owner record for every attachment uploaded below.
            String nwId = testResults.buildAndInsertResults(testSuiteName, jobSuccess, lifecycle, suite, results);

            // Use a new context for the uploads
            try (NwContext postRunContext = new NwUserContextBuilder(nwCtx.getUser()).setZone(nwCtx.getZone()).setTenant(nwCtx.getTenant()).setLifecycle(nwCtx.getLifecycle()).build()) {
                postRunContext.setDisableAudit(true);

                uploadTestFiles(postRunContext, nwId);

                // Videos are uploaded when a test failed or when the suite asks for success
                // videos, but never for PSR jobs. For example, 0 failures with saveSuccessVideos
                // false skips the upload, while 0 failures with it true uploads.
                if ((testResults.getNumFailures() <= 0 && !saveSuccessVideos) || psrTest) {
                    NwServerLogger.trace(() -> "There were no failures in the test results");
                } else {
                    // This call has no try block of its own. A video failure goes to the outer
                    // catch and logs there, and the log and HAR uploads below are then skipped.
                    uploadVideo(postRunContext, nwId, results);
                }

                // Upload logs if there are any
                try {
                    // Each of the three uploads below has its own catch, so a failure in one does
                    // not stop the others.
                    uploadLogFiles(postRunContext, nwId, "fullLog");
                } catch (NwException e) {
                    logError(e);
                }

                try {
                    if (!psrTest) {
                        zipUploadHarFiles(postRunContext, nwId);
                    }
                } catch (NwException e) {
                    logError(e);
                }

                // Upload Browser Console Log
                try {
                    if (!psrTest) {
                        uploadLogFiles(postRunContext, nwId, "browserLog");
                    }
                } catch (NwException e) {
                    logError(e);
                }

            } catch (NwException e) {
                logError(e);
            } finally {
                // Commits the tenant connection opened for this method whether or not the uploads
                // succeeded.
                conn.commit();
            }
        }
    }

    /**
     * Uploads the .mov recordings as attachments, matched by position to the parsed results.
     * Sorting by creation time relies on the recordings being made in the same order as the
     * results list, so video i is named after result i. Files over the size limit are skipped with
     * an info log.
     */
    private void uploadVideo(NwContext nwContext, String nwID, List<AutomationTestDefinition> results) throws NwException {
        File videoDirectory = new File(nwAppTestPath + File.separator + "test-results" + File.separator + "e2e-test-html" + File.separator + "videos");

        // listFiles returns null when the folder is missing or unreadable, and the next line
        // returns early in that case.
        File[] filesPresent = videoDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".mov"));
        if ((filesPresent == null) || (filesPresent.length == 0)) return;

        // Sort the videos in order they were created
        Comparator<File> comparator = Comparator.comparing(file -> {
            try {
                return Files.readAttributes(Paths.get(file.toURI()), BasicFileAttributes.class).creationTime();
            } catch (Exception ex1) {
                return null;
            }
        });
        Arrays.sort(filesPresent, comparator);

        for (int i = 0; i < filesPresent.length; i++) {
            int size = (int) filesPresent[i].length();

            // The limit is 90 * 1024 * 1024 = 94,371,840 bytes; the same limit applies to the log
            // and HAR uploads.
            if (size > (90 * 1024 * 1024)) {
                NwServerLogger.info(() -> "Video upload size was greater then 90mb");
            } else {
                // Indexing by position means the i-th sorted video is named after the i-th parsed
                // result.
                AutomationTestDefinition testAction = results.get(i);
                // Prefix the name with the two-digit video sequence number
                String fileName = String.format("%02d_%s_%s.mov", (i + 1), AutomationAttachmentUtils.escapeFilenameForS3(testAction.getTestFlowName()), AutomationAttachmentUtils.escapeFilenameForS3(testAction.getTestActionName()));

                // The whole name is escaped once more after its parts were escaped and joined.
                String videoName = AutomationAttachmentUtils.escapeFilenameForS3(fileName);

                try (FileInputStream videoStream = new FileInputStream(filesPresent[i])) {
                    AttachmentCrossReference attReq = AutomationAttachmentUtils.buildAttachmentReq(nwID, videoName, size);

                    // Upload the file into the database
                    AttachmentService.getService().uploadAttachment(nwContext, attReq, videoStream);
                } catch (Exception ex) {
                    // The first video that cannot be read or uploaded ends the method, so later
                    // videos are not uploaded.
                    throw new NwSysAutomationException(ex, ErrorCode.ERROR_UPLOADING_VIDEO);
                }
            }
        }
    }

    /**
     * Packs the .har network logs into one zip file and uploads it as a single attachment when it
     * is within the size limit. The zip is written even when no .har files are found, leaving an
     * empty archive that is still uploaded. cleanUp deletes the zip at the end of the job.
     */
    private void zipUploadHarFiles(NwContext nwContext, String nwID) throws NwException {
        // This variable is built per call despite its constant-style name.
        String FILE_DIR = nwAppTestPath + File.separator + "test-results" + File.separator + "e2e-test-html" + File.separator + "networkLogs";
        File networkLogsDir = new File(FILE_DIR);

        File[] filesPresent = networkLogsDir.listFiles((dir, name) -> {
            String nwName = name.toLowerCase();
            return nwName.endsWith(".har");
        });

        // Zip the files
        String zipFilePath = FILE_DIR + "HarFiles.zip";
        // FILE_DIR has no trailing separator, so the zip path is the networkLogs folder path
        // followed by HarFiles.zip. That is networkLogsHarFiles.zip next to the folder, not inside
        // it, and the upload below opens the same file.
        try (FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath);
             ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream)) {
            if ((filesPresent != null) && (filesPresent.length != 0)) {
                for (File harFilePath : filesPresent) {
                    String harFilePathString = harFilePath.toString();
                    // The entry name is the file path with the folder path and one separator
                    // removed, so .../networkLogs/a.har is stored as a.har.
                    ZipEntry zipEntry = new ZipEntry(harFilePathString.substring(networkLogsDir.getAbsolutePath().length() + 1));
                    zipOutputStream.putNextEntry(zipEntry);

                    try (FileInputStream fileInputStream = new FileInputStream(harFilePath)) {
                        byte[] buffer = new byte[1024];
                        int len;

                        while ((len = fileInputStream.read(buffer)) > 0) {
                            zipOutputStream.write(buffer, 0, len);
                        }
                        // Closing each entry finishes it before the next putNextEntry call.
                        zipOutputStream.closeEntry();
                    } catch (IOException | NwRuntimeException e) {
                        throw new NwSysAutomationException(e, ErrorCode.ERROR_UPLOADING_LOG, harFilePathString);
                    }
                }
            }
        } catch (IOException | NwRuntimeException e) {
            // Covers failures creating the zip file itself, naming the zip path rather than a
            // single .har file.
            throw new NwSysAutomationException(e, ErrorCode.ERROR_UPLOADING_LOG, zipFilePath);
        }

        // The same path as zipFilePath, built a second way from nwAppTestPath.
        File zippedFiles = new File(nwAppTestPath + File.separator + "test-results" + File.separator + "e2e-test-html" + File.separator + "networkLogsHarFiles.zip");
        int size = (int) zippedFiles.length();

        // Uses the same 90 MiB limit as the other uploads; a larger zip is skipped with only a
        // debug log.
        if (size > (90 * 1024 * 1024)) {
            NwServerLogger.debug(() -> "Log file upload size was greater then 90mb");
        } else {
            String nwFileName = AutomationAttachmentUtils.escapeFilenameForS3(zippedFiles.getName());

            try (FileInputStream zipStream = new FileInputStream(zippedFiles.getPath())) {
                AttachmentCrossReference attReq = AutomationAttachmentUtils.buildAttachmentReq(nwID, nwFileName, size);

                // Upload the file into the database
                AttachmentService.getService().uploadAttachment(nwContext, attReq, zipStream);
            } catch (IOException | NwRuntimeException e) {
                throw new NwSysAutomationException(e, ErrorCode.ERROR_UPLOADING_LOG, nwFileName);
            }
        }
    }

    /**
     * Uploads every .txt and .har file in the given folder under test-results/e2e-test-html as a
     * separate attachment. It is called with "fullLog" and "browserLog". Files over the limit are
     * skipped. The first read or upload failure ends the method, so the remaining files are not
     * uploaded.
     */
    private void uploadLogFiles(NwContext nwContext, String nwID, String folder) throws NwException {
        File logDir = new File(nwAppTestPath + File.separator + "test-results" + File.separator + "e2e-test-html" + File.separator + folder);

        // Extension matching is case-insensitive because the name is lower-cased first.
        File[] filesPresent = logDir.listFiles((dir, name) -> {
            String nwName = name.toLowerCase();
            return nwName.endsWith(".txt") || nwName.endsWith(".har");
        });
        // A missing folder or an empty match list means there is nothing to upload.
        if ((filesPresent == null) || (filesPresent.length == 0)) return;

        for (File logFile : filesPresent) {
            int size = (int) logFile.length();

            if (size > (90 * 1024 * 1024)) {
                NwServerLogger.debug(() -> "Log file upload size was greater then 90mb");
            } else {
                String nwFileName = AutomationAttachmentUtils.escapeFilenameForS3(logFile.getName());

                try (FileInputStream logStream = new FileInputStream(logFile)) {
                    AttachmentCrossReference attReq = AutomationAttachmentUtils.buildAttachmentReq(nwID, nwFileName, size);
                    // Upload the file into the database
                    AttachmentService.getService().uploadAttachment(nwContext, attReq, logStream);
                } catch (IOException | NwRuntimeException e) {
                    throw new NwSysAutomationException(e, ErrorCode.ERROR_UPLOADING_LOG, nwFileName);
                }
            }
        }
    }

    /**
     * Uploads the spec copies that genSpecFile places in test-results, one attachment per file. No
     * size limit is applied here, and a read failure stops the loop with
     * ERROR_UPLOADING_SPEC_FILE.
     */
    private void uploadTestFiles(NwContext nwContext, String nwID) throws NwException {
        File specDir = new File(nwAppTestPath + File.separator + "test-results");
        // The pattern must match the whole name, so it picks the copied files whose names end in
        // GeneratedTest.e2e-spec.ts.
        File[] specs = specDir.listFiles((file, name) -> name.matches(".*GeneratedTest.e2e-spec.ts"));

        if (specs != null) {
            for (File spec : specs) {
                String fileName = AutomationAttachmentUtils.escapeFilenameForS3(spec.getName());
                int size = (int) spec.length();

                try (FileInputStream specStream = new FileInputStream(spec)) {
                    AttachmentCrossReference attReq = AutomationAttachmentUtils.buildAttachmentReq(nwID, fileName, size);

                    // Upload the file into the database
                    AttachmentService.getService().uploadAttachment(nwContext, attReq, specStream);
                } catch (IOException e) {
                    throw new NwSysAutomationException(e, ErrorCode.ERROR_UPLOADING_SPEC_FILE);
                }
            }
        }
    }

    /**
     * Reads the JUnit XML that the driver wrote, turns it into result entries through
     * JUnitParserHandler, and fills the totals in testResults. Any status other than PASSED or
     * FAILED counts as skipped. For example, PASSED, FAILED, SKIPPED, FAILED gives a total of 4, 1
     * success, 2 failures and 1 skipped, with the failure category and log taken from the second
     * entry. The counts are added to the existing values in testResults.
     */
    private List<AutomationTestDefinition> parseResults() throws NwSysAutomationException {
        SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        try {
            // Keep external entities and DTDs out of the results parsing
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // This hardcoded path needs fixing if we ever change the file name or location of the xml file
            String xmlPath = nwAppTestPath + File.separator + "test-results" + File.separator + "junit" + File.separator + "xml" + File.separator + "e2eResults.xml";
            // A missing file makes parse throw an IOException, which is reported as
            // ERROR_PARSING_RESULTS.
            File fXmlFile = new File(xmlPath);
            JUnitParserHandler handler = new JUnitParserHandler();

            SAXParser parser = saxFactory.newSAXParser();

            // The handler collects results as the SAX events arrive, so getTestResults is read
            // only after parse returns.
            parser.parse(fXmlFile, handler);

            List<AutomationTestDefinition> results = handler.getTestResults();
            // The total is the number of parsed entries, whatever their status.
            testResults.setTotal(results.size());

            // Assess status for each test
            boolean initialFailure = true;
            for (AutomationTestDefinition result : results) {
                if (result.getStatus() == Passed.PASSED) {
                    testResults.setNumSuccesses(testResults.getNumSuccesses() + 1);
                } else if (result.getStatus() == Passed.FAILED) {
                    testResults.setNumFailures(testResults.getNumFailures() + 1);
                    // Save the details of the first error
                    if (initialFailure) {
                        // Only the first failure's category and log are kept on the result; later
                        // failures only add to the count.
                        testResults.setFailureCategory(result.getFailureCategory());
                        testResults.getResultsDoc().put("NWATTestResultLog", result.getLog());
                        initialFailure = false;
                    }
                } else {
                    testResults.setNumSkipped(testResults.getNumSkipped() + 1);
                }
            }
            return results;
        } catch (ParserConfigurationException | IOException | SAXException e) {
            NwServerLogger.debug(() -> "Failed to parse xml results from test-results", e);
            throw new NwSysAutomationException(e, ErrorCode.ERROR_PARSING_RESULTS);
        }
    }

    /**
     * Removes this run's files from the shared test folder so they are not left for the next job
     * using it. It deletes the generated specs and their compiled outputs, a fixed list of result
     * and log files, and the contents of the screenshot, video and network log folders. A file
     * that cannot be deleted is logged at debug level only. An IOException stops the rest of the
     * cleanup and is rethrown as ERROR_CLEANING_RESULTS_FILES.
     */
    private void cleanUp() throws NwSysAutomationException {
        try {
            // Delete the spec from dist/e2e
            File deleteOldSpecs = new File(nwAppTestPath + File.separator + "dist" + File.separator + "e2e" + File.separator);
            // The trailing .* matches the .ts source and any compiled output whose name starts the
            // same way.
            File[] toBeDeleted = deleteOldSpecs.listFiles((file, name) -> name.matches(".*GeneratedTest.e2e-spec.*"));
            if (toBeDeleted != null) {
                for (File file : toBeDeleted) {
                    // deleteIfExists returns false for a file that is already gone, which is only
                    // logged.
                    if (!Files.deleteIfExists(file.toPath())) {
                        NwServerLogger.debug(() -> "Could not delete file " + file.getName() + " in path " + file.getAbsolutePath());
                    }
                }
            }
            // Delete spec, xml, html log, and screenshots from test-results
            File deleteOldSpecs2 = new File(nwAppTestPath + File.separator + "test-results");
            // Removes the spec copies made for upload in test-results.
            File[] toBeDeleted2 = deleteOldSpecs2.listFiles((file, name) -> name.matches(".*GeneratedTest.e2e-spec.*"));
            if (toBeDeleted2 != null) {
                for (File file : toBeDeleted2) {
                    if (!Files.deleteIfExists(file.toPath())) {
                        NwServerLogger.debug(() -> "Could not delete file " + file.getName() + " in path " + file.getAbsolutePath());
                    }
                }
            }
            // Delete individual files from test-results
            String[] filesToDelete = {
                    "junit" + File.separator + "xml" + File.separator + "e2eResults.xml",
                    "e2e-test-html" + File.separator + "fullLog" + File.separator + "fullLog.txt",
                    "e2e-test-html" + File.separator + "screenshots" + File.separator + "report.xml",
                    "e2e-test-html" + File.separator + "screenshots" + File.separator + "report.html",
                    "e2e-test-html" + File.separator + "browserLog" + File.separator + "BrowserConsoleLog.txt",
                    "e2e-test-html" + File.separator + "networkLogs" + File.separator + "NetworkLog.txt",
                    "e2e-test-html" + File.separator + "networkLogsHarFiles.zip"
            };
            // These fixed paths are the XML results, the full and browser logs, the screenshot
            // reports and the HAR zip, all below test-results.
            for (String filePath : filesToDelete) {
                String fullPath = nwAppTestPath + File.separator + "test-results" + File.separator + filePath;
                File fileToDelete = new File(fullPath);
                if (!Files.deleteIfExists(fileToDelete.toPath())) {
                    NwServerLogger.debug(() -> "Could not delete file " + fileToDelete.getName() + " in path " + fileToDelete.getAbsolutePath());
                }
            }

            // Clean up directories
            String[] directoriesToClean = {
                    "e2e-test-html" + File.separator + "screenshots",
                    "e2e-test-html" + File.separator + "videos",
                    "e2e-test-html" + File.separator + "networkLogs"
            };

            for (String dir : directoriesToClean) {
                String fullPath = nwAppTestPath + File.separator + "test-results" + File.separator + dir;
                File directoryToClean = new File(fullPath);
                // Folders that do not exist are skipped, because cleanDirectory throws on a
                // missing folder.
                if (Files.exists(directoryToClean.toPath())) {
                    // Empties the folder but keeps the folder itself for the next run.
                    FileUtils.cleanDirectory(directoryToClean);
                }
            }

        } catch (IOException ex) {
            NwServerLogger.debug(() -> "Could not perform attachment file cleanup", ex);
            throw new NwSysAutomationException(ex, ErrorCode.ERROR_CLEANING_RESULTS_FILES);
        }
    }

    /**
     * Brings the local copy of the test project up to date from S3. It resolves the nw-app-test
     * root under the runtime path and finds the S3 server configured for this server's client
     * builds. It installs nwtest.jar first and then prod.jar into the release folder that the
     * nwtest.jar step returns. The order matters because recreating the release folder wipes
     * dist/prod and drops prod.jar's cached date, which forces a fresh prod.jar download.
     */
    public static void installTestEnvironment(String clientPath) throws NwException {
        NwServerLogger.trace(() -> "Prod download check: " + clientPath);
        String jarPath = NwUtilities.getRuntimePath();
        String localRootPath;

        // For local generation a trailing separator is not doubled: /rt/ and /rt both give
        // /rt/nw-app-test. Otherwise a separator is always inserted.
        if (ConfigProperties.getGenLocal()) {
            if (!jarPath.endsWith(File.separator)) {
                localRootPath = jarPath + File.separator + "nw-app-test";
            } else {
                localRootPath = jarPath + "nw-app-test";
            }
        } else {
            localRootPath = jarPath + File.separator + "nw-app-test";
        }

        // Reads this server's details without a cache.
        CloudServers server = CloudServers.createSvrDetailsNoCache(ConfigProperties.getServerId());
        // requireNonNull throws NullPointerException when this server id has no details.
        String depSvr = Objects.requireNonNull(server).getClientBuildS3();
        // A null or empty S3 server name ends the install with INVALID_AWS_CONFIG.
        if (StringUtils.isEmpty(depSvr)) {
            throw new NwSysAutomationException(ErrorCode.INVALID_AWS_CONFIG);
        }

        CloudServers s3Server = CloudServers.createSvrDetailsNoCache(depSvr);
        // The returned release folder is where prod.jar is placed and unpacked.
        String localReleasePath = installNwTestJar(Objects.requireNonNull(s3Server), clientPath, localRootPath);
        installProdJar(s3Server, clientPath, localRootPath, localReleasePath);
    }

    /**
     * Prepares dist/prod under the release folder and fetches prod.jar only when its S3 date
     * differs from the cached date. The jar is unpacked on every call.
     */
    public static void installProdJar(CloudServers s3Server, String clientPath, String localRootPath, String localReleasePath) throws NwException {
        // Download prod to nw-test
        String prodS3Path = "client-source" + File.separatorChar + clientPath + File.separator + "prod.jar";
        // The folder where the jar is downloaded and unpacked.
        String prodPath = localReleasePath + File.separator + "dist" + File.separator + "prod";
        // Initialize the prod folder first
        try {
            // When dist/prod exists, its unpacked contents are wiped every time; the jar itself is
            // kept when present.
            Path local = Paths.get(prodPath);
            File localFile = new File(prodPath);
            // Files.createDirectory does not create parents, so a missing dist folder causes
            // FAILED_TO_PREP_ROOT_FOLDER.
            if (!local.toFile().exists()) {
                Files.createDirectory(local);
            } else {
                File prodJar = new File(prodPath + File.separatorChar + "prod.jar");
                File prodJarTmp = new File(localReleasePath + File.separator + "dist" + File.separator + "prod.jar");
                // The jar is moved up into dist, the prod folder is emptied, and the jar is moved
                // back. This clears the old unpacked files while keeping the jar for the date
                // check.
                if (prodJar.exists()) {
                    FileUtils.moveFile(prodJar, prodJarTmp);
                    FileUtils.cleanDirectory(localFile);
                    FileUtils.moveFile(prodJarTmp, prodJar);
                } else
                // No prod.jar so clean the prod path directory and remove clientPath from s3ObjectDates map
                {
                    // With no jar on disk, the cached date is dropped so the check below cannot
                    // skip the download.
                    FileUtils.cleanDirectory(localFile);
                    s3ObjectDates.remove(clientPath);
                }
            }
        } catch (IOException ex) {
            throw new NwSysAutomationException(ex, ErrorCode.FAILED_TO_PREP_ROOT_FOLDER, localRootPath);
        }

        // Check and see if the prod.jar needs to be updated
        String lastProdDate = S3Handler.getObjectDate(s3Server.getAuthKey(), s3Server.getAuthSecret(), s3Server.getS3Bucket(), s3Server.getS3Region(), prodS3Path);
        // A null date means the object's date could not be read, so the job stops before trying to
        // download.
        if (lastProdDate == null) {
            throw new NwSysAutomationException(ErrorCode.FAILED_TO_CHECK_PROD_JAR_STATUS, prodS3Path);
        }
        String foundProdDate = s3ObjectDates.get(clientPath);
        // StringUtils.equals treats null as unequal to any date, so a missing cache entry always
        // downloads.
        if (!StringUtils.equals(lastProdDate, foundProdDate)) {
            // Download down the prod.jar from S3 and place in NW-TEST
            S3Handler.downloadS3Files(s3Server.getAuthKey(), s3Server.getAuthSecret(), s3Server.getS3Bucket(), s3Server.getS3Region(), prodS3Path, prodPath);
            // The date is cached only after the download call returns.
            s3ObjectDates.put(clientPath, lastProdDate);
        } else {
            NwServerLogger.trace(() -> "prod.jar file unchanged - skipping download: " + foundProdDate);
        }
        // Uncompress the prod.jar
        uncompressJar(prodPath + File.separator + "prod.jar", prodPath);
        NwServerLogger.trace(() -> "Prod.jar download and uncompress complete.");
    }

    /**
     * Fetches and unpacks nwtest.jar into the release folder for this client path, and returns
     * that folder path. When the S3 date matches the cached date, the folder is left as it is.
     * Otherwise it is recreated, downloaded into and unpacked.
     */
    public static String installNwTestJar(CloudServers s3Server, String clientPath, String localRootPath) throws NwException {
        // Check and see if the nw-test.jar needs to be updated
        // Download nw-test folder
        String testS3Path = "client-source" + File.separatorChar + clientPath + File.separator + "nwtest.jar";
        // For example, client path abc gives the key client-source/abc/nwtest.jar on a system that
        // uses / as the separator.
        String lastTestDate = S3Handler.getObjectDate(s3Server.getAuthKey(), s3Server.getAuthSecret(), s3Server.getS3Bucket(), s3Server.getS3Region(), testS3Path);
        if (lastTestDate == null) {
            NwServerLogger.error("nw-app-test file failed to check change status: " + testS3Path);
            throw new NwSysAutomationException(ErrorCode.FAILED_TO_LOCATE_APPTEST_FILES);
        }
        // The release folder path is the root path and the client path, with a leading separator
        // added in front.
        String localReleasePath = File.separator + localRootPath + File.separator + clientPath;
        // The cache key adds "nw-app-test" so it does not collide with prod.jar's key, which is
        // the bare client path.
        String foundTestDate = s3ObjectDates.get(clientPath + "nw-app-test");

        // A changed or uncached date triggers a full refresh of the release folder.
        if (!StringUtils.equals(lastTestDate, foundTestDate)) {
            // Recreate the release folder before downloading
            createRootFolder(localRootPath, localReleasePath, clientPath);
            NwServerLogger.debug(() -> "Download the nw-test.jar from S3: " + testS3Path + File.separator + localReleasePath);
            // Download down the nw-test.jar from S3 and place in NW-TEST
            S3Handler.downloadS3Files(s3Server.getAuthKey(), s3Server.getAuthSecret(), s3Server.getS3Bucket(), s3Server.getS3Region(), testS3Path, localReleasePath);
            NwServerLogger.debug(() -> "Uncompress down loaded nw-test.jar: " + localReleasePath + File.separator + "nwtest.jar");
            uncompressJar(localReleasePath + File.separator + "nwtest.jar", localReleasePath);
            // The date is stored only after the download and unpack both succeed. A failure
            // therefore leaves the old value, and the next job tries again.
            s3ObjectDates.put(clientPath + "nw-app-test", lastTestDate);
        } else {
            NwServerLogger.debug(() -> "nw-app-test file unchanged - skipping download: " + foundTestDate);
        }
        // Returned even when the download was skipped, so prod.jar is still installed into the
        // existing folder.
        return localReleasePath;
    }

    /**
     * Creates the nw-app-test root when it is missing. Otherwise it deletes the release folder and
     * drops prod.jar's cached date, so the prod step downloads again into the fresh folder. Either
     * way it ends by making sure the release folder exists.
     */
    private static void createRootFolder(String localRootPath, String localReleasePath, String clientPath) throws NwException {
        try {
            File dir = new File(localRootPath);
            NwServerLogger.debug(() -> "Initialize top level directory: " + localRootPath);
            // waitFor polls for up to 3 seconds for the folder to exist.
            if (!FileUtils.waitFor(dir, 3)) {
                NwServerLogger.debug(() -> "nw-app-test does not exists, create it: " + localRootPath);
                // mkdir does not create parent folders, and a failure is only logged; the later
                // createDirectory would then fail with FAILED_TO_PREP_RELEASE_FOLDER.
                if (!dir.mkdir()) {
                    NwServerLogger.debug(() -> "Failed to create top level folder: " + localRootPath);
                }
            } else {
                File releaseBranchPath = new File(localReleasePath);
                // Clean the folder
                if (FileUtils.waitFor(releaseBranchPath, 3)) {
                    // Only this client's release folder is deleted; folders for other clients
                    // under the root are kept.
                    NwServerLogger.debug(() -> "nw-app-test/ exists, clean nw-app-test/" + "clientPath" + " but don't delete other folders: " + localReleasePath);
                    FileUtils.deleteDirectory(releaseBranchPath);
                }
                // Dropping the bare client path key forces installProdJar to download prod.jar
                // again.
                s3ObjectDates.remove(clientPath);
            }
        } catch (IOException ex) {
            NwServerLogger.error("Failed to Initialize top level folder " + localRootPath + " Error: " + ex.getMessage(), ex);
            throw new NwSysAutomationException(ex, ErrorCode.FAILED_TO_INIT_TOP_LEVEL_FOLDER, localRootPath);
        }
        try {
            NwServerLogger.debug(() -> "Initialize the release folder: " + localReleasePath);

            File releaseDir = new File(localReleasePath);
            // Files.createDirectory is only called when the folder is absent, so an existing
            // folder does not raise an error.
            if (!releaseDir.exists()) {
                Files.createDirectory(Paths.get(localReleasePath));
            }
        } catch (IOException ex) {
            NwServerLogger.error("Failed to create Release Folder: " + localRootPath + " Error: " + ex.getMessage(), ex);
            throw new NwSysAutomationException(ex, ErrorCode.FAILED_TO_PREP_RELEASE_FOLDER, localRootPath);
        }
    }

    /**
     * Writes each jar entry to the target folder under its entry name, overwriting files that
     * already exist. Directory entries are made with a single mkdir. A file entry whose parent
     * folder does not exist yet fails with FAILED_TO_UNCOMPRESS_JAR, because FileOutputStream does
     * not create folders.
     */
    private static void uncompressJar(String pathToJarFile, String localReleasePath) throws NwException {
        // Uncompress the jar (nwtest.jar or prod.jar)
        try (JarFile jarFile = new JarFile(pathToJarFile)) {
            Enumeration<JarEntry> jarEntries = jarFile.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();
                // Entry names use /, which File accepts on both Unix and Windows.
                File outFile = new File(localReleasePath + File.separator + jarEntry.getName());
                if (jarEntry.isDirectory()) {
                    outFile.mkdir();
                } else
                {
                    try (FileOutputStream fos = new FileOutputStream(outFile);
                         InputStream entryStream = jarFile.getInputStream(jarEntry))
                    {

                        byte[] buffer = new byte[8192];
                        int length;

                        // read returns -1 at the end of the entry; a zero-length read writes
                        // nothing and the loop continues.
                        while ((length = entryStream.read(buffer)) >= 0) {
                            fos.write(buffer, 0, length);
                        }

                    } catch (IOException ex) {
                        NwServerLogger.error("Failed to uncompress element from nw-test.jar: " + ex.getMessage(), ex);
                        throw new NwSysAutomationException(ex, ErrorCode.FAILED_TO_UNCOMPRESS_JAR);
                    }
                }
            }
        } catch (IOException ex) {
            NwServerLogger.error("Failed to uncompress test.jar: " + ex.getMessage(), ex);
            throw new NwSysAutomationException(ex, ErrorCode.FAILED_TO_UNCOMPRESS_JAR);
        }
    }

    /**
     * Public entry to the private npm build, called by processTest after spec generation.
     */
    public static void buildLocalEnvironment(String testPath) throws NwSysAutomationException {
        buildEnvironment(testPath);
    }

    /**
     * Runs the Node test driver in the test folder and streams its merged output. It updates the
     * batch progress with the elapsed seconds on each line and checks for termination on each
     * line. All output is saved to fullLog.txt, and a non-zero exit code is turned into an error.
     * The message server is started first and always stopped; its collected errors are appended to
     * the debug document.
     */
    private void runTest() throws NwException {
        if (suite != null) {
            reportTests.setRunEnvironment(suite, lifecycle);
        }

        // Started before the driver so the port in MESSAGE_PORT is already listening.
        messageServer.startServer();
        try {
            String nodeCommand = "node";
            // Local generation on a system other than Linux uses an absolute node path; elsewhere
            // node is found through PATH.
            if (ConfigProperties.getGenLocal() && !System.getProperty("os.name").equalsIgnoreCase("Linux")) {
                nodeCommand = "/usr/local/bin/node";
            }

            List<String> cmds = new ArrayList<>();
            cmds.add(nodeCommand);
            cmds.add("nw-app-test-driver");

            if (suite != null) {
                // Credentials are passed only when both the test user and the password are set.
                if (suite.getTestUser() != null && suite.getTestUserPassword() != null) {
                    cmds.add("--user");
                    cmds.add(suite.getTestUser());

                    cmds.add("--password");
                    cmds.add(suite.getTestUserPassword());
                }
            }

            // Local runs pass --skipXvfb to the driver.
            if (ConfigProperties.getGenLocal()) {
                cmds.add("--skipXvfb");
            }
            // Turn off debug output for PSR
            if (psrTest) {
                cmds.add("--debugOff");
            }

            try {
                // The auth server host is passed only for jobs that are not PSR.
                if (!psrTest) {
                    CloudServers thisServer = CloudServers.createSvrDetails(ConfigProperties.getServerId());
                    String authServerName = Objects.requireNonNull(thisServer).getAuthServer();
                    CloudServers authServer = CloudServers.createSvrDetails(authServerName);
                    // Only the host part of the auth server's URL is passed, without scheme, port
                    // or path. A malformed URL throws an IOException and ends up as
                    // COMMAND_FAILED_WITH_EXCEPTION.
                    URL aURL = new URL(Objects.requireNonNull(authServer).getPath());

                    cmds.add("--authServer");
                    cmds.add(aURL.getHost());
                }
                // Merging stderr into stdout lets one reader drain both, so the child does not
                // block on a full error pipe.
                ProcessBuilder processBuilder = new ProcessBuilder(cmds).directory(new File(nwAppTestPath)).redirectErrorStream(true);
                // Replaces PATH with a fixed list so node and its tools resolve from the same
                // standard folders on every server.
                processBuilder.environment().put("PATH", "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");
                // Tells the driver which local port to use for messages to the registered report
                // test handler.
                processBuilder.environment().put("MESSAGE_PORT", String.valueOf(messageServer.getPort()));

                Process process = processBuilder.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                StringBuilder builder = new StringBuilder();

                long startTime = System.currentTimeMillis();
                // Reading until end of stream also waits for the driver to close its output.
                // Termination is checked only when a line arrives, and progress shows text such as
                // "Completed: 42 seconds".
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                    AutomationBatchService.updateBatchProgressFromContext(nwCtx, "Completed: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime) + " seconds");
                    // Passing the process lets a termination request kill the driver and its child
                    // processes.
                    checkTermination(process);
                    builder.append(System.getProperty("line.separator"));
                }
                process.waitFor();
                String result = builder.toString();
                // Upload to the fullLog file with results
                Path logPath = Paths.get(nwAppTestPath, "test-results", "e2e-test-html", "fullLog", "fullLog.txt");
                // The log is written before the exit code is checked, so the output is on disk for
                // a failed run as well. generateTestResults uploads this file on a successful run.
                FileUtils.writeStringToFile(new File(logPath.toString()), result, StandardCharsets.UTF_8);
                // A non-zero exit code becomes an error here, and the catch below rewraps it.
                if (process.exitValue() != 0) {
                    NwServerLogger.error("Failed to run snippet test nw-app-test-driver");
                    throw new NwSysAutomationException(ErrorCode.COMMAND_FAILED_WITH_NON_ZERO_EXIT_CODE, "nw-app-test-driver");
                } else {
                    NwServerLogger.trace(() -> "Run snippet tests was successfully run");
                }
            } catch (IOException | NwException ex) {
                // This catch also receives the non-zero exit error and JOB_TERMINATED, because
                // both are NwExceptions, and rewraps them as COMMAND_FAILED_WITH_EXCEPTION.
                NwServerLogger.error("Failed to build process nw-app-test-driver " + ex.getMessage(), ex);
                throw new NwSysAutomationException(ex, ErrorCode.COMMAND_FAILED_WITH_EXCEPTION, "nw-app-test-driver");
            } catch (InterruptedException ex) {
                NwServerLogger.error("Failed to build process nw-app-test-driver - thread interrupted: " + ex.getMessage(), ex);
                // Restores the interrupt flag so code further up still sees the interruption.
                Thread.currentThread().interrupt();
                throw new NwSysAutomationException(ex, ErrorCode.COMMAND_FAILED_WITH_EXCEPTION, "nw-app-test-driver");
            }
        }
        finally
        {
            // Stopped whether the run passed, failed or was terminated, so the port is released.
            messageServer.stopServer();

            // The debug document and its error list were created in the constructor; the null
            // checks only guard against them having been replaced.
            Document errorDoc = testResults.getResultsDoc().get("NWATDebugDoc", Document.class);
            if (errorDoc != null) {
                List<Document> errorList = errorDoc.getList("ResultErrors", Document.class);
                if (errorList != null) {
                    errorList.add(messageServer.getErrors());
                }
            }
        }
    }

    /**
     * Runs "npm run build.environment" in the test folder and collects its merged output. On a
     * non-zero exit the whole output is placed in the FAILURE_RUNNING_BUILD_ENVIRONMENT error,
     * while on success it is only traced.
     */
    private static void buildEnvironment(String testPath) throws NwSysAutomationException {
        String npmCommand = getNPMCommand();

        try {
            // Runs in the test folder so npm picks up the build.environment script from that
            // folder's package.json.
            ProcessBuilder processBuilder = new ProcessBuilder(npmCommand, "run", "build.environment").directory(new File(testPath)).redirectErrorStream(true);
            processBuilder.environment().put("PATH", "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");
            Process process = processBuilder.start();
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
            process.waitFor();
            if (process.exitValue() != 0) {
                throw new NwSysAutomationException(ErrorCode.FAILURE_RUNNING_BUILD_ENVIRONMENT, builder.toString());
            } else {
                NwServerLogger.trace(() -> "Successfully ran build.environment: " + builder);
            }
        } catch (IOException | InterruptedException ex) {
            NwServerLogger.error("Failed to build process build.environment " + ex.getMessage());
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new NwSysAutomationException(ex, ErrorCode.COMMAND_FAILED_WITH_EXCEPTION, "build.environment");
        }
    }

    /**
     * Uses the same rule as runTest for node: an absolute npm path for local generation on a
     * system other than Linux, otherwise plain npm found through PATH.
     */
    private static String getNPMCommand() {
        String npmCommand = "npm";
        if (ConfigProperties.getGenLocal() && !System.getProperty("os.name").equalsIgnoreCase("Linux")) {
            npmCommand = "/usr/local/bin/npm";
        }
        return npmCommand;
    }

    /**
     * Compiles the generated specs with the project's local TypeScript compiler in
     * node_modules/.bin, run from dist/e2e with that folder's tsconfig.json, which is where
     * genSpecFile writes the specs. Only stdout is read and collected. On a non-zero exit it is
     * logged and FAILED_COMPILE_SPEC_FILE is thrown.
     */
    public static void compileSpecFile(String nwAppTestPath) throws NwSysAutomationException {
        File e2eDir = new File(nwAppTestPath + File.separator + "dist" + File.separator + "e2e");
        try {
            String buildCommand = Path.of(nwAppTestPath, "node_modules", ".bin", "tsc").toString();
            // Running from dist/e2e makes "-p tsconfig.json" resolve to the config in that folder.
            ProcessBuilder processBuilder = new ProcessBuilder(buildCommand, "-p", "tsconfig.json").directory(e2eDir);
            processBuilder.environment().put("PATH", "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
            process.waitFor();
            // Compile errors appear in the logged output, and the exception carries only the error
            // code.
            if (process.exitValue() != 0) {
                NwServerLogger.error("Failed to build in " + e2eDir);
                NwServerLogger.error("Error: " + builder);
                throw new NwSysAutomationException(ErrorCode.FAILED_COMPILE_SPEC_FILE);
            } else {
                NwServerLogger.trace(() -> "Compile gen spec exit value was successful: " + builder);
            }
        } catch (IOException | InterruptedException e) {
            NwServerLogger.error("Running tsc command failed " + e.getMessage());
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new NwSysAutomationException(e, ErrorCode.FAILED_COMPILE_SPEC_FILE);
        }
    }

    /**
     * Maps the two PSR flags to the spec variant to generate: both flags give psrComboTest,
     * performance only gives psrPerformanceTest, load only gives psrLoadTest, and neither gives
     * psrNormalTest.
     */
    private String psrSpecType() {
        boolean psrLoadTest = currentPsrTestSuite.getBoolean("PSRTDLoadTest");
        boolean psrPerformanceTest = currentPsrTestSuite.getBoolean("PSRTDPerformanceTest");
        if (psrLoadTest && psrPerformanceTest) {
            return "psrComboTest";
        } else if (psrPerformanceTest) {
            return "psrPerformanceTest";
        } else if (psrLoadTest) {
            return "psrLoadTest";
        } else {
            return "psrNormalTest";
        }
    }

    /**
     * Writes one TypeScript spec per testData entry, in the order the entries were added. Each
     * spec has imports, a describe block whose shape depends on the PSR variant, optional timing
     * hooks, and one it block per test action or report test. For load and combo tests the
     * describe is wrapped in a psrDescribe function that is called 250 times. Each spec is then
     * copied to test-results so it can be attached to the result.
     */
    private void genSpecFile() throws NwSysAutomationException {
        for (Map.Entry<String, List<Document>> entry : testData.entrySet()) {
            // Full test flow name (Suite name)
            String flowName = entry.getKey();
            List<Document> testActionList = entry.getValue();
            // \W turns every character that is not a letter, digit or underscore into "_", so the
            // flow "01_My Flow-A" becomes 01_My_Flow_A-GeneratedTest.e2e-spec.ts.
            String specFileName = nwAppTestPath + File.separator + "dist" + File.separator + "e2e" + File.separator
                    // Replace non-word characters with underscores.
                    + flowName.replaceAll("\\W", "_") + "-GeneratedTest.e2e-spec.ts";
            // PrintWriter(String) creates or truncates the file, and the try block closes it
            // before the copy below.
            try (PrintWriter pw = new PrintWriter(specFileName)) {
                pw.print("""
                        import { LoginPage } from './login.po';
                        import { ApiPO } from './api.po';
                        import { TestData } from './testmodels';
                        import { ReportTestMessenger } from './app-test-messenger/report-test-messenger';
                        import { CTX } from './action-functions/context/context.po';
                        import { LifecyclePO } from './action-functions/utility/lifecycle.po';
                        import { SpecSetup } from './spec-setup';
                        """);
                // The variant is stored in the field because insertActionSteps reads it. For
                // non-PSR jobs the field stays "", so the equals checks on it later are false.
                if (psrTest) {
                    psrSpecType = psrSpecType(); // get psr specType

                    switch (psrSpecType) {
                        case "psrLoadTest":
                            // Load tests declare duration, endTime and stopRunning at file level.
                            // startTime is fixed when the script starts, so the duration counts
                            // across all runs of the describe.
                            pw.print("""

                                     let duration = %s;
                                     let endTime = 0;
                                     let stopRunning = false;
                                     const startTime = new Date().getTime();\
                                    """.formatted(currentPsrTestSuite.getInteger("PSRTDDuration")));

                            // The describe is placed inside the psrDescribe arrow function; the
                            // closing "};" and the 250-call loop are written after the last
                            // action.
                            pw.print("""

                                     const psrDescribe = (runNumber: string): void => {\040
                                      describe(`Test Generated Suite %s - ${runNumber}`, () => {
                                      SpecSetup.psrSpecSetup();\
                                    """.formatted(escapeTestNameForTypeScript(flowName)));
                            break;
                        case "psrPerformanceTest":
                            // Performance tests get a single describe, plus a time budget that the
                            // afterAll hook written below checks.
                            pw.print("""

                                     let performanceTime = %s;
                                     const startTime = new Date().getTime();\
                                    """.formatted(currentPsrTestSuite.getInteger("PSRTDPerformanceTime")));

                            pw.print("""

                                    describe('Test Generated Suite %s ', () => {

                                      SpecSetup.psrSpecSetup();\
                                    """.formatted(escapeTestNameForTypeScript(flowName)));
                            break;
                        case "psrComboTest":
                            // Combo tests declare the load globals and the performance budget.
                            // performanceStartTime is set in beforeAll, while startTime stays the
                            // script start time.
                            pw.print("""

                                     let duration = %s;
                                     let endTime = 0;
                                     let performanceTime = %s;
                                     let stopRunning = false;
                                     const startTime = new Date().getTime();
                                     let performanceStartTime;\
                                    """.formatted(currentPsrTestSuite.getInteger("PSRTDDuration"), currentPsrTestSuite.getInteger("PSRTDPerformanceTime")));

                            pw.print("""

                                     const psrDescribe = (runNumber: string): void => {\040
                                      describe(`Test Generated Suite %s - ${runNumber}`, () => {
                                      SpecSetup.psrSpecSetup();\
                                    """.formatted(escapeTestNameForTypeScript(flowName)));
                            break;
                        case "psrNormalTest":
                        default:
                            // Normal PSR tests use the PSR setup and no timing state; unknown
                            // variants fall through to this case.
                            pw.print("""

                                    describe('Test Generated Suite %s ', () => {

                                      SpecSetup.psrSpecSetup();\
                                    """.formatted(escapeTestNameForTypeScript(flowName)));
                            break;
                    }
                } else {
                    // Non-PSR specs record the client path in a comment and use the generated spec
                    // setup instead of the PSR one.
                    pw.print("""

                            // This Spec File is running in: %s

                            describe('Test Generated Suite %s ', () => {
                              SpecSetup.generatedSpecSetup();
                            """.formatted(
                                    nwCtx.getZoneData().getClientPath(),
                                    escapeTestNameForTypeScript(flowName)));
                }

                // The zone the test user signs into: the generated tenant for non-PSR suites, the
                // fixed psr.master for PSR jobs, and otherwise the context's generation zone key.
                String zone;
                if ((suite != null) && !psrTest) {
                    zone = suite.getTenant();
                } else if (psrTest) {
                    zone = "psr.master";
                } else {
                    zone = nwCtx.getGenerationZoneKey();
                }
                // Only the load, performance and combo variants get hooks; normal PSR tests have
                // no timing checks.
                if (psrTest) {
                    switch (psrSpecType) {
                        case "psrLoadTest":
                            // After each it, stopRunning is set once the time since the script
                            // start, in milliseconds, exceeds duration; from then on each later it
                            // returns at once.
                            pw.print("""

                                     afterEach(async () => {
                                      let timeElapsed = endTime - startTime;
                                      if (timeElapsed > duration) {
                                        stopRunning = true;\s
                                      } else {\s
                                         console.log('The time elapsed ', timeElapsed);
                                      }
                                     });\
                                    """);
                            break;
                        case "psrPerformanceTest":
                            // Fails the suite in afterAll if the whole describe took longer than
                            // performanceTime milliseconds. %1$s reuses the single flow name
                            // argument.
                            pw.print("""

                                     afterAll(async () => {\s
                                      let endTime = new Date().getTime();\s
                                      let timeElapsed = endTime - startTime;\s
                                      if (timeElapsed > performanceTime) {\s
                                        fail('The Test Suite %s did not finish in the required time of ' + performanceTime + ' ms ' + 'Test finished in ' + timeElapsed + ' ms ');
                                      } else {\s
                                        console.log('The Test Suite %1$s finished in the required time!');
                                      }
                                     });\
                                    """.formatted(escapeTestNameForTypeScript(flowName)));
                            break;
                        case "psrComboTest":
                            // Combo tests use the load test's afterEach cutoff.
                            pw.print("""

                                     afterEach(async () => {
                                      let timeElapsed = endTime - startTime;
                                      if (timeElapsed > duration) {
                                        stopRunning = true;\s
                                      } else {\s
                                         console.log('The time elapsed ', timeElapsed);
                                      }
                                     });\
                                    """);
                            // beforeAll resets performanceStartTime at the start of each run of
                            // the describe, so the budget below is checked per run rather than
                            // from script start.
                            pw.print("""

                                     beforeAll(async () => {\s
                                      performanceStartTime = new Date().getTime();
                                     });\
                                    """);
                            // The performance check for combo tests measures from
                            // performanceStartTime instead of startTime.
                            pw.print("""

                                     afterAll(async () => {\s
                                      let endTime = new Date().getTime();\s
                                      let timeElapsed = endTime - performanceStartTime;\s
                                      if (timeElapsed > performanceTime) {\s
                                        fail('The Test Suite %s did not finish in the required time of ' + performanceTime + ' ms ' + 'Test finished in ' + timeElapsed + ' ms ');
                                      } else {\s
                                        console.log('The Test Suite %1$s finished in the required time!');
                                      }
                                     });\
                                    """.formatted(escapeTestNameForTypeScript(flowName)));
                            break;
                        case "psrNormalTest":
                        default:
                            break;
                    }
                }
                // Each entry is either an expanded test action or a stub document holding only
                // NWATRTestNameLookup for a report test.
                for (Document testAction : testActionList) {
                    // Every action and report test written counts once toward the action total.
                    testResults.addNumTestActions(1);
                    String testActionUser;

                    // A missing NWAT_IS_DEFAULT_USER flag counts as true, so actions without it
                    // use DefaultUser. PSR jobs always use app_testing_1.
                    if (testAction.getBoolean("NWAT_IS_DEFAULT_USER", true) && !psrTest) {
                        testActionUser = "DefaultUser";
                    } else if (psrTest) {
                        // Use the default PSR Test User
                        testActionUser = "app_testing_1";
                    } else {
                        // Use the flow role group if set, otherwise the action's role group
                        String roleName = testAction.getString("NWATFlowGroupRoleName") != null
                                ? "NWATFlowGroupRoleName" : "NWATGroupRoleName";

                        // The ternary above picks which key to read, not the value. For example,
                        // with NWATFlowGroupRoleName set to Buyer the user is the escaped "Buyer";
                        // with it absent, the action's NWATGroupRoleName is used.
                        testActionUser = AutomationAttachmentUtils.escapeFilenameForS3(testAction.getString(roleName));
                    }

                    // Report test stubs have neither action name key, so testActionName is null
                    // for them and the report test branch below runs.
                    String testActionName = (testAction.getString("NWATTestActionName") != null) ? testAction.getString("NWATTestActionName") : testAction.getString("NWATTestActionNameHD");
                    // Only report test stubs carry this key.
                    String reportTestName = testAction.getString("NWATRTestNameLookup");
                    // Fall back to the report test name when there is no test action name
                    String testName = testActionName != null ? testActionName : reportTestName;

                    // Load and combo it blocks open an else branch that has to be closed later.
                    // Performance, normal and non-PSR blocks open only the it body.
                    if (psrTest) {

                        switch (psrSpecType) {
                            case "psrComboTest":
                            case "psrLoadTest":
                                // Load and combo tests leave an else block open so that later
                                // iterations can return early once the duration is exceeded.
                                // insertActionSteps, or the report test below, closes that block.
                                pw.print("""

                                         it('%s', async () => {
                                        \s
                                          let loginPage = new LoginPage();
                                         if (stopRunning) {
                                           return;\s
                                         } else {\s\
                                        """.formatted(escapeTestNameForTypeScript(testName)));
                                break;
                            case "psrPerformanceTest":
                            case "psrNormalTest":
                            default:
                                pw.print("""

                                          it('%s', async () => { \s

                                           let loginPage = new LoginPage();
                                        """.formatted(escapeTestNameForTypeScript(testName)));
                                break;
                        }
                    } else {
                        // This is the same it opening as the PSR performance and normal case.
                        pw.print("""

                                  it('%s', async () => { \s

                                   let loginPage = new LoginPage();
                                """.formatted(escapeTestNameForTypeScript(testName)));

                    }
                    // Every action opens an it block above. The step or report test body is
                    // written next, and the "});" after it closes the it block.
                    if (testActionName != null) {
                        // Method call that inserts all test steps into the document and returns the number of test steps
                        int numSteps = insertActionSteps(testAction, pw, testActionName, testActionUser, zone);
                        // The returned count covers only the enabled steps that were written out.
                        testResults.getTestStepsMetrics().addTotalNumSteps(numSteps);
                    } else {
                        // Report tests run through ReportTestMessenger. A failure is reported with
                        // the report test name and ends that it block with fail.
                        pw.print("""

                                 try {
                                  await ReportTestMessenger.runReportTest('%s');
                                  } catch(err) {\s
                                     fail(new Error('%s failed due to ' + err));
                                  }\
                                """.formatted(escapeTestNameForTypeScript(reportTestName), escapeTestNameForTypeScript(reportTestName))
                                );
                        // insertActionSteps is not called for report tests, so the else block
                        // opened by a load or combo it is closed here instead.
                        if (psrSpecType.equals("psrLoadTest") || psrSpecType.equals("psrComboTest")) {
                            pw.print("\n }");
                        }

                    }
                    // Closes the it block opened for this action.
                    pw.println(getIndent(1) + "});");
                }
                // Closes the describe block.
                pw.println("});");
                if (psrTest) {
                    if (psrSpecType.equals("psrLoadTest") || psrSpecType.equals("psrComboTest")) {
                        // Closes the psrDescribe arrow function and then calls it 250 times,
                        // numbering each run.
                        pw.println("""

                                 };
                                 let i = 0;\s
                                 while (i < 250) {\s
                                   psrDescribe(`running psr Describe ${i}`);
                                   i++;\s
                                 }\
                                """);
                    }

                }
            } catch (IOException e) {
                NwServerLogger.error(e.getMessage(), e);
                throw new NwSysAutomationException(e, ErrorCode.FAILED_GENERATE_SPEC_FILE);
            }

            try {
                // The copy uses a different name rule: only commas and spaces become "_". "01_My
                // Flow-A" is copied as 01_My_Flow-A-GeneratedTest.e2e-spec.ts, so its name can
                // differ from the file in dist/e2e.
                FileUtils.copyFile(new File(specFileName), new File(nwAppTestPath + File.separator + "test-results" + File.separator + flowName.replaceAll("[, ]", "_") + "-GeneratedTest.e2e-spec.ts"));
            } catch (IOException e) {
                NwServerLogger.error(e.getMessage(), e);
                throw new NwSysAutomationException(e, ErrorCode.FAILED_COPY_SPEC_FILE);
            }
        }
    }

    /**
     * Applies escape sequences to text so that TypeScript can unescape it.  This IS NOT HTML escaping!!!
     */
    private static String escapeTestNameForTypeScript(String name)
    {
        // Delegates to TestStep so the spec text uses the same escaping as the step data.
        return TestStep.processEscapeCharacters(name);
    }

    /**
     * Writes one action's body: a testData array with one entry per enabled step, then code that
     * signs in as the test user, sets the lifecycle and passes the array to ApiPO.callTest.
     * Returns the number of steps written. In the load and combo variants it also records endTime
     * and closes the else block opened by the it line.
     */
    private int insertActionSteps(Document testAction, PrintWriter pw, String actionName, String testActionUser, String zone) {
        List<TestStep> testSteps;

        // Prefers the steps expanded by expandTestSteps; NWATTestSteps is only the fallback when
        // no expansion was stored.
        if (testAction.get("ExpandedTestSteps") != null) {
            testSteps = testAction.get("ExpandedTestSteps", List.class);
        } else {
            testSteps = testAction.get("NWATTestSteps", List.class);
        }

        int testStepCount = 0;
        String indentStr = getIndent(2);

        // The array is opened here, and each PSR or non-PSR variant below closes it with "];".
        pw.println(indentStr + "const testData: Array<TestData> = [");
        for (TestStep step : testSteps) {
            // Skip disabled test steps
            if ((step.getDisabled() == null) || !step.getDisabled()) {
                String appName = step.getAppName();
                pw.println(indentStr + "// Test Step Sequence in Test Action " + step.getStepSequence() + " Internal step number " + testStepCount);

                String dataIndentStr = getIndent(3);
                // Reads the static caches filled by addApplicationInformation. An application that
                // was never loaded gives null, which counts as neither a mini app nor a composite
                // app.
                boolean miniAppPresent = "Mini App".equalsIgnoreCase(appStyleMap.get(appName));
                boolean compositeAppPresent = "Composite App".equalsIgnoreCase(appTypeMap.get(appName));
                // The step's getTestData call renders that step's entry into the array text.
                pw.print(step.getTestData(indentStr, dataIndentStr, miniAppPresent, compositeAppPresent));
                // Counts only the steps that were written, and also serves as the internal step
                // number printed in the comment line above.
                testStepCount++;

                // To prevent a hanging comma on last entry
                if (testStepCount != testSteps.size()) {
                    // The written count is compared with the list size. With 3 enabled steps,
                    // commas follow the first and second entries only.
                    pw.print(",\n");
                }
            }
        }
        // PSR variants set the login URL from the PSR stack instance. Non-PSR specs do not call
        // setUrl.
        if (psrTest) {
            switch (psrSpecType) {
                case "psrLoadTest":
                case "psrComboTest":
                    // Records endTime after callTest, whether it passed or failed, for the
                    // afterEach duration check. The final "}" closes the else block opened by the
                    // it line.
                    pw.println("""

                             ];\s

                               loginPage.setDebugOn(false);
                               loginPage.setUrl('%s');\s
                               try {
                                 await loginPage.switchUser('%s', '%s'); \s
                                 CTX.setLifecycle('%s');
                                 await LifecyclePO.setLifecycle(CTX.context.lifecycle);\s
                                 try {\s
                                   await ApiPO.callTest(testData);\s
                                   endTime = new Date().getTime();\s
                                 } catch (err) {
                                   endTime = new Date().getTime();\s
                                   fail(new Error('%s failed due to ' + err));\s
                                 }\s
                               } catch (err) {\s
                                 fail(new Error('Test failed with ' + err));\s
                               }\s
                              }\s\
                            """.formatted(psrStackInstance.getLoginUrl(), testActionUser, zone, lifecycle, escapeTestNameForTypeScript(actionName)));
                    break;
                case "psrPerformanceTest":
                    // Same as the load variant but without endTime and without the closing brace,
                    // since the performance it opens no else block.
                    pw.println("""

                             ];\s

                               loginPage.setDebugOn(false);
                               loginPage.setUrl('%s');\s
                               try {
                                 await loginPage.switchUser('%s', '%s'); \s
                                 CTX.setLifecycle('%s');
                                 await LifecyclePO.setLifecycle(CTX.context.lifecycle);\s
                                 try {\s
                                   await ApiPO.callTest(testData);\s
                                 } catch (err) {
                                   fail(new Error('%s failed due to ' + err));\s
                                 }\s
                               } catch (err) {\s
                                 fail(new Error('Test failed with ' + err));\s
                               }\s\
                            """.formatted(psrStackInstance.getLoginUrl(), testActionUser, zone, lifecycle, escapeTestNameForTypeScript(actionName)));
                    break;
                case "psrNormalTest":
                default:
                    // The normal PSR body: same sign-in and call, with no timing.
                    pw.println("""

                             ];
                               loginPage.setDebugOn(false);
                               loginPage.setUrl('%s');
                              try {
                               await loginPage.switchUser('%s', '%s'); \s
                               CTX.setLifecycle('%s');
                               await LifecyclePO.setLifecycle(CTX.context.lifecycle);\s
                               try {\s
                                await ApiPO.callTest(testData);\s
                               } catch (err) {
                                 fail(new Error('%s failed due to ' + err));\s
                               }\s
                              } catch (err) {\s
                                 fail(new Error('Test failed due to ' + err));\s
                              }\
                            """.formatted(psrStackInstance.getLoginUrl(), testActionUser, zone, lifecycle, escapeTestNameForTypeScript(actionName)));

                    break;
            }
        } else {

            // The non-PSR body signs in to the zone chosen in genSpecFile with the chosen user and
            // lifecycle.
            pw.println("""

                        ];
                        loginPage.setDebugOn(false);
                      try {
                       await loginPage.switchUser('%s', '%s'); \s
                       CTX.setLifecycle('%s');
                       await LifecyclePO.setLifecycle(CTX.context.lifecycle);\s
                       try {\s
                        await ApiPO.callTest(testData);\s
                       } catch (err) {
                         fail(new Error('%s failed due to ' + err));\s
                       }\s
                      } catch (err) {\s
                         fail(new Error('Test failed due to ' + err));\s
                      }\
                    """.formatted(testActionUser, zone, lifecycle, escapeTestNameForTypeScript(actionName)));

        }
        // The caller adds this count to the step metrics.
        return testStepCount;
    }

    /**
     * Two spaces per level: level 1 gives 2 spaces, level 3 gives 6, and level 0 gives an empty
     * string.
     */
    private static String getIndent(int tabLevel) {
        char[] charArray = new char[tabLevel * 2];
        Arrays.fill(charArray, ' ');
        return new String(charArray);
    }

    /**
     * Suite job types load the suite with all its flows; every other type loads one test action by
     * its nwId.
     */
    private void getTestMetadata() throws NwException {
        if (jobType.isTestSuite()) {
            getCompleteMetadata();
        } else {
            getPartialMetadata();
        }
    }

    /**
     * Loads a suite: its header, the environment setup and tenant configuration, each flow in
     * sequence and the role groups they need. Flows are processed before the tenant is created
     * because processing fills roleGroups, which the tenant's user groups are set from. For jobs
     * that are not PSR, a personal tenant or a generated tenant is then created and the header's
     * optional settings are applied. A suite with no flows throws NO_FLOWS_FOUND.
     */
    private void getCompleteMetadata() throws NwException {
        Document testSuiteHeader = getTestSuiteHeader();
        AutomationEnvironment autoEnv = getEnvironmentSetup(testSuiteHeader);
        // A tenant configuration from an active environment setup takes priority over the one on
        // the suite header.
        String tenantConfig = autoEnv.getTenantConfiguration();

        if (tenantConfig == null) {
            // The key is read exactly as it is spelled in the stored header.
            tenantConfig = testSuiteHeader.getString("NWATTenatConfigurarion");
        }

        // By default the tenant is managed with the job's own context; the setup can ask for the
        // system context instead.
        NwContext tenantContext = nwCtx;
        // If flagged then use NWSysCtx
        if (autoEnv.isUseSystemContext()) {
            tenantContext = NwSystemContext.getSysCtx();
        }

        // The controller is built for PSR jobs as well, but create is only called below for jobs
        // that are not PSR.
        suite = new TestTenantEnvironmentController(tenantContext, nwCtx.getUser(), tenantConfig);
        testResults.setFamily(testSuiteHeader.getString("SystemGroup"));
        testResults.setProduct(testSuiteHeader.getString("ProductModule"));
        testResults.setArea(testSuiteHeader.getString("TestArea"));
        // Defaults to false when the header has no such flag.
        saveSuccessVideos = testSuiteHeader.getBoolean("NWATSaveVideosSuccess", false);

        // A header that was not found is an empty document, so its nwId is null when used in the
        // detail filter.
        List<Document> testSuiteDetails = getTestSuiteDetails(testSuiteHeader);

        if (testSuiteDetails.isEmpty()) {
            throw new NwSysAutomationException(ErrorCode.NO_FLOWS_FOUND, testSuiteHeader.getString("NWATTestSuiteName"));
        } else {
            for (int i = 0; i < testSuiteDetails.size(); i++) {
                // A flow named in the suite detail but missing from the flow table stops the job
                // with FLOW_NOT_FOUND.
                Document testFlowHeader = getTestFlowHeader(i, testSuiteDetails);

                if (testFlowHeader == null) {
                    String testFlowName = testSuiteDetails.get(i).getString("NWATTestFlowNameLookup");
                    throw new NwSysAutomationException(ErrorCode.FLOW_NOT_FOUND, testFlowName);
                } else {
                    // Without an InternalSeq the list position is used, so the first flow gets the
                    // prefix "00_".
                    Integer seqNum = testSuiteDetails.get(i).getInteger("InternalSeq");
                    if (seqNum == null) {
                        seqNum = i;
                    }

                    // Adds the flow's actions to testData under a key prefixed with its sequence
                    // number.
                    processTestFlow(testFlowHeader, seqNum);
                    testResults.addNumTestFlows(1);
                }
            }

            // PSR suites run against an existing PSR stack, so no tenant is created and no
            // settings are applied.
            if (!psrTest) {
                // By this point roleGroups holds the role of every action and report test in the
                // suite.
                suite.setUserGroups(roleGroups);

                suite.setAutomationCtx(nwCtx);
                // A personal tenant is used unless the option is "Create & Preserve Tenant". That
                // option creates a generated tenant instead, which processTest then keeps.
                if ((personalTenantName != null) && !"Create & Preserve Tenant".equals(preserveTenant)) {
                    suite.createPersonalTenant(personalTenantName, testSuiteHeader.getString("TestReservedBy"));
                } else {
                    suite.create();
                }

                // Needs the tenant created above, since it assigns users, roles and settings
                // inside it.
                updateEnvironment(testSuiteHeader);
            }
        }
    }

    /**
     * Streams the flow's detail rows in InternalSeq order. Each row must name exactly one action
     * or one report test, otherwise REPORT_TEST_OR_TEST_ACTION_REQUIRED is thrown. Actions are
     * loaded and expanded, while report tests add their role group and a stub document. The list
     * is stored in testData under "NN_flowName". Two flows with the same sequence and name share a
     * key, and the later one replaces the earlier.
     */
    private void processTestFlow(Document testFlowHeader, Integer seqNum) throws NwException {
        // Create the master list of results
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            // Stream mode reads the rows one at a time while the loop below consumes them.
            try (
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TEST_FLOW_DETAIL)
                            .setFieldTypeMap(Map.of("nwHeaderId", NwDataFieldType.ID, "InternalSeq", NwDataFieldType.NUMBER))
                            .setFilterCriteria(new Document("nwHeaderId", testFlowHeader.getString("nwId")))
                            .setSortOrder(SEQUENCE_AS_LIST)
                            .setStreamMode(true).build().execute(conn)) {

                // A temporary list variable to assist in accumulation of test actions
                List<Document> flowActions = new ArrayList<>();
                while (resultSet.hasNext()) {
                    Document testFlowDetail = resultSet.next();

                    String testActionName = testFlowDetail.getString("NWATTestActionNameLookup");
                    String reportTestName = testFlowDetail.getString("NWATRTestNameLookup");

                    // A row with neither name is rejected.
                    if (StringUtils.isEmpty(testActionName) && StringUtils.isEmpty(reportTestName)) {
                        throw new NwSysAutomationException(ErrorCode.REPORT_TEST_OR_TEST_ACTION_REQUIRED);
                    }

                    // A row with both names is rejected with the same error code.
                    if (StringUtils.isNotEmpty(testActionName) && StringUtils.isNotEmpty(reportTestName)) {
                        throw new NwSysAutomationException(ErrorCode.REPORT_TEST_OR_TEST_ACTION_REQUIRED);
                    }

                    // An action name that matches no action header gives a null document, which
                    // the check below turns into NO_TEST_ACTIONS_FOUND.
                    if (StringUtils.isNotEmpty(testActionName)) {
                        Document testAction = processTestAction(testFlowHeader, testFlowDetail);

                        if (testAction != null) {
                            flowActions.add(testAction);
                        } else {
                            // It is possible the underlying string value didn't match anything
                            throw new NwSysAutomationException(ErrorCode.NO_TEST_ACTIONS_FOUND, testActionName);
                        }
                    } else if (StringUtils.isNotEmpty(reportTestName)) {
                        // Loads the report test definition only to find the role group its test
                        // user needs.
                        ReportAutoTestDefinition reportTestDef = ReportAutoTestDefinition.fromTestName(nwCtx, reportTestName);
                        String reportTestRoleGroup = reportTestDef.getRoleGroup();

                        // Report test role groups are added only once each.
                        if (StringUtils.isNotEmpty(reportTestRoleGroup) && !roleGroups.contains(reportTestRoleGroup)) {
                            roleGroups.add(reportTestRoleGroup);
                        }

                        // The stub holds only the report test name; genSpecFile writes a
                        // ReportTestMessenger call for it.
                        Document reportTestDoc = new Document("NWATRTestNameLookup", reportTestName);
                        flowActions.add(reportTestDoc);
                    }
                }
                // Add the full test flow name along with the test action list to testData map
                String preFixFlow = String.format("%02d", seqNum);
                // %02d pads the sequence, so 3 and Checkout give "03_Checkout", while 123 gives
                // "123_Checkout".
                String testFlowName = preFixFlow + "_" + testFlowHeader.getString("NWATTestFlowName");

                // A flow whose details yield no actions stops the job with NO_TEST_ACTIONS_FOUND.
                if (flowActions.isEmpty()) {
                    throw new NwSysAutomationException(ErrorCode.NO_TEST_ACTIONS_FOUND, testFlowName);
                } else {
                    testData.put(testFlowName, flowActions);
                }
            }
        }
    }

    /**
     * Loads one action header by name and expands its steps into ExpandedTestSteps. It also sets
     * the test user, with the flow detail's role group taking priority over the action's. An
     * action without an application name inherits the flow header's application and app setting.
     * Returns null when no action header matches.
     */
    private Document processTestAction(Document testFlowHeader, Document testFlowDetail) throws NwException {
        // Filter by test action name
        Document queryParams = new Document("NWATTestActionNameHD", testFlowDetail.getString("NWATTestActionNameLookup"));
        // The name is compared as text in the filter.
        Map<String, NwDataFieldType> fieldTypeMap = Map.of("NWATTestActionNameHD", NwDataFieldType.TEXT);

        Document queryResults = singleTableQuery(queryParams, fieldTypeMap);
        if (queryResults != null) {
            // Only an action with its own application name loads application information here;
            // inherited applications were already loaded with the flow header.
            if (queryResults.containsKey("ApplicationName") && (queryResults.getString("ApplicationName") != null)) {
                addApplicationInformation(queryResults.getString("ApplicationName"));
            } else {
                queryResults.put("ApplicationName", testFlowHeader.getString("ApplicationName"));
                queryResults.put("AppSettingName", testFlowHeader.getString("AppSettingName"));
            }
            // Expansion starts with a fresh list and the action's own application and app setting.
            List<TestStep> testSteps = expandTestSteps(testActionHandler
                            .getTestStepsDocsFromAction(queryResults), null,
                    queryResults.getString("AppSettingName"),
                    queryResults.getString("ApplicationName"),
                    queryResults.getString("NWATTestActionNameHD")
            );

            // Stored under its own key, which insertActionSteps prefers over NWATTestSteps.
            queryResults.put("ExpandedTestSteps", testSteps);
            // A null flow role group keeps the action's own role group.
            determineUser(queryResults, testFlowDetail.getString("NWATGroupRoleName"));

            return queryResults;
        }
        return null;
    }

    /**
     * Picks the test user's role group for an action inside a flow: the flow detail's value when
     * it is non-null, otherwise the action's, with DefaultUser when the action has none. For
     * example, action Buyer with no flow value gives Buyer, while a flow value of Admin gives
     * Admin. The result is recorded in the action document for genSpecFile and in roleGroups for
     * tenant setup.
     */
    private void determineUser(Document queryResults, String testFlowRoleGroup) {
        // pick between the testflow overwrite value or what is set on the test action
        String testActionUserRoleGroup = queryResults.get("NWATGroupRoleName", "DefaultUser");
        String testUserRoleGroup = (testFlowRoleGroup == null) ? testActionUserRoleGroup : testFlowRoleGroup;

        // Only the exact text DefaultUser marks the default user.
        boolean isDefaultUser = testUserRoleGroup.equals("DefaultUser");
        queryResults.put("NWAT_IS_DEFAULT_USER", isDefaultUser);
        queryResults.put("NWATFlowGroupRoleName", testUserRoleGroup);
        // Every action's role group is added to roleGroups, including DefaultUser.
        roleGroups.add(testUserRoleGroup);
    }

    /**
     * Used for single action jobs, which have no flow override. It does not set
     * NWATFlowGroupRoleName, so genSpecFile falls back to the action's NWATGroupRoleName.
     */
    private void determineUser(Document queryResults) {
        // default role set within the test action
        String testUserRoleGroup = queryResults.get("NWATGroupRoleName", "DefaultUser");
        boolean isDefaultUser = testUserRoleGroup.equals("DefaultUser");
        queryResults.put("NWAT_IS_DEFAULT_USER", isDefaultUser);
        // Must run before the tenant is created, because setUserGroups uses this list.
        roleGroups.add(testUserRoleGroup);
    }

    /**
     * Applies the suite header's optional settings to the tenant that was just created: a
     * directory contact for the test user, the lifecycle, extra roles and base module values. Each
     * setting is skipped when it is absent. Both currency and company flags default to false.
     */
    private void updateEnvironment(Document suiteHeader) throws NwException {
        Document directoryUser = suiteHeader.get("NWATContact", Document.class);
        List<Document> extraRoles = suiteHeader.getList("NWATAssignedRoles", Document.class);

        // These two flags are used only when NWATUpdateBaseSettings is true.
        Boolean enableMultipleCurrency = suiteHeader.getBoolean("EnableMultipleCurrency", false);
        Boolean allowMultipleCompanies = suiteHeader.getBoolean("AllowMultipleCompanies", false);
        boolean updateBaseSettings = suiteHeader.getBoolean("NWATUpdateBaseSettings", false);

        if (directoryUser != null) {
            suite.assignUserToDirectoryEntry(directoryUser);
        }

        if (lifecycle != null) {
            suite.setTestUserLifecycle(lifecycle);
        }

        if (extraRoles != null) {
            suite.appendAssignedRoles(extraRoles);
        }

        if (updateBaseSettings) {
            suite.setBaseModuleValues(allowMultipleCompanies, enableMultipleCurrency);
        }
    }

    /**
     * Loads one test action by testId and prepares its tenant. With a tenant configuration and no
     * personal name, a generated tenant is created. With a personal name, a personal tenant of
     * that name is created. Otherwise no tenant is set up and suite stays null, so the spec uses
     * the generation zone. A missing action leaves testData empty, and no spec file is written.
     */
    private void getPartialMetadata() throws NwException {
        // Filter by nwId
        Document queryDoc = new Document("nwId", testId);
        // nwId is compared as an id field in the filter.
        Map<String, NwDataFieldType> fieldTypeMap = Map.of("nwId", NwDataFieldType.ID);

        // The test action header is queried directly, so the id must belong to an action, not a
        // suite.
        Document testAction = singleTableQuery(queryDoc, fieldTypeMap);
        if (testAction != null) {
            saveSuccessVideos = testAction.getBoolean("NWATSaveVideosSuccess", false);
            // Look up the AutomationEnvironment
            AutomationEnvironment autoEnv = getEnvironmentSetup(testAction);
            String tenantConfig = autoEnv.getTenantConfiguration();

            NwContext tenantContext = nwCtx;

            if (autoEnv.isUseSystemContext()) {
                tenantContext = NwSystemContext.getSysCtx();
            }

            // Fills roleGroups before any tenant is created, so the action's user role is
            // included.
            determineUser(testAction);

            // A personal tenant name takes priority over a tenant configuration.
            if ((tenantConfig != null) && (personalTenantName == null)) {
                suite = new TestTenantEnvironmentController(tenantContext, nwCtx.getUser(), tenantConfig);
                suite.setUserGroups(roleGroups);
                suite.setAutomationCtx(nwCtx);
                suite.create();
                appendTestAction(testAction);
            } else if (personalTenantName != null) {
                // The personal tenant name is passed to the controller in the tenant configuration
                // position as well.
                suite = new TestTenantEnvironmentController(tenantContext, nwCtx.getUser(), personalTenantName);
                suite.setUserGroups(roleGroups);
                suite.setAutomationCtx(nwCtx);
                suite.createPersonalTenant(personalTenantName, testAction.getString("TestReservedBy"));
                appendTestAction(testAction);
            } else {
                // Without a tenant, the action still runs, using the context's generation zone in
                // the spec.
                appendTestAction(testAction);
            }
            // Only a tenant created above gets the test user's lifecycle.
            if (lifecycle != null) {
                if (suite != null) {
                    suite.setTestUserLifecycle(lifecycle);
                }
            }
        }
    }

    /**
     * Accepts the action only when it has both an action name and an application name, otherwise
     * TEST_ACTION_RUN_NOT_VALID is thrown. It records the action name as the suite name for
     * results and expands the steps. The action is stored as a one-item flow keyed by its name.
     */
    private void appendTestAction(Document testAction) throws NwException {
        if (isTestActionValid(testAction)) {
            // getResults and the result record show this name for single action jobs.
            testDetails.put("TestSuiteName", testAction.getString("NWATTestActionNameHD"));
            if (testAction.containsKey("ApplicationName") && (testAction.getString("ApplicationName") != null)) {
                addApplicationInformation(testAction.getString("ApplicationName"));

                List<Document> flowActions = new ArrayList<>();
                List<TestStep> testSteps = expandTestSteps(testActionHandler
                                .getTestStepsDocsFromAction(testAction), null,
                        testAction.getString("AppSettingName"),
                        testAction.getString("ApplicationName"),
                        testAction.getString("NWATTestActionNameHD")
                );

                testAction.put("ExpandedTestSteps", testSteps);
                flowActions.add(testAction);
                // The flow key is the plain action name, with no sequence prefix.
                testData.put(testAction.getString("NWATTestActionNameHD"), flowActions);
            }
        } else {
            throw new NwSysAutomationException(ErrorCode.TEST_ACTION_RUN_NOT_VALID, testAction.getString("NWATTestActionName"));
        }
    }

    /**
     * Flattens an action's step documents into TestSteps, appending to aggregatedSteps, or to a
     * new list when it is null. An importaction step is replaced, in place, by the imported
     * action's steps, which recurse with that action's own application. Each other step is tagged
     * with the current application, the action name, the app setting and its sequence. Disabled
     * steps are dropped. For example, [navigate to app X, click, navigate elsewhere, click] tags
     * the first click with X and the second with the original application.
     */
    private List<TestStep> expandTestSteps(List<Document> testSteps, List<TestStep> aggregatedSteps,
                                           String appSetting, String appName, String actionName) throws NwException {
        // Top-level callers pass null; recursive calls pass the shared list so imported steps land
        // in the order they appear.
        if (aggregatedSteps == null) {
            aggregatedSteps = new ArrayList<>();
        }
        // The starting application is kept so a navigate step without an application option can
        // switch back to it.
        String origAppName = appName;
        String origAppSettings = appSetting;
        for (Document elm : testSteps) {
            // A missing NWATActionDisabled flag counts as enabled.
            boolean disabled = elm.getBoolean("NWATActionDisabled", false);
            if (!disabled) {
                // The action type is compared case-insensitively.
                if ((elm.getString("NWATActionType") != null) && elm.getString("NWATActionType").equalsIgnoreCase("importaction")) {
                    // The import step itself goes through the mapper, but only the imported
                    // action's steps are added to the list.
                    dataMapper.processTestStep(actionName, elm, nwCtx);
                    // The import step's option value holds the name of the action to pull in.
                    Document queryDoc = new Document("NWATTestActionNameHD",
                            elm.get("NWATActionOptionData", Document.class).getString("dataItemTestValue"));
                    Map<String, NwDataFieldType> fieldTypeMap = Map.of("NWATTestActionNameHD", NwDataFieldType.TEXT);
                    Document testAction = singleTableQuery(queryDoc, fieldTypeMap);

                    // An import whose name matches no action adds nothing and does not fail.
                    if (testAction != null) {
                        addApplicationInformation(testAction.getString("ApplicationName"));
                        // The same list is passed down, so nested imports keep appending in order.
                        aggregatedSteps = expandTestSteps(testActionHandler
                                        .getTestStepsDocsFromAction(testAction), aggregatedSteps,
                                testAction.getString("AppSettingName"),
                                testAction.getString("ApplicationName"),
                                testAction.getString("NWATTestActionNameHD")
                        );

                        // The expanded list is placed on the imported action's own document.
                        testAction.replace("NWATTestSteps", aggregatedSteps);
                    }
                } else {
                    // Only steps that are not imports count toward the step type totals on the
                    // next line.
                    TestStep testStep = dataMapper.processTestStep(actionName, elm, nwCtx);

                    testResults.getTestStepsMetrics().incrementStepTypeTotals(testStep);

                    if ("navigate".equalsIgnoreCase(testStep.getType())) {
                        // If navigate contains Application Name parameter then override previous app name
                        if ("ApplicationName".equalsIgnoreCase(testStep.getOption())) {
                            // The application chosen by this navigate step applies to this step
                            // and to the following steps of the same call.
                            appName = testStep.getOptionData().getString("dataItemTestValue");
                            appSetting = elm.getString("AppSettingName");
                            addApplicationInformation(appName);
                        } else {
                            // A navigate step without an application option switches back to the
                            // action's starting application and app setting.
                            appName = origAppName;
                            appSetting = origAppSettings;
                        }
                    }
                    // A context setapplication step also switches the application, and it must
                    // carry option data or the job stops with STEP_MISSING_APP_NAME.
                    if ("context".equalsIgnoreCase(testStep.getGroup()) && "setapplication".equalsIgnoreCase(testStep.getType())) {
                        Document optionData = testStep.getOptionData();
                        if (optionData == null) {
                            throw new NwSysAutomationException(ErrorCode.STEP_MISSING_APP_NAME, actionName);
                        } else {
                            appName = optionData.getString("dataItemTestValue");
                            appSetting = elm.getString("AppSettingName");
                            addApplicationInformation(appName);
                        }
                    }
                    // Each step is tagged with the application in effect when it is reached.
                    testStep.setAppName(appName);
                    testStep.setTestActionName(actionName);
                    testStep.setAppSetting(appSetting);
                    // This is the step's InternalSeq within its own action, so imported steps keep
                    // the numbers from the action they came from.
                    testStep.setStepSequence(elm.getInteger("InternalSeq"));
                    aggregatedSteps.add(testStep);
                }
            }
        }
        // Returns the same list it appended to.
        return aggregatedSteps;
    }

    /**
     * Valid only when both the action name, taken from NWATTestActionName or else
     * NWATTestActionNameHD, and ApplicationName are non-null and non-empty.
     */
    private static boolean isTestActionValid(Document testAction) {
        String actionName = (testAction.getString("NWATTestActionName") != null) ? testAction.getString("NWATTestActionName") : testAction.getString("NWATTestActionNameHD");
        String appName = testAction.getString("ApplicationName");
        boolean valid = false;

        if ((actionName != null) && !actionName.isEmpty() && (appName != null) && !appName.isEmpty()) {
            valid = true;
        }
        return valid;
    }

    /**
     * Looks up the flow header named by the suite detail at the given index, reading at most one
     * row, and loads its application information. Returns null when no header matches.
     */
    private Document getTestFlowHeader(int index, List<Document> testSuiteDetails) throws NwException {
        Document doc = null;
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            try (
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TEST_FLOW_HEADER)
                            .setFieldTypeMap(Map.of("NWATTestFlowName", NwDataFieldType.TEXT))
                            .setFilterCriteria(new Document("NWATTestFlowName", testSuiteDetails.get(index).getString("NWATTestFlowNameLookup")))
                            .setPaging(new Paging(1, 0))
                            .build().execute(conn)) {

                // Only the first matching row is used.
                if (resultSet.hasNext()) {
                    doc = resultSet.next();
                }
            }
        }

        // A flow header without an application skips the lookup, leaving its actions to provide
        // their own.
        if (doc != null) {
            String flowAppName = doc.getString("ApplicationName");
            if (flowAppName != null) {
                addApplicationInformation(flowAppName);
            }
        }
        return doc;
    }

    /**
     * Finds the Applications records with this name in either the base lifecycle or the job's
     * lifecycle, and caches the chosen record's style and type by name. A record in the job's
     * lifecycle wins; otherwise the first record returned is used. Composite, header/detail and
     * relationship applications also load every sub-application, and that recursion runs for each
     * record accepted. When no record matches, null style and type are cached.
     */
    private void addApplicationInformation(String appName) throws NwException {
        Document appNameQuery = new Document("ApplicationName", appName);
        // Matches either lifecycle, so the base record is found even when the job runs in another
        // lifecycle.
        Document lifecycleQuery = new Document("$or",
                Arrays.asList(new Document("Lifecycle", nwCtx.getZoneData().getBaseLife()),
                        new Document("Lifecycle", lifecycle)));

        // Both the name and the lifecycle condition must hold.
        Document filterCriteria = new Document("$and", Arrays.asList(appNameQuery, lifecycleQuery));

        FetchSpecification appsFetch = new FetchSpecification.Builder()
                .setTable("Applications")
                .setFilterCriteria(filterCriteria)
                .build();

        FetchOperation applicationsFetch = NateService.getService().createFetchOperation(nwCtx, appsFetch);

        String appNwId = null;
        String appStyle = null;
        String appType = null;

        try (ResultSet applicationRecord = applicationsFetch.execute()) {
            while (applicationRecord.hasNext()) {
                Document appRecord = applicationRecord.next().getDataDocument();
                String queryResultLifecycle = appRecord.getString("Lifecycle");
                // A record without a lifecycle counts as the base lifecycle.
                if (queryResultLifecycle == null) {
                    queryResultLifecycle = nwCtx.getZoneData().getBaseLife();
                }
                // With records returned as base then job lifecycle, the second replaces the first.
                // Returned the other way round, the base record is skipped because an id is
                // already set. When the job lifecycle is the base lifecycle, every record matches
                // and the last one wins.
                if (lifecycle.equalsIgnoreCase(queryResultLifecycle) || (appNwId == null)) {
                    appNwId = appRecord.getString("nwId");
                    appStyle = appRecord.getString("ApplicationStyle");
                    appType = appRecord.getString("ApplicationType");
                    if (appType != null) {
                        // Type matching uses contains, so any type text holding "Composite",
                        // "Header/Detail" or "Relationship" follows that branch.
                        if (appType.contains("Composite")) {
                            List<Document> compositeAppSteps = appRecord.getList("CompositeAppSteps", Document.class);
                            loopSubApps(compositeAppSteps, "Application");
                        } else if (appType.contains("Header/Detail")) {
                            List<Document> detailApplications = appRecord.getList("DetailApplications", Document.class);
                            loopSubApps(detailApplications, "DetailApplication");
                        } else if (appType.contains("Relationship")) {
                            List<Document> relationshipApps = appRecord.getList("SecondaryEntities", Document.class);
                            loopSubApps(relationshipApps, "ApplicationName");
                        }
                    }
                }
            }
        }
        // The caches are static and keyed by name only, so they are shared by all jobs and
        // lifecycles, and the last lookup of a name decides the value.
        appStyleMap.put(appName, appStyle);
        appTypeMap.put(appName, appType);
    }

    /**
     * Loads each sub-application named in the given field of the list entries; a null list does
     * nothing.
     */
    private void loopSubApps(List<Document> subAppList, String appNameDataItem) throws NwException {
        if (subAppList != null) {
            for (Document subAppDoc : subAppList) {
                addApplicationInformation(subAppDoc.getString(appNameDataItem));
            }
        }
    }

    /**
     * Returns the first test action header row matching the filter, or null when none matches.
     */
    private Document singleTableQuery(Document doc, Map<String, NwDataFieldType> fieldTypeMap) throws NwException {
        Document returnDoc = null;
        try (NwDbConnection queryConnection = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            try (
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TEST_ACTION)
                            .setFieldTypeMap(fieldTypeMap)
                            .setFilterCriteria(doc)
                            .setPaging(new Paging(1, 0))
                            .build().execute(queryConnection)) {

                // Only the first row is read.
                if (resultSet.hasNext()) {
                    returnDoc = resultSet.next();
                }

                return returnDoc;
            }
        }
    }

    /**
     * Returns all of the suite's detail rows in InternalSeq order; the list is empty when there
     * are none.
     */
    private List<Document> getTestSuiteDetails(Document testSuiteHeader) throws NwException {
        List<Document> docList = new ArrayList<>();
        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            try (
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TEST_SUITE_DETAIL)
                            .setFieldTypeMap(Map.of("nwHeaderId", NwDataFieldType.ID, "InternalSeq", NwDataFieldType.NUMBER))
                            .setFilterCriteria(new Document("nwHeaderId", testSuiteHeader.getString("nwId")))
                            .setSortOrder(SEQUENCE_AS_LIST)
                            .setStreamMode(true).build().execute(conn)) {

                while (resultSet.hasNext()) {
                    docList.add(resultSet.next());
                }
            }
        }
        return docList;
    }

    /**
     * Loads the suite header whose nwId is testId and records its name as the suite name for
     * results. When no header is found it returns an empty document, so later reads of its fields
     * give null rather than failing.
     */
    private Document getTestSuiteHeader() throws NwException {
        Document data = null;

        try (NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.TENANTCOREADMIN)) {
            // The filter is on nwId, and the paging limits the query to one row.
            try (
                    NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TEST_SUITE_HEADER)
                            .setNwIdFilterCriteria(testId)
                            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                            .build().execute(conn)) {

                if (resultSet.hasNext()) {
                    data = resultSet.next();
                    testDetails.put("TestSuiteName", data.getString("NWATTestSuiteName"));
                }
            }
        }

        // Callers read fields from the result without null checks, which the empty document
        // allows.
        if (data == null) {
            return new Document();
        }
        return data;
    }

    /**
     * Writes a warning to the server log and appends a document with the localized messages and
     * the stack trace to ResultErrors in the debug document. It relies on the constructor having
     * created that list.
     */
    private void logError(NwException ex) {
        // Record failure to system log
        NwServerLogger.warning(() -> "Automated Test Failure: " + ex.getErrorCode(), ex);

        Document exInfo = new Document();
        // The messages are formatted in the context's locale.
        exInfo.put("Errors", ex.getMessageList(nwCtx.getLocale()).stream().map(FormattedErrorMessage::toEndpointContractDocument).collect(Collectors.toUnmodifiableList()));
        exInfo.put("StackTrace", Arrays.toString(ex.getStackTrace()));
        // Each call adds one entry, so the stored results list every error logged during the job
        // in order.
        testResults.getResultsDoc().get("NWATDebugDoc", Document.class).getList("ResultErrors", Document.class).add(exInfo);
    }

    /**
     * Stops the job when the batch has been marked as terminated. If a driver process is given,
     * its descendants and then the process itself are destroyed, and the process is force-killed
     * if it is still alive. Any exception raised in here, including its own JOB_TERMINATED, is
     * logged and rethrown as JOB_TERMINATED. A failure of the check itself therefore also ends the
     * job.
     */
    private void checkTermination(Process proc) throws NwSysAutomationException {
        try {
            // Called before each stage of processTest and on every output line of the driver.
            if (AutomationBatchService.isBatchJobTerminated(nwCtx)) {
                NwServerLogger.debug(() -> String.format("Automation Job %s terminated by user request.",
                        testDetails.get("TestSuiteName", "No Name")));

                // Stage checks pass null, so only the driver run has a process to kill.
                if (proc != null) {
                    // Descendants are destroyed first, so child processes started by the driver do
                    // not outlive it.
                    proc.descendants().forEach(ProcessHandle::destroy);
                    proc.destroy();
                    // Checked right after destroy without waiting, so a process that has not
                    // exited yet is force-killed.
                    if (proc.isAlive()) {
                        proc.toHandle().destroyForcibly();
                    }
                }

                // This exception is caught by the catch below and replaced with a new
                // JOB_TERMINATED.
                throw new NwSysAutomationException(ErrorCode.JOB_TERMINATED);
            }
        } catch (Exception ex) {
            // The error log also fires for a normal termination request, since that path throws
            // inside the try block.
            NwServerLogger.error("Unknown error for background job termination of automation job", ex);
            throw new NwSysAutomationException(ErrorCode.JOB_TERMINATED);
        }
    }
}
