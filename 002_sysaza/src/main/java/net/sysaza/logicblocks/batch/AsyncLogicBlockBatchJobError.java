/*
 * Holds one message or failure recorded against an async logic block job and exposes it to the
 * batch framework. Persisted fields carry "Message", "Data", "Type", "ExceptionClass" and
 * "StackTrace" keys, and the factory registers this class as the job's error class.
 */
package net.sysaza.logicblocks.batch;

import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.bson.Document;

/**
 * Details of a single error that occurs during async logic block processing.
 */
@NwDataEnabled
public class AsyncLogicBlockBatchJobError implements BatchJobError {

    @NwDataField(key = "Message")
    private String error;
    @NwDataField(key = "Data")
    private List<Document> data;
    @NwDataField(key = "Type")
    private String type;
    @NwDataField(key = "ExceptionClass")
    private String className;
    @NwDataField(key = "StackTrace")
    private List<String> stackTrace;

    public AsyncLogicBlockBatchJobError() {
    }

    /**
     * Used for messages the logic block itself reported, such as "Error" or "Warn", with an
     * optional key/value payload; class name and stack trace stay null.
     */
    public AsyncLogicBlockBatchJobError(final String error, final List<Document> data, final String type) {
        this.error = error;
        this.data = data;
        this.type = type;
    }

    /**
     * Used for thrown failures: a null throwable leaves every field null, otherwise it keeps the
     * class name, message and formatted trace but no type or data.
     */
    public AsyncLogicBlockBatchJobError(Throwable t) {
        if (t == null) {
            this.error = null;
        } else {

            this.className = t.getClass().getName();
            this.error = t.getMessage();
            this.stackTrace = NwExceptionUtils.prettyStackTrace(t);
        }
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return error;
    }
}
