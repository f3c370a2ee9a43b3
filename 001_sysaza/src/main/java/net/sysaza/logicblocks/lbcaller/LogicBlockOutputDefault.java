/*
 * A logic block output whose success is worked out from its messages on each call. Builder fills
 * one instance through the protected fields, and a subclass can pass its own instance to the
 * protected builder constructor.
 */
package net.sysaza.logicblocks.lbcaller;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.exceptions.FormattedErrorMessage;

import org.bson.Document;

/**
 * The plain logic block output; it is a success unless one of its messages is an error.
 */
public class LogicBlockOutputDefault implements LogicBlockOutput {

    protected Document outputRecordData;
    /**
     * Starts empty, so an output built without messages is a success and the getters return lists,
     * not null.
     */
    protected List<FormattedErrorMessage> errorMessages = new ArrayList<>();
    protected List<Document> uiHints = new ArrayList<>();

    protected LogicBlockOutputDefault() {
    }

    @Override
    public boolean isSuccess() {
        // Checked on each call: messages [one with isError false, one with isError true] give
        // false; no messages give true.
        return errorMessages.stream().noneMatch(FormattedErrorMessage::isError);
    }

    @Override
    public List<FormattedErrorMessage> getErrorMessages() {
        // The live list: adding an error message through it makes isSuccess false.
        return errorMessages;
    }

    @Override
    public Document getOutputRecordData() {
        return outputRecordData;
    }

    @Override
    public List<Document> getUiHints() {
        return uiHints;
    }

    /**
     * Builds an output.
     */
    public static class Builder {

        private final LogicBlockOutputDefault output;

        public Builder() {
            this(new LogicBlockOutputDefault());
        }

        /**
         * Lets a subclass builder fill an instance of the subclass.
         */
        protected Builder(LogicBlockOutputDefault output) {
            this.output = output;
        }

        public Builder setOutputRecordData(Document outputRecordData) {
            output.outputRecordData = outputRecordData;
            return this;
        }

        public Builder setErrorMessages(List<? extends FormattedErrorMessage> errorMessages) {
            // Copied, so later changes to the caller's list do not reach the output; a null list
            // throws NullPointerException.
            output.errorMessages = new ArrayList<>(errorMessages);
            return this;
        }

        public LogicBlockOutputDefault build() {
            // Returns the same instance on every call.
            return output;
        }
    }
}
