/*
 * Holds the stored parameters of one generate-all job, each field under its NwDataField key. The
 * job reads the lifecycle, id set, start name and type to build its query. When it stops after a
 * thousand steps, it records the range bounds, summary and child job id here for finish() and the
 * notification text to use.
 */
package net.sysaza.generation.parallel.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.ParallelBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@code GenerationAllBatchJobParameter} is the {@code BatchJobParameter} implementation
 * for {@link GenerationAllBatchJob} jobs.
 */
@NwDataEnabled
public class GenerationAllBatchJobParameter implements ParallelBatchJobParameters {
    @NwDataField(key = "Lifecycle")
    private String lifecycle;
    @NwDataField(key = "Summary")
    private String summary;
    /**
     * When non-empty, the job's query keeps only names greater than or equal to this; initialize
     * sets it to "A" if it was empty when the job has to stop.
     */
    @NwDataField(key = "RangeFrom")
    private String rangeFrom;
    /**
     * Set by initialize to the name of the first record left over once the step limit is hit.
     */
    @NwDataField(key = "RangeTo")
    private String rangeTo;
    @NwDataField(key = "Type")
    private BatchJobType jobType;
    @NwDataField(key = "AotMode")
    private boolean aotMode;
    /**
     * Null and empty both mean no id filter; when non-empty the job adds an $in filter on nwId and
     * hands the set to any child job.
     */
    @NwDataField(key = "NwIds")
    private List<String> nwIdsToGen;
    /**
     * Id of the job queued when the limit was hit; finish() waits on it only when this is
     * non-empty and WaitForParallel is true.
     */
    @NwDataField(key = "ChildId")
    private String childId;

    public GenerationAllBatchJobParameter() {
        // used by BatchJobFactory
    }

    public GenerationAllBatchJobParameter(String lifecycle, @NonNull BatchJobType type, boolean aotMode) {
        this.lifecycle = lifecycle;
        jobType = type;
        this.aotMode = aotMode;
    }

    /**
     * A null argument is ignored and any earlier list is kept; otherwise the values are copied
     * into a new list.
     */
    public void setNwIdsToGen(Collection<String> nwIds) {
        if (nwIds != null) {
            nwIdsToGen = new ArrayList<>(nwIds);
        }
    }

    public List<String> getNwIdsToGen() {
        return nwIdsToGen;
    }

    public void setSummary(@NonNull String summary) {
        this.summary = summary;
    }

    public void setRangeFrom(String from) {
        rangeFrom = from;
    }

    public void setRangeTo(String to) {
        rangeTo = to;
    }

    public String getRangeFrom() {
        return rangeFrom;
    }

    public String getRangeTo() {
        return rangeTo;
    }

    public boolean getAotMode() {
        return aotMode;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    public BatchJobType getJobType() {
        return jobType;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    /**
     * Example: rangeFrom "apps" with rangeTo "Orders" gives "<summary> : A/O". An empty rangeTo
     * shows as "Z".
     */
    public @NonNull String getSummary(NwContext nwCtx) {
        String msg = summary;

        if (StringUtils.isNotEmpty(rangeFrom)) {
            String to = rangeTo;
            if (StringUtils.isEmpty(to)) {
                to = "Z";
            }
            // Display the first character of the From and To range bounds
            msg += " : " + rangeFrom.toUpperCase().substring(0, 1) + "/" + to.toUpperCase().substring(0, 1);
        } else if (nwIdsToGen != null && !nwIdsToGen.isEmpty()) {
            msg += ": select";
        }
        return msg;
    }
}
