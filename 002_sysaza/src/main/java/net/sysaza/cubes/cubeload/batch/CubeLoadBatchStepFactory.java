/*
 * Builds the steps that CubeLoadBatchJob queues: for CUBE_LOAD steps it reads the step parameters,
 * picks an implementation by load type, and declares no step-specific error class.
 */
package net.sysaza.cubes.cubeload.batch;

import java.util.EnumSet;
import java.util.Set;

import net.sysaza.batch.BatchJobError;
import net.sysaza.batch.BatchStep;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.batch.BatchStepFactory;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.batch.BatchStepType;
import net.sysaza.cubes.model.lookups.CubeLoaderActionType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** A class that implements the factory method to get Batch Step instances for the Cube Load. */
public class CubeLoadBatchStepFactory implements BatchStepFactory {
    public @NonNull Set<BatchStepType> getTypes() {
        return EnumSet.of(BatchStepType.CUBE_LOAD);
    }

    public Class<? extends BatchStepParameters> getParametersClass() {
        return CubeLoadBatchStepParameters.class;
    }

    public @NonNull BatchStep getStepInstance(final @NonNull BatchStepContext stepContext) {
        CubeLoadBatchStepParameters params =
                stepContext.getParameters();
        CubeLoaderActionType loadType = params.getLoadType();
        // Only ENABLE_HIST_LOAD gets the audit step. Every other load type, including the
        // mutation, workflow and multi current-load actions, gets CubeLoadCurrentBatchStep.
        if (loadType == CubeLoaderActionType.ENABLE_HIST_LOAD) {
            return new CubeLoadAuditBatchStep(stepContext);
        }
        else {
            return new CubeLoadCurrentBatchStep(stepContext);
        }
    }

    /**
     * Null means this step type declares no error class.
     */
    public @Nullable Class<? extends BatchJobError> getErrorClass() {
        return null;
    }
}
