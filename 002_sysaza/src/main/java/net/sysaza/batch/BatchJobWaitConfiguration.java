/*
 * Collects what BatchRuntime.Operator.waitForJobs reads: a fixed maximum wait, the ids to watch, a
 * poll interval of 200 ms unless set, and an optional callback. The setters return this so calls
 * can be chained.
 */
package net.sysaza.batch;

import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.sysaza.utilities.exceptions.NwException;

/**
 * What to wait for: the jobs, at most how long, how often to look, and what to do at each look.
 */
public class BatchJobWaitConfiguration {

    /**
     * Called with the jobs' contexts at each look.
     */
    @FunctionalInterface
    public interface JobContextSetConsumer {
        /**
         * May throw; waitForJobs logs the NwException and keeps polling.
         */
        void accept(Collection<BatchJobContext> jobContexts) throws NwException;
    }

    private final Duration maxWait;
    /**
     * Keeps insertion order and drops duplicates, so the contexts reach the callback in the order
     * the ids were added.
     */
    private final Set<String> jobIds = new LinkedHashSet<>();
    private Duration pollInterval = Duration.ofMillis(200);
    /**
     * Null unless set, in which case waitForJobs only polls.
     */
    private JobContextSetConsumer jobContextSetConsumer;

    public BatchJobWaitConfiguration(Duration maxWait) {
        this.maxWait = maxWait;
    }

    public BatchJobWaitConfiguration waitForJobToEnd(String jobId) {
        jobIds.add(jobId);
        return this;
    }

    public BatchJobWaitConfiguration setPollInterval(Duration pollInterval) {
        this.pollInterval = pollInterval;
        return this;
    }

    public BatchJobWaitConfiguration setJobContextSetConsumer(JobContextSetConsumer consumer) {
        this.jobContextSetConsumer = consumer;
        return this;
    }

    public Duration getMaxWait() {
        return maxWait;
    }

    public Set<String> getJobIds() {
        return jobIds;
    }

    public Duration getPollInterval() {
        return pollInterval;
    }

    public JobContextSetConsumer getJobContextSetConsumer() {
        return jobContextSetConsumer;
    }
}
