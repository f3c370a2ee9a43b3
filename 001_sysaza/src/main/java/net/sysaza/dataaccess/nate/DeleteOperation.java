package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;

public interface DeleteOperation {

    /**
     * Deletes the record and its child rows.
     */
    void execute() throws NwException;
}
