/*
 * Shared helpers for the tests. run sends a command line to SysazaStart and parses its JSON
 * answer, while insert and fetch go through the data layer with a fresh user context. sql runs one
 * statement over a JDBC connection. insert, fetch and sql each open and close their own context or
 * connection, and insert and sql commit before returning, so jobs started afterwards see their
 * writes.
 */
package net.sysaza.start;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;

/**
 * What the tests share: lines typed at the start, records put in and read through the data layer,
 * SQL on the database of the settings.
 */
public class StartHelper {

    public static NwContext context() {
        // The user comes from the User setting, falling back to admin; callers must close the
        // context.
        return new NwUserContextBuilder(ConfigProperties.getProperty(String.class, "User", "admin")).build();
    }

    public static Document run(String line) {
        return Document.parse(SysazaStart.execute(line));
    }

    /**
     * Submits, then waits up to the given seconds for the job's end.
     */
    public static Document run(String line, int seconds) {
        // The first call submits the job and returns it with its nwId; the second asks the start
        // to wait that many seconds for it, and that answer is what gets returned.
        return run("wait " + run(line).getString("nwId") + " " + seconds);
    }

    public static String insert(String table, Document record) throws Exception {
        try (NwContext nwCtx = context()) {
            return insert(nwCtx, table, record);
        }
    }

    public static String insert(NwContext nwCtx, String table, Document record) throws Exception {
        String nwId = NateService.getService().createInsertOperation(nwCtx,
            new NateRecord.Builder().table(table).dataDocument(record).build()).execute().getNwId();
        // Committed before the nwId is returned, so jobs started afterwards see the record.
        nwCtx.commit();
        return nwId;
    }

    public static List<Document> fetch(String table, Document filter) throws Exception {
        List<Document> rows = new ArrayList<>();
        try (NwContext nwCtx = context(); ResultSet resultSet = NateService.getService().createFetchOperation(nwCtx,
            new FetchSpecification.Builder().setTable(table).setFilterCriteria(filter).build()).execute()) {
            while (resultSet.hasNext()) {
                rows.add(resultSet.next().getDataDocument());
            }
        }
        return rows;
    }

    public static void sql(String sql, Object... params) throws Exception {
        try (Connection connection = NwDbJDBCConnection.openJdbc(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // Positional parameters are bound in order; with none, the statement runs as written.
            NwDbTables.bind(statement, Arrays.asList(params));
            statement.execute();
            connection.commit();
        }
    }
}
