/*
 * Submits V2_TRAIN_MODEL for a model definition made per test and checks the job Status and the
 * ModelStatus in its Results. A source table with rows trains to ACTIVE; an empty one leaves the
 * job FAILED with the model in ERROR.
 */
package net.sysaza.ml.batch;

import static net.sysaza.start.StartHelper.insert;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * V2_TRAIN_MODEL typed at the start.
 */
class TrainModelJobTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own suffix and its
     * own definition name.
     */
    private final String suffix = String.valueOf(System.nanoTime());

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    private Document train(String field, String table, boolean rebuild) throws Exception {
        String name = field + suffix;
        // The definition names the source table and the field to train on.
        insert("MLModelDefinition", new Document("ModelDefName", name).append("SourceTable", table).append("TargetField", field));
        return run("submit V2_TRAIN_MODEL {ModelDefName:'" + name + "', RebuildModel:" + rebuild + "}", 30);
    }

    @Test
    void aTrainedModelIsActive() throws Exception {
        String table = "MLSource";
        insert(table, new Document("Price", 10));
        insert(table, new Document("Price", 20));
        // The third price is a double while the first two are ints.
        insert(table, new Document("Price", 30.0));

        Document price = train("Price", table, true);
        assertEquals("SUCCESS", price.getString("Status"));
        assertEquals("ACTIVE", price.get("Results", Document.class).getString("ModelStatus"));
    }

    @Test
    void emptyTableLeavesTheModelInError() throws Exception {
        Document job = train("Price", "MLEmpty", false);
        assertEquals("FAILED", job.getString("Status"));
        assertEquals("ERROR", job.get("Results", Document.class).getString("ModelStatus"));
        // Progress also ends as ERROR when the job fails.
        assertEquals("ERROR", job.getString("Progress"));
    }
}
