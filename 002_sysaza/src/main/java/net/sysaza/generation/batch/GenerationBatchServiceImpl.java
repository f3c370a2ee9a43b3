/*
 * Queues code-generation batch jobs for Applications and LogicBlocks and returns the id that the
 * batch operator's submit call gives back. The "all" methods build a
 * GenerationAllBatchJobParameter that holds the lifecycle, the per-item job type, an optional id
 * list and a range start. They add a summary naming the lifecycle and submit under V2_GENALLAPP or
 * V2_GENALLLB with the given dependencies. The single-item methods look up the item's name in the
 * current lifecycle to use as the summary, can raise the priority to admin, and submit under
 * V2_APPGEN or V2_LBGEN. A job context can also be attached so that a running generation reports
 * progress through updateBatchProgress.
 */
package net.sysaza.generation.batch;

import java.util.Collection;
import java.util.Map;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobPriority;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.generation.parallel.batch.GenerationAllBatchJobParameter;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GenerationBatchServiceImpl implements GenerationBatchService {

  /**
   * Context of the job this instance runs inside. It stays null for instances that only queue
   * jobs, and then updateBatchProgress does nothing.
   */
  BatchJobContext job;

  /**
   * Package-private; GenerationExecutionUtility.executeSerial calls it before generation starts.
   */
  void setBatchJobContext(BatchJobContext jobContext) {
    this.job = jobContext;
  }

  /**
   * Field types passed to loadSingleData for the Applications lookup.
   */
  private static final Map<String, NwDataFieldType> applicationFieldTypes = Map.of("nwId",
      NwDataFieldType.ID, "Lifecycle", NwDataFieldType.TEXT);

  /**
   * Same entries as applicationFieldTypes, used for the LogicBlocks lookup.
   */
  private static final Map<String, NwDataFieldType> lbFieldTypes = Map.of("nwId",
      NwDataFieldType.ID, "Lifecycle", NwDataFieldType.TEXT);


  @Override
  public String queueApplicationGenerationAllBatchJob(@NonNull NwContext ctx, String lifecycle,
      Collection<String> dependencies, boolean aotMode, String from, Collection<String> nwIds)
      throws NwException {
    // Interface form of the call: it passes a null dependency zone.
    return queueApplicationGenerationAllBatchJob(ctx, lifecycle, dependencies, null, aotMode, from,
        nwIds);
  }

  public String queueApplicationGenerationAllBatchJob(@NonNull NwContext ctx, String lifecycle,
      Collection<String> dependencies, String dependencyZone, boolean aotMode, String from,
      Collection<String> nwIds) throws NwException {
    // V2_APPGEN is the per-item type stored in the parameter, while the all-job itself is
    // submitted as V2_GENALLAPP below.
    GenerationAllBatchJobParameter params =
        new GenerationAllBatchJobParameter(lifecycle, BatchJobType.V2_APPGEN, aotMode);
    params.setNwIdsToGen(nwIds);
    params.setRangeFrom(from);
    String summary = "Generate all Applications";
    // Example: lifecycle "Dev" gives "Generate all Applications, Lifecycle: Dev"; a null or empty
    // lifecycle leaves the bare text.
    if (!StringUtils.isEmpty(lifecycle)) {
      summary += ", Lifecycle: " + lifecycle;
    }
    params.setSummary(summary);

    BatchJobContext jobContext = new BatchJobContext.Builder(ctx, BatchJobType.V2_GENALLAPP,
        params).setDependencies(dependencies).setDependencyZone(dependencyZone).build();
    // The job context's summary comes from params.getSummary(ctx), not straight from the string
    // built above.
    jobContext.setSummary(params.getSummary(ctx));

    return BatchRuntime.getServices().getOperator().submit(jobContext);
  }


  @Override
  public String queueLogicBlockGenerationAllBatchJob(@NonNull NwContext ctx, String lifecycle,
      Collection<String> dependencies, String from, Collection<String> nwIds)
      throws NwException {
    return queueLogicBlockGenerationAllBatchJob(ctx, lifecycle, dependencies, null, from, nwIds);
  }

  public String queueLogicBlockGenerationAllBatchJob(@NonNull NwContext ctx, String lifecycle,
      Collection<String> dependencies, String dependencyZone, String from,
      Collection<String> nwIds) throws NwException {
    // LogicBlock generation always passes aotMode false.
    GenerationAllBatchJobParameter params =
        new GenerationAllBatchJobParameter(lifecycle, BatchJobType.V2_LBGEN, false);
    params.setRangeFrom(from);
    params.setNwIdsToGen(nwIds);
    String summary = "Generate all LogicBlocks";
    if (!StringUtils.isEmpty(lifecycle)) {
      summary += ", Lifecycle: " + lifecycle;
    }
    params.setSummary(summary);

    BatchJobContext jobContext = new BatchJobContext.Builder(ctx, BatchJobType.V2_GENALLLB,
        params).setDependencies(dependencies).setDependencyZone(dependencyZone).build();
    jobContext.setSummary(params.getSummary(ctx));

    return BatchRuntime.getServices().getOperator().submit(jobContext);
  }


  @Override
  public @NonNull String queueApplicationGenerationBatchJob(@NonNull NwContext ctx,
      @NonNull String id, boolean aotMode) throws NwException {
    return queueApplicationGenerationBatchJob(ctx, id, aotMode, false);
  }

  public @NonNull String queueApplicationGenerationBatchJob(@NonNull NwContext ctx,
      @NonNull String id, boolean aotMode, boolean adminPriority) throws NwException {

    String name;
    // try-with-resources closes the query even when the load throws.
    try (MetadataQuery nwquery = new MetadataQuery()) {
      nwquery.setSkipMeta(true);
      // Lookup by nwId in the context's current lifecycle. A missing record does not fail the
      // call; it only sets a placeholder name.
      nwquery.loadSingleData(ctx, ctx.getLifecycle(), "Applications", "nwId", id,
          BdmType.TENANTCORE, applicationFieldTypes);
      if (nwquery.hasNext()) {
        Document appDoc = nwquery.getNextDocument();
        name = appDoc.getString("ApplicationName");
      } else {
        name = "unknown Application";
      }
    }

    GenerationBatchJobParameter params = new GenerationBatchJobParameter(id, aotMode);
    params.setSummary(name);
    // Without adminPriority the parameter keeps whatever priority its constructor gave it.
    if (adminPriority) {
      params.setPriority(BatchJobPriority.ADMIN.getValue());
    }

    // Single-item jobs are built without dependencies or a dependency zone.
    BatchJobContext jobContext =
        new BatchJobContext.Builder(ctx, BatchJobType.V2_APPGEN, params).build();
    return BatchRuntime.getServices().getOperator().submit(jobContext);
  }


  @Override
  public @NonNull String queueLogicBlockGenerationBatchJob(@NonNull NwContext ctx,
      @NonNull String id) throws NwException {
    return queueLogicBlockGenerationBatchJob(ctx, id, false);
  }

  public @NonNull String queueLogicBlockGenerationBatchJob(@NonNull NwContext ctx,
      @NonNull String id, boolean adminPriority) throws NwException {

    String name;
    try (MetadataQuery nwquery = new MetadataQuery()) {
      nwquery.setSkipMeta(true);
      nwquery.loadSingleData(ctx, ctx.getLifecycle(), "LogicBlocks", "nwId", id,
          BdmType.TENANTCORE, lbFieldTypes);
      if (nwquery.hasNext()) {
        Document lbDoc = nwquery.getNextDocument();
        // The name comes from the "LogicBlock" field, where the Applications lookup above reads
        // "ApplicationName".
        name = lbDoc.getString("LogicBlock");
      } else {
        name = "Unknown LogicBlock";
      }
    }

    GenerationBatchJobParameter params = new GenerationBatchJobParameter(id);
    params.setSummary(name);
    if (adminPriority) {
      params.setPriority(BatchJobPriority.ADMIN.getValue());
    }

    BatchJobContext jobContext =
        new BatchJobContext.Builder(ctx, BatchJobType.V2_LBGEN, params).build();
    return BatchRuntime.getServices().getOperator().submit(jobContext);
  }


  /**
   * Has an effect only after setBatchJobContext. Otherwise the progress text is dropped without
   * error.
   */
  @SuppressWarnings("null")
  public void updateBatchProgress(@NonNull String progress) {
    if (job != null) {
      job.setProgress(progress);
    }
  }


}
