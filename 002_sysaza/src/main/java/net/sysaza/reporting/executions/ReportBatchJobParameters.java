/*
 * Holds the stored inputs of one report-execution batch job. The execution id is required. The
 * session cookie, data mappings and a message definition with its payload are optional. NwData
 * annotations map each field to its storage key. The pre-serialization and post-deserialization
 * hooks reject a missing execution id on both write and read. Getters supply defaults for absent
 * optional values, and setValue collects extra key/value pairs into the data mappings document.
 */
package net.sysaza.reporting.executions;

import java.util.Objects;

import net.sysaza.batch.BatchJobPriority;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled
public class ReportBatchJobParameters implements SerialBatchJobParameters, ReportExecutionBatchParameters {

    /**
     * getWeight returns this fixed weight for every job type.
     */
    private static final int LOCAL_REPORT_EXECUTION_WEIGHT = 100;

    @NwDataField(key="ReportExecutionId", required=true)
    private String reportExecutionId;

    @NwDataField(key="JrsSessionCookie", nullable=true)
    private String sessionCookie;

    @NwDataField(key="ReportDataMappings", nullable=true)
    private Document reportDataMappings;

    @NwDataField(key="MessageDefName", nullable=true)
    private String messageDefinitionName;

    @NwDataField(key="MessagePayload", nullable=true)
    private Document messagePayload;

    public ReportBatchJobParameters() {
    }

    /**
     * ReportBatchServiceImpl uses this to build parameters when it queues a job; the other fields
     * stay null until set.
     */
    ReportBatchJobParameters(final String reportExecutionId) {
        this.reportExecutionId = reportExecutionId;
    }

    @NwDataPreSerialization
    public void preSerializeReportBatchParams() {
        Objects.requireNonNull(
            reportExecutionId,
            "ReportExecutionId can NEVER be null; if it is, this batch job won't know what to run."
        );
    }

    @NwDataPostDeserialization
    public void postDeserializeReportBatchParams() {
        Objects.requireNonNull(
            reportExecutionId,
            "ReportExecutionId can NEVER be null; if it is, this batch job won't know what to run."
        );
    }

    /**
     * A null name throws NullPointerException, but a null payload is accepted. The queuing service
     * calls this only when the name is non-empty.
     */
    public void setMessage(final @NonNull String messageDefinitionName, @Nullable Document messagePayload) {
        Objects.requireNonNull(
            messageDefinitionName,
            "Message Definition name CANNOT be empty, if adding a message to this job."
        );
        this.messageDefinitionName = messageDefinitionName;
        this.messagePayload = messagePayload;
    }

    @Override
    public @NonNull String getReportExecutionId() {
        return reportExecutionId;
    }

    @NonNull
    String getSessionCookie() {
        // The placeholder is written into the field, so it stays there after the first call and
        // this getter never returns null.
        if (sessionCookie == null) {
            sessionCookie = "INVALIDCOOKIE";
        }
        return sessionCookie;
    }

    @NonNull
    Document getReportDataMappings() {
        // With no mappings set, a new empty Document is returned but not stored, so anything put
        // into it is lost unless the caller assigns it back, as setValue does.
        if (reportDataMappings == null) {
            return new Document();
        } else {
            return reportDataMappings;
        }
    }

    public @NonNull String getMessageDefinitionName() {
        return messageDefinitionName;
    }

    public @Nullable Document getMessagePayload() {
        return messagePayload;
    }

    @Override
    public boolean setValue(final @NonNull String key, Object value) {
        Objects.requireNonNull(key, "When setting a value of a BatchJobParameters object, the key cannot be null");
        // Assigning the getter's result back first makes a fresh empty Document the stored
        // mappings before the put, so the first key is kept.
        reportDataMappings = getReportDataMappings();
        reportDataMappings.put(key, value);
        // Always returns true; a null value is stored under its key like any other value.
        return true;
    }

    public int getPriority() {
        return BatchJobPriority.MEDIUM.getValue();
    }

    @Override
    public @NonNull String getSummary(NwContext nwCtx) {
        // The summary carries only the execution id, e.g. id abc gives {"ReportExecutionId":
        // "abc"}.
        return (new Document("ReportExecutionId", reportExecutionId)).toJson();
    }

    @Override
    public int getWeight(final @NonNull BatchJobType jobType) {
        return LOCAL_REPORT_EXECUTION_WEIGHT;
    }
}
