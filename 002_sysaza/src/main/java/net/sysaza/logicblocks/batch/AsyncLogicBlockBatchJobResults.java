/*
 * Holds the results of an asynchronous logic block batch job: summary, progress text, execution
 * detail, the logic block payload, commit and background-table markers, and a list of transform
 * messages. The service running the job fills these through the setters, and getValue reads single
 * entries from the payload by key. Each NwDataField tag gives the key under which that value is
 * mapped.
 */
package net.sysaza.logicblocks.batch;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.dataaccess.logicblocks.NwSysLBRunTimeException;
import net.sysaza.logicblocks.datatransform.DataTransformExecutionDetailMessage;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

@NwDataEnabled
public class AsyncLogicBlockBatchJobResults implements BatchJobResults {

    @NwDataField(key = "Summary")
    private String summary;

    @NwDataField(key = "ExecutionDetail")
    private String executionDetail;

    @NwDataField(key = "Progress")
    private String progress;

    @NwDataField(key = "LogicBlockPayload")
    private Document lbPayload;

    @NwDataField(key = "Committed")
    private boolean committed;

    @NwDataField(key = "BackgroundTableUpdated")
    private String backgroundTable;

    @NwDataField(key = "TransformMessages")
    private List<DataTransformExecutionDetailMessage> transformMessages;
    /**
     * Running count returned by addTransformMessage. Unlike the list it counts, it has no
     * NwDataField tag.
     */
    private int transformMessageCount = 0;

    /**
     * Looks the key up in the payload document. A key that is present with a null value returns
     * null. A key that is absent throws DATA_MAPPING_GET_VALUE_INVALID_KEY. A payload that was
     * never set throws DATA_MAPPING_FAILED_TO_FIND_LB_DRIVER_DOC.
     */
    @Override
    public Object getValue(String key) throws NwException {
        Document driverDoc = this.lbPayload;
        if (driverDoc != null) {
            if (driverDoc.containsKey(key)) {
                return driverDoc.get(key);
            } else {
                throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DATA_MAPPING_GET_VALUE_INVALID_KEY,
                        key);
            }
        } else {
            throw new NwSysLBRunTimeException(NwSysLBRunTimeException.ErrorCode.DATA_MAPPING_FAILED_TO_FIND_LB_DRIVER_DOC);
        }
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public void setBackgroundTable(String backgroundTable) {
        this.backgroundTable = backgroundTable;
    }

    public void setPayload(Document lbPayload) {
        this.lbPayload = lbPayload;
    }

    public Document getPayload() {
        return lbPayload;
    }

    public String getExecutionDetail() {
        return executionDetail;
    }

    public void setExecutionDetail(String executionDetail) {
        this.executionDetail = executionDetail;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getProgress() {
        return progress;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Synchronized so that concurrent callers neither create two lists nor get the same number.
     * The list is created on the first call, and the returned count starts at 1, so the third
     * message added yields 3.
     */
    public synchronized int addTransformMessage(DataTransformExecutionDetailMessage message) {
        if (this.transformMessages == null) {
            this.transformMessages = new ArrayList<>();
        }
        this.transformMessages.add(message);
        return ++transformMessageCount;
    }
}
