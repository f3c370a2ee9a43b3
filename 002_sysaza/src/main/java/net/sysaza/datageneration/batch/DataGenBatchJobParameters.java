package net.sysaza.datageneration.batch;

import net.sysaza.batch.ParallelBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * Parameters for a data generation batch job.
 * 
 */
@NwDataEnabled
public class DataGenBatchJobParameters implements ParallelBatchJobParameters {

    /**
     * The stored key for the generator name. Renaming it changes what stored parameters read back.
     */
    @NwDataField(key = "DataGeneratorName")
    private String dataGeneratorName;

    /**
     * Default constructor.
     */
    public DataGenBatchJobParameters() {

    }

    /**
     * Constructor.
		 * 
     * @param dataGeneratorName The data generator name
     */
    public DataGenBatchJobParameters(String dataGeneratorName) {
        this.dataGeneratorName = dataGeneratorName;
    }

    /**
     * Get the job parameters summary.
		 * 
		 * @param nwCtx NextWorld context
		 * 
     * @return The summary
     */
    @Override
    public String getSummary(NwContext nwCtx) {
        // The summary is the generator name alone. It is null when the object is built with the
        // default constructor and the field is never set.
        return dataGeneratorName;
    }

    /**
     * Get the data generator name.
		 * 
     * @return The data generator name
     */
    public String getDataGeneratorName() {
        return this.dataGeneratorName;
    }
}
