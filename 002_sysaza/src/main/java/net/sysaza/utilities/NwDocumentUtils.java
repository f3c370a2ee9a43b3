package net.sysaza.utilities;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * Helpers for values read out of Documents.
 */
public final class NwDocumentUtils {

    private NwDocumentUtils() {
    }

    /**
     * A new, mutable list of the items of value that are of the type; nulls and other items are
     * left out. A value that is not a list gives an empty list.
     */
    public static <T> List<T> safeTypeList(Object value, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                if (type.isInstance(item)) {
                    list.add(type.cast(item));
                }
            }
        }
        return list;
    }

    /**
     * The documents as a JSON array.
     */
    public static String docListToJson(List<Document> documents) {
        StringBuilder json = new StringBuilder("[");
        for (Document document : documents) {
            if (json.length() > 1) {
                json.append(", ");
            }
            json.append(document == null ? "null" : document.toJson());
        }
        return json.append(']').toString();
    }
}
