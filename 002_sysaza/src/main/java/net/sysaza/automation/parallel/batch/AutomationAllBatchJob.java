/*
 * Runs a set of application test suites as a parallel batch job. initialize marks the job record
 * Processing, selects suites by testing type and rerun flag, inserts a result record and adds one
 * APPTEST_PARALLEL step per suite, then stores the suite count. finish, or adoptOrphan for an
 * orphaned job, calls finishAndRerun. That method writes final statistics, sets the job status
 * and, unless the job is itself a rerun, queues a rerun of failed tests. The job number from the
 * parameters ties every record update across these calls together.
 */
package net.sysaza.automation.parallel.batch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.automation.ActiveTestResults;
import net.sysaza.automation.ApplicationTestingType;
import net.sysaza.automation.TestDesignFilter;
import net.sysaza.automation.TestResults;
import net.sysaza.automation.batch.AutomationBatchError;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepType;
import net.sysaza.batch.ParallelBatchJob;
import net.sysaza.dataaccess.AutomationBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class AutomationAllBatchJob extends ParallelBatchJob {
    private static final Duration ORPHAN_TIMEOUT = Duration.ofHours(2);
    private final BatchJobContext job;
    private final AutomationAllBatchJobParameter params;

    AutomationAllBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);
        this.job = jobContext;
        this.params = job.getParameters();
    }

    @Override
    public void initialize(@NonNull NwContext nwUserContext) throws NwException {
        ActiveTestResults activeTestResults = new ActiveTestResults(nwUserContext);
        activeTestResults.updateJobStatus(params.getJobNumber(), "Processing");

        // cleanDocument runs on the raw test data before selection, so every branch of
        // fetchTestSuites sees the cleaned document.
        final List<Document> testSuitesToRun = fetchTestSuites(nwUserContext, activeTestResults.cleanDocument(params.getTestData()));

        for (Document testSuite : testSuitesToRun) {
            // Each suite's result record is written here; AutomationAllBatchStep later updates it
            // by job number and NWATTestSuiteName.
            new TestResults(nwUserContext).insertTestResults(testSuite, params.getJobNumber());

            // Each step carries the suite's nwId, the job's type, summary and number, and the
            // whole suite Document, so at run time the step reads only its own parameters.
            AutomationAllBatchStepParameter stepParameter = new AutomationAllBatchStepParameter(
                    testSuite.getString("nwId"),
                    params.getType(),
                    params.getSummary(nwUserContext),
                    testSuite,
                    params.getJobNumber());

            job.addStep(BatchStepType.APPTEST_PARALLEL, stepParameter);
        }
        // Stored even when the count is zero, so the job record shows 0 before the immediate
        // finish below.
        activeTestResults.updateTotalTestsInJob(params.getJobNumber(), testSuitesToRun.size());

        // Complete job if there is nothing to run, applies to rerun of zero tests
        if (testSuitesToRun.isEmpty())
            finish(nwUserContext);
    }

    /**
     * A rerun selects only by the NWATTestSuiteName value, read as a sub-document, and ignores the
     * other input fields. It then passes the input's Lifecycle with the selected suites to
     * persistLifecycle.
     */
    private static List<Document> rerunFilter(TestDesignFilter testDesignFilter, Document inDoc) throws NwException {
        Document filter = new Document("NWATTestSuiteName", inDoc.get("NWATTestSuiteName", Document.class));
        List<Document> filteredSuites = testDesignFilter.fetchAndFilterTestSuites(filter);
        testDesignFilter.persistLifecycle(inDoc.getString("Lifecycle"), filteredSuites);
        return filteredSuites;
    }

    /**
     * Both suite-design types use rerunFilter on a rerun. Otherwise SUITE_TEST_DESIGN looks suites
     * up by Lifecycle and NWATTestDesignName, and SUITE_TEST_DESIGN_REGRESSION by the nwId of each
     * NWATTestSuiteData entry. Every other type goes through fetchFilteredTestSuites.
     */
    private List<Document> fetchTestSuites(NwContext nwContext, Document inDoc) throws NwException {
        TestDesignFilter testDesignFilter = new TestDesignFilter(nwContext);

        final ApplicationTestingType testingType = params.getType();
        switch (testingType) {
            case SUITE_TEST_DESIGN -> {
                if (params.isRerun()) {
                    return rerunFilter(testDesignFilter, inDoc);
                } else {
                    return testDesignFilter.fetchTestsFromAssociatedSuites(inDoc.getString("Lifecycle"), inDoc.getString("NWATTestDesignName"));
                }
            }
            case SUITE_TEST_DESIGN_REGRESSION -> {
                if (params.isRerun()) {
                    return rerunFilter(testDesignFilter, inDoc);
                } else {
                    // For example, entries with nwId A and B give the list [A, B]; an entry
                    // without nwId adds null.
                    List<Document> testSuitesData = inDoc.getList("NWATTestSuiteData", Document.class);
                    List<String> testSuiteNwids = new ArrayList<>();
                    for (Document testSuiteData : testSuitesData) {
                        testSuiteNwids.add(testSuiteData.getString("nwId"));
                    }
                    return testDesignFilter.fetchTestSuitesFromNwIdList(inDoc.getString("Lifecycle"), testSuiteNwids);
                }
            }
            default -> {
                return fetchFilteredTestSuites(nwContext, inDoc);
            }
        }

    }

    /**
     * Queries with the input document itself, narrowed by the design's suite filter when
     * NWATTestDesignName is present. A Custom Filter Batch Run also has its batch test name
     * recorded on the job first.
     */
    private List<Document> fetchFilteredTestSuites(NwContext nwContext, Document inDoc) throws NwException {
        TestDesignFilter testDesignFilter = new TestDesignFilter(nwContext);

        Document filterDocForTestSuites = new Document();
        if (inDoc.getString("NWATTestDesignName") != null) {
            if ("Custom Filter Batch Run".equals(inDoc.getString("BatchTestName"))) {
                ActiveTestResults activeTestResults = new ActiveTestResults(nwContext);
                activeTestResults.updateBatchTestName(params.getJobNumber(), inDoc);
            }
            filterDocForTestSuites = testDesignFilter.buildTestSuiteFilterFromTestDesign(inDoc.getString("NWATTestDesignName"));
        }
        // Read before removeNonFilterFields changes inDoc, so the Lifecycle is kept for
        // persistLifecycle whatever that call removes.
        String lifecycle = inDoc.getString("Lifecycle");
        testDesignFilter.removeNonFilterFields(inDoc);

        // With a design filter the query becomes {$and: [remaining input fields, design filter]},
        // so a suite must match both. Without one, the remaining input is used as is.
        if (!filterDocForTestSuites.isEmpty())
            inDoc = new Document("$and", List.of(inDoc, filterDocForTestSuites));

        List<Document> filteredSuites = testDesignFilter.fetchAndFilterTestSuites(inDoc);
        testDesignFilter.persistLifecycle(lifecycle, filteredSuites);
        return filteredSuites;
    }

    @Override
    public void finish(@NonNull NwContext nwUserContext) {
        finishAndRerun(nwUserContext, false);
    }

    /**
     * adopted goes to updateFinalStatistics to tell an adoption from a normal finish. The two try
     * blocks are separate, so a statistics failure still lets the rerun be queued, though then
     * with an empty nwId.
     */
    private void finishAndRerun(NwContext nwUserContext, boolean adopted) {
        String nwId = "";
        try {
            ActiveTestResults activeTestResults = new ActiveTestResults(nwUserContext);
            nwId = activeTestResults.updateFinalStatistics(params.getJobNumber(), adopted);

            job.setStatus(BatchJobStatus.SUCCESS);
        } catch (NwException ex) {
            job.setStatus(BatchJobStatus.FAILED);
            job.addError(new AutomationBatchError("Test: " + params.getSummary(nwUserContext)
                    + ", Error Details: " + ex.getMessage()));
        }

        //Queue Rerun
        try {
            // A rerun job never queues another rerun from here, which keeps reruns from chaining.
            if (!params.isRerun()) {
                AutomationBatchService automationBatchService = AutomationBatchService.getService();
                automationBatchService.rerunFailedTests(nwUserContext, nwId,
                        params.getJobNumber(), params.getType().toString(), params.getTestData().getString("Lifecycle"));
            }

        } catch (NwException ex) {
            // A queueing failure only adds an error; the status set above stays as it is.
            job.addError(new AutomationBatchError("Test: " + params.getSummary(nwUserContext)
                    + ", Error Details: " + ex.getMessage()));
        }
    }

    @Override
    public @NonNull
    String getNotificationMessage(NwContext nwContext) {
        BatchJobContext jobContext = this.getJobContext();
        String msg = "Zone: " + jobContext.getZone();
        msg += ": select ";
        msg += " " + jobContext.getStatus().getLabel();
        return msg;
    }

    @Override
    public @NonNull
    String getNotificationDetails(@NonNull NwContext nwContext) {
        return getNotificationMessage(nwContext);
    }

    @Override
    public @NonNull Duration orphanTimeout() {
        return ORPHAN_TIMEOUT;
    }

    @Override
    public void adoptOrphan(@NonNull NwContext nwUserContext) throws NwException {
        // Adoption runs only while the adoption count is below 5. It finishes the job only if the
        // record still reads Processing, the value initialize wrote, and leaves any other state
        // alone.
        if (job.getAdoptionCount() < 5) {
            final ActiveTestResults activeTestResults = new ActiveTestResults(nwUserContext);
            Document orphanedRecord = activeTestResults.fetchRecordFromJobNumber(nwUserContext, params.getJobNumber(), null);
            if ("Processing".equals(orphanedRecord.getString("BatchJobProgress"))) {
                finishAndRerun(nwUserContext, true);
            }
        }
    }
}
