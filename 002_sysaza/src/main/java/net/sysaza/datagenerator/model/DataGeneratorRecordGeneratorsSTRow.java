package net.sysaza.datagenerator.model;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * One row of a data generator: a record generator, how many records it makes and whether its
 * table is emptied first.
 */
@NwDataEnabled
public class DataGeneratorRecordGeneratorsSTRow {

    @NwDataField(key = "RecordGeneratorName")
    private String recordGeneratorName;

    @NwDataField(key = "RepeatCount", mismatch = NwDataField.MismatchMode.ATTEMPT_CONVERSION)
    private long repeatCount;

    @NwDataField(key = "DeleteTableData")
    private boolean deleteTableData;

    public String getRecordGeneratorName() {
        return recordGeneratorName;
    }

    public long getRepeatCount() {
        return repeatCount;
    }

    public boolean shouldDeleteTableData() {
        return deleteTableData;
    }
}
