/*
 * Common input fields for test batch jobs, mapped to and from documents by their keys;
 * LogicBlockTestBatchJob fills a subclass from its input document. The fields steer a test job: a
 * name used as its summary, a weight, a wait flag, a message to throw, an orphan timeout in
 * seconds, and a zone or PSR stack instance to submit to. The setters are protected and return
 * this, so subclasses can chain them.
 */
package net.sysaza.test.batch;

import net.sysaza.batch.BatchJobParameters;
import net.sysaza.batch.BatchJobType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public abstract class TestJobParameters implements BatchJobParameters {

    /**
     * This is the only field marked required.
     */
    @NwDataField(key = "TestBatchJobName", required = true)
    private String name;

    @NwDataField(key = "TestBatchJobWeight")
    private int weight;

    @NwDataField(key = "TestBatchJobWait")
    private boolean wait;

    @NwDataField(key = "TestBatchJobExceptionMessage")
    private String exceptionMessage;

    /**
     * Boxed so that null can mean "keep the job's own timeout", as TestParallelBatchJob treats it.
     */
    @NwDataField(key = "TestBatchJobOrphanTimeout")
    private Integer orphanTimeout;

    @NwDataField(key = "TestBatchJobZoneOverride", type = NwDataFieldType.TEXT)
    private String zoneOverride;

    @NwDataField(key = "TestBatchJobPSRStackInstance", type = NwDataFieldType.TEXT)
    private String psrStackInstanceName;

    /**
     * Leaves every field at its Java default, so name stays null until it is filled.
     */
    public TestJobParameters() {
        // nop
    }

    public TestJobParameters(@NonNull String name) {
        this.name = name;
    }

    public @NonNull String getName() {
        return name;
    }

    @Override
    public @NonNull String getSummary(NwContext nwCtx) {
        return getName();
    }

    /**
     * A weight of zero or below, including the unset default of 0, falls back to the type's
     * default: weight -1 on a type whose default is 5 returns 5.
     */
    public int getWeight(@NonNull BatchJobType jobType) {
        return weight <= 0 ? jobType.getDefaultWeight() : weight;
    }

    protected @NonNull TestJobParameters setWeight(int weight) {
        this.weight = weight;
        return this;
    }

    public boolean isWait() {
        return wait;
    }

    protected @NonNull TestJobParameters setWait(boolean wait) {
        this.wait = wait;
        return this;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    protected @NonNull TestJobParameters setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
        return this;
    }

    public Integer getOrphanTimeout() {
        return this.orphanTimeout;
    }

    protected TestJobParameters setOrphanTimeout(Integer orphanTimeout) {
        this.orphanTimeout = orphanTimeout;
        return this;
    }

    public String getZoneOverride() {
        return zoneOverride;
    }

    public String getPsrStackInstanceName() {
        return psrStackInstanceName;
    }
}
