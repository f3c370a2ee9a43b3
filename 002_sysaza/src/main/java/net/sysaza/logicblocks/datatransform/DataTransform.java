package net.sysaza.logicblocks.datatransform;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A data transform record: the logic block it runs and the tables that block writes.
 */
@NwDataEnabled
public class DataTransform {

    @NwDataField(key = "LogicBlockName")
    private String lbName;

    @NwDataField(key = "TablesModified")
    private List<String> tablesModified;

    public String getLbName() {
        return lbName;
    }

    public Set<String> getTablesModified() {
        return tablesModified == null ? new HashSet<>() : new HashSet<>(tablesModified);
    }
}
