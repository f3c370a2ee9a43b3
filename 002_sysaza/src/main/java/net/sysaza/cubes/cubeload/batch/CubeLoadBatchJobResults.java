package net.sysaza.cubes.cubeload.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;

/**
 * A class that represents the results of a Cube Load Batch job. It is mandated to implement this
 * interface, but optional to add any behavior or attributes (e.g. format of the output content of a
 * job).
 */
@NwDataEnabled
public class CubeLoadBatchJobResults implements BatchJobResults {
}
