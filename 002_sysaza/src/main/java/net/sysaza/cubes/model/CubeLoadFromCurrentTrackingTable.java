package net.sysaza.cubes.model;

import java.sql.SQLException;
import java.sql.Statement;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwSysDBException;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbTables;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The table that tracks, for a load of a cube from the current records, the records already
 * loaded (in the primary data source store, named after the cube).
 */
public class CubeLoadFromCurrentTrackingTable {

    public String getTableName(Cube cube) {
        return cube.getName() + "_CurrLoadTracking";
    }

    /**
     * Drops the cube's tracking table (and its audit companion) when there is one.
     */
    public void deleteTable(NwContext nwCtx, Cube cube) throws NwException {
        String table = getTableName(cube);
        try (NwDbConnection connection = NwDbConnection.getUncachedConnection(nwCtx, CubeDataSource.PRIMARY_DATA_SRC_BDM_TYPE);
             Statement statement = ((NwDbJDBCConnection) connection).getDbConnection().createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + NwDbTables.qualified(connection.getBdmType(), table) + ", "
                + NwDbTables.qualified(connection.getBdmType(), NwDbTables.auditTable(table)));
            connection.commit();
        } catch (SQLException ex) {
            throw new NwSysDBException(ex, NwSysDBException.ErrorCode.STATEMENT_FAILED, ex.getMessage());
        }
    }
}
