/*
 * Stand-in for the ML engine. A model definition (MLModelDefinition {ModelDefName, SourceTable,
 * TargetField}) names a table and a field; training learns the mean of the field's numbers, or
 * else its most frequent value, over the table's records, and keeps it on the definition's MLModel
 * record, ACTIVE; with no value to learn from the model ends in ERROR.
 */
package net.sysaza.ml;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.NwSysNateException;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.ml.models.Model;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Trains the models of one model definition.
 */
public class MLEngine {

    public static final String DEFINITION_TABLE = "MLModelDefinition";
    public static final String MODEL_TABLE = "MLModel";

    private final NwContext nwCtx;
    private final Document definition;
    private Model model;

    public MLEngine(NwContext nwCtx, String modelDefName) throws NwException {
        this.nwCtx = nwCtx;
        this.definition = first(DEFINITION_TABLE, modelDefName)
            .orElseThrow(() -> new NwSysNateException(NwSysNateException.ErrorCode.RECORD_NOT_FOUND, DEFINITION_TABLE, modelDefName))
            .getDataDocument();
    }

    private Optional<NateRecord> first(String table, String modelDefName) throws NwException {
        return NateService.getService().createFetchOperation(nwCtx, new FetchSpecification.Builder().setTable(table)
            .setFilterCriteria(new Document("ModelDefName", modelDefName)).build()).findFirst();
    }

    /**
     * The definition's model, made when it has none yet; training updates this same object.
     */
    public Model getModel(String modelDefName) throws NwException {
        if (model == null) {
            Optional<NateRecord> stored = first(MODEL_TABLE, modelDefName);
            NateRecord record = stored.isPresent() ? stored.get() : NateService.getService().createInsertOperation(nwCtx,
                new NateRecord.Builder().table(MODEL_TABLE).dataDocument(new Document("ModelDefName", modelDefName)
                    .append("TargetField", definition.getString("TargetField")).append("Status", Model.Status.TRAINING.name())).build()).execute();
            nwCtx.commit();
            model = new Model(record.getDataDocument());
        }
        return model;
    }

    /**
     * Trains the model afresh, forgetting what it had learned.
     */
    public void buildModel(String modelDefName) throws NwException {
        getModel(modelDefName).getRecord().remove("LearnedValue");
        trainModel(modelDefName);
    }

    public void trainModel(String modelDefName) throws NwException {
        Document record = getModel(modelDefName).getRecord();
        String field = definition.getString("TargetField");
        List<Object> values = new ArrayList<>();
        try (ResultSet rs = NateService.getService().createFetchOperation(nwCtx,
            new FetchSpecification.Builder().setTable(definition.getString("SourceTable")).build()).execute()) {
            while (rs.hasNext()) {
                Object value = rs.next().getDataDocument().get(field);
                if (value != null) {
                    values.add(value);
                }
            }
        }
        record.put("Status", Model.Status.TRAINING.name());
        if (values.isEmpty()) {
            record.put("Status", Model.Status.ERROR.name());
            save(record);
            throw new NwSysNateException(NwSysNateException.ErrorCode.RECORD_NOT_FOUND, definition.getString("SourceTable"), field);
        }
        if (values.stream().allMatch(v -> v instanceof Number)) {
            record.put("Method", "mean");
            record.put("LearnedValue", values.stream().mapToDouble(v -> ((Number) v).doubleValue()).average().getAsDouble());
        } else {
            Map<String, Integer> counts = new LinkedHashMap<>();
            values.forEach(v -> counts.merge(String.valueOf(v), 1, Integer::sum));
            record.put("Method", "most frequent value");
            record.put("LearnedValue", counts.entrySet().stream().max(Comparator.comparingInt(Map.Entry::getValue)).get().getKey());
        }
        record.put("TrainedRecords", values.size());
        record.put("Status", Model.Status.ACTIVE.name());
        save(record);
    }

    private void save(Document record) throws NwException {
        NateService.getService().createUpdateOperation(nwCtx, new NateRecord.Builder().table(MODEL_TABLE).nwId(record.getString("nwId"))
            .dataDocument(record).build()).execute();
        nwCtx.commit();
    }
}
