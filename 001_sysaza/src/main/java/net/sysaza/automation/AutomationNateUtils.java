/*
 * Static wrappers over the NateService singleton for inserting, updating and upserting records,
 * fetching one record by filter or by id, building NateRecord objects, and bulk or probe fetches.
 * The single-record fetches never return null: when nothing matches they return an empty record
 * for the table, so callers check the data document instead. Result sets are closed with
 * try-with-resources, except in fetchAllRecordsFromTable, which hands back an operation that has
 * not run yet.
 */
package net.sysaza.automation;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.InsertOperation;
import net.sysaza.dataaccess.nate.NateDataUtils;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.NwSysNateException;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class AutomationNateUtils {
	
	public static NateRecord upsert(NwContext nwCtx, NateRecord recordToInsertOrUpdate) throws NwException {
		
    	// A non-null nwId selects an update; it is first written into the data document so the
    	// update payload carries the id. Records without one are inserted as they are.
    	if (recordToInsertOrUpdate.getNwId() != null) {
    		recordToInsertOrUpdate.dataDocumentPut("nwId", recordToInsertOrUpdate.getNwId());
            UpdateOperation update = NateService
            		.getService()
            		.createUpdateOperation(nwCtx, recordToInsertOrUpdate);
    		return update.execute();
    	} else {
            InsertOperation insert = NateService
            		.getService()
            		.createInsertOperation(nwCtx, recordToInsertOrUpdate);
            return insert.execute();
    	}
    }

    public static NateRecord getNateRecord(NwContext nwCtx, String table, Document filter) throws NwException {
        return getNateRecord(nwCtx, table, filter, false);
    }

    /**
     * Only the first record the result set yields is returned; no sort is set, so with several
     * matches the choice is not fixed here. forUpdate is passed straight to the fetch.
     */
    public static NateRecord getNateRecord(NwContext nwCtx, String table, Document filter, boolean forUpdate) throws NwException {
        FetchSpecification spec = new FetchSpecification.Builder()
                .setTable(table)
                .setFilterCriteria(filter)
                .build();

        FetchOperation fetch = NateService.getService().createFetchOperation(nwCtx, spec);
        fetch.setForUpdate(forUpdate);

        try (ResultSet result = fetch.execute()) {
            if (result.hasNext()) {
                return result.next();
            }

            // The placeholder has an empty data document and no nwId.
            return new NateRecord.Builder()
                    .table(table)
                    .dataDocument(new Document())
                    .build();
        }
    }

    public static NateRecord getNateRecord(NwContext nwCtx, String table, String nwId) throws NwException {
        return getNateRecord(nwCtx, table, nwId, false);
    }

    public static NateRecord getNateRecord(NwContext nwCtx, String table, String nwId, boolean forUpdate) throws NwException {
        FetchOperation fetch = NateService.getService().createIdentityFetchOperation(nwCtx, table, nwId, null);
        fetch.setForUpdate(forUpdate);

        try (ResultSet result = fetch.execute()) {
            if (result.hasNext()) {
                return result.next();
            }

            // Unlike the filter variant, this placeholder keeps the requested nwId, with an empty
            // data document.
            return new NateRecord.Builder()
                    .table(table)
                    .dataDocument(new Document())
                    .nwId(nwId)
                    .build();
        }
    }

    public static NateRecord createNateRecord(String table, Document dataDoc) {
        return createNateRecord(table, dataDoc, null);
    }

    /**
     * baseVersion may be null. If the document has an nwId it must be a String, since
     * Document.getString casts and throws ClassCastException otherwise.
     */
    public static NateRecord createNateRecord(String table, Document dataDoc, String baseVersion) {
    	NateRecord.Builder builder = new NateRecord.Builder()
    			.table(table)
    			.baseVersion(baseVersion)
    			.dataDocument(dataDoc);
    	if (dataDoc.containsKey("nwId")) {
    		builder.nwId(dataDoc.getString("nwId"));
    	}
        return builder.build();
    }
    
    public static NateRecord createNateRecordForUpdate(String table, Document dataDoc) throws NwSysNateException {
    	NateRecord.Builder builder = new NateRecord.Builder()
    			.baseVersion(NateDataUtils.deriveBaseVersion(dataDoc))
    			.table(table)
    			.dataDocument(dataDoc);
    	if (dataDoc.containsKey("nwId")) {
    		builder.nwId(dataDoc.getString("nwId"));
    	}
        return builder.build();
    }
    
    public static NateRecord insert(NwContext nwCtx, NateRecord rec) throws NwException {
        InsertOperation insert = NateService.getService().createInsertOperation(nwCtx, rec);
        return insert.execute();
    }
    
    public static NateRecord update(NwContext nwCtx, NateRecord rec) throws NwException {
        UpdateOperation update = NateService.getService().createUpdateOperation(nwCtx, rec);
        return update.execute();
    }
    
    public static boolean isTableEmpty(NwContext nwContext, String tableName) throws NwException {
    	FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
    	specBuilder.setTable(tableName);
    	// A limit of 1 keeps the probe to at most one record.
    	Document paging = new Document("limit", 1);
    	specBuilder.setPaging(paging);
    	
    	FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, specBuilder.build());  	
    	try (ResultSet resultSet = fetchOp.execute()) {
    		// True when the fetch returns no record.
    		return !resultSet.hasNext();
		}
    }
    
    public static FetchOperation fetchAllRecordsFromTable(NwContext nwContext, String tableName) throws NwException {
    	FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
    	specBuilder.setTable(tableName);
    	
    	// The operation is returned without being executed; the caller runs it and must close the
    	// resulting ResultSet.
    	return NateService.getService().createFetchOperation(nwContext, specBuilder.build());
    }
    
    public static List<Document> fetchRecords(NwContext nwContext, String tableName, Document filter) throws NwException {
    	List<Document> records = new ArrayList<>();
    	FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
    	specBuilder.setTable(tableName);
    	specBuilder.setFilterCriteria(filter);
    	
    	FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, specBuilder.build());
    	try (ResultSet resultSet = fetchOp.execute()) {
    		while (resultSet.hasNext()) {
    			// Only data documents are kept, and every match is loaded into memory. If nothing
    			// matches, the list is empty.
    			records.add(resultSet.next().getDataDocument());
    		}
    	}
		return records;
    }
    
    private AutomationNateUtils() {}
}
