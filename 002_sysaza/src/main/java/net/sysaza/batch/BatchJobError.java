package net.sysaza.batch;

/**
 * An error a job or step records; the implementing classes are @NwDataEnabled with a no-argument
 * constructor.
 */
public interface BatchJobError {
}
