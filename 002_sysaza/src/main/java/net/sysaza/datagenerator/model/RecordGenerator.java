/*
 * Builds test records for one table from a list of field rules and inserts them through the Nate
 * service. validate rejects a definition that has no table, or a rule that lacks its Field or the
 * settings its Rule needs. generate relies on those checks, and generateAndInsertPendingNateRecord
 * does not call validate itself. Each rule yields one field value per record, in list order, so a
 * later rule with the same Field overwrites an earlier one.
 */
package net.sysaza.datagenerator.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.datagenerator.exceptions.DataGeneratorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * A RecordGenerator record: {Name, TableName, FieldRules: [{Field, Rule, ...}]}. Rules:
 * CONSTANT {Value}; SEQUENCE {Start, Step, Prefix}, numbered on from Start for as long as the
 * process runs; PICK {Values}, one at random; RANDOM {Min, Max}, a whole number in that range.
 */
@NwDataEnabled
public class RecordGenerator {

    public static final String TABLE = "RecordGenerator";
    /**
     * Keyed by generator Name, a ".", then Field, so two generators with the same Name and Field
     * share one counter; counters start at 0 and are never reset or stored.
     */
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    @NwDataField(key = "Name")
    private String name;

    @NwDataField(key = "TableName")
    private String tableName;

    @NwDataField(key = "FieldRules")
    private List<Document> fieldRules = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    void validate() throws DataGeneratorException {
        if (StringUtils.isEmpty(tableName)) {
            throw new DataGeneratorException(DataGeneratorException.ErrorCode.INVALID_GENERATOR, name, "TableName");
        }
        for (Document rule : fieldRules) {
            String kind = rule.getString("Rule");
            // && binds tighter than ||, so only PICK needs a non-empty Values list and only RANDOM
            // needs numeric Min and Max with Min <= Max; a missing Rule gives a null kind, which
            // matches no case and fails.
            boolean valid = StringUtils.isNotEmpty(rule.getString("Field")) && ("CONSTANT".equals(kind) || "SEQUENCE".equals(kind)
                || "PICK".equals(kind) && !rule.getList("Values", Object.class, List.of()).isEmpty()
                || "RANDOM".equals(kind) && rule.get("Min") instanceof Number && rule.get("Max") instanceof Number
                    && ((Number) rule.get("Min")).longValue() <= ((Number) rule.get("Max")).longValue());
            if (!valid) {
                throw new DataGeneratorException(DataGeneratorException.ErrorCode.INVALID_GENERATOR, name, rule.toJson());
            }
        }
    }

    /**
     * Inserts count generated records; they stay pending in the context's Nate container.
     */
    public void generateAndInsertPendingNateRecord(NwContext nwCtx, int count) throws NwException {
        // A count of zero or less inserts nothing.
        for (int i = 0; i < count; i++) {
            Document data = new Document();
            for (Document rule : fieldRules) {
                data.put(rule.getString("Field"), generate(rule));
            }
            // Each record is inserted by its own operation, executed at once.
            NateService.getService().createInsertOperation(nwCtx, new NateRecord.Builder().table(tableName).dataDocument(data).build())
                .execute();
        }
    }

    private Object generate(Document rule) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        switch (rule.getString("Rule")) {
            case "SEQUENCE":
                // A missing Start or Step defaults to 1. Example: Start 100 and Step 5 give 100,
                // 105, 110 for counter values 0, 1, 2.
                long step = rule.get("Step", (Number) 1).longValue();
                long start = rule.get("Start", (Number) 1).longValue();
                long n = SEQUENCES.computeIfAbsent(name + "." + rule.getString("Field"), k -> new AtomicLong()).getAndIncrement();
                long value = start + n * step;
                // With Prefix "A-" the third value above becomes the string "A-110"; without a
                // Prefix the value stays a number.
                return rule.getString("Prefix") == null ? (Object) value : rule.getString("Prefix") + value;
            case "PICK":
                List<Object> values = rule.getList("Values", Object.class);
                // validate rejects an empty Values list, which nextInt(0) would not accept.
                return values.get(random.nextInt(values.size()));
            case "RANDOM":
                // nextLong excludes its upper bound, hence Max + 1: Min 1 and Max 6 yield 1 to 6
                // inclusive.
                return random.nextLong(((Number) rule.get("Min")).longValue(), ((Number) rule.get("Max")).longValue() + 1);
            default:
                // Reached for CONSTANT; a missing Value yields null.
                return rule.get("Value");
        }
    }
}
