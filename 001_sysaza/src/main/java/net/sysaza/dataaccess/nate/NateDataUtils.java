/*
 * A helper that reads the version of a record document from its last-modified field.
 */
package net.sysaza.dataaccess.nate;

import org.bson.Document;

public final class NateDataUtils {

    private NateDataUtils() {
    }

    /**
     * The version a record document was read at: its nwLastModifiedDate.
     */
    public static String deriveBaseVersion(Document dataDocument) throws NwSysNateException {
        // A null document and a document without the field both raise MISSING_BASE_VERSION, with a
        // null nwId for the null document; toString turns any value type into its string form.
        Object version = dataDocument == null ? null : dataDocument.get("nwLastModifiedDate");
        if (version == null) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.MISSING_BASE_VERSION,
                dataDocument == null ? null : dataDocument.getString("nwId"));
        }
        return version.toString();
    }
}
