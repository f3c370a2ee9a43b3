/*
 * Carries an event name and a BSON payload document. The class has no setters, Name is the one
 * required field, and Payload may be absent.
 */
package net.sysaza.businessevents;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * A named business event with its payload.
 */
@NwDataEnabled
public class BusinessEvent {

    @NwDataField(key = "Name", required = true)
    private String name;

    @NwDataField(key = "Payload")
    private Document payload;

    public BusinessEvent() {
    }

    public String getName() {
        return name;
    }

    public Document getPayload() {
        return payload;
    }
}
