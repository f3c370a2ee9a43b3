/*
 * Holds one stored report test definition and turns it into the parameter document and the request
 * document used to run that report. Records are loaded by test name or by nwId through
 * AutomationNateUtils, stamped with their base version, and mapped onto the annotated fields by
 * NwDataUtils. After mapping, postDeserialization fills the inputs document from the report fields
 * and the NWATRInputs subtable. getReportRequestDoc then replaces table-lookup inputs with the
 * nwId of the matching record before packaging the request. updateRecord writes the object back
 * and keeps the returned id and base version for the next save.
 */
package net.sysaza.reportautotest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.automation.AutomationNateUtils;
import net.sysaza.automation.ChameleonBuilder;
import net.sysaza.automation.TableLookupSearch;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.metadata.dataitemtypes.NwChameleonObject;
import net.sysaza.metadata.listlookups.DataItemType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.api.types.ReportOutputType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

@NwDataEnabled
public class ReportAutoTestDefinition {

   private static final String SETUP_COMPLETE = "NWATRSetupComplete";
   private static final String SILVER_REPORT_AVAILABLE = "NWATRSilverReportAvailable";
   private static final String ACTIVE_TEST = "NWATTNightlyRun";
   /**
    * Key inside each input's NWATRInputValue document that buildInputs reads as the plain input
    * value.
    */
   private static final String CHAMELEON_VALUE = "dataItemValue";
   /**
    * Key under which fromDocument nests the raw ReportSort value, and from which getSort reads it
    * back.
    */
   private static final String SORT_WRAPPER = "sortWrapper";

   @NwDataField(key = "nwId", required = true)
   private String nwId;
   @NwDataField(key = "NWATRTestName", required = true)
   private String name;
   @NwDataField(key = "NWATRReportNameLookup", required = true)
   private String reportName;
   @NwDataField(key = "ReportAppName", required = true)
   private String reportApp;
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
   @NwDataField(key = ACTIVE_TEST)
   private boolean active;
   @NwDataField(key = SETUP_COMPLETE)
   private boolean setupComplete;
   @NwDataField(key = SILVER_REPORT_AVAILABLE)
   private boolean silverReportAvailable;
   /**
    * Rows of the NWATRInputs subtable. Each row names an input in NWATRInputName and holds its
    * value document in NWATRInputValue. Both input loops treat a null list as empty.
    */
   @NwDataField(key = "NWATRInputs")
   List<Document> inputsSubtable;
   @NwDataField(key = "ReportTitle")
   private String reportTitle;
   @NwDataField(key = "ReportVersion")
   private String reportVersion;
   @NwDataField(key = "ReportLevelOfDetail")
   private Document levelOfDetail;
   @NwDataField(key = "ReportFilter")
   private Document filter;
   @NwDataField(key = "ReportSort")
   private Document sort;
   @NwDataField(key = "NWATTenatConfigurarionPersonal")
   private String personalTenantName;
   /**
    * Filled by fromTestName and fromNwId from the record's base version and replaced after each
    * updateRecord, so the next upsert carries the latest version.
    */
   @NwDataField(key = "nwBaseVersion")
   private String baseVersion;

   /**
    * Mutates the caller's document. ReportSort is replaced by a wrapper holding the old value,
    * even a null one, so calling this twice on the same document nests the wrapper twice. Because
    * the wrapper is always put, sort is non-null after mapping.
    */
   public static ReportAutoTestDefinition fromDocument(Document doc) throws NwSysDataUtilsException {
      // wrap the raw sort value so it fits the Document-typed sort field
      doc.put(
              "ReportSort",
              new Document(SORT_WRAPPER, doc.get("ReportSort"))
      );
      return NwDataUtils.documentToObject(ReportAutoTestDefinition.class, doc);
   }

   /**
    * Fetches the NWATRReportTest record for a filter on NWATRTestName. It copies the record's base
    * version into the data under nwBaseVersion so that it maps onto baseVersion.
    */
   public static ReportAutoTestDefinition fromTestName(
           NwContext nwCtx,
           String reportTestName
   ) throws NwException {

      Document filter =
              new Document("NWATRTestName", reportTestName);

      NateRecord reportTestRec =
              AutomationNateUtils.getNateRecord(
                      nwCtx,
                      "NWATRReportTest",
                      filter
              );
      Document reportTestDoc = reportTestRec.getDataDocument();
      reportTestDoc.put("nwBaseVersion", reportTestRec.getBaseVersion());
      return ReportAutoTestDefinition.fromDocument(reportTestDoc);
   }

   /**
    * Same as fromTestName, but the record is fetched directly by its nwId.
    */
   public static ReportAutoTestDefinition fromNwId(
           NwContext nwCtx,
           String nwId
   ) throws NwException {

      NateRecord reportTestRec =
              AutomationNateUtils.getNateRecord(
                      nwCtx,
                      "NWATRReportTest",
                      nwId
              );
      Document reportTestDoc = reportTestRec.getDataDocument();
      reportTestDoc.put("nwBaseVersion", reportTestRec.getBaseVersion());
      return ReportAutoTestDefinition.fromDocument(reportTestDoc);
   }

   /**
    * Parameter document filled by buildInputs and extended by resolveTableLookupInputs. It is
    * never cleared, so a later put for the same key overwrites the earlier value.
    */
   private final Document inputs = new Document();

   /**
    * Marked to run after deserialization; it builds inputs from the fields just loaded.
    */
   @NwDataPostDeserialization
   public void postDeserialization() {
      buildInputs();
   }

   public Document toDocument() throws NwSysDataUtilsException {
      return NwDataUtils.objectToDocument(this);
   }

   public String getNwId() {
      return nwId;
   }

   public String getReportTestName() {
      return name;
   }

   public String getReportName() {
      return reportName;
   }

   public String getFamily() {
      return family;
   }

   public String getModule() {
      return module;
   }

   public String getArea() {
      return area;
   }

   public String getLifecycle() {
      return lifecycle;
   }

   public String getRoleGroup() {
      return roleGroup;
   }

   public String getAutomationEnv() {
      return environment;
   }

   /**
    * Never returns null: a missing option list yields an empty list, which the
    * ReportAutoTestResult constructor copies.
    */
   public List<ReportAutoTestValidationOptions> getValidationOptions() {

      if (validationOptions == null) {
         return Collections.emptyList();
      }

      return validationOptions;
   }

   void setSilverReportAvailable(boolean available) {
      silverReportAvailable = available;
   }

   public boolean getSilverReportAvailable() {
      return silverReportAvailable;
   }

   void setSetupComplete(boolean complete) {
      setupComplete = complete;
   }

   public boolean getSetupComplete() {
      return setupComplete;
   }

   /**
    * Unwraps the value nested by fromDocument. This relies on sort being non-null.
    */
   public Object getSort() {
      return sort.get(SORT_WRAPPER);
   }

   /**
    * Returns the live inputs document rather than a copy, so changes made by callers show up in
    * later request documents.
    */
   public Document getReportParameters() {
      return inputs;
   }

   public String getPersonalTenantName() {
      return personalTenantName;
   }

   /**
    * Every ReportOutputType constant is offered as an export format. Table-lookup inputs are
    * resolved first, so ReportParameters carries the matched nwIds instead of display values. Each
    * call repeats the lookups against the given context.
    */
   public Document getReportRequestDoc(NwContext runContext) throws NwException {

      List<String> exportFormats =
              Arrays.stream(ReportOutputType.values())
                      .map(Enum::toString)
                      .collect(Collectors.toList());

      resolveTableLookupInputs(runContext);

      return new Document()
              .append("ReportName", reportName)
              .append("ReportVersion", reportVersion)
              .append("ReportAppName", reportApp)
              .append("ReportAppTitle", name)
              .append("ReportParameters", getReportParameters())
              .append("ReportExportFormats", exportFormats);
   }

   /**
    * For each custom input with a value document, builds the chameleon data item named by the
    * input. Only for TableLookup items does it search the lookup table and store the found
    * record's nwId under the input name. Inputs with no match, a null search value or another item
    * type keep the value buildInputs gave them.
    */
   void resolveTableLookupInputs(NwContext runContext) throws NwException {

      TableLookupSearch tableLookupSearch = new TableLookupSearch(runContext);

      for (Document customInput : inputsSubtable == null ? List.<Document>of() : inputsSubtable) {
         String key = customInput.getString("NWATRInputName");
         Document chameleonDocument = customInput.get("NWATRInputValue", Document.class);

         if (chameleonDocument != null) {
            NwChameleonObject chameleonObject =
                    new ChameleonBuilder(runContext, runContext.getLifecycle())
                            .buildChameleon(key);

            if (chameleonObject.getType() == DataItemType.TableLookup) {

               Object chameleonValue = chameleonDocument.get("dataItemTestValue");
               chameleonObject.setValues(chameleonValue);

               String searchValue;
               // A document test value is searched by its NameNameInverted field. When that field
               // is absent or null, AddressFull is used instead. Any other value is searched by
               // the chameleon's string form.
               if (chameleonValue instanceof Document) {
                  searchValue =
                          ((Document) chameleonValue).get(
                                  "NameNameInverted",
                                  ((Document) chameleonValue).getString("AddressFull")
                          );
               } else {
                  searchValue = chameleonObject.getValueAsString();
               }

               if (searchValue != null) {
                  Document tableLookupRecord =
                          tableLookupSearch.search(key, searchValue);
                  if (tableLookupRecord != null) {
                     String value = tableLookupRecord.getString("nwId");
                     inputs.put(key, value);
                  }
               }
            }
         }
      }
   }

   /**
    * Serializes the object and replaces the wrapped ReportSort with the raw sort value, so the
    * stored record keeps its original shape. It then upserts with the current base version and
    * keeps the returned nwId and base version.
    */
   void updateRecord(NwContext nwCtx) throws NwException {
      Document updateDoc = toDocument();
      updateDoc.put("ReportSort", getSort());
      NateRecord rec = AutomationNateUtils.createNateRecord("NWATRReportTest", updateDoc, baseVersion);
      NateRecord updatedRec = AutomationNateUtils.upsert(nwCtx, rec);
      nwId = updatedRec.getNwId();
      baseVersion = updatedRec.getBaseVersion();
   }

   /**
    * Custom inputs are put last, so an input named ReportTitle or ReportSort overrides the report
    * field of that name. Level of detail, filter and sort are stored in their string form. Title
    * and version are put even when null.
    */
   private void buildInputs() {

      inputs.put("ReportTitle", reportTitle);
      inputs.put("ReportVersion", reportVersion);

      if (levelOfDetail != null) {
         inputs.put("ReportLevelOfDetail", levelOfDetail.toString());
      }

      if (filter != null) {
         inputs.put("ReportFilter", filter.toString());
      }

      Object localSort = getSort();
      if (localSort != null) {
         inputs.put("ReportSort", localSort.toString());
      }

      for (Document customInput : inputsSubtable == null ? List.<Document>of() : inputsSubtable) {
         String key = customInput.getString("NWATRInputName");
         Document chameleon = customInput.get("NWATRInputValue", Document.class);
         // An input with no value document, or with one that lacks dataItemValue, is still put,
         // with a null value.
         Object value = null;
         if (chameleon != null) {
            value = chameleon.get(CHAMELEON_VALUE);
         }
         inputs.put(key, value);
      }
   }
}
