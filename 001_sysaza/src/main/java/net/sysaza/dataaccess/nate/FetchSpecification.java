/*
 * Holds what one fetch asks for. It is filled through Builder, which copies its fields into the
 * object at build time. The filter document, sort list and paging document are held by reference,
 * so later changes to them show through. NateService.createFetchOperation reads every getter and
 * turns skipRecordCount into its count flag.
 */
package net.sysaza.dataaccess.nate;

import java.util.List;

import org.bson.Document;

/**
 * What to fetch: a table, filter criteria, sort list ("-Field" descending) and paging
 * ({limit, offset}).
 */
public class FetchSpecification {

    private final String table;
    private final Document filterCriteria;
    private final List<String> sortOrder;
    private final Document paging;
    /**
     * When this is false and paging is set, NateService runs a second, unpaged query to count all
     * matching rows.
     */
    private final boolean skipRecordCount;

    /**
     * Only Builder calls this; any field left unset on the builder stays null, or false for the
     * flag.
     */
    private FetchSpecification(Builder builder) {
        this.table = builder.table;
        this.filterCriteria = builder.filterCriteria;
        this.sortOrder = builder.sortOrder;
        this.paging = builder.paging;
        this.skipRecordCount = builder.skipRecordCount;
    }

    public String getTable() {
        return table;
    }

    public Document getFilterCriteria() {
        return filterCriteria;
    }

    public List<String> getSortOrder() {
        return sortOrder;
    }

    public Document getPaging() {
        return paging;
    }

    public boolean isSkipRecordCount() {
        return skipRecordCount;
    }

    /**
     * Setters return the builder for chaining; build can be called more than once, and each spec
     * it returns shares the same document and list references.
     */
    public static class Builder {
        private String table;
        private Document filterCriteria;
        private List<String> sortOrder;
        private Document paging;
        /**
         * Defaults to false, so record totals are counted unless a caller opts out.
         */
        private boolean skipRecordCount;

        public Builder setTable(String table) {
            this.table = table;
            return this;
        }

        public Builder setFilterCriteria(Document filterCriteria) {
            this.filterCriteria = filterCriteria;
            return this;
        }

        public Builder setSortOrder(List<String> sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Builder setPaging(Document paging) {
            this.paging = paging;
            return this;
        }

        public Builder setSkipRecordCount(boolean skipRecordCount) {
            this.skipRecordCount = skipRecordCount;
            return this;
        }

        public FetchSpecification build() {
            return new FetchSpecification(this);
        }
    }
}
