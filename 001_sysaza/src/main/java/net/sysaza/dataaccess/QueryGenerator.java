package net.sysaza.dataaccess;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.Paging;

import org.bson.Document;

/**
 * A query of an NwFetch: filter criteria, sort list ("-Field" descending), fields to return (all
 * when null), and the rows wanted (skip, then at most limit; limit 0 = all).
 */
public class QueryGenerator {

    private final Document filterCriteria;
    private final List<String> sortOrder;
    private final List<String> fields;
    private final Paging paging;

    public QueryGenerator(NwContext nwCtx, Document filterCriteria, List<String> sortOrder, List<String> fields, int skip,
        int limit) {
        this.filterCriteria = filterCriteria;
        this.sortOrder = sortOrder;
        this.fields = fields;
        this.paging = new Paging(limit, skip);
    }

    public Document getFilterCriteria() {
        return filterCriteria;
    }

    public List<String> getSortOrder() {
        return sortOrder;
    }

    public List<String> getFields() {
        return fields;
    }

    public Paging getPaging() {
        return paging;
    }
}
