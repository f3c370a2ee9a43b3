package net.sysaza.dataaccess.nate;

/**
 * The nwNateId values of records: LIVE_NATE_ID for live records; a pending record carries the id
 * of its container.
 */
public final class NateRecordType {

    public static final String LIVE_NATE_ID = "LIVE";

    private NateRecordType() {
    }
}
