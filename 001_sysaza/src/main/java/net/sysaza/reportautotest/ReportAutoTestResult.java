package net.sysaza.reportautotest;

import java.util.List;

import net.sysaza.automation.AutomatedTestStatistics;
import net.sysaza.automation.AutomationNateUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

@NwDataEnabled
public class ReportAutoTestResult {

   @NwDataField(key = "Summary")
   private String notificationDetails;
   @NwDataField(key = "NWATRResultStatus")
   private ReportAutoTestStatus status;
   @NwDataField(key = "NWATLBDebugDoc")
   private Document debugDoc;

   /**
    * Null until the first updateRecord, which fills it from the upserted record. Later saves send
    * it back inside the document.
    */
   @NwDataField(key = "nwId")
   private String nwId;

   @NwDataField(key = "NWATRTestName", required=true)
   private String name;
   @NwDataField(key = "NWATRReportNameLookup", required=true)
   private String reportName;
   @NwDataField(key = "SystemGroup", required = true)
   private String family;
   @NwDataField(key = "ProductModule")
   private String module;
   @NwDataField(key = "TestArea")
   private String area;
   @NwDataField(key = "Lifecycle", required = true)
   private String lifecycle;
   @NwDataField(key = "NWATEnvironmentType")
   private String environment;
   @NwDataField(key = "NWATGroupRoleName")
   private String roleGroup;
   @NwDataField(key = "NWATRValidationOptions")
   private List<ReportAutoTestValidationOptions> validationOptions;
   @NwDataField(key = "NWATLBRunResultFailureDetail")
   private String resultFailureDetails;
   @NwDataField(key = "_statistics")
   private AutomatedTestStatistics statistics;
   /**
    * Base version passed to createNateRecord. It is null on the first save and refreshed from each
    * upsert.
    */
   @NwDataField(key = "nwBaseVersion")
   private String baseVersion;

   public ReportAutoTestResult() {
   }

   public ReportAutoTestResult(ReportAutoTestDefinition testDefinition) {
      name = testDefinition.getReportTestName();
      reportName = testDefinition.getReportName();
      family = testDefinition.getFamily();
      module = testDefinition.getModule();
      area = testDefinition.getArea();
      lifecycle = testDefinition.getLifecycle();
      environment = testDefinition.getAutomationEnv();
      roleGroup = testDefinition.getRoleGroup();
      validationOptions = testDefinition.getValidationOptions();
      // The statistics count this result as a single test.
      statistics = new AutomatedTestStatistics();
      statistics.setTotal(1);
   }

   public Document toDocument() throws NwSysDataUtilsException {
      Document doc = NwDataUtils.objectToDocument(this);

      // Start and end keys are always written, with null when not yet recorded. A total is added
      // only when both ends are present, so a run still in progress gets no duration key.
      String jobStartTime = statistics.getISOJobStartTime();
      String jobEndTime = statistics.getISOJobEndTime();

      doc.put("NWATLBResultTimeStart", jobStartTime);
      doc.put("NWATLBResultTimeEnd", jobEndTime);

      if (jobStartTime != null && jobEndTime != null) {
         doc.put("NWATLBResultTimeTotal", statistics.getJobDuration());
      }

      // The same rule applies to the test-run times, which are kept separately from the job times
      // above.
      String testStartTime = statistics.getISOTestStartTime();
      String testEndTime = statistics.getISOTestEndTime();

      doc.put("NWATLBResultRunTimeStart", testStartTime);
      doc.put("NWATLBResultRunTimeEnd", testEndTime);

      if (testStartTime != null && testEndTime != null) {
         doc.put("NWATLBResultRunTimeTotal", statistics.getTestDuration());
      }

      return doc;
   }

   /**
    * The notification title is the test name copied from the definition.
    */
   public String getNotificationTitle() {
      return name;
   }

   public String getId() {
      return nwId;
   }

   void setName(String name) {
      this.name = name;
   }

   public String getNotificationDetails() {
      return notificationDetails;
   }

   void setNotificationDetails(String notificationDetails) {
      this.notificationDetails = notificationDetails;
   }

   public ReportAutoTestStatus getStatus() {
      return status;
   }

   void setStatus(ReportAutoTestStatus status) {
      this.status = status;
   }

   public AutomatedTestStatistics getStatistics() {
      return statistics;
   }

   public String getResultFailureDetails() {
      return resultFailureDetails;
   }

   void setResultFailureDetails(String failureDetails) {
      resultFailureDetails = failureDetails;
   }

   void setDebugDoc(Document doc) {
      debugDoc = doc;
   }

   Document getDebugDoc() {
      return debugDoc;
   }

   /**
    * Serializes with the timing keys, then upserts into NWATRTestResults. Storing the returned
    * nwId and base version lets the next call target the same record with the current version.
    */
   void updateRecord(NwContext nwCtx) throws NwException {
      Document updateDoc = toDocument();
      NateRecord rec = AutomationNateUtils.createNateRecord("NWATRTestResults", updateDoc, baseVersion);
      NateRecord updatedRec = AutomationNateUtils.upsert(nwCtx, rec);
      nwId = updatedRec.getNwId();
      baseVersion = updatedRec.getBaseVersion();
   }
}
