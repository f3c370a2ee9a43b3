/*
 * Holds the message of one failed cube rebuild as a data-enabled error record.
 */
package net.sysaza.cubes.cuberebuild.batch;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class CubeRebuildBatchJobError implements BatchJobError {
    /**
     * Stored under the key Error, and it may be null when the caught exception had no message.
     */
    @NwDataField(key = "Error")
    private String error;

    /**
     * No-argument constructor for marshaling.
     */
    public CubeRebuildBatchJobError() {
    }

    public CubeRebuildBatchJobError(String error) {
        this.error = error;
    }
}
