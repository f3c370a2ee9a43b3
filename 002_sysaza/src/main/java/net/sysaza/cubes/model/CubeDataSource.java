package net.sysaza.cubes.model;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A table whose records feed a cube.
 */
@NwDataEnabled
public class CubeDataSource {

    /**
     * The store of the primary data source tables.
     */
    public static final BdmType PRIMARY_DATA_SRC_BDM_TYPE = BdmType.TENANT;

    @NwDataField(key = "Table")
    private String table;

    public CubeDataSource() {
    }

    public String getTable() {
        return table;
    }
}
