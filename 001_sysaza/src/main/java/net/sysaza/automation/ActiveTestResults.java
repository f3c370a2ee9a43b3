/*
 * Tracks one batch test run as an "ActiveJobMetrics" record: it creates the record with zeroed
 * counters and reads back the run number, then later calls read, change and write back that record
 * by run number as suites run and the batch ends. Every update method passes a callback to
 * fetchRecordFromJobNumber, which fetches the record for update, lets the callback change the
 * document and write it, and commits the context. The context given at construction is shared by
 * all calls, and each update overwrites the nateRecord field. The batch name comes from the
 * payload: a looked-up design name, the payload's own name, or a "key = value" list of filters for
 * custom runs.
 */
package net.sysaza.automation;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sysaza.automation.NwSysAutomationException.ErrorCode;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ActiveTestResults {

  private NwContext nwCtx;

  private NateRecord nateRecord;

  /**
   * Set by createRecordResults; the update methods take the job number as a parameter instead of
   * reading this field.
   */
  private int jobNumber;

  public ActiveTestResults(NwContext nwContext) {
    this.nwCtx = nwContext;
  }

  /**
   * Builds the initial record with all suite counters at 0 and progress "Initialized"; Lifecycle
   * comes from the payload, or from the zone's base lifecycle when the payload has none.
   */
  public int createRecordResults(Document payload) throws NwException {
    Document record = new Document();
    record.put("BatchTestName", getBatchTestName(payload));
    record.put(
        "BatchRunStartTime",
        NwDateUtils.toISODateTime(ZonedDateTime.now())
    );
    record.put("NWATTotalTestSuitesRun", 0);
    record.put("NWATTestSuitesSuccessful", 0);
    record.put("NWATTestSuitesFailed", 0);
    record.put("NWATTestSuitesFailedToRun", 0);
    record.put("BatchJobProgress", "Initialized");
    record.put("NWATBaseZone", nwCtx.getZone());
    record.put(
        "Lifecycle", payload.get("Lifecycle", nwCtx.getZoneData().getBaseLife())
    );

    nateRecord = AutomationNateUtils.createNateRecord("ActiveJobMetrics", record);

    String nateId = "";
    // When the context has a Nate container, its id is switched to LIVE_NATE_ID for the insert and
    // commit, then restored to the previous id.
    if (nwCtx.hasNateContainer()) {
      nateId = nwCtx.getNateId();
      nwCtx.setNateId(NateRecordType.LIVE_NATE_ID);
    }
    InsertOperation insert = NateService.getService().createInsertOperation(nwCtx, nateRecord);
    nateRecord = insert.execute();
    nwCtx.commit();
    if (!nateId.isEmpty()) {
      nwCtx.setNateId(nateId);
    }

    // The run number is read from the record returned by the insert, not from the document built
    // above, which never sets it.
    jobNumber = nateRecord.getDataDocument().getInteger("NWATTestBatchRunNumber");

    Document copyRecord = nateRecord.getDataDocument();
    copyRecord.remove("nwId");

    return jobNumber;
  }

  /**
   * With a design id in the payload, the design name is looked up first; a missing BatchTestName
   * gives "", "Custom Filter Batch Run" gives the filter list, and otherwise a found design name
   * wins over the payload's name.
   */
  private String getBatchTestName(Document payload) throws NwException {
    String designName = "";

    if (payload.getString("NWATTestDesignName") != null) {
      designName = new TestDesignFilter(nwCtx)
          .fetchTestDesignName(payload.getString("NWATTestDesignName"));
    }

    if (payload.getString("BatchTestName") != null) {
      if ("Custom Filter Batch Run".equals(payload.getString("BatchTestName"))) {
        return concatDocFilters(payload, designName);
      } else if (!designName.isEmpty()) {
        return designName;
      } else {
        return payload.getString("BatchTestName");
      }
    }

    return "";
  }

  /**
   * Map.replace only changes a key that is already present, and records made by
   * createRecordResults always have BatchJobProgress; the commit happens in
   * fetchRecordFromJobNumber's finally block.
   */
  public void updateJobStatus(final int jobNumber, final String status) throws NwException {
    fetchRecordFromJobNumber(nwCtx, jobNumber, fetchedRecord -> {
      fetchedRecord.replace("BatchJobProgress", status);

      NateRecord record = AutomationNateUtils.createNateRecordForUpdate(
          "ActiveJobMetrics", fetchedRecord
      );
      AutomationNateUtils.update(nwCtx, record);
    });
  }

  /**
   * Drops entries whose value is null or the empty string and keeps the remaining keys in their
   * original order.
   */
  public Document cleanDocument(Document payload) {
    LinkedHashMap<String, Object> payloadMap = new LinkedHashMap<>(payload);
    Document cleanDoc = new Document();
    for (Map.Entry<String, Object> filter : payloadMap.entrySet()) {
      if ((filter.getValue() != null) && !filter.getValue().equals("")) {
        cleanDoc.put(filter.getKey(), filter.getValue());
      }
    }

    return cleanDoc;
  }

  /**
   * Example: {BatchTestName: "Custom Filter Batch Run", NWATTestDesignName: "id1", Lifecycle: "",
   * Owner: "x"} with designName "Smoke" gives "NWATTestDesignName = Smoke, Owner = x".
   */
  private String concatDocFilters(Document payload, String designName) {
    payload = cleanDocument(payload);
    payload.remove("BatchTestName");
    StringBuilder filterConcatenation = new StringBuilder();
    LinkedHashMap<String, Object> payloadMap = new LinkedHashMap<>(payload);
    for (Map.Entry<String, Object> filter : payloadMap.entrySet()) {
      if (filter.getKey().equals("NWATTestDesignName") && !designName.isEmpty()) {
        filterConcatenation.append(filter.getKey()).append(" = ").append(designName).append(", ");
      } else {
        filterConcatenation.append(filter.getKey()).append(" = ").append(filter.getValue())
            .append(", ");
      }
    }
    // Strips the trailing ", "; at least one filter must remain, since an empty builder makes this
    // substring(0, -2) and throws StringIndexOutOfBoundsException.
    return filterConcatenation.substring(0, filterConcatenation.length() - 2);
  }

  /**
   * put adds NWATTotalNumberTestSuites, which createRecordResults does not set.
   */
  public void updateTotalTestsInJob(final int jobNumber, final int testSuiteCount)
      throws NwException {

    fetchRecordFromJobNumber(nwCtx, jobNumber, fetchedRecord -> {
      fetchedRecord.put("NWATTotalNumberTestSuites", testSuiteCount);

      // The base version is derived from the fetched document and the nwId names the stored record
      // being updated.
      nateRecord = new NateRecord.Builder()
          .baseVersion(NateDataUtils.deriveBaseVersion(fetchedRecord))
          .table("ActiveJobMetrics")
          .nwId(fetchedRecord.getString("nwId"))
          .dataDocument(fetchedRecord).build();

      UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, nateRecord);
      update.execute();

      nwCtx.commit();
    });
  }

  /**
   * The design id in inDoc is looked up in NWATTestDesignsHeader; the job record is rewritten only
   * when a non-empty design name is found.
   */
  public void updateBatchTestName(final int jobNumber, final Document inDoc) throws NwException {
    String testDesignNwId = inDoc.getString("NWATTestDesignName");

    FetchOperation fetch = NateService.getService().createIdentityFetchOperation(
        nwCtx, "NWATTestDesignsHeader", testDesignNwId, null);
    String testDesignName = "";
    try (ResultSet resultSet = fetch.execute()) {
      if (resultSet.hasNext()) {
        NateRecord nateRecord = resultSet.next();
        testDesignName = nateRecord.getDataDocument().getString("NWATTestDesignName");
      }
    }

    if (!(testDesignName.isEmpty())) {
      final String finalTestDesignName = testDesignName;

      fetchRecordFromJobNumber(nwCtx, jobNumber, fetchedRecord -> {
        String batchTestName = fetchedRecord.getString("BatchTestName");
        // Removing before putting moves BatchTestName to the end of the document's key order.
        fetchedRecord.remove("BatchTestName"); // order of keys

        fetchedRecord.put(
            "BatchTestName", replaceDesignName(batchTestName, finalTestDesignName));

        nateRecord = new NateRecord.Builder()
            .baseVersion(NateDataUtils.deriveBaseVersion(fetchedRecord))
            .table("ActiveJobMetrics")
            .nwId(fetchedRecord.getString("nwId"))
            .dataDocument(fetchedRecord).build();

        UpdateOperation update =
            NateService.getService().createUpdateOperation(nwCtx, nateRecord);
        update.execute();

        nwCtx.commit();
      });
    }
  }

  /**
   * Finds the key case-insensitively and replaces its value. Example: "NWATTestDesignName = abc,
   * Owner = x" gives startIndex 18 and a comma at 24, so endIndex is 25 and the result is
   * "NWATTestDesignName = Smoke, Owner = x".
   */
  private static String replaceDesignName(String batchTestName, String designName) {
    String batchTestNameLower = batchTestName.toLowerCase();
    int startIndex =
        batchTestNameLower.indexOf("NWATTestDesignName".toLowerCase()) + "NWATTestDesignName".length();
    int endIndex = batchTestNameLower.indexOf(',', startIndex) + 1;
    // endIndex is 0 only when indexOf found no comma after the key.
    if (endIndex != 0) { // means there are other params after NWATTestDesignName, ends with ", "
      return batchTestName.substring(0, startIndex)
          + " = " + designName + ","
          + batchTestName.substring(endIndex);
    } else { // no other params after NWATTestDesignName
      return batchTestName.substring(0, startIndex)
          + " = " + designName;
    }
  }

  /**
   * Receives the fetched document; an NwException thrown here propagates out of
   * fetchRecordFromJobNumber after its commit.
   */
  public interface UpdateFetchedRecord {
    void updateFetchedRecord(Document fetchedRecord) throws NwException;
  }

  /**
   * Returns the first record whose NWATTestBatchRunNumber matches, after running the optional
   * callback on it. When nothing matches in a context other than this instance's, the record is
   * copied in from this instance's context. When nothing matches in this instance's own context,
   * RECORD_NOT_FOUND is thrown.
   */
  public Document fetchRecordFromJobNumber(
      NwContext nwContext,
      final int jobNumber,
      @Nullable UpdateFetchedRecord updateFetchedRecord) throws NwException {

    Document jobNumberFilter = new Document("NWATTestBatchRunNumber", jobNumber);

    FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
    specBuilder.setTable("ActiveJobMetrics");
    specBuilder.setFilterCriteria(jobNumberFilter);

    FetchOperation fetchOp =
        NateService.getService().createFetchOperation(nwContext, specBuilder.build());
    fetchOp.setForUpdate(true);
    // The finally block commits the given context on every exit, including exceptions thrown by
    // the callback.
    try (ResultSet resultSet = fetchOp.execute()) {
      if (resultSet.hasNext()) {
        Document fetchedRecord = resultSet.next().getDataDocument();
        if (updateFetchedRecord != null) {
          updateFetchedRecord.updateFetchedRecord(fetchedRecord);
        }
        return fetchedRecord;
      } else {
        if (nwContext == this.nwCtx) {
          throw new NwSysAutomationException(
              ErrorCode.RECORD_NOT_FOUND,
              "Batch job number: " + jobNumber
          );
        }
        // not found in the given context, copy the record from the base zone context
        Document record = fetchRecordFromJobNumber(this.nwCtx, jobNumber, null);
        // The base zone's nwId is dropped before the copy is inserted into the given context.
        record.remove("nwId");
        NateRecord baseZoneRecord = AutomationNateUtils.insert(
            nwContext, AutomationNateUtils.createNateRecordForUpdate("ActiveJobMetrics", record)
        );

        if (updateFetchedRecord != null) {
          updateFetchedRecord.updateFetchedRecord(baseZoneRecord.getDataDocument());
        }
        return baseZoneRecord.getDataDocument();
      }
    } finally {
      nwContext.commit();
    }
  }

  /**
   * Read-modify-write of the counter: a stored 3 becomes 4.
   */
  public void updateTotalTestSuitesRunCount(final int jobNumber) throws NwException {
    fetchRecordFromJobNumber(nwCtx, jobNumber, fetchedRecord -> {
      int totalRun = fetchedRecord.getInteger("NWATTotalTestSuitesRun");
      fetchedRecord.put("NWATTotalTestSuitesRun", totalRun + 1);

      nateRecord = new NateRecord.Builder()
          .baseVersion(NateDataUtils.deriveBaseVersion(fetchedRecord))
          .table("ActiveJobMetrics")
          .nwId(fetchedRecord.getString("nwId"))
          .dataDocument(fetchedRecord).build();

      UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, nateRecord);
      update.execute();

      nwCtx.commit();
    });
  }

  /**
   * A success increments NWATTestSuitesSuccessful and a failure increments NWATTestSuitesFailed;
   * NWATTestSuitesFailedToRun is left unchanged.
   */
  public void updateBatchStatistics(final int jobNumber, boolean success) throws NwException {
    fetchRecordFromJobNumber(nwCtx, jobNumber, fetchedRecord -> {
      int successCount = fetchedRecord.getInteger("NWATTestSuitesSuccessful");
      int failureCount = fetchedRecord.getInteger("NWATTestSuitesFailed");

      if (success) {
        ++successCount;
        fetchedRecord.put("NWATTestSuitesSuccessful", successCount);
      } else {
        ++failureCount;
        fetchedRecord.put("NWATTestSuitesFailed", failureCount);
      }

      nateRecord = new NateRecord.Builder()
          .baseVersion(NateDataUtils.deriveBaseVersion(fetchedRecord))
          .table("ActiveJobMetrics")
          .nwId(fetchedRecord.getString("nwId"))
          .dataDocument(fetchedRecord).build();

      UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, nateRecord);
      update.execute();

      nwCtx.commit();
    });
  }

  /**
   * adopted true marks the job "Failed" and false marks it "Completed"; the returned nwId is the
   * one getNumberOfFailures expects.
   */
  public String updateFinalStatistics(int jobNumber, boolean adopted) throws NwException {
    Document currentStats = fetchRecordFromJobNumber(nwCtx, jobNumber, fetchedRecord -> {
      fetchedRecord.put("BatchJobProgress", adopted ? "Failed" : "Completed");
      fetchedRecord.put(
          "BatchRunEndTime",
          NwDateUtils.toISODateTime(ZonedDateTime.now())
      );
      nateRecord = new NateRecord.Builder()
          .baseVersion(NateDataUtils.deriveBaseVersion(fetchedRecord))
          .table("ActiveJobMetrics")
          .nwId(fetchedRecord.getString("nwId"))
          .dataDocument(fetchedRecord).build();

      UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, nateRecord);
      update.execute();

      nwCtx.commit();
    });

    return currentStats.getString("nwId");
  }

  /**
   * Fetches by record identity; if no record is found, the empty document makes both defaults
   * apply and the result is 0.
   */
  public int getNumberOfFailures(String nwId) throws NwException {
    Document finalStats = new Document();

    FetchOperation fetch = NateService.getService().createIdentityFetchOperation(
        nwCtx, "ActiveJobMetrics", nwId, null);
    try (ResultSet resultSet = fetch.execute()) {
      if (resultSet.hasNext()) {
        NateRecord nateRecord = resultSet.next();
        finalStats = nateRecord.getDataDocument();
      }
    }

    // Example: 2 failed suites plus 1 that failed to run gives 3.
    return finalStats.getInteger("NWATTestSuitesFailed", 0)
        + finalStats.getInteger("NWATTestSuitesFailedToRun", 0);
  }

}
