/*
 * Fetches the records of the owning table that match the filter, in the given sort order. Every
 * attachment of each record that has the requested extension is downloaded into the folder. The
 * files come back grouped by record, with the records in fetch order.
 */
package net.sysaza.reporting.composablereports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A part made of the attachments of the records of a table that match a filter, in the sort
 * order.
 */
@NwDataEnabled
public class AttachmentResolver implements ComposableReportResolver {

    @NwDataField(key = "OwningTable")
    private String owningTable;

    @NwDataField(key = "Filter")
    private Document filter;

    @NwDataField(key = "Sort")
    private List<String> sort;

    public AttachmentResolver() {
    }

    public AttachmentResolver(String owningTable, Document filter, List<String> sort) {
        this.owningTable = owningTable;
        this.filter = filter;
        this.sort = sort;
    }

    @Override
    public List<File> resolve(NwContext nwCtx, String extension, File folder) throws NwException {
        List<File> files = new ArrayList<>();
        FetchSpecification spec = new FetchSpecification.Builder().setTable(owningTable).setFilterCriteria(filter)
                                                                  .setSortOrder(sort).build();
        // try-with-resources closes the result set even when a download throws.
        try (ResultSet records = NateService.getService().createFetchOperation(nwCtx, spec).execute()) {
            while (records.hasNext()) {
                // Nothing is filtered out beyond the extension. Each call numbers its files from
                // 0, so the names of different records are kept apart only by their nwId.
                files.addAll(AttachmentDownloads.download(nwCtx, owningTable, records.next().getNwId(), extension, att -> true, folder));
            }
        }
        return files;
    }
}
