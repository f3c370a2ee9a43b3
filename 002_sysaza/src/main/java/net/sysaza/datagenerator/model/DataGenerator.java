/*
 * Models a DataGenerator record and checks it before use, stopping at the first problem found.
 */
package net.sysaza.datagenerator.model;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.datagenerator.DataGeneratorUtils;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A DataGenerator record: {Name, RecordGenerators: [{RecordGeneratorName, RepeatCount,
 * DeleteTableData}]}.
 */
@NwDataEnabled
public class DataGenerator {

    /**
     * The table that DataGeneratorUtils reads data generators from.
     */
    public static final String TABLE = "DataGenerator";

    @NwDataField(key = "Name")
    private String name;

    @NwDataField(key = "RecordGenerators")
    private List<DataGeneratorRecordGeneratorsSTRow> recordGenerators = new ArrayList<>();

    public List<DataGeneratorRecordGeneratorsSTRow> getRecordGenerators() {
        return recordGenerators;
    }

    /**
     * Checks the generator and each record generator it names.
     */
    public void recursivelyValidate(NwContext nwCtx) throws NwException {
        // A generator with no rows is invalid; the arguments are its name and "RecordGenerators".
        if (recordGenerators.isEmpty()) {
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.INVALID_GENERATOR, name, "RecordGenerators");
        }
        for (DataGeneratorRecordGeneratorsSTRow row : recordGenerators) {
            // Zero is accepted and only a negative count fails. Rows are checked in order, so with
            // counts 3 and -1 the first row's record generator is fetched and validated before the
            // second row fails on "RepeatCount".
            if (row.getRepeatCount() < 0) {
                throw new DataGeneratorException(DataGeneratorException.ErrorCode.INVALID_GENERATOR, name, "RepeatCount");
            }
            // Fetching fails with GENERATOR_NOT_FOUND when no record generator has the row's name.
            DataGeneratorUtils.fetchRecordGeneratorByName(row.getRecordGeneratorName(), nwCtx).validate();
        }
    }
}
