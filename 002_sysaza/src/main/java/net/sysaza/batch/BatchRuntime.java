/*
 * Jobs go from Operator.submit, which gives each one a random UUID id and stores its context in
 * Repository.jobs, to a job-pool thread. That thread waits for the predecessor and the
 * dependencies, builds the job through its registered factory, runs it in a new asynchronous user
 * context, fills in the notification and stamps the end date. The end date marks a job as
 * finished: waitForJobs polls for it, and awaitEnd waits on the repository's monitor, which run
 * notifies after each job. The fixed step pool is shared by the steps of all jobs.
 */
package net.sysaza.batch;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The in-process batch runtime: an operator that runs submitted jobs on a thread pool, and a
 * repository that keeps their contexts in memory. A job waits for its dependencies and for the
 * job submitted before it under the same sequential-execution key; a parallel job runs
 * initialize, its steps concurrently (at most BatchStepThreads at a time), then finish.
 */
public final class BatchRuntime {

    /**
     * The one instance, so every caller shares one operator, one pair of pools and one job map.
     */
    private static final BatchRuntime SERVICES = new BatchRuntime();

    /**
     * Errors of the runtime.
     */
    public enum ErrorCode implements ErrorCodeBase {
        NO_FACTORY("NWBR-00001"),
        NO_SERVICE("NWBR-00002");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public String getResourceBundleKey() {
            return value;
        }

        @Override
        public String getErrorType() {
            return "batchruntime";
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    private final Operator operator = new Operator();
    private final Repository repository = new Repository();

    private BatchRuntime() {
    }

    public static BatchRuntime getServices() {
        return SERVICES;
    }

    public Operator getOperator() {
        return operator;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * Submits, runs and waits on jobs.
     */
    public final class Operator {

        /**
         * A cached pool starts a thread for each waiting job, so jobs blocked on predecessors or
         * dependencies do not hold back others; the step pool has BatchStepThreads threads, 8 when
         * the property is unset.
         */
        private final ExecutorService jobPool = Executors.newCachedThreadPool(new NamedThreadFactory("batch-job"));
        private final ExecutorService stepPool = Executors.newFixedThreadPool(ConfigProperties.getProperty(Integer.class, "BatchStepThreads", 8),
            new NamedThreadFactory("batch-step"));
        /**
         * Maps a sequential key to the id of the job most recently submitted with it.
         */
        private final Map<String, String> lastJobOfKey = new ConcurrentHashMap<>();

        private Operator() {
        }

        /**
         * Stores the job and starts it; returns its id.
         */
        public String submit(BatchJobContext jobContext) {
            return submit(jobContext, true);
        }

        /**
         * The job runs in this runtime whatever the flag.
         */
        public String submit(BatchJobContext jobContext, boolean submitImmediate) {
            String nwId = UUID.randomUUID().toString();
            jobContext.setNwId(nwId);
            String predecessor = null;
            if (jobContext.getSequentialExecutionKey() != null) {
                synchronized (lastJobOfKey) {
                    // put returns the id it replaced, so jobs X, Y and Z submitted with one key
                    // get predecessors none, X and Y, and each waits for the one before it.
                    predecessor = lastJobOfKey.put(jobContext.getSequentialExecutionKey(), nwId);
                }
            }
            // Stored before the task is queued, so the returned id, and later jobs naming it as a
            // dependency or predecessor, already find the context; awaitEnd treats an unknown id
            // as nothing to wait for.
            repository.jobs.put(nwId, jobContext);
            String waitFor = predecessor;
            jobPool.submit(() -> run(jobContext, waitFor));
            return nwId;
        }

        /**
         * The job runs on the local database whatever database it names.
         */
        public String submit(BatchJobContext jobContext, CloudDatabases cloudDatabase) {
            return submit(jobContext, true);
        }

        /**
         * Polls until every named job has ended or the wait's maximum has passed, calling the
         * wait's consumer at each poll; returns the jobs' contexts.
         */
        public Collection<BatchJobContext> waitForJobs(NwContext nwCtx, BatchJobWaitConfiguration waitConfiguration) {
            Instant deadline = Instant.now().plus(waitConfiguration.getMaxWait());
            while (true) {
                List<BatchJobContext> contexts = new ArrayList<>();
                boolean allEnded = true;
                for (String id : waitConfiguration.getJobIds()) {
                    BatchJobContext jc = repository.jobs.get(id);
                    // Ids not in the repository are left out of the result and do not keep the
                    // wait open, so waiting only on unknown ids returns after one poll with an
                    // empty list.
                    if (jc != null) {
                        contexts.add(jc);
                        allEnded &= jc.getEndedDate() != null;
                    }
                }
                if (waitConfiguration.getJobContextSetConsumer() != null) {
                    try {
                        // Called before the end check, so the callback also sees the final state
                        // once.
                        waitConfiguration.getJobContextSetConsumer().accept(contexts);
                    } catch (NwException ex) {
                        NwServerLogger.warning(() -> "Wait callback failed", ex);
                    }
                }
                // At least one poll happens even with a zero maximum; with 1 second and the 200 ms
                // default, about five polls happen before the deadline ends the wait.
                if (allEnded || Instant.now().isAfter(deadline)) {
                    return contexts;
                }
                try {
                    Thread.sleep(waitConfiguration.getPollInterval().toMillis());
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag and returns what the last poll found.
                    Thread.currentThread().interrupt();
                    return contexts;
                }
            }
        }

        private void run(BatchJobContext jc, String predecessor) {
            try {
                if (predecessor != null) {
                    // The predecessor's status is not checked: the sequential key orders jobs but
                    // does not skip them.
                    awaitEnd(predecessor);
                }
                boolean dependencyFailed = false;
                for (String dependency : jc.getDependencies()) {
                    BatchJobStatus status = awaitEnd(dependency);
                    // An unknown dependency (null) does not count as failed, while any status
                    // other than SUCCESS, WARNING or COMPLETED does; with dependencies ending
                    // WARNING and STOPPED, the flag ends true.
                    dependencyFailed |= status != null && !(status == BatchJobStatus.SUCCESS || status == BatchJobStatus.WARNING
                        || status == BatchJobStatus.COMPLETED);
                }
                // A missing factory throws NO_FACTORY here, and the outer catch records it and
                // fails the job.
                BatchJob job = BatchJobUtils.getJobFactory(jc.getType()).getJobInstance(jc);
                try (NwContext ctx = new NwUserContextBuilder(jc.getUser()).setTenant(jc.getTenant()).setZone(jc.getZone())
                    .setLifecycle(jc.getLifecycle()).setAsyncType(true).build()) {
                    // With skipping turned off, the job runs normally and its dependency status
                    // stays null.
                    if (dependencyFailed && jc.isSkipOnDependencyFailure()) {
                        // Set before onDependencyFailure, whose default copies the dependency
                        // status into the job status.
                        jc.setDependencyStatus(BatchJobStatus.DEPENDENCY_FAILED);
                        jc.setStatus(BatchJobStatus.DEPENDENCY_FAILED);
                        job.onDependencyFailure(ctx);
                    } else {
                        execute(jc, job, ctx);
                    }
                    notify(jc, job, ctx);
                }
            } catch (Throwable t) {
                // Catches Throwable, Errors included, so any failure above becomes a recorded
                // error and a FAILED status.
                NwServerLogger.error(() -> "Batch job " + jc.getNwId() + " failed", t);
                jc.addError(new BatchJob.ThrowableError(t));
                jc.setStatus(BatchJobStatus.FAILED);
            } finally {
                // A job that ends with a non-terminal status, such as PROCESSING, or with null is
                // marked FAILED, so no ended job shows as running.
                if (!BatchJobStatus.getTerminalJobStatuses().contains(jc.getStatus())) {
                    jc.setStatus(BatchJobStatus.FAILED);
                }
                // Set after the final status; both fields are volatile, so a poller that sees the
                // end date also sees that status.
                jc.setEndedDate(ZonedDateTime.now());
                // Wakes every awaitEnd waiter, and each one rechecks its own job under the same
                // lock.
                synchronized (repository) {
                    repository.notifyAll();
                }
            }
        }

        private void execute(BatchJobContext jc, BatchJob job, NwContext ctx) {
            jc.setStatus(BatchJobStatus.PROCESSING);
            jc.setStartedDate(ZonedDateTime.now());
            jc.updateHeartbeat(job.orphanTimeout());
            try {
                // A job that is not a SerialBatchJob is cast to ParallelBatchJob; any other kind
                // throws ClassCastException, which the catch below hands to handleThrowable.
                if (job instanceof SerialBatchJob) {
                    ((SerialBatchJob) job).execute(ctx);
                } else {
                    ParallelBatchJob parallelJob = (ParallelBatchJob) job;
                    parallelJob.initialize(ctx);
                    // the steps run in contexts of their own and read what initialize wrote
                    ctx.commit();
                    // initialize can stop the job by setting a status, and then steps and finish
                    // are skipped; if it sets WARNING, the job ends WARNING with no steps run.
                    if (jc.getStatus() == BatchJobStatus.PROCESSING) {
                        runSteps(jc, parallelJob);
                        parallelJob.finish(ctx);
                    }
                }
            } catch (Throwable t) {
                NwServerLogger.debug(() -> "Batch job " + jc.getNwId() + " threw", t);
                // The default handleThrowable records the error and sets FAILED; a job may
                // override it.
                job.handleThrowable(t);
            }
            // A job that leaves its status at PROCESSING, or null, ends as SUCCESS; one that set
            // WARNING or FAILED keeps that status.
            if (jc.getStatus() == null || jc.getStatus() == BatchJobStatus.PROCESSING) {
                jc.setStatus(BatchJobStatus.SUCCESS);
            }
        }

        private void runSteps(BatchJobContext jc, ParallelBatchJob job) throws InterruptedException {
            // With no steps added there is nothing to run, and finish still runs afterwards.
            if (jc.getJobSteps() == null) {
                return;
            }
            List<Future<?>> running = new ArrayList<>();
            // The copy-on-write list is iterated as a snapshot, so steps added while this loop
            // runs are not started.
            for (BatchStepContext sc : jc.getJobSteps().getSteps()) {
                BatchStep step = BatchJobUtils.getStepFactory(sc.getType()).getStepInstance(sc);
                job.setStep(step);
                running.add(stepPool.submit(() -> runStep(jc, sc, step)));
            }
            // get blocks until each step ends; an InterruptedException leaves runSteps and reaches
            // execute's catch, which passes it to handleThrowable.
            for (Future<?> future : running) {
                try {
                    future.get();
                } catch (ExecutionException ex) {
                    NwServerLogger.error(() -> "Batch step failed", ex);
                }
            }
        }

        private void runStep(BatchJobContext jc, BatchStepContext sc, BatchStep step) {
            sc.setStatus(BatchJobStatus.PROCESSING);
            // Each step gets its own user context, built like the job's and closed when the step
            // ends.
            try (NwContext ctx = new NwUserContextBuilder(jc.getUser()).setTenant(jc.getTenant()).setZone(jc.getZone())
                .setLifecycle(jc.getLifecycle()).setAsyncType(true).build()) {
                step.execute(ctx);
            } catch (Throwable t) {
                NwServerLogger.debug(() -> "Batch step " + sc.getStepNumber() + " of " + jc.getNwId() + " threw", t);
                // The failure stays on the step, and the job's status is not changed here.
                sc.setError(new BatchJob.ThrowableError(t));
                sc.setStatus(BatchJobStatus.FAILED);
            }
            // Same rule as for the job: a step still PROCESSING, or null, ends as SUCCESS.
            if (sc.getStatus() == null || sc.getStatus() == BatchJobStatus.PROCESSING) {
                sc.setStatus(BatchJobStatus.SUCCESS);
            }
        }

        private void notify(BatchJobContext jc, BatchJob job, NwContext ctx) {
            try {
                // Skipped when notification is off; a RuntimeException while building the texts is
                // logged and leaves the job's status as it was.
                if (jc.isNotification()) {
                    jc.setNotification(job.getNotificationMessage(ctx), job.getNotificationDetails(ctx));
                }
            } catch (RuntimeException ex) {
                NwServerLogger.warning(() -> "Notification of job " + jc.getNwId() + " failed", ex);
            }
        }

        /**
         * Waits until the job has ended; its status, or null for an unknown job.
         */
        private BatchJobStatus awaitEnd(String jobId) throws InterruptedException {
            // The repository's monitor is held while checking and released by wait; run's
            // notifyAll takes the same lock, and the 500 ms limit makes the loop recheck even
            // without a notify.
            synchronized (repository) {
                while (true) {
                    BatchJobContext jc = repository.jobs.get(jobId);
                    if (jc == null) {
                        // An id never submitted here returns at once, and run counts that as no
                        // failure.
                        return null;
                    }
                    if (jc.getEndedDate() != null) {
                        return jc.getStatus();
                    }
                    repository.wait(500);
                }
            }
        }
    }

    /**
     * The stored job contexts.
     */
    public final class Repository {

        private final Map<String, BatchJobContext> jobs = new ConcurrentHashMap<>();

        private Repository() {
        }

        /**
         * A view of the repository handed to query callbacks.
         */
        public final class Connection {
            private Connection() {
            }

            /**
             * Stores the context again; the in-memory repository holds the live one already.
             */
            public void update(BatchJobContext jobContext) {
                jobs.put(jobContext.getNwId(), jobContext);
            }
        }

        /**
         * Runs with the repository and a stored job context.
         */
        @FunctionalInterface
        public interface QueryCallback {
            void accept(Connection connection, BatchJobContext jobContext) throws NwException;
        }

        /**
         * The job's context, or null when no job has that id.
         */
        public BatchJobContext query(NwContext nwCtx, String jobId) {
            // The null check comes first because ConcurrentHashMap.get throws on a null key.
            return jobId == null ? null : jobs.get(jobId);
        }

        public void query(NwContext nwCtx, String jobId, QueryCallback callback) throws NwException {
            BatchJobContext jc = query(nwCtx, jobId);
            if (jc != null) {
                callback.accept(new Connection(), jc);
            }
        }

        public BatchJobStatus queryStatus(NwContext nwCtx, String jobId) {
            BatchJobContext jc = query(nwCtx, jobId);
            return jc == null ? null : jc.getStatus();
        }

        /**
         * The status of each job of the tenant and user, of one of the types, created after the
         * instant, whose status label is one of those given.
         */
        public Map<String, BatchJobStatus> queryNwIdStatus(NwContext nwCtx, String tenant, Instant createdAfter, String user,
            Collection<String> jobTypes, Collection<String> statusLabels) {
            Map<String, BatchJobStatus> result = new LinkedHashMap<>();
            jobs.forEach((id, jc) -> {
                // Every condition must hold: tenant and user must be non-null, and creation must
                // be strictly after the instant. Types are matched by enum name, such as V2_MERGE,
                // and statuses by label, such as Dependency Failed.
                if (tenant.equals(jc.getTenant()) && user.equals(jc.getUser()) && jc.getCreatedDate().toInstant().isAfter(createdAfter)
                    && jobTypes.contains(jc.getType().name()) && statusLabels.contains(jc.getStatus().getLabel())) {
                    result.put(id, jc.getStatus());
                }
            });
            return result;
        }
    }
}
