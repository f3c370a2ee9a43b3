package net.sysaza.datageneration.batch;

import net.sysaza.batch.BatchStepParameters;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Batch step parameters (one per individual step)
 *
 */
@NwDataEnabled
public class DataGenBatchStepParameters implements BatchStepParameters {

    @NwDataField(key = "RecordGeneratorName")
    private String recordGeneratorName;

    /**
     * Stored under this key. The conversion mode lets a stored value of another numeric type be
     * read into the Long.
     */
    @NwDataField(key = "RecordGeneratorInsertCount", mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long insertCount;

    /**
     * Default constructor.
     */
    public DataGenBatchStepParameters() { }

    /**
     * Constructor.
		 * 
		 * @param recordGeneratorName Name of the record generator
		 * @param insertCount Number of records to generate for this step
     */
    public DataGenBatchStepParameters(@NonNull String recordGeneratorName, long insertCount) {
        this.recordGeneratorName = recordGeneratorName;
        // DataGenBatchJob sets this to MAX_RECORDS_TO_INSERT_PER_STEP or a smaller remainder. The
        // remainder may be 0.
        this.insertCount = insertCount;
    }

		/**
     * Get the record generator name.
		 * 
     * @return The record generator name
     */
    public String getRecordGeneratorName() {
        return this.recordGeneratorName;
    }

		/**
     * Get the number of records to generate for the step.
		 * 
     * @return The insert count
     */
    public long getInsertCount() {
        return this.insertCount;
    }
}
