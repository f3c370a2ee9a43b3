/*
 * Holds one error message as a data object whose fields map to the keys named in their
 * annotations, and turns it into the smaller document the endpoint contract receives. The
 * four-argument constructor flattens a detail document into a list of key/value documents. The
 * setters return the object so calls can be chained. Message source starts as system exception and
 * the error flag as true until a caller changes them.
 */
package net.sysaza.utilities.exceptions;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * One error message as it is shown to a user and sent to the endpoint contract.
 */
@NwDataEnabled
public class FormattedErrorMessage {

    @NwDataField(key = "ErrorType")
    protected String errorType;

    @NwDataField(key = "ErrorCode")
    protected String errorCode;

    @NwDataField(key = "ErrorDescription")
    protected String errorMessage;

    @NwDataField(key = "ErrorPayload")
    protected List<Document> errorDetails;

    @NwDataField(key = "LogicBlockName")
    protected String logicBlockName;

    @NwDataField(key = "MessageSource")
    protected MessageSource messageSource = MessageSource.SYSTEM_EXCEPTION;

    @NwDataField(key = "IsError")
    protected boolean error = true;

    @NwDataField(key = "CheckedByTestRun")
    protected boolean checkedByTestRun;

    public FormattedErrorMessage() {
    }

    /**
     * The details become the payload's key/value entries, one a field.
     */
    public FormattedErrorMessage(String errorType, String errorCode, String errorMessage, Document errorDetails) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        if (errorDetails != null) {
            this.errorDetails = new ArrayList<>();
            // Each value is stored as its String.valueOf text, so a null value becomes "null"; for
            // example, details {Qty: 3} become [{key: "Qty", value: "3"}], keeping the source
            // document's key order.
            errorDetails.forEach((key, value) -> this.errorDetails.add(new Document("key", key).append("value", String.valueOf(value))));
        }
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<Document> getErrorDetails() {
        return errorDetails;
    }

    public String getLogicBlockName() {
        return logicBlockName;
    }

    public FormattedErrorMessage setLogicBlockName(String logicBlockName) {
        this.logicBlockName = logicBlockName;
        return this;
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    /**
     * False for warnings and information messages.
     */
    public boolean isError() {
        return error;
    }

    public FormattedErrorMessage setError(boolean error) {
        this.error = error;
        return this;
    }

    public boolean isCheckedByTestRun() {
        return checkedByTestRun;
    }

    /**
     * Only type, code, description and, when present, the payload are sent; logic block name,
     * source, error flag and test-run flag are left out.
     */
    public Document toEndpointContractDocument() {
        Document doc = new Document("ErrorType", errorType).append("ErrorCode", errorCode).append("ErrorDescription", errorMessage);
        if (errorDetails != null) {
            doc.append("ErrorPayload", errorDetails);
        }
        return doc;
    }

    @Override
    public String toString() {
        // A null code drops the prefix, so the result is the message alone; otherwise code and
        // message are joined, e.g. "NWDU-00002: text".
        return (errorCode == null ? "" : errorCode + ": ") + errorMessage;
    }
}
