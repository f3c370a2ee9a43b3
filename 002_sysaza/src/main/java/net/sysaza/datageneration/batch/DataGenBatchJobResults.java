package net.sysaza.datageneration.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;

/**
 * Batch job results.
 *
 */
@NwDataEnabled
public class DataGenBatchJobResults implements BatchJobResults {

    /**
     * Default constructor.
     */
    public DataGenBatchJobResults() {

    }
}
