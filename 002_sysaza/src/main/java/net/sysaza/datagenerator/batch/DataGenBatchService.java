/*
 * Declares how a data generation batch job is queued for a named data generator and cloud
 * database, to run after the given dependency jobs and with the given submission parameters; it
 * returns a non-null string.
 */
package net.sysaza.datagenerator.batch;

import java.util.List;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.composer.JCJobSubmissionParams;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Queues data generation batch jobs.
 */
public interface DataGenBatchService {

    @NonNull String queueDataGenBatchJob(@NonNull NwContext nwCtx, CloudDatabases cloudDb, String dataGeneratorName,
        List<String> dependencyJobIds, JCJobSubmissionParams jobSubmissionParams) throws NwException;
}
