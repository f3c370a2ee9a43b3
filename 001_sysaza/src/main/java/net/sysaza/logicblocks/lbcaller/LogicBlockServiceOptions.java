/*
 * Options for running a logic block, kept in four fields mapped by their NwDataField keys. Outside
 * the package they come only from Builder, which starts blank or copies all four fields of other
 * options. Two setters take a value and store nothing.
 */
package net.sysaza.logicblocks.lbcaller;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * How a logic block is run: which one, how its errors come back, and the record it works on.
 */
@NwDataEnabled
public class LogicBlockServiceOptions {

    @NwDataField(key = "LogicBlockName")
    private String lbName;

    /**
     * Defaults to false, so a failure comes back as output unless this is set.
     */
    @NwDataField(key = "ThrowErrorsAsException")
    private boolean throwErrorsAsException;

    /**
     * Defaults to false when the builder never sets it.
     */
    @NwDataField(key = "IsTestHarness")
    private boolean testHarness;

    @NwDataField(key = "JobDataId")
    private String jobDataId;

    /**
     * Package-private, so callers elsewhere go through Builder.
     */
    LogicBlockServiceOptions() {
    }

    public String getLbName() {
        return lbName;
    }

    public boolean isThrowErrorsAsException() {
        return throwErrorsAsException;
    }

    public boolean isTestHarness() {
        return testHarness;
    }

    public String getJobDataId() {
        return jobDataId;
    }

    /**
     * Builds options, empty or from other options.
     */
    public static class Builder {

        /**
         * build returns this one instance, so setters used after build still change the options it
         * returned.
         */
        private final LogicBlockServiceOptions options = new LogicBlockServiceOptions();

        public Builder() {
        }

        /**
         * Fills a new object, so setters on this builder leave the source options unchanged.
         */
        public Builder(LogicBlockServiceOptions from) {
            options.lbName = from.lbName;
            options.throwErrorsAsException = from.throwErrorsAsException;
            options.testHarness = from.testHarness;
            options.jobDataId = from.jobDataId;
        }

        public Builder setLogicBlockName(String lbName) {
            options.lbName = lbName;
            return this;
        }

        public Builder setThrowErrorsAsException(boolean throwErrorsAsException) {
            options.throwErrorsAsException = throwErrorsAsException;
            return this;
        }

        public Builder setIsTestHarness(boolean testHarness) {
            options.testHarness = testHarness;
            return this;
        }

        /**
         * Nothing reads this option.
         */
        public Builder setInternalCall(boolean internalCall) {
            // Returns the builder untouched, so chains that set this still compile and carry on.
            return this;
        }

        /**
         * Nothing reads this option.
         */
        public Builder setEnforceDataTransform(boolean enforceDataTransform) {
            // The value is dropped, as the built options have no field for it.
            return this;
        }

        public Builder setJobDataId(String jobDataId) {
            options.jobDataId = jobDataId;
            return this;
        }

        public LogicBlockServiceOptions build() {
            return options;
        }
    }
}
