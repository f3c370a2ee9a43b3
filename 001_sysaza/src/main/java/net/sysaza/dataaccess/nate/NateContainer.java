package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A set of pending records: written while the context works in it, live once committed.
 */
public class NateContainer {

    private final String nwId;

    NateContainer(String nwId) {
        this.nwId = nwId;
    }

    public String getNwId() {
        return nwId;
    }

    /**
     * Makes the container's records live and commits the context.
     */
    public void commitContainer(NwContext nwCtx) throws NwException {
        NateService.getService().commitContainer(nwCtx, nwId);
    }
}
