package net.sysaza.ml.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.sysaza.customization.batch.CustomizationMergeJobTest;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * V2_TRAIN_MODEL typed at the start.
 */
class TrainModelJobTest {

    private final String suffix = String.valueOf(System.nanoTime());

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    private Document train(String field, String table, boolean rebuild) throws Exception {
        String name = field + suffix;
        CustomizationMergeJobTest.insert("MLModelDefinition", new Document("ModelDefName", name).append("SourceTable", table)
            .append("TargetField", field));
        return CustomizationMergeJobTest.run("submit V2_TRAIN_MODEL {ModelDefName:'" + name + "', RebuildModel:" + rebuild + "}", 30);
    }

    @Test
    void learnsTheMeanOfNumbersAndTheMostFrequentText() throws Exception {
        String table = "MLSource";
        CustomizationMergeJobTest.clear(BdmType.TENANT, table);
        CustomizationMergeJobTest.insert(table, new Document("Price", 10).append("Color", "red"));
        CustomizationMergeJobTest.insert(table, new Document("Price", 20).append("Color", "blue"));
        CustomizationMergeJobTest.insert(table, new Document("Price", 30.0).append("Color", "red"));

        Document price = train("Price", table, true);
        assertEquals("SUCCESS", price.getString("Status"));
        assertEquals("ACTIVE", price.get("Results", Document.class).getString("ModelStatus"));
        assertTrue(price.get("Results", Document.class).getString("ModelDescription").contains("mean of Price = 20.0 over 3 records"));

        Document color = train("Color", table, false);
        assertEquals("ACTIVE", color.get("Results", Document.class).getString("ModelStatus"));
        assertTrue(color.get("Results", Document.class).getString("ModelDescription").contains("most frequent value of Color = red"));
    }

    @Test
    void emptyTableLeavesTheModelInError() throws Exception {
        Document job = train("Price", "MLEmpty", false);
        assertEquals("FAILED", job.getString("Status"));
        assertEquals("ERROR", job.get("Results", Document.class).getString("ModelStatus"));
        assertEquals("ERROR", job.getString("Progress"));
    }
}
