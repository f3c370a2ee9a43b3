/*
 * Looks up a data generator or a record generator by its Name through a NateService fetch and maps
 * the record's data onto the matching model class. A name with no record fails with
 * GENERATOR_NOT_FOUND.
 */
package net.sysaza.datagenerator;

import java.util.Optional;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.datagenerator.model.DataGenerator;
import net.sysaza.datagenerator.model.RecordGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads data generators and record generators by their Name.
 */
public final class DataGeneratorUtils {

    private DataGeneratorUtils() {
    }

    public static DataGenerator fetchDataGeneratorByName(String name, NwContext nwCtx) throws NwException {
        return NwDataUtils.documentToObject(DataGenerator.class, fetchByName(DataGenerator.TABLE, name, nwCtx));
    }

    public static RecordGenerator fetchRecordGeneratorByName(String name, NwContext nwCtx) throws NwException {
        return NwDataUtils.documentToObject(RecordGenerator.class, fetchByName(RecordGenerator.TABLE, name, nwCtx));
    }

    private static Document fetchByName(String table, String name, NwContext nwCtx) throws NwException {
        // Only the first match is used, so if several records share a name, whichever one the
        // fetch returns first is the one read.
        Optional<NateRecord> record = NateService.getService().createFetchOperation(nwCtx,
            new FetchSpecification.Builder().setTable(table).setFilterCriteria(new Document("Name", name)).build()).findFirst();
        if (record.isEmpty()) {
            // The table and name are the message arguments, for example ("DataGenerator",
            // "Nightly") when no DataGenerator record is named Nightly.
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.GENERATOR_NOT_FOUND, table, name);
        }
        return record.get().getDataDocument();
    }
}
