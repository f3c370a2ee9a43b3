package net.sysaza.batch;

/**
 * Parameters of a serial job.
 */
public interface SerialBatchJobParameters extends BatchJobParameters {
}
