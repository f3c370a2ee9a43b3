/*
 * Starts a full metadata reindex. It gathers every metadata type from the catalog for the context,
 * wraps them with context-derived parameters and the given depth in a V2_METADATA_INDEX job
 * context, and submits that to the batch operator, returning the string that submit gives back.
 */
package net.sysaza.index.batch;

import java.util.List;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.context.NwBasicContext;
import net.sysaza.index.api.IndexBatchService;
import net.sysaza.metadata.catalog.MetadataTypeCatalog;
import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class IndexBatchServiceImpl implements IndexBatchService {

  public @NonNull String indexAll(NwBasicContext context, int depth) throws NwException {
    List<MetadataTypeInfo> types = MetadataTypeCatalog.getCatalog().getAllMetadataTypes(context);
    IndexBatchJobParameters params = new IndexBatchJobParameters(context, types, depth);
    BatchJobContext jobContext = new BatchJobContext
        .Builder(NwContext.getNwContext(context), BatchJobType.V2_METADATA_INDEX, params)
        .build();

    return BatchRuntime
        .getServices()
        .getOperator()
        .submit(jobContext);
  }
}
