/*
 * Stand-in for the migration engine's report (see Migration): the records copied for each table
 * and the tables that failed.
 */
package net.sysaza.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.bson.Document;

/**
 * What a migration did.
 */
public class MigrationReport {

    private final Document counts = new Document();
    private final List<Document> failures = new ArrayList<>();

    void addCount(String table, int count) {
        counts.put(table, count);
    }

    void addFailure(String table, String message) {
        failures.add(new Document("Table", table).append("Error", message));
    }

    public boolean hasFailures() {
        return !failures.isEmpty();
    }

    Document toDocument() {
        return new Document("Tables", counts).append("Failures", failures);
    }

    String getSummary() {
        int total = counts.values().stream().mapToInt(v -> (Integer) v).sum();
        return total + " records copied from " + counts.size() + " tables, " + failures.size() + " tables failed";
    }

    /**
     * The error as a document: its message, and its stack trace when withStackTrace.
     */
    public static Document buildErrorDoc(Throwable error, Locale locale, boolean withStackTrace) {
        Document doc = new Document("Error", error instanceof NwException ? ((NwException) error).getTranslatedMessage(locale) : String.valueOf(error.getMessage()));
        if (withStackTrace) {
            doc.append("StackTrace", NwExceptionUtils.prettyStackTrace(error));
        }
        return doc;
    }

    /**
     * What the MigrationUtility record will do, e.g. "2 tables from TENANT to TENANTCORE".
     */
    public static String getPreMigrationSummaryMessage(Document migrationUtility) {
        return migrationUtility.getList("Tables", String.class, List.of()).size() + " tables from " + migrationUtility.getString("Source")
            + " to " + migrationUtility.getString("Target");
    }
}
