/*
 * Builds and runs tests of server-side logic blocks and assembles one results document per run.
 * buildTestRuns reads the detail records of a test header in sequence order and creates one run
 * per record. Each run registers itself in a static concurrent map under its run id, and all runs
 * built for one header share one set of generated block keys. The caller then calls generate and
 * then execute on each run. execute puts the run id into the context so the running logic block
 * can find the run through getRun and report assertions and coverage, then unregisters the run and
 * writes the final results.
 */
package net.sysaza.logicblocktestharness;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateContainer;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.debugging.DebugTargetHandler;
import net.sysaza.generationhandler.GenerationDriver;
import net.sysaza.generationrules.main.LogicBlockUtilities;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.logicblocks.lbcaller.LogicBlockTestHarnessLogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.metadataobjects.LogicBlock;
import net.sysaza.logicblocktestharness.actioncoverage.CoverageManager;
import net.sysaza.logicblocktestharness.actioncoverage.LogicBlockTestCoverageKey;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Handles all per-run logic for testing a server-side Logic Block.
 * <p>
 * Each instance represents an individual Logic Block execution that may have one or more assertion statements
 * evaluated. Each test run builds a formatted results document that is returned by {@link #execute(NwContext)}.
 * </p>
 * <p>
 * Instances of this class should be obtained by calling
 * {@link net.sysaza.logicblocktestharness.LogicBlockTestRun#buildTestRuns(NwContext, LogicBlockTestType, String, Document, NwDbConnection)}.
 * Any number of test runs can be initialized by this method, and the caller must individually loop through this list
 * and call {@link #generate(NwContext, boolean)} and {@link #execute(NwContext)} on each returned instance.
 * </p>
 * <p>
 * {@link #getRun(String)} is the static method that must be used to retrieve a test run instance while its logic
 * block is executing. Test results are appended to this object by the LB so that the test run can export the results.
 * {@link #execute(NwContext)} sets the 'logicBlockTestRunId' property in the context to the run's id for this to work.
 * </p>
 */
public class LogicBlockTestRun
{
   // Called by logic blocks to get a reference back to the same instance being used against the active request context
   private static final Map<String, LogicBlockTestRun> testRuns = new ConcurrentHashMap<>();

   /**
    * Table name and data-model type of the detail records; the query builder below takes them as
    * one map entry.
    */
   private static final Map.Entry<String, BdmType> TABLE_BDM_ENTRY = Map.entry("NWATLBHarnessDetail", BdmType.TENANTCOREADMIN);
   /**
    * Sorting by InternalSeq makes the runs come out in detail order, which is the order runCount
    * numbers them.
    */
   private static final List<String> SEQUENCE_AS_LIST = Collections.singletonList("InternalSeq");
   /**
    * Declares the types of the header-id filter field and the sequence sort field for the detail
    * query.
    */
   private static final Map<String, NwDataFieldType> HEADER_AND_SEQUENCE_FIELD_MAP = Map.of("nwHeaderId", NwDataFieldType.SCHEMA_LOOKUP, "InternalSeq", NwDataFieldType.NUMBER);

   /**
    * A run can only be found between its construction and the end of execute, which removes it.
    * Outside that window, or for an unknown id, this throws INVALID_RUN_ID rather than returning
    * null.
    */
   public static LogicBlockTestRun getRun(String runId) throws NwSysAutomationException
   {
      LogicBlockTestRun run = testRuns.get(runId);
      if (run == null)
         throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.INVALID_RUN_ID, runId);
      return run;
   }

   /**
    * A SINGLE test builds no runs here; every other type reads its runs from the detail records of
    * the given header document.
    */
   protected static List<LogicBlockTestRun> buildTestRuns(NwContext nwCtx, LogicBlockTestType type, String sessionId, Document inDoc, NwDbConnection conn) throws NwException {
      if (type == LogicBlockTestType.SINGLE)
         return new ArrayList<>();
      return buildRunsFromHeader(nwCtx, type, sessionId, inDoc, conn);
   }

   /**
    * runCount gives each run a 0-based sequence, so session "abc" with three detail rows yields
    * run ids abc-0, abc-1 and abc-2. genLbSet is created once here and passed to every run, so a
    * block is generated only once per header.
    */
   private static List<LogicBlockTestRun> buildRunsFromHeader(NwContext nwCtx, LogicBlockTestType type, String sessionId, Document headerDoc, NwDbConnection conn) throws NwException {
      List<LogicBlockTestRun> runs = new ArrayList<>();
      Set<String> genLbSet = new HashSet<>();
      String headerId = headerDoc.getString("nwId");
      int runCount = 0;
      Document filterDoc = new Document("nwHeaderId", headerId);
      // The streamed result set is closed by try-with-resources even when reading a detail row
      // throws.
      try (NwDbQueryResultSet detailQuery = new NwDbQueryStatementLowLevelBuilder(nwCtx, TABLE_BDM_ENTRY)
              .setFilterCriteria(filterDoc)
              .setSortOrder(SEQUENCE_AS_LIST)
              .setFieldTypeMap(HEADER_AND_SEQUENCE_FIELD_MAP)
              .setStreamMode(true)
              .build().execute(conn))
      {
         while (detailQuery.hasNext())
         {
            Document detail = detailQuery.next();
            String lb = detail.getString("NWATLBRunLBName");
            String table = detail.getString("TableSchema");
            String name = detail.getString("NWATLBTestName");
            // A missing flag counts as false, so the run executes without a nate container.
            boolean runInNate = detail.getBoolean("NWATLBUseNate", false);
            LogicBlockTestContainerOption nateOption = LogicBlockTestContainerOption.NO_COMMIT;
            String nateContainerOption = detail.getString("NWATLBCommitContainer");
            boolean debugTest = detail.getBoolean("NWATLBDebugRun", false);
            // The commit option is parsed only for runs that use a container and have non-empty
            // option text; every other run keeps NO_COMMIT.
            if (runInNate && nateContainerOption != null && !nateContainerOption.isEmpty())
            {
               nateOption = LogicBlockTestContainerOption.buildOption(nateContainerOption);
            }
            // The constructor already registers the run in the static map, so each run is
            // reachable through getRun as soon as it is built.
            LogicBlockTestRun lbRun = new LogicBlockTestRun(sessionId, lb, table, name, runCount, genLbSet, runInNate);
            lbRun.setNateOption(nateOption);
            // Debug mode needs both the DEBUG_FLOW test type and the per-detail debug flag.
            if (type == LogicBlockTestType.DEBUG_FLOW && debugTest)
            {
               lbRun.setDebugMode();
            }
            runs.add(lbRun);
            runCount += 1;
         }
      }
      return runs;
   }

   /**
    * Looks up the block by name and converts it to a document. When no block has that name it
    * throws LOGIC_BLOCK_NOT_FOUND with the context's zone and lifecycle instead of returning null.
    */
   public static Document getLbMetadata(NwContext nwCtx, String block) throws NwException
   {
      LogicBlock logicBlock = MetadataService.getFetchingService().findObjectByName(nwCtx, LogicBlock.class, block);

      if (logicBlock != null) {
         return NwDataUtils.objectToDocument(logicBlock);
      }
      throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.LOGIC_BLOCK_NOT_FOUND, block, nwCtx.getZone(), nwCtx.getLifecycle());
   }

   /**
    * Results document that the constructor, setDebugMode, generate, execute and buildResults add
    * to; execute returns it.
    */
   private final Document results = new Document();
   /**
    * Per-action failure documents from failed assertions, exported as NWATLBRunResultReason.
    */
   private final List<Document> resultReasons = new ArrayList<>();
   /**
    * Nate commit errors and system error documents, exported as NWATLBDebugDoc.
    */
   private final List<Document> resultErrors = new ArrayList<>();
   /**
    * HTML for failed assertions and unchecked errors, appended in the order they occur.
    */
   private final StringBuilder formattedFailures = new StringBuilder();
   private final LogicBlockTestStatistics runStats = new LogicBlockTestStatistics();
   private final CoverageManager coverageManager;
   private final String jobId;
   private final String runId;
   private final String testLogicBlockName;
   private final String tableName;
   private final boolean runInNateContainer;

   private LogicBlockTestContainerOption nateOption;
   private boolean debugMode;
   /**
    * Set only by buildResults, so it stays false until execute has finished.
    */
   private boolean passed = false;
   /**
    * Cleared through setLogicBlockCallFailed. It decides whether execute commits or rolls back the
    * context.
    */
   private boolean allLbsExecutedSuccessfully = true;
   /**
    * Set by execute's outer catch or by buildResults; it adds SYSTEMERRORS to the final status.
    */
   private boolean hasSystemErrors = false;

   /**
    * Generation keys shared by all runs of one header; see generate.
    */
   private final Set<String> generatedLbs;


   /**
    * The run id is jobId plus "-" plus the sequence. Two runs with the same job and sequence would
    * replace each other in the static map. The status starts as INCOMPLETE and stays so until
    * buildResults sets it.
    */
   private LogicBlockTestRun(String jobId, String lb, String table, String name, Integer seq, Set<String> genLbSet, boolean useNate)
   {

      this.jobId = jobId;
      this.runId = jobId + "-" + seq;
      this.testLogicBlockName = lb;
      this.tableName = table;
      this.generatedLbs = genLbSet;
      this.runInNateContainer = useNate;
      nateOption = LogicBlockTestContainerOption.NO_COMMIT;
      debugMode = false;
      results.put("NWATLBUnitTestLB", lb);
      results.put("NWATLBTestName", name);
      results.put("InternalSeq", seq);
      results.put("NWATLBUseNate", useNate);
      runStats.setStatus("INCOMPLETE");
      coverageManager = new CoverageManager();
      testRuns.put(runId, this);
   }

   /**
    * Always records the test block's last-modified user and date, even when generation is off. A
    * missing block throws before anything is recorded.
    */
   protected void generate(NwContext nwCtx, boolean generate) throws NwException {
      Document testLbDoc = getLbMetadata(nwCtx, testLogicBlockName);
      results.put("NWATLBLastModUser", testLbDoc.getString("nwLastModifiedByUser"));
      results.put("NWATLBLastModDate", testLbDoc.getString("nwLastModifiedDate"));
      if (!generate) {
         return;
      }

      GenerationDriver gen = new GenerationDriver();
      // Keys have the form tenant+zone+block+lifecycle. For example, tenant t1, zone z, block LB
      // and lifecycle dev give "t1+z+LB+dev".
      String tenantZone = nwCtx.getTenant() + "+" + nwCtx.getZone() + "+";
      String testLbGenName = tenantZone + testLogicBlockName + "+" + nwCtx.getLifecycle();
      String submitId = testLbDoc.getString("nwId");

      // The key goes into the set before generation starts, so a block whose generation throws is
      // still treated as generated by later runs.
      if (!generatedLbs.contains(testLbGenName)) {
         NwServerLogger.info(() -> "Starting Logic Block Generation for test block: " + testLogicBlockName + " id: " + submitId);

         generatedLbs.add(testLbGenName);
         gen.generateLogicBlock(nwCtx, testLbDoc, submitId);
      }

      // Each block the test block calls is keyed and deduplicated the same way. Its metadata is
      // only fetched when its key is new.
      Set<String> calledLBs = LogicBlockUtilities.calledLogicBlocks(testLbDoc);
      for (String lb : calledLBs) {
         String primaryLbGenName = tenantZone + lb + "+" + nwCtx.getLifecycle();
         if (!generatedLbs.contains(primaryLbGenName)) {
            generatedLbs.add(primaryLbGenName);
            Document doc = getLbMetadata(nwCtx, lb);
            String id = doc.getString("nwId");

            NwServerLogger.info(() -> "Starting Logic Block Generation for primary block: " + lb + " id: " + id);

            gen.generateLogicBlock(nwCtx, doc, id);
         }
      }
   }

   // Executes the test logic block for this run and returns the results document
   protected Document execute(NwContext nwCtx) {
      // Started first, so the measured duration also covers container creation and the commit or
      // rollback.
      runStats.startTestTimer();
      // These defaults reach buildResults when execution fails before the logic block returns: the
      // run counts as not clean, and there are no block messages.
      boolean ranWithoutErrors = false;
      List<FormattedErrorMessage> logicBlockOutputMessages = Collections.<FormattedErrorMessage>emptyList();
      try {
         // Must be set before the block runs so that assertion and coverage calls made during the
         // run can find this instance.
         nwCtx.setProperty("logicBlockTestRunId", runId);

         // A nate container is only created when the run asks for one; it is deleted afterwards unless the run asked to commit it
         final NateContainer container;
         if (runInNateContainer)
            container = NateService.getService().createContainer(nwCtx);
         else
            container = null;

         // The debug handler is attached only in debug mode. The inner finally below removes it
         // whether or not the call succeeds.
         if (debugMode)
         {
            DebugTargetHandler.attachDebugHandlerToContext(nwCtx, "Test harness: " + testLogicBlockName, nwCtx.getApplication(), jobId);
         }

         // The only field of the input record is the run id, under NWATLBRunId.
         Document inputData = new Document("NWATLBRunId", runId);

         LogicBlockInput lbInput = new LogicBlockInputDefault.Builder()
                                   .setInputRecordData(inputData)
                                   .setInputRecordSchemaName(tableName)
                                   .build();

         // Errors are requested in the output rather than as exceptions, so success and messages
         // are read from the output object.
         LogicBlockServiceOptions lbsOptions = new LogicBlockServiceOptions.Builder()
                                               .setLogicBlockName(testLogicBlockName)
                                               .setThrowErrorsAsException(false)
                                               .setIsTestHarness(true)
                                               .build();

         final Document outputData;
         final List<Document> runResultDriver;
         try
         {
            LogicBlockOutput lbOutput = LogicBlockService.getService().execute(nwCtx, lbInput, lbsOptions);

            ranWithoutErrors = lbOutput.isSuccess();
            logicBlockOutputMessages = lbOutput.getErrorMessages();
            outputData = lbOutput.getOutputRecordData();
            // The result driver list is only available on the test-harness output type, so any
            // other type is logged and thrown. The catch below turns it into a failed call.
            if (!(lbOutput instanceof LogicBlockTestHarnessLogicBlockOutput))
            {
               var ex = new NwSysAutomationException(NwSysAutomationException.ErrorCode.INVALID_LOGIC_BLOCK_OUTPUT, testLogicBlockName, lbOutput.getClass().getSimpleName(), lbOutput.getErrorMessages().toString());
               NwServerLogger.error(() -> "", ex);
               throw ex;
            }
            runResultDriver = ((LogicBlockTestHarnessLogicBlockOutput)lbOutput).getNWATLBRunResultPrimaryDriver();

            // Pass the logic block's UI hints on to the calling context
            nwCtx.getUiHintsDoc().addAll(lbOutput.getUiHints());
         }
         catch (Exception ex)
         {
            // Any failure of the call, including the wrong output type, deletes the container and
            // is rethrown through NwException.checkException. The outer catch then records it as a
            // system error.
            NwServerLogger.info(() -> "Logic block call error: " + ex.getMessage());
            // The container of a failed call is dropped, so its records do not stay pending.
            if (container != null)
               NateService.getService().deleteContainer(nwCtx, container.getNwId());
            throw NwException.checkException(ex, NwSysAutomationException.ErrorCode.LOGIC_BLOCK_CALL_FAILED, testLogicBlockName);
         }
         finally
         {
            // Runs on success and on failure, so the debug handler never outlives the call.
            DebugTargetHandler.removeDebugHandlerFromContext(nwCtx);
         }

         // Nests the block's output record, schema, block name and driver list. The driver list is
         // also stored at the top level below.
         results.put("NWATResultDriver", new Document()
                                         .append("nwDriverDoc", outputData)
                                         .append("nwTableSchema", tableName)
                                         .append("nwLogicBlockName", testLogicBlockName)
                                         .append("NWATLBRunResultPrimaryDriver", runResultDriver)
         );

         results.put("NWATLBRunResultPrimaryDriver", runResultDriver);

         // NO_COMMIT deletes the container. AFTER_TEST commits it only when the block reported
         // success. Any other case leaves the container as it is here.
         if (runInNateContainer && container != null)
         {
            if (nateOption == LogicBlockTestContainerOption.NO_COMMIT)
            {
               NateService.getService().deleteContainer(nwCtx, container.getNwId());
            }
            else if (nateOption == LogicBlockTestContainerOption.AFTER_TEST && ranWithoutErrors)
            {
               try
               {
                  container.commitContainer(nwCtx);
               }
               catch (NwException nateEx)
               {
                  // A commit failure does not fail the run; its messages are kept under
                  // NateCommitErrors in the debug document.
                  Document nateErrorList = new Document();
                  nateErrorList.put("NateCommitErrors", nateEx.getMessageList(nwCtx.getLocale()).stream().map(FormattedErrorMessage::toEndpointContractDocument).collect(Collectors.toUnmodifiableList()));
                  resultErrors.add(nateErrorList);
               }
            }
         }

         // The context is committed only if no logic block run during the test was reported as
         // failed through setLogicBlockCallFailed. Otherwise it is rolled back with a message that
         // names the test block.
         if (allLbsExecutedSuccessfully)
            nwCtx.commit();
         else
            nwCtx.rollback("One or more Logic blocks did not execute successfully during the test (" + testLogicBlockName + ").");

      } catch (NwException nwEx) {
         // Marks system errors and rolls back. Any messages from a failing rollback are added to
         // the same message list before the error document is built.
         hasSystemErrors = true;
         List<FormattedErrorMessage> errorMessages = nwEx.getMessageList(nwCtx.getLocale());
         String errorString = nwEx.getTranslatedMessage(nwCtx.getLocale());
         try {
            nwCtx.rollback(errorString);
         } catch (NwException rollbackEx) {
            errorMessages.addAll(rollbackEx.getMessageList(nwCtx.getLocale()));
         }
         Document error = new Document("ErrorMessages", errorMessages.stream().map(FormattedErrorMessage::toEndpointContractDocument).collect(Collectors.toUnmodifiableList()) ).append("Error", errorString);
         resultErrors.add(error);
         NwServerLogger.info(() -> "LogicBlockTest - exception thrown during LB execution", nwEx);
      } finally {
         // Runs in every case: the run leaves the static map, so getRun fails from now on, the
         // timer stops, and the results are built.
         testRuns.remove(runId);
         runStats.stopTestTimer();
         runStats.determineFinalResult();
         buildResults(ranWithoutErrors, logicBlockOutputMessages, nwCtx.getErrorDoc());
      }
      return results;
   }

   // Records the result of a record assertion; failed expressions are added to the result reasons and the formatted failure output
   public void addAssertRecordResult(boolean assertionResult, Document assertionValue) {
      runStats.addResult(assertionResult);
      if (!assertionResult)
      {
         List<Document> rawExpressions = assertionValue.getList("AssertionValues", Document.class);
         ArrayList<Document> failedPLEs = buildFormattedPleList(rawExpressions, true, false);
         int actionNumber = assertionValue.getInteger("ActionNumber");
         addFailedActionDoc(actionNumber, failedPLEs);
         ArrayList<Document> failedExpressions = buildFormattedPleList(rawExpressions, true, true);
         String htmlResult = new LogicBlockTestResultFormatter()
                                     .setMessageResult(false)
                                     .setAction(actionNumber)
                                     .setPleList(failedExpressions)
                                     .getFormattedHtml();
         formattedFailures.append(htmlResult);

      }
   }

   /**
    * Counts the assertion. On failure, it records how many messages were checked, the expression
    * and the closest match. The closest match is either a nested expression list or the fixed text
    * when none matched partly; the HTML gets a flat closest-match list only when one exists.
    */
   public void addAssertMessageResult(boolean assertionResult, Document assertionValue) {
      runStats.addResult(assertionResult);
      if (!assertionResult)
      {
         int numCheckedMessages = assertionValue.getInteger("MessageCount");
         int actionNumber = assertionValue.getInteger("ActionNumber");
         Document failedMessage = new Document();
         failedMessage.put("Reason", "No message found matching expression");
         failedMessage.put("MessageCount", numCheckedMessages);
         failedMessage.put("Expression", assertionValue.getString("Expression"));
         List<Document> closestMatchExpressions = assertionValue.getList("ClosestMatch", Document.class);
         if (closestMatchExpressions != null)
         {
            ArrayList<Document> closestMatchFailReason = buildFormattedPleList(closestMatchExpressions, false, false);
            failedMessage.put("ClosestMatch", closestMatchFailReason);
         }
         else
         {
            failedMessage.put("ClosestMatch", "No partially matching message");
         }

         addFailedActionDoc(actionNumber, failedMessage);

         LogicBlockTestResultFormatter resultFormatter = new LogicBlockTestResultFormatter()
                                                         .setMessageResult(true)
                                                         .setNumMessagesChecked(numCheckedMessages)
                                                         .setAction(actionNumber);
         if (closestMatchExpressions != null)
         {
            ArrayList<Document> closestMatchFlat = buildFormattedPleList(closestMatchExpressions, false, true);
            resultFormatter.setPleList(closestMatchFlat);
         }
         String htmlResult = resultFormatter.getFormattedHtml();

         formattedFailures.append(htmlResult);
      }
   }

   // Records that the given action of a logic block was executed during this run
   public void addActionCoverage(final String logicBlockName, final String lifecycle, final int actionNumber) {
      // Coverage is keyed by block name and lifecycle and credited to this run's test block.
      coverageManager.addCoverage(new LogicBlockTestCoverageKey(logicBlockName, lifecycle), testLogicBlockName, actionNumber);
   }

   /**
    * Makes execute roll back the context instead of committing it.
    */
   public void setLogicBlockCallFailed()
   {
      allLbsExecutedSuccessfully = false;
   }

   protected CoverageManager getCoverageManager()
   {
      return coverageManager;
   }

   protected LogicBlockTestStatistics getStats()
   {
      return runStats;
   }

   protected boolean passed()
   {
      return this.passed;
   }

   /**
    * Block errors that the run did not check and that are not global exceptions fail the run. Real
    * system exceptions only set the system-error flag; the rest are rendered as unchecked-error
    * HTML and counted. Global exceptions are left out of the message list, and other messages,
    * warnings included, are kept. Only context errors are kept, and each one fails the run.
    */
   private void buildResults(boolean ranWithoutErrors, List<FormattedErrorMessage> lbErrorWarningList, List<FormattedErrorMessage> contextErrors)
   {
      List<Document> runMessagesDoc = new ArrayList<>();
      for (FormattedErrorMessage message: lbErrorWarningList)
      {
         if (message.isError() && !message.isCheckedByTestRun() && !LogicBlockTestRuntimeHelpers.isLogicBlockGlobalException(message))
         {
            // Reassigns the parameter, so a clean execute can still end as failed here.
            ranWithoutErrors = false;
            if (LogicBlockTestRuntimeHelpers.isRealSystemException(message))
            {
               hasSystemErrors = true;
            }
            else
            {
               String uncheckedMessageHtml = new LogicBlockTestResultFormatter().buildUncheckedMessageHtml(message);
               formattedFailures.append(uncheckedMessageHtml);
               runStats.addUncheckedError();
            }
         }
         if (!LogicBlockTestRuntimeHelpers.isLogicBlockGlobalException(message))
         {
            runMessagesDoc.add(message.toEndpointContractDocument());
         }
      }

      for (FormattedErrorMessage contextError: contextErrors)
      {
         if (contextError.isError())
         {
            ranWithoutErrors = false;
            runMessagesDoc.add(contextError.toEndpointContractDocument());
         }
      }
      results.put("NWATLBRunResultReason", resultReasons);
      results.put("NWATLBRunLBMessages", runMessagesDoc);
      results.put("NWATLBRunResultFailureDetail", formattedFailures.toString());
      // A run passes only if its statistics pass and no error was found. For example, failed
      // assertions with a system error give the status "FAILEDSYSTEMERRORS".
      passed = runStats.passed() && ranWithoutErrors;
      runStats.setStatus(passed ? "PASSED" : "FAILED");
      if (hasSystemErrors) {
         runStats.setStatus(runStats.getStatus() + "SYSTEMERRORS");
      }

      results.put("NWATLBRunValidationsTotal", runStats.getTotal());
      results.put("NWATLBRunValidationsPassed", runStats.getNumPassed());
      results.put("NWATLBRunValidationsFailed", runStats.getNumFailed());
      results.put("NWATLBRunValidationsSkipped", runStats.getNumSkipped());
      results.put("NWATLBUncheckedErrorsTotal", runStats.getNumUncheckedErrors());
      results.put("NWATLBResultTimeTotal", runStats.getTestDuration());
      results.put("NWATLBResultTimeStart", runStats.getISOTestStartTime());
      results.put("NWATLBResultTimeEnd", runStats.getISOTestEndTime());
      results.put("NWATLBResultStatus", runStats.getStatus());
      results.put("NWATLBDebugDoc", resultErrors);
   }

   /**
    * With filtering on, expressions whose condition evaluated to true are skipped. The index is
    * parsed from its string form, so a non-numeric index throws NumberFormatException. For index
    * "3", flat mode stores index 3 inside the reason, and nested mode wraps the reason as
    * {"ExpressionNumber_3": reason}.
    */
   private static ArrayList<Document> buildFormattedPleList(List<Document> rawAssertionExpressionList, boolean includeOnlyFailedExpressions, boolean useFlatArray)
   {
      ArrayList<Document> failedPLEs = new ArrayList<>();
      for (var failedExpression : rawAssertionExpressionList)
      {
         if (includeOnlyFailedExpressions && failedExpression.getBoolean("conditionalExpressionValue"))
         {
            continue;
         }
         int expressionNumber = Integer.parseInt(failedExpression.getString("index"));
         var reason = new Document();
         reason.put("Expression", failedExpression.getString("conditionalOperator"));
         reason.put("Expected", failedExpression.get("inputData", Document.class));
         reason.put("Actual  ", failedExpression.get("outputData", Document.class));
         if (useFlatArray)
         {
            reason.put("index", expressionNumber);
            failedPLEs.add(reason);
            continue;
         }
         var failedPLE = new Document();
         failedPLE.put("ExpressionNumber_" + expressionNumber, reason);
         failedPLEs.add(failedPLE);
      }
      return failedPLEs;
   }

   /**
    * Wraps the reason under a key built from the action number; for example, action 4 gives
    * {"ActionNumber_4": reason}.
    */
   private void addFailedActionDoc(int actionNumber, Serializable failedActionReason)
   {
      var failedAction = new Document();
      failedAction.put("ActionNumber_" + actionNumber, failedActionReason);
      resultReasons.add(failedAction);
   }

   private void setNateOption(LogicBlockTestContainerOption option) {
      nateOption = option;
   }

   /**
    * Also marks the results document, so exported results show that the run was a debug run.
    */
   private void setDebugMode()
   {
      debugMode = true;
      results.put("NWATLBDebugRun", true);
   }
}
