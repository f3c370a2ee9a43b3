/*
 * Moves test actions from the V2 table, where steps are embedded in each action, into a header
 * table and a separate steps table linked by nwHeaderId. It also reads those steps back for a
 * given action. checkForDataTransfer reads through the handler's context but writes through a
 * second context built from the zone data. It commits after every insert, so each step can point
 * to its header's new nwId. getTestStepsDocsFromAction relies on that link and falls back to a
 * name lookup when the action document has no nwId.
 */
package net.sysaza.automation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Helper class for Test actions and their steps.
 */
public class TestActionHandler {
    /**
     * Source table and field names of the V2 layout, read only during migration.
     */
    private static final String NWAT_TEST_STEPS_V2 = "NWATTestStepsV2";
    private static final String NWAT_TEST_ACTIONS_V2 = "NWATTestActionsV2";
    private static final String NWAT_TEST_ACTION_NAME_V2 = "NWATTestActionNameV2";

    private NwContext nwCtx;

    /**
     * Constructor.
     * @param nwContext nwContext needed to access nate
     */
    public TestActionHandler(NwContext nwContext) {
        nwCtx = nwContext;
    }

    /**
     * Checks for data to move from V2 tables to new tables and moves it.
     * @return Error messages for test actions/steps not able to be imported.
     */
    public Document checkForDataTransfer() throws NwException {
        // The errors list is stored in the result before it is filled, so entries added later
        // still appear under DataErrors. If no migration runs, the list stays empty.
        Document doc = new Document();
        List<Document> errors = new ArrayList<>();
        doc.put("DataErrors", errors);
        boolean emptyActionsTable = AutomationNateUtils.isTableEmpty(nwCtx, "NWATTestActionsHeader");
        boolean emptyStepsTable = AutomationNateUtils.isTableEmpty(nwCtx, "NWATTestActionSteps");

        // Migration runs only while both target tables are empty; once either table holds a
        // record, later calls copy nothing.
        if (emptyActionsTable && emptyStepsTable) {
            BatchTestResults batchTestResults = new BatchTestResults(nwCtx);
            // Inserts go through this separate zone-built context, which the finally block closes
            // whether or not the loop fails.
            NwContext nwContext = batchTestResults.buildNwContextFromZoneData(batchTestResults
                    .fetchZoneData(nwCtx.getZone()));

            try (ResultSet resultSet = AutomationNateUtils.fetchAllRecordsFromTable(nwCtx, NWAT_TEST_ACTIONS_V2)
                    .execute()) {
                while (resultSet.hasNext()) {
                    Document actionRecord = resultSet.next().getDataDocument();
                    String testActionName = actionRecord.getString(NWAT_TEST_ACTION_NAME_V2);

                    try {
                        // An action with no embedded steps still gets its header row.
                        List<Document> testSteps = actionRecord.getList(NWAT_TEST_STEPS_V2, Document.class);
                        if (testSteps == null) {
                            testSteps = new ArrayList<>();
                        }
                        actionRecord.put("NWATTestActionNameHD", testActionName);
                        // The V2 id is removed before the insert; the id read back from the
                        // inserted record becomes headerNwId for the steps.
                        actionRecord.remove("nwId");
                        String headerNwId = AutomationNateUtils.insert(nwContext,
                                AutomationNateUtils.createNateRecord("NWATTestActionsHeader", actionRecord)).getNwId();
                        nwContext.commit();
                        int stepCount = ApplicationTestingKeys.NWAT_TEST_STEP_NUMBER_INTERVAL;

                        for (Document stepRecord : testSteps) {
                            try {
                                if (stepRecord.getString("nwId") != null) {
                                    stepRecord.remove("nwId");
                                }

                                stepRecord.put("InternalSeq", stepCount);
                                stepRecord.put("NWATTestActionNameHD", actionRecord.getString("NWATTestActionNameHD"));
                                stepRecord.put("nwHeaderId", headerNwId);
                                AutomationNateUtils.insert(nwContext,
                                        AutomationNateUtils.createNateRecord("NWATTestActionSteps", stepRecord));
                                nwContext.commit();
                                // Advanced only after a successful insert. If the second step
                                // fails, its error names number 2I and the third step is stored
                                // with InternalSeq 2I.
                                stepCount += ApplicationTestingKeys.NWAT_TEST_STEP_NUMBER_INTERVAL;
                            } catch (NwException e) {
                                NwServerLogger.error("Automated Test Failure: Failure to copy test step. " +
                                        e.getMessage(), e);
                                errors.add(new Document("ErrorMessage",
                                        "Test action '" + testActionName + "' failed to import step number "
                                                + stepCount + "."));
                            }
                        }
                    } catch (NwException e) {
                        // A failure inserting the header skips all steps of that action; the loop
                        // then continues with the next action.
                        NwServerLogger.error("Automated Test Failure: Failure to copy test action. " +
                                e.getMessage(), e);
                        errors.add(new Document("ErrorMessage",
                                "Failed to import test action '" + testActionName + "'."));
                    }
                }
            } finally {
                nwContext.close();
            }
        }

        return doc;
    }

    /**
     * Fetches all test step documents associated with the given test action document.
     * @param testAction Test action document.
     * @return List of all test steps associated with the given test action.
     * @throws NwException when errors are encountered performing the fetch operation.
     */
    public List<Document> getTestStepsDocsFromAction(Document testAction) throws NwException {
        String actionNwId = testAction.getString("nwId");

        // Documents without an nwId, such as ones carrying only the action name, are resolved
        // through the header table.
        if (actionNwId == null || actionNwId.isEmpty()) {
            actionNwId = getTestActionNwId(testAction);
        }

        List<Document> testSteps = new ArrayList<>();
        FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
        specBuilder.setTable("NWATTestActionSteps");
        specBuilder.setFilterCriteria(new Document("nwHeaderId", actionNwId));
        // Sorting on InternalSeq returns steps in the order they were numbered; an action with no
        // steps yields an empty list.
        specBuilder.setSortOrder(Arrays.asList("InternalSeq"));
        FetchOperation fetchOp = NateService.getService().createFetchOperation(this.nwCtx, specBuilder.build());
        try (ResultSet resultSet = fetchOp.execute()) {
            while (resultSet.hasNext()) {
                testSteps.add(resultSet.next().getDataDocument());
            }
        }

        return testSteps;
    }

    private String getTestActionNwId(Document testAction) throws NwException {
        // Look up the nwId by the test action name.
        List<Document> testActionRecord = AutomationNateUtils.fetchRecords(this.nwCtx, "NWATTestActionsHeader",
                                                        new Document("NWATTestActionNameHD",
                                                testAction.getString("NWATTestActionNameHD")));

        // If several headers share the name, the first returned record is used.
        if (!testActionRecord.isEmpty()) {
            return testActionRecord.get(0).getString("nwId");
        } else {
            // The message argument reads "Test action <name>", so the formatted RECORD_NOT_FOUND
            // message identifies which action was missing.
            throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.RECORD_NOT_FOUND,
                    "Test action " + testAction.getString("NWATTestActionNameHD"));
        }
    }
}
