package net.sysaza.nwdb.nwdbimpl;

import java.util.AbstractMap;

import net.sysaza.dataaccess.BdmType;

/**
 * A platform table with the store it lives in.
 */
public class NwDbTableTypeEntry extends AbstractMap.SimpleImmutableEntry<String, BdmType> {

    public NwDbTableTypeEntry(String table, BdmType bdmType) {
        super(table, bdmType);
    }
}
