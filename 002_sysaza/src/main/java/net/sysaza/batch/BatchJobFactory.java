package net.sysaza.batch;

import java.util.Set;

/**
 * Makes the jobs of its types and names the classes their parameters, results and errors are
 * read into.
 */
public interface BatchJobFactory {

    Set<BatchJobType> getTypes();

    Class<? extends BatchJobParameters> getParametersClass();

    BatchJob getJobInstance(BatchJobContext jobContext);

    default Class<? extends BatchJobResults> getResultsClass() {
        return null;
    }

    default Class<? extends BatchJobError> getErrorClass() {
        return null;
    }
}
