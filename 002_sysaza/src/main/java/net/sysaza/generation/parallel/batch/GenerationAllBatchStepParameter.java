/*
 * Carries what one generation step needs, filled by the job from a single Applications or
 * LogicBlocks record. The step generates the asset with this id, as an application only when the
 * type is V2_APPGEN.
 */
package net.sysaza.generation.parallel.batch;

import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchStepParameters;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@code GenerationAllBatchStepParameter} is the {@code BatchStepParameter} implementation
 * for {@link GenerationAllBatchStep} jobs.
 */
@NwDataEnabled
public class GenerationAllBatchStepParameter implements BatchStepParameters {
    // private members and types
    @NwDataField(key = "Name")
    private String name;
    /**
     * The record's nwId, the value the step passes on to select the asset to generate.
     */
    @NwDataField(key = "Id")
    private String id;
    @NwDataField(key = "Lifecycle")
    private String lifecycle;
    @NwDataField(key = "Type")
    private BatchJobType type;
    /**
     * Boxed, unlike the job's flag; the five-argument constructor fills it from the job's boolean.
     */
    @NwDataField(key = "AotMode")
    private Boolean aotMode;

    public GenerationAllBatchStepParameter() {
        // used by BatchJobService
    }

    GenerationAllBatchStepParameter(@NonNull String name, @NonNull String id, @NonNull String lifecycle, @NonNull BatchJobType type, boolean aotMode) {
        this.lifecycle = lifecycle;
        this.name = name;
        this.id = id;
        this.type = type;
        this.aotMode = aotMode;
    }

    public boolean getAotMode() {
        return this.aotMode;
    }

    public BatchJobType getType() {
        return type;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }
}
