/*
 * Copies a template record of an application's table, with its detail rows, into a new record
 * through the NateService insert operation; callers reach it through one shared service instance.
 */
package net.sysaza.dataaccess.copyservice;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.copyservice.exceptions.NwAppCopyException;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Copies records under new ids.
 */
public class CopyService {

    private static final CopyService SERVICE = new CopyService();
    private static final String TEMPLATE_MARKER = "TemplateRecordInformation";

    public static CopyService getService() {
        return SERVICE;
    }

    /**
     * Makes a new record of the application's table from the template record and its detail rows;
     * the copy is no template.
     */
    public TemplateInstantiationResults copyForRecurringTemplates(NwContext nwCtx, String templateId, String appName, Document appDoc)
        throws NwException {
        String table = appDoc.get("TableSchema", "");
        NateRecord template = NateService.getService().createIdentityFetchOperation(nwCtx, table, templateId, null, true).findFirst()
            .orElseThrow(() -> new NwAppCopyException(NwAppCopyException.ErrorCode.MISSING_RECORD_ERROR, templateId));
        // copyOf works on a copy of the top-level map, so removing the marker and the detail lists
        // here leaves the template's own data untouched for the detail loop below.
        Document data = copyOf(template.getDataDocument());
        // Dropping the marker keeps the copy from being a template; its TemplateName, if present,
        // goes into the result, otherwise the name there is null.
        Document marker = (Document) data.remove(TEMPLATE_MARKER);
        List<String> detailTables = BdmProcessor.createBdmProcessor(nwCtx, table).getDetailSchemaList();
        detailTables.forEach(data::remove);
        NateRecord copy = new NateRecord.Builder().table(table).dataDocument(data).disposition(NateDisposition.INSERTED).build();
        for (String detailTable : detailTables) {
            // Rows are read from the template because data no longer holds the detail lists; a
            // detail table absent from the template yields no children.
            for (Document row : template.getDataDocument().getList(detailTable, Document.class, List.of())) {
                copy.addChild(detailTable, new NateRecord.Builder().table(detailTable).dataDocument(copyOf(row))
                    .disposition(NateDisposition.INSERTED).build());
            }
        }
        NateRecord stored = NateService.getService().createInsertOperation(nwCtx, copy).execute();
        return new TemplateInstantiationResults(marker == null ? null : marker.getString("TemplateName"), table, new ArrayList<>(detailTables),
            stored.getNwId());
    }

    private static Document copyOf(Document doc) {
        Document copy = new Document(doc);
        copy.keySet().removeAll(NateService.SYSTEM_FIELDS);
        // The template's creator and last modifier are removed as well as the system fields.
        copy.keySet().removeAll(List.of("nwCreatedByUser", "nwLastModifiedByUser"));
        return copy;
    }
}
