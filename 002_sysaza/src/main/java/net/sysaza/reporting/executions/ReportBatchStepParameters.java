/*
 * Holds the parameters for one report batch step: a required report execution id and an optional
 * document of data mappings, stored under the keys named in their field annotations. setValue adds
 * one key/value pair to the mappings and creates the mappings document on first use, while
 * getReportDataMappings hands back an empty document as long as none has been set.
 */
package net.sysaza.reporting.executions;

import java.util.Objects;

import net.sysaza.batch.BatchStepParameters;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class ReportBatchStepParameters implements BatchStepParameters, ReportExecutionBatchParameters {

    @NwDataField(key = "ReportExecutionId", required = true)
    private String reportExecutionId;

    @NwDataField(key = "ReportDataMappings", nullable = true)
    private Document reportDataMappings;

    public ReportBatchStepParameters() {
    }

    public ReportBatchStepParameters(String reportExecutionId) {
        this.reportExecutionId = reportExecutionId;
    }

    @Override
    public @NonNull String getReportExecutionId() {
        return reportExecutionId;
    }

    @NonNull Document getReportDataMappings() {
        if (reportDataMappings == null) {
            return new Document();
        }
        else {
            return reportDataMappings;

        }
    }

    public boolean setValue(@NonNull final String key, Object value) {
        Objects.requireNonNull(key, "When setting a value of a BatchJobParameters object, the key cannot be null");
        // Storing the getter's result keeps the newly created document on the first call, so later
        // puts land in the same object and are not lost.
        reportDataMappings = getReportDataMappings();
        reportDataMappings.put(key, value);
        return true;
    }
}
