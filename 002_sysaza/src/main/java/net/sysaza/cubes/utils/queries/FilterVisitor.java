package net.sysaza.cubes.utils.queries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * Walks the documents of a filter: each document is visited with the key it sits under and the
 * document holding it (both null for the top document and for documents in lists), before its own
 * sub-documents. A visitor may replace the visited document in its parent.
 */
public final class FilterVisitor {

    private FilterVisitor() {
    }

    @FunctionalInterface
    public interface DocumentVisitor {
        void visit(Document currentDoc, Key key, Document parentDoc);
    }

    /**
     * The key a document sits under.
     */
    public static final class Key {
        private final String rawKey;

        Key(String rawKey) {
            this.rawKey = rawKey;
        }

        public String getRawKey() {
            return rawKey;
        }
    }

    public static void visitDocuments(Document filter, DocumentVisitor visitor) {
        visit(filter, null, null, visitor);
    }

    private static void visit(Document current, Key key, Document parent, DocumentVisitor visitor) {
        visitor.visit(current, key, parent);
        for (Map.Entry<String, Object> entry : new ArrayList<>(current.entrySet())) {
            if (entry.getValue() instanceof Document) {
                visit((Document) entry.getValue(), new Key(entry.getKey()), current, visitor);
            } else if (entry.getValue() instanceof List) {
                for (Object item : (List<?>) entry.getValue()) {
                    if (item instanceof Document) {
                        visit((Document) item, null, null, visitor);
                    }
                }
            }
        }
    }
}
