/*
 * Holds a logic block input in three fields mapped by their NwDataField keys. Outside the package
 * an instance comes only from Builder, which fills one object and hands back that same object on
 * build.
 */
package net.sysaza.logicblocks.lbcaller;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * The plain logic block input.
 */
@NwDataEnabled
public class LogicBlockInputDefault implements LogicBlockInput {

    @NwDataField(key = "InputRecordData")
    private Document inputRecordData;

    @NwDataField(key = "InputRecordSchemaName")
    private String inputRecordSchemaName;

    @NwDataField(key = "InputRecordVersion")
    private String inputRecordVersion;

    /**
     * Package-private, so callers elsewhere go through Builder.
     */
    LogicBlockInputDefault() {
    }

    @Override
    public Document getInputRecordData() {
        return inputRecordData;
    }

    @Override
    public String getInputRecordSchemaName() {
        return inputRecordSchemaName;
    }

    @Override
    public String getInputRecordVersion() {
        return inputRecordVersion;
    }

    /**
     * Builds an input, empty or from another one.
     */
    public static class Builder {

        /**
         * build returns this one instance, so setters called after build still change the built
         * input, and every build returns the same object.
         */
        private final LogicBlockInputDefault input = new LogicBlockInputDefault();

        public Builder() {
            // A fresh builder starts with an empty Document, so getInputRecordData is not null;
            // schema name and version stay null until set.
            input.inputRecordData = new Document();
        }

        public Builder(LogicBlockInput from) {
            // Copies references only: the record Document is shared with the source input, and
            // changes made to it through either show in both.
            input.inputRecordData = from.getInputRecordData();
            input.inputRecordSchemaName = from.getInputRecordSchemaName();
            input.inputRecordVersion = from.getInputRecordVersion();
        }

        /**
         * Returns the live Document, so a caller can fill it in place before build.
         */
        public Document getInputRecordData() {
            return input.inputRecordData;
        }

        public Builder setInputRecordData(Document inputRecordData) {
            input.inputRecordData = inputRecordData;
            return this;
        }

        public String getInputRecordSchemaName() {
            return input.inputRecordSchemaName;
        }

        public Builder setInputRecordSchemaName(String inputRecordSchemaName) {
            input.inputRecordSchemaName = inputRecordSchemaName;
            return this;
        }

        public Builder setInputRecordVersion(String inputRecordVersion) {
            input.inputRecordVersion = inputRecordVersion;
            return this;
        }

        public LogicBlockInputDefault build() {
            return input;
        }
    }
}
