package net.sysaza.logicblocks.lbcaller.metadataobjects;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A logic block's metadata record (LogicBlocks): its name, lifecycle, last change, its number of
 * executable actions (LineCount) and the logic blocks it calls.
 */
@NwDataEnabled
public class LogicBlock {

    @NwDataField(key = "nwId")
    private String nwId;

    @NwDataField(key = "LogicBlock")
    private String logicBlock;

    @NwDataField(key = "Lifecycle")
    private String lifecycle;

    @NwDataField(key = "nwLastModifiedByUser")
    private String lastModifiedByUser;

    @NwDataField(key = "nwLastModifiedDate")
    private String lastModifiedDate;

    @NwDataField(key = "LineCount")
    private Object lineCount;

    @NwDataField(key = "CalledLogicBlocks")
    private List<Object> calledLogicBlocks;
}
