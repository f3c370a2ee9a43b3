package net.sysaza.logicblocks.batch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The NwDataField keys are the stored names of these fields.
 */
@NwDataEnabled
public class AsyncLogicBlockBatchJobParameter implements SerialBatchJobParameters {
    @NwDataField(key = "LogicBlockInput")
    private LogicBlockInput input;
    @NwDataField(key = "LogicBlockServiceOptions")
    private LogicBlockServiceOptions options;
    @NwDataField(key = "Summary")
    private String summary;
    @NwDataField(key = "LogicBlockName")
    private String lbName;
    /**
     * A non-null value marks the job as part of a data transform. Transform enforcement is then
     * off, any throwable fails the job, and status changes update this record when launch tenant
     * and zone are also set.
     */
    @NwDataField(key = "DataTransformNwId")
    private String dataTransform = null; // the user's data transform detail ID
    @NwDataField(key = "DraftMode")
    private Boolean draftMode = false;  // If this is set to true, BatchJob results are not committed.
    @NwDataField(key = "DataTransformLaunchedFromZone")
    private String launchZone; //the zone from which user launched transform
    @NwDataField(key = "DataTransformLaunchedByTenant")
    private String launchTenant; //the tenant from which user launched transform
    /**
     * When true, a debug handler is attached to the context for the run.
     */
    @NwDataField(key = "debug")
    private Boolean debug = false;
    // bulkAudit determines whether individual audit records are written for the records processed by the logic block
    @NwDataField(key = "BulkAudit")
    private Boolean bulkAudit = false;
        // The series of tables that we should not write audits for, for this specific transform session
    @NwDataField(key = "ModifiedTables")
    private ArrayList<String> modifiedTables;


    @Override
    public boolean setValue(@NonNull String key, Object value) {
        Objects.requireNonNull(key, "When setting a value of a BatchJobParameters object, the key cannot be null");
        // Values go into the input record data, and an existing key is replaced. Without an input
        // the value is dropped and false is returned.
        if (input != null) {
            input.getInputRecordData().append(key, value);
            return true;
        }
        return false;
    }

    /**
     * @return the input
     */
    public LogicBlockInput getInput() {
        return input;
    }

    /**
     * @param input
     *            the input to set
     */
    public void setInput(final LogicBlockInput input) {
        this.input = input;
    }

    /**
     * @return the options
     */
    public LogicBlockServiceOptions getOptions() {
        return options;
    }

    /**
     * @param options
     *            the options to set
     */
    public void setOptions(final LogicBlockServiceOptions options) {
        this.options = options;
    }

    /**
     * @param summary
     *            the summary to set
     */
    public void setSummary(final String summary) {
        this.summary = summary;
    }

    @Override
    public @NonNull String getSummary(final NwContext nwCtx) {
        return summary;
    }

    public String getLbName() {
        return lbName;
    }

    public void setLbName(String lbName) {
        this.lbName = lbName;
    }

    public String getDataTransform() {
        return dataTransform;
    }

    public void setDataTransform(String dataTransform) {
        this.dataTransform = dataTransform;
    }

    public Boolean isDraftMode() {
        return draftMode;
    }

    public void setDraftMode(Boolean draftMode) {
        this.draftMode = draftMode;
    }

    /**
     * @return the bulkAudit
     */
    public Boolean isBulkAudit() {
        return bulkAudit;
    }

    /**
     * @param bulkAudit the bulkAudit to set
     */
    public void setBulkAudit(Boolean bulkAudit) {
        this.bulkAudit = bulkAudit;
    }

    public String getLaunchZone() {
        return launchZone;
    }

    public void setLaunchZone(String launchZone) {
        this.launchZone = launchZone;
    }

    public String getLaunchTenant() {
        return launchTenant;
    }

    public void setLaunchTenant(String launchTenant) {
        this.launchTenant = launchTenant;
    }

    public Boolean isDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    /**
     * @return Tables accessed by the originating rule
     */
    public Set<String> getModifiedTables() {
        // Returns a new set on every call, so changes to it do not affect this parameter. Null
        // becomes an empty set, and duplicate names collapse.
        if (modifiedTables == null) {
            return new HashSet<>();
        }
        return new HashSet<>(modifiedTables);
    }

    /**
     * @param modifiedTables Set of tables accessed by the creating rule
     */
    public void setModifiedTables(Set<String> modifiedTables) {
        // Stored as a copied list. A null set throws NullPointerException.
        this.modifiedTables = new ArrayList<>(modifiedTables);
    }
}
