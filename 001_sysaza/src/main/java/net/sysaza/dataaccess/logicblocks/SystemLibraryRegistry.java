package net.sysaza.dataaccess.logicblocks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The system library: the method registered for each method type, and the call by type.
 */
public final class SystemLibraryRegistry {

    private static final Map<SystemLibraryMethod.MethodType, SystemLibraryMethod> METHODS = new ConcurrentHashMap<>();

    private SystemLibraryRegistry() {
    }

    public static void register(SystemLibraryMethod method) {
        method.getTypes().forEach(type -> METHODS.put(type, method));
    }

    /**
     * Runs the method registered for the type; an unregistered type throws
     * IllegalArgumentException.
     */
    public static Document execute(SystemLibraryMethod.MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        SystemLibraryMethod method = METHODS.get(type);
        if (method == null) {
            throw new IllegalArgumentException("No system library method is registered for " + type);
        }
        return method.execute(type, nwCtx, inDoc);
    }
}
