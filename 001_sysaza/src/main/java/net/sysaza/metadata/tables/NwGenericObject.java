package net.sysaza.metadata.tables;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A record of a platform table mapped to an object: its identity and, for a detail row, its
 * header's.
 */
@NwDataEnabled
public abstract class NwGenericObject {

    @NwDataField(key = "nwId")
    private String nwId;

    @NwDataField(key = "nwHeaderId")
    private String headerId;

    public String getNwId() {
        return nwId;
    }

    public String getHeaderId() {
        return headerId;
    }
}
