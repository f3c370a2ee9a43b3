package net.sysaza.dataaccess;

import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

/**
 * Secure fields of records. No table of this build stores encrypted fields, so rows are read as
 * stored.
 */
public final class EncryptedFieldsUtils {

    private EncryptedFieldsUtils() {
    }

    public static void decryptSecureFields(NwContext nwCtx, BdmProcessor bdmProcessor, Document row) {
        // nothing is stored encrypted
    }
}
