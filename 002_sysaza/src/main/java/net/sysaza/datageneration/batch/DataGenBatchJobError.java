package net.sysaza.datageneration.batch;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Error for a failed data gen job.
 *
 */
@NwDataEnabled
public class DataGenBatchJobError implements BatchJobError {

    @NwDataField(key = "ErrorMessage")
    private String errorMessage;

    /**
     * Counts are boxed so stored values can be converted on read.
     */
    @NwDataField(key="SuccessfulInsertCount", mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long successfulInsertCount;

    @NwDataField(key="TotalAttemptedInsertCount", mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private Long totalAttemptedInsertCount;

    /**
     * Default constructor.
     */
    public DataGenBatchJobError() {

    }

    /**
     * Constructor.
		 * 
		 * @param errorMessage Error message
		 * @param successfulInsertCount Number of successful inserts before the failure.
		 * @param totalAttemptedInsertCount Total number of inserts the step was to perform.
     */
    public DataGenBatchJobError(String errorMessage, long successfulInsertCount, long totalAttemptedInsertCount ) {
        // Each record commits on its own, so the successful inserts are still in the table after
        // the failure.
        this.errorMessage = errorMessage;
        this.successfulInsertCount = successfulInsertCount;
        this.totalAttemptedInsertCount = totalAttemptedInsertCount;
    }



}
