/*
 * Stand-in for the customization merge driver. A merge names its items, each
 * {Table, SourceId, TargetId, Fields}: the listed fields (all non-system fields when none are
 * listed) are copied from the source record to the target record. An item whose source or target
 * is missing is counted as a conflict. Cancellation is checked between items.
 */
package net.sysaza.customization.mergeutility;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.sysaza.batch.BatchJobUtils;
import net.sysaza.customization.exceptions.NwSysCustomizationException;
import net.sysaza.customization.mergeutility.object.MergerObject;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Runs one customization merge, given by the id of a CustomizationMerge record
 * {CustomizationMergeName, MergeItems} or by a merger object.
 */
public class CustomizationMergeDriver {

    public static final String TABLE = "CustomizationMerge";

    private final NwContext nwCtx;
    private final String name;
    private final List<Document> items;
    private final Document results = new Document();

    public CustomizationMergeDriver(NwContext nwCtx, String id) throws NwException {
        this(nwCtx, getMergeScript(nwCtx, id));
    }

    private CustomizationMergeDriver(NwContext nwCtx, Document script) throws NwException {
        this(nwCtx, script.getString("CustomizationMergeName"), script.getList("MergeItems", Document.class));
    }

    public CustomizationMergeDriver(NwContext nwCtx, MergerObject mergerObject) throws NwException {
        this(nwCtx, mergerObject == null ? null : mergerObject.getName(), mergerObject == null ? null : mergerObject.getMergeItems());
    }

    private CustomizationMergeDriver(NwContext nwCtx, String name, List<Document> items) throws NwException {
        if (items == null) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.NO_VALID_PARAMETERS);
        }
        this.nwCtx = nwCtx;
        this.name = name;
        this.items = items;
        results.append("Name", name);
    }

    /**
     * The CustomizationMerge record of that id; NO_VALID_PARAMETERS when there is none.
     */
    public static Document getMergeScript(NwContext nwCtx, String id) throws NwException {
        if (StringUtils.isEmpty(id)) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.NO_VALID_PARAMETERS);
        }
        Optional<NateRecord> record = NateService.getService().createIdentityFetchOperation(nwCtx, TABLE, id, null, false).findFirst();
        if (record.isEmpty()) {
            throw new NwSysCustomizationException(NwSysCustomizationException.ErrorCode.NO_VALID_PARAMETERS);
        }
        return record.get().getDataDocument();
    }

    public void executeMerge() throws NwException {
        CustomizationMergeBatchService service = BatchJobUtils.getService(CustomizationMergeBatchService.class);
        int merged = 0;
        int conflicts = 0;
        boolean canceled = false;
        List<Document> itemResults = new ArrayList<>();
        for (Document item : items) {
            if (service.doCheckForCanceled(nwCtx)) {
                canceled = true;
                break;
            }
            String table = item.getString("Table");
            Optional<NateRecord> source = fetch(table, item.getString("SourceId"));
            Optional<NateRecord> target = fetch(table, item.getString("TargetId"));
            String status;
            if (source.isEmpty() || target.isEmpty()) {
                status = "Conflict";
                conflicts++;
            } else {
                Document from = source.get().getDataDocument();
                List<String> fields = item.getList("Fields", String.class);
                if (fields == null || fields.isEmpty()) {
                    fields = new ArrayList<>(from.keySet());
                    fields.removeIf(field -> field.startsWith("nw"));
                }
                for (String field : fields) {
                    target.get().dataDocumentPut(field, from.get(field));
                }
                NateService.getService().createUpdateOperation(nwCtx, target.get()).execute();
                status = "Merged";
                merged++;
            }
            itemResults.add(new Document("Table", table).append("SourceId", item.getString("SourceId"))
                .append("TargetId", item.getString("TargetId")).append("Status", status));
            service.doUpdateProgress(nwCtx, "Merged " + (merged + conflicts) + " of " + items.size() + " items");
        }
        nwCtx.commit();
        results.append("Merged", merged).append("Conflicts", conflicts).append("Canceled", canceled).append("Items", itemResults);
        service.doUpdateSummary(nwCtx, getName() + ": " + getNotifyMsg());
    }

    private Optional<NateRecord> fetch(String table, String nwId) throws NwException {
        if (StringUtils.isEmpty(table) || StringUtils.isEmpty(nwId)) {
            return Optional.empty();
        }
        return NateService.getService().createIdentityFetchOperation(nwCtx, table, nwId, null, false).findFirst();
    }

    public Document getResults() {
        return results;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getNotifyMsg() {
        return results.get("Merged", 0) + " merged, " + results.get("Conflicts", 0) + " conflicts";
    }
}
