package net.sysaza.reportautotest;

import java.util.Collections;
import java.util.List;

import net.sysaza.automation.AutomationEnvironment;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.logicblocktestharness.TestTenantEnvironmentController;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.reporting.executions.ReportExecRequest;
import net.sysaza.reporting.executions.ReportExecRequestBuilder;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.executions.ReportExecutionBase;
import net.sysaza.reporting.types.ReportExecutionStatus;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public abstract class ReportAutoTestTask {
    protected NwContext nwCtx;
    protected ReportAutoTestExecution testExecution;
    protected ReportAutoTestDefinition testDefinition;
    protected ReportAutoTestResult testResult;

    private static final int WAIT_TIMEOUT = 720000;

    public ReportAutoTestTask(final NwContext nwCtx,
                              final ReportAutoTestExecution testExecution) {
        this.nwCtx = nwCtx;
        this.testExecution = testExecution;
        // The definition and result are read once here, so later changes to the execution's
        // references are not seen.
        this.testDefinition = testExecution.getTestDefinition();
        this.testResult = testExecution.getTestResult();
    }

    /**
     * Process the task, return true for "passed" or false for "failed"<br>
     * Note: a task should fail by <b>returning False</b>, (meaning the inputs were good and the task was 
     * evaluated correctly but just determined the test case to fail), and
     * a task should update the <b>run status</b> for anything that ["sent the test script in the wrong direction"]
     * or caused the run to be falsely computed, such as a task which updates "the status of the record would have 
     * been a certain status".
     * @return true if test passed, false if test failed
     */
    public abstract boolean run();

    public boolean updateProgress(String newProgress) {
        return AutomatedTestBatchService.updateBatchProgressFromContext(nwCtx, newProgress);
    }

    /**
     * A false return from the batch service means the job should stop. It surfaces as a
     * JOB_TERMINATED exception.
     */
    public void updateProgressAndCheckTermination(final String newProgress) throws NwSysAutomationException {
        boolean shouldContinue = AutomatedTestBatchService.updateBatchProgressFromContext(nwCtx, newProgress);
        if (!shouldContinue) {
            throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.JOB_TERMINATED);
        }
    }


    public ReportAutoTestResult getResult() {
        return testResult;
    }

    public Document getResultDoc() throws NwSysDataUtilsException {
        return testResult.toDocument();
    }

    public String getSummary() {
        return testExecution.getTestName();
    }

    public void runReport() throws NwException {
        NwContext reportRunCtx;

        String envName = testDefinition.getAutomationEnv();
        String personalTenant = testDefinition.getPersonalTenantName();

        // are we running in the automation environment?
        if (!StringUtils.isNotEmpty(envName) && !StringUtils.isNotEmpty(personalTenant)) {
            reportRunCtx = nwCtx;
        } else {
            // run in an alternate environment
            TestTenantEnvironmentController envControl = getTestEnvironment(envName);
            String roleGroup = testDefinition.getRoleGroup();
            // User groups and the automation context are set on the controller only when a role
            // group is given.
            if (StringUtils.isNotEmpty(roleGroup)) {
                envControl.setUserGroups(Collections.singletonList(roleGroup));
                envControl.setAutomationCtx(nwCtx);
            }

            // create a test environment for the test case to run. When not using a personal
            // tenant we have to save the environment name for cleanup
            if (StringUtils.isNotEmpty(personalTenant)) {
                envControl.createPersonalTenant(personalTenant, nwCtx.getUser());
            } else {
                // create set up nextworld environment
                envControl.create();
            }

            try {
                // The environment is stored before getContext so that cleanup() can find and
                // release it if getContext throws.
                testExecution.setRunEnvironment(envControl);
                // run the report within the test environment by default
                reportRunCtx = envControl.getContext(roleGroup, testDefinition.getLifecycle());
            } catch (NwException nwEx) {
                cleanup();
                throw nwEx;
            }
        }

        try {
            // for now use asynchronous report generation
            runReportAsync(reportRunCtx);
        } catch (NwException nwEx) {
            // A failed submission tears down the environment. closeRunContext below still runs
            // whether or not this throws.
            cleanup();
            throw nwEx;
        } finally {
            // always close our subcontext but we have no duty to close a passed in one
            closeRunContext(reportRunCtx);
        }
    }

    public void runReportAsync(final NwContext runContext) throws NwException {
        ReportExecutionBase reportSubmission = submitReportJob(runContext);
        String reportJobId = reportSubmission.getBatchJobId();

        // defer validation to a dependent job
        submitDependentJob(reportJobId);
    }

    public void runReportSync(final NwContext runContext) throws NwException {
        ReportExecutionBase reportSubmission = submitReportJob(runContext);
        String reportExecutionId = reportSubmission.getReportExecutionId();

        // The first status check comes after 72 s. pollTries is 24000 / 1000 = 24 polls, 24 s
        // apart, so the wait tops out near 72 + 24 × 24 = 648 s before the final check.
        final int startDelay = 72000;
        final int pollInterval = 24000;
        int pollTries = pollInterval / 1000;
        try {
            Thread.sleep(startDelay);

            for (int i = 0; i < pollTries && !isReportDone(runContext, reportExecutionId); i++) {
                Thread.sleep(pollInterval);
            }
            // This check runs again after the loop because the loop can end on its try count
            // without seeing a finished status.
            if (!isReportDone(runContext, reportExecutionId)) {
                throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.REPORT_WAIT_TIMEOUT);
            }
        } catch (InterruptedException interrupt) {
            // The interrupt flag is restored before the interrupt is turned into an automation
            // exception, so callers can still see it.
            Thread.currentThread().interrupt();
            NwServerLogger.debug(() -> "Interrupted waiting for report to finish", interrupt);
            throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.REPORT_WAIT_INTERRUPT);
        }
    }

    public ReportExecutionBase submitReportJob(final NwContext runContext) throws NwException {
        ReportExecRequest reportRequest =
                NwDataUtils.documentToObject(ReportExecRequestBuilder.class,
                        testExecution.getTestDefinition().getReportRequestDoc(runContext)).build();
        ReportExecutionBase reportSubmission = ReportExecution.insertReportExecution(runContext, reportRequest);
        // The execution id is recorded on the test execution before the job is submitted. Nothing
        // is committed if submission throws.
        testExecution.setReportExecutionId(reportSubmission.getReportExecutionId());

        reportSubmission.submitAsyncJob(runContext);

        runContext.commit();

        return reportSubmission;
    }


    /**
     * @return true if report is finished, false if status could be queued or running. Further progress
     * checking necessary
     */
    static boolean isReportDone(final NwContext reportRunCtx, final String reportExecutionId) throws NwException {
        ReportExecution reportExecution = ReportExecution.getReportExecutionById(reportExecutionId, reportRunCtx);
        ReportExecutionStatus status = reportExecution.getReportExecutionStatus();
        // Any status that is not queued or active counts as done, failed runs included.
        return !status.isQueuedOrActive();
    }


    void submitDependentJob(final String dependentJobId) throws NwException {
        AutomatedTestBatchService
                .getService("net.sysaza.logicblocktestharness.batch.AutomatedTestBatchServiceImpl")
                .queueReportTestBatchJobWithDependencies(nwCtx, testExecution.toDocument(),
                        List.of(dependentJobId));
    }

    void cleanup() throws NwException {
        updateProgress("Cleaning up");

        TestTenantEnvironmentController envControl = testExecution.getRunEnvironment();
        if (envControl != null) {
            // Personal environments are never released or destroyed here. Only alternate
            // environments, named by the definition's automation environment, are torn down.
            if (!envControl.isPersonalEnvironment()) {
                // This is a side effect but when we need to release an alternate environment, we will
                // have to make one implicitly here
                TestTenantEnvironmentController tmpEnv = getTestEnvironment(testDefinition.getAutomationEnv());

                tmpEnv.release(envControl.getEnvironmentNwId());
                tmpEnv.destroy(envControl.getEnvironmentNwId());
            }
        }
    }

    void closeRunContext(final NwContext runCtx) throws NwException {
        // we are a utility and get closed by the caller, so we don't close
        // a passed in subcontext but we do close any we open
        if (runCtx != nwCtx) {
            runCtx.close();
        }
    }

    private TestTenantEnvironmentController getTestEnvironment(final String envName) throws NwException {
        AutomationEnvironment autoEnv = new AutomationEnvironment(nwCtx, envName);
        String tenantConfig = autoEnv.getTenantConfiguration();
        // With no tenant configuration, the environment name itself is used as the tenant
        // configuration.
        if (tenantConfig == null) {
            // no tenant configuration set, assume one was passed to the automationEnv value
            tenantConfig = envName;
        }
        NwContext testEnvCtx = nwCtx;
        // The controller runs under the system context only when the automation environment asks
        // for it. The user is always taken from the automation context.
        if (autoEnv.isUseSystemContext())
            testEnvCtx = NwSystemContext.getSysCtx();
        return new TestTenantEnvironmentController(testEnvCtx, nwCtx.getUser(), tenantConfig);
    }
}
