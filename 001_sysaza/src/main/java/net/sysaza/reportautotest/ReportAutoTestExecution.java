/*
 * Carries one report-test run through the batch queue: the definition, the result being built, the
 * requested action, the run environment and a step counter. All of these are serialized by
 * NwDataUtils, so a job can be queued as a document and restored with fromDocument. The
 * two-argument constructor is the starting point; it takes the test name from the definition and
 * creates a fresh result from it. The no-argument constructor leaves the fields to the data
 * mapper.
 */
package net.sysaza.reportautotest;

import net.sysaza.logicblocktestharness.TestTenantEnvironmentController;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

@NwDataEnabled
public class ReportAutoTestExecution {

   @NwDataField(key = "testName")
   private String testName;
   @NwDataField(key = "testDefinition", required = true)
   private ReportAutoTestDefinition testDefinition;
   @NwDataField(key = "testResult", required = true)
   private ReportAutoTestResult testResult;
   /**
    * Not set by either constructor; it stays null until setRunEnvironment is called.
    */
   @NwDataField(key = "runEnvironment")
   private TestTenantEnvironmentController runEnvironment;
   @NwDataField(key = "reportTestAction", required = true)
   private ReportAutoTestSystemAction action;

   public static ReportAutoTestExecution fromDocument(Document doc)
           throws NwSysDataUtilsException {
      return NwDataUtils.documentToObject(
              ReportAutoTestExecution.class,
              doc
      );
   }
   /**
    * Starts at 0 and is raised only by incrementStep, which returns the new value, so the first
    * call returns 1.
    */
   @NwDataField(key = "step", required = true)
   private int step = 0;
   /**
    * Null until it is set through setReportExecutionId.
    */
   @NwDataField(key = "reportExecutionId")
   private String reportExecutionId;

   public ReportAutoTestExecution() {
   }

   public ReportAutoTestExecution(
           ReportAutoTestDefinition testDefinition,
           ReportAutoTestSystemAction action
   ) {
      this.testDefinition = testDefinition;
      this.action = action;
      testName = testDefinition.getReportTestName();
      // The result copies the definition's identifying fields now, so later changes to the
      // definition do not reach it.
      testResult = new ReportAutoTestResult(this.testDefinition);
   }

   public Document toDocument() throws NwSysDataUtilsException {
      return NwDataUtils.objectToDocument(this);
   }

   public String getTestName() {
      return testName;
   }

   public ReportAutoTestDefinition getTestDefinition() {
      return testDefinition;
   }

   void setTestDefinition(ReportAutoTestDefinition testDefinition) {
      this.testDefinition = testDefinition;
   }

   public ReportAutoTestResult getTestResult() {
      return testResult;
   }

   public TestTenantEnvironmentController getRunEnvironment() {
      return runEnvironment;
   }

   void setRunEnvironment(TestTenantEnvironmentController environment) {
      runEnvironment = environment;
   }

   public ReportAutoTestSystemAction getAction() {
      return action;
   }

   int incrementStep() {
      step++;
      return step;
   }

   public int getStep() {
      return step;
   }

   public String getReportExecutionId() {
      return reportExecutionId;
   }

   void setReportExecutionId(String id) {
      reportExecutionId = id;
   }
}
