/*
 * Runs the generation driver for one Application or LogicBlock and records the outcome on either a
 * whole serial batch job or one step of a parallel job. It also decides whether a lifecycle takes
 * part in generate-all runs. executeSerial attaches results first and runs the driver next to a
 * GenerationBatchServiceImpl bound to the job. On exit it always sets progress to "Completed" and
 * stores the final results. Generator failures and other NwException failures mark the job or step
 * FAILED and record a GenerationBatchJobError. shouldGenAll caches its answer per lifecycle in the
 * map the caller supplies.
 */
package net.sysaza.generation.batch;

import java.util.List;
import java.util.Map;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.BatchStepContext;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.generationhandler.GenerationDriver;
import net.sysaza.generator.NwSysGeneratorException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GenerationExecutionUtility {

  private static final Map<String, NwDataFieldType> lifecycleFieldTypes = Map.of("Lifecycle",
      NwDataFieldType.TEXT);

  /**
   * Holds static helpers only.
   */
  private GenerationExecutionUtility() {}

  @SuppressWarnings("null")
  public static void executeSerial(@NonNull NwContext nwUserContext,
      @NonNull BatchJobContext jobContext, boolean isApp) {

    // Results holding only the zone are attached before generation. If an exception other than
    // NwException escapes, the finally block stores this object.
    GenerationBatchJobResults results = new GenerationBatchJobResults(nwUserContext.getZone());
    jobContext.setJobResults(results);

    GenerationBatchJobParameter params =
        jobContext.getParameters();
    // The id stays null when the job has no parameters, and the driver then gets a document whose
    // nwId is null.
    String id = null;
    if (params != null) {
      id = params.getGenerationId();
    }

    GenerationBatchServiceImpl service = new GenerationBatchServiceImpl();
    service.setBatchJobContext(jobContext);
    service.setService(nwUserContext);
    GenerationDriver generation = new GenerationDriver();

    try {
      if (isApp) {
        generation.processAppGen(nwUserContext, new Document("nwId", id));
      } else {
        generation.processBlockGen(nwUserContext, new Document("nwId", id));
      }

      jobContext.setStatus(BatchJobStatus.SUCCESS);

      // Name and lifecycle are read from the driver after processing, so they describe the item
      // just generated.
      results = new GenerationBatchJobResults(generation.getName(), generation.getLifecycle(),
          nwUserContext.getZone());
      results.setNotificationStatus(NotificationStatus.SUCCESS);
    } catch (NwSysGeneratorException ex) {
      results = setJobErrorResults(nwUserContext, jobContext, generation,
          ex.getTranslatedMessage(nwUserContext.getLocale()), ex.getErrorDetails(),
          NwExceptionUtils.prettyStackTrace(ex));
    } catch (NwException ex) {
      results = setJobErrorResults(nwUserContext, jobContext, generation,
          ex.getTranslatedMessage(nwUserContext.getLocale()), null,
          NwExceptionUtils.prettyStackTrace(ex));
    } finally {
      jobContext.setProgress("Completed");
      jobContext.setJobResults(results);
    }
  }

  /**
   * Sets the job to FAILED, adds an error entry and returns failed results for the finally block
   * to store. Name and lifecycle are whatever the driver holds when it failed.
   */
  private static GenerationBatchJobResults setJobErrorResults(@NonNull NwContext nwUserContext,
      @NonNull BatchJobContext jobContext, GenerationDriver generation, String message,
      String details, List<String> stackTrace) {
    jobContext.setStatus(BatchJobStatus.FAILED);
    jobContext.addError(new GenerationBatchJobError(message, generation.getName(),
        generation.getLifecycle(), details, stackTrace));
    GenerationBatchJobResults results = new GenerationBatchJobResults(generation.getName(),
        generation.getLifecycle(), nwUserContext.getZone());
    results.setNotificationStatus(NotificationStatus.FAILED);
    results.setError(message);

    return results;
  }

  /**
   * The step's status and error are its only output; job results and progress are left untouched.
   */
  public static void executeParallel(@NonNull NwContext nwUserContext, String id, boolean isApp,
      @NonNull BatchStepContext jobStep) {

    GenerationDriver generation = new GenerationDriver();

    try {
      if (isApp) {
        generation.processAppGen(nwUserContext, new Document("nwId", id));
      } else {
        generation.processBlockGen(nwUserContext, new Document("nwId", id));
      }

      jobStep.setStatus(BatchJobStatus.SUCCESS);
    } catch (NwSysGeneratorException ex) {
      jobStep.setError(
          new GenerationBatchJobError(ex.getTranslatedMessage(nwUserContext.getLocale()),
              generation.getName(), generation.getLifecycle(), ex.getErrorDetails(),
              NwExceptionUtils.prettyStackTrace(ex)));

      jobStep.setStatus(BatchJobStatus.FAILED);
    } catch (NwException ex) {
      jobStep.setError(
          new GenerationBatchJobError(ex.getTranslatedMessage(nwUserContext.getLocale()),
              generation.getName(), generation.getLifecycle(), null,
              NwExceptionUtils.prettyStackTrace(ex)));

      jobStep.setStatus(BatchJobStatus.FAILED);
    }
  }


  /**
   * Caches each decision in lifeGen, so a lifecycle is looked up at most once per map.
   */
  public static boolean shouldGenAll(@NonNull NwContext nwCtx, @NonNull Map<String, Boolean> lifeGen, @NonNull String life) throws NwException {
    // Any tenant other than the base tenant includes every lifecycle and neither reads nor fills
    // the cache.
    if (!StringUtils.equals(nwCtx.getTenant(), nwCtx.getTenantData().getBaseTenant())) {
      return true;
    }

    Boolean gen = lifeGen.get(life);
    if (gen != null) {
      return gen;
    }

    try (MetadataQuery nwquery = new MetadataQuery()) {
      // The lookup is by Lifecycle name in the admin store and passes a null lifecycle.
      nwquery.loadSingleData(nwCtx, null, "Lifecycles", "Lifecycle", life,
          BdmType.TENANTCOREADMIN, lifecycleFieldTypes);

      if (nwquery.hasNext()) {
        Document doc = nwquery.getNextDocument();

        // Example: with IncludeGen absent the value is false, but LifecycleType "Base" turns it to
        // true.
        boolean value = doc.getBoolean("IncludeGen", false);
        if (StringUtils.equals(doc.getString("LifecycleType"), "Base")) {
          value = true;
        }
        lifeGen.put(life, value);
        return value;
      }
      // A lifecycle with no record defaults to true, and that default is cached too.
      lifeGen.put(life, true);
      return true;
    }
  }
}
