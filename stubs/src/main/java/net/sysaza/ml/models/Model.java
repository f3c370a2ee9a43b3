/*
 * Stand-in for the ML engine's model (see net.sysaza.ml.MLEngine): an MLModel record holding what
 * training learned from one field of a table.
 */
package net.sysaza.ml.models;

import org.bson.Document;

/**
 * A trained model: its record id, status and the value it learned.
 */
public class Model {

    public enum Status {
        TRAINING,
        ACTIVE,
        ERROR
    }

    private final Document record;

    public Model(Document record) {
        this.record = record;
    }

    public String getId() {
        return record.getString("nwId");
    }

    public Status getStatus() {
        return Status.valueOf(record.get("Status", Status.TRAINING.name()));
    }

    /**
     * The model's record, changed in place by training.
     */
    public Document getRecord() {
        return record;
    }

    @Override
    public String toString() {
        return record.getString("ModelDefName") + ": " + record.getString("Method") + " of " + record.getString("TargetField") + " = "
            + record.get("LearnedValue") + " over " + record.get("TrainedRecords") + " records";
    }
}
