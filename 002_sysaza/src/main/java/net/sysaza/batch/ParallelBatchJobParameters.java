package net.sysaza.batch;

/**
 * Parameters of a parallel job.
 */
public interface ParallelBatchJobParameters extends BatchJobParameters {
}
