/*
 * A read that yields a result set; findFirst is a convenience that keeps only the first record.
 */
package net.sysaza.dataaccess.nate;

import java.util.Optional;

import net.sysaza.utilities.exceptions.NwException;

public interface FetchOperation {

    /**
     * Locks the records read until the context's transaction ends.
     */
    void setForUpdate(boolean forUpdate);

    ResultSet execute() throws NwException;

    default Optional<NateRecord> findFirst() throws NwException {
        // The result set is closed as soon as the first record is taken, so the rest of the rows
        // are never read.
        try (ResultSet resultSet = execute()) {
            return resultSet.hasNext() ? Optional.of(resultSet.next()) : Optional.empty();
        }
    }
}
