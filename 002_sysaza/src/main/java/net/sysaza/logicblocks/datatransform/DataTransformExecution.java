package net.sysaza.logicblocks.datatransform;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * The header of a data transform run; its execution details, one a transform, hang under it.
 */
@NwDataEnabled
public class DataTransformExecution {

    @NwDataField(key = "DraftMode")
    private boolean draftMode;

    public boolean isDraftMode() {
        return draftMode;
    }
}
