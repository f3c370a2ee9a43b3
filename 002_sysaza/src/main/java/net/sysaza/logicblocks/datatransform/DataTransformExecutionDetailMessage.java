package net.sysaza.logicblocks.datatransform;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * One message a transform's logic block reports about a record it worked on.
 */
@NwDataEnabled
public class DataTransformExecutionDetailMessage {

    @NwDataField(key = "Type")
    private String type;

    @NwDataField(key = "Message")
    private String message;

    public DataTransformExecutionDetailMessage() {
    }

    public DataTransformExecutionDetailMessage(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
