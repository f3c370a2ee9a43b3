package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;

public interface UpdateOperation {

    /**
     * Writes the record and its children; returns the record as stored.
     */
    NateRecord execute() throws NwException;
}
