package net.sysaza.dataaccess;

import java.util.Collection;
import java.util.EnumSet;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Clears the caches kept for logic blocks over the records of the given document (CACHE_CUBES: a
 * cube). The cube model and the logic block service read their records afresh on each use and
 * keep no cache, so there is nothing to drop; the call is logged and the document returned.
 */
public class LogicBlockComprehensiveCacheClear implements SystemLibraryMethod {

    @Override
    public Collection<MethodType> getTypes() {
        return EnumSet.of(MethodType.CACHE_CUBES);
    }

    @Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        NwServerLogger.info(() -> "Cache clear " + type + " for " + (inDoc == null ? null : inDoc.get("Name")));
        return inDoc;
    }
}
