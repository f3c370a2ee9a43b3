package net.sysaza.dataaccess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The values of a list lookup: the Lookups records of that LookupName, one a LookupValue, a value
 * being disabled when its LookupValueDisabled is true.
 */
public final class LookupProcessor {

    public static final String TABLE = "Lookups";

    private LookupProcessor() {
    }

    /**
     * The values of the lookup, in their stored order; empty when it has none.
     */
    public static Set<String> getLookupKeys(NwContext nwCtx, String lookupName) throws NwException {
        Set<String> keys = new LinkedHashSet<>();
        for (Document lookup : fetch(nwCtx, new Document("LookupName", lookupName))) {
            keys.add(lookup.getString("LookupValue"));
        }
        return keys;
    }

    /**
     * The record of one value of the lookup, its LookupValueDisabled false unless set; null when
     * there is none.
     */
    public static Document getLookup(NwContext nwCtx, String lookupName, String lookupValue) throws NwException {
        List<Document> found = fetch(nwCtx, new Document("LookupName", lookupName).append("LookupValue", lookupValue));
        if (found.isEmpty()) {
            return null;
        }
        Document lookup = found.get(0);
        lookup.putIfAbsent("LookupValueDisabled", false);
        return lookup;
    }

    private static List<Document> fetch(NwContext nwCtx, Document filter) throws NwException {
        List<Document> found = new ArrayList<>();
        try (ResultSet rs = NateService.getService().createFetchOperation(nwCtx,
            new FetchSpecification.Builder().setTable(TABLE).setFilterCriteria(filter).setSortOrder(List.of("nwCreatedDate", "nwId")).build()).execute()) {
            while (rs.hasNext()) {
                found.add(rs.next().getDataDocument());
            }
        }
        return found;
    }
}
