package net.sysaza.batch;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A job's results; the implementing classes are @NwDataEnabled.
 */
public interface BatchJobResults {

    /**
     * A named result; null when there is none.
     */
    default Object getValue(String key) throws NwException {
        return null;
    }
}
