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

    /**
     * The details the job's notification shows; null when the results give none.
     */
    default String getNotificationDetails() {
        return null;
    }
}
