/*
 * Holds the one text message that a cube rebuild job reports as its result, stored under the key
 * Results.
 */
package net.sysaza.cubes.cuberebuild.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class CubeRebuildBatchJobResults implements BatchJobResults {
    @NwDataField(key = "Results")
    private String results;

    /**
     * No-argument constructor for marshaling.
     */
    public CubeRebuildBatchJobResults() {
    }

    /**
     * The job sets this once, with either its success message or its failure message.
     */
    public CubeRebuildBatchJobResults(String results) {
        this.results = results;
    }
}
