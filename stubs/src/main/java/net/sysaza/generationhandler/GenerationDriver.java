/*
 * Stand-in for the application and logic block generator (the code build behind generation): it
 * looks the application or logic block up by its nwId, takes its name and lifecycle, reports
 * progress to the running generation job and records the generation as a GenerationLog row
 * (Type, Name, Lifecycle, SourceNwId, Zone). Nothing is built.
 */
package net.sysaza.generationhandler;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.generator.NwSysGeneratorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class GenerationDriver {

    public static final String LOG_TABLE = "GenerationLog";

    private String name;
    private String lifecycle;

    /**
     * Generates the application whose nwId the request names.
     */
    public void processAppGen(NwContext nwCtx, Document request) throws NwException {
        generate(nwCtx, "Applications", "ApplicationName", request.getString("nwId"),
            NwSysGeneratorException.ErrorCode.APPLICATION_NOT_FOUND);
    }

    /**
     * Generates the logic block whose nwId the request names.
     */
    public void processBlockGen(NwContext nwCtx, Document request) throws NwException {
        generate(nwCtx, "LogicBlocks", "LogicBlock", request.getString("nwId"),
            NwSysGeneratorException.ErrorCode.LOGIC_BLOCK_NOT_FOUND);
    }

    /**
     * Generates a logic block for the test harness: the one of that nwId (its record is lbDoc).
     */
    public void generateLogicBlock(NwContext nwCtx, Document lbDoc, String nwId) throws NwException {
        processBlockGen(nwCtx, new Document("nwId", nwId));
    }

    /**
     * The name of what was generated; null until it was found.
     */
    public String getName() {
        return name;
    }

    public String getLifecycle() {
        return lifecycle;
    }

    private void generate(NwContext nwCtx, String table, String nameField, String nwId,
        NwSysGeneratorException.ErrorCode notFound) throws NwException {
        Document record = null;
        if (nwId != null) {
            try (ResultSet resultSet = NateService.getService().createIdentityFetchOperation(nwCtx, table, nwId, null, false).execute()) {
                if (resultSet.hasNext()) {
                    record = resultSet.next().getDataDocument();
                }
            }
        }
        if (record == null) {
            NwSysGeneratorException ex = new NwSysGeneratorException(notFound, nwId);
            ex.setErrorDetails(new Document("Table", table).append("nwId", nwId));
            throw ex;
        }
        name = record.getString(nameField);
        lifecycle = record.getString("Lifecycle");
        GenerationBatchService.updateBatchProgressFromContext(nwCtx, "Generating " + name + ", Lifecycle: " + lifecycle);

        Document log = new Document("Type", table).append("Name", name).append("Lifecycle", lifecycle)
            .append("SourceNwId", nwId).append("Zone", nwCtx.getZone());
        NateService.getService().createInsertOperation(nwCtx, new NateRecord.Builder().table(LOG_TABLE).dataDocument(log).build())
            .execute();
        nwCtx.commit();
    }
}
