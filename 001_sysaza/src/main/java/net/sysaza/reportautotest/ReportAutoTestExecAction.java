/*
 * Entry point for report-test system library calls. It accepts only the REPORT_TEST method type
 * and one of five actions, builds the execution state from a test definition, and queues it as a
 * batch job whose id is returned. The definition comes either from the stored record named by
 * NWATTestId, with the request's tenant and lifecycle options laid over it, or from the request
 * itself. getAsyncAction is the later half: it maps a deserialized execution's action to the task
 * that performs it.
 */
package net.sysaza.reportautotest;

import java.util.Collection;
import java.util.Collections;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.automation.NwSysAutomationException.ErrorCode;
import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class ReportAutoTestExecAction implements SystemLibraryMethod {

   /**
    * Request keys copied onto a stored definition. A key missing from the request is still put,
    * with a null value.
    */
   private static final String[] OPTIONS = {"NWATTenatConfigurarionPersonal", "Lifecycle"};

   @Override
   public Collection<MethodType> getTypes() {
      return Collections.singletonList(MethodType.REPORT_TEST);
   }

   @Override
   public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {

      if (type != MethodType.REPORT_TEST) {
         throw new NwSysAutomationException(
                 ErrorCode.NOT_SUPPORTED,
                 type.toString()
         );
      }

      ReportAutoTestSystemAction action = ReportAutoTestSystemAction.getAction(inDoc);
      // The definition is loaded before the action is checked, so a lookup failure surfaces ahead
      // of an unsupported-action error.
      Document definition = getDefinitionDoc(nwCtx, inDoc);

      switch (action) {
         case GEN_GOLDEN:
         case GEN_GOLDEN_ATTACHMENT:
         case RUN:
         case SAVE_SILVER:
         case DISCARD_SILVER:
            break;
         default:
            throw new NwSysAutomationException(
                    ErrorCode.NOT_SUPPORTED,
                    action.toString()
            );
      }

      ReportAutoTestExecution reportAutoTestExecution =
              new ReportAutoTestExecution(
                      ReportAutoTestDefinition.fromDocument(definition),
                      action
              );

      // The batch service is obtained by implementation class name. The job it queues carries the
      // whole serialized execution, including the definition and its fresh result.
      AutomatedTestBatchService batchService =
              AutomatedTestBatchService.getService("net.sysaza.logicblocktestharness.batch.AutomatedTestBatchServiceImpl");

      String jobId =
              batchService.queueReportTestBatchJob(
                      nwCtx,
                      reportAutoTestExecution.toDocument()
              );

      return new Document("JobId", jobId);
   }

   protected static Document getDefinitionDoc(
           NwContext nwCtx,
           Document inDoc
   ) throws NwException {
      Document definition;

      if (inDoc.containsKey("NWATTestId")) {
         ReportAutoTestDefinition testDef =
                 ReportAutoTestDefinition.fromNwId(
                         nwCtx,
                         inDoc.getString("NWATTestId")
                 );

         definition = testDef.toDocument();
         definition.put("ReportSort", testDef.getSort());

         // carry the run options from the request over to the stored definition
         for (String option : OPTIONS) {
            definition.put(option, inDoc.get(option));
         }
      } else {
         definition = inDoc;
      }
      return definition;
   }

   /**
    * Golden-report generation and silver save or discard share GoldenReport, while RUN gets a
    * contained run. The accepted actions match those execute lets through, so every queued action
    * maps to a task.
    */
   public static ReportAutoTestTask getAsyncAction(NwContext nwCtx, ReportAutoTestExecution testExecution)
           throws NwException {

      ReportAutoTestTask task;
      ReportAutoTestSystemAction action = testExecution.getAction();

      switch (action) {
         case GEN_GOLDEN:
         case GEN_GOLDEN_ATTACHMENT:
         case SAVE_SILVER:
         case DISCARD_SILVER:
            task = new GoldenReport(nwCtx, testExecution);
            break;
         case RUN:
            task = new ReportAutoTestRunContained(nwCtx, testExecution);
            break;
         default:
            throw new NwSysAutomationException(
                    ErrorCode.NOT_SUPPORTED,
                    action.toString()
            );
      }

      return task;
   }
}
