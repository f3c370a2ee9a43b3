/*
 * Turns a business event into a row and inserts it through a Nate insert operation in the caller's
 * context. One shared instance is reached through getService. A checked failure of the insert is
 * rethrown unchecked as QUEUE_FAILED with the event name, so callers need no throws clause.
 */
package net.sysaza.businessevents;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;

/**
 * Queues business events: each is written as a row of the BusinessEvents table in the context's
 * transaction, so it is sent when the context commits and dropped when it rolls back.
 */
public class BusinessEventService {

    public static final String BUSINESS_EVENTS_TABLE = "BusinessEvents";

    private static final BusinessEventService SERVICE = new BusinessEventService();

    /**
     * Every code here reports the type "businesseventservice" and ERROR severity, whatever its
     * key.
     */
    public enum ErrorCode implements ErrorCodeBase {
        QUEUE_FAILED("BEV-00001");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public String getResourceBundleKey() {
            return value;
        }

        @Override
        public String getErrorType() {
            return "businesseventservice";
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    public static BusinessEventService getService() {
        return SERVICE;
    }

    public void queueBusinessEvent(NwContext nwCtx, BusinessEvent event) {
        // The row's keys are EventName, Payload and EventUser, not the event's own Name and
        // Payload keys. The user is taken from the context, not from the event.
        Document row = new Document("EventName", event.getName()).append("Payload", event.getPayload())
                                                                 .append("EventUser", nwCtx.getUser());
        try {
            NateService.getService()
                       .createInsertOperation(nwCtx, new NateRecord.Builder().table(BUSINESS_EVENTS_TABLE).dataDocument(row).build())
                       .execute();
        } catch (NwException ex) {
            // Keeps the original exception as the cause and passes the event name as the message
            // argument.
            throw new NwRuntimeException(ex, ErrorCode.QUEUE_FAILED, event.getName());
        }
    }
}
