/*
 * Turns a generation method type into queued generation jobs. Per-item types queue one job for
 * inDoc's nwId; the ALL types and GENLIFE queue generate-all jobs. The input document comes back
 * unchanged, and the job ids the service returns are not passed on.
 */
package net.sysaza.generation.batch;

import java.util.Arrays;
import java.util.Collection;

import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GenerationSubmissionSystemLibrary implements SystemLibraryMethod {

  @Override
  public Collection<MethodType> getTypes() {
    return Arrays.asList(MethodType.BLOCKGEN, MethodType.AOTGEN, MethodType.APPGEN,
        MethodType.DEVGEN, MethodType.DEVGENALL, MethodType.APPGENALL, MethodType.AOTGENALL,
        MethodType.GENLIFE, MethodType.LBGENALL);
  }

  @Override
  public Document execute(@NonNull MethodType type, @NonNull NwContext nwCtx,
      @NonNull Document inDoc) throws NwException {

    boolean lbGen = false;
    boolean appGen = false;
    boolean aotMode = false;
    boolean isAll = false;
    String lifeCycle = null;
    // BLOCKGEN and LBGENALL are the only types that queue LogicBlock work alone.
    if (type == MethodType.BLOCKGEN || type == MethodType.LBGENALL) {
      lbGen = true;
    } else if (type == MethodType.GENLIFE) {
      appGen = true;
      lbGen = true;
      lifeCycle = inDoc.getString("Lifecycle");
      aotMode = true;
      isAll = true;
    } else {
      // Example: APPGEN for the zone's base lifecycle uses AOT, but for any other lifecycle it
      // does not. DEVGEN and DEVGENALL never use AOT.
      if (type == MethodType.AOTGEN || type == MethodType.AOTGENALL
          || type == MethodType.APPGENALL || (type == MethodType.APPGEN
              && StringUtils.equals(nwCtx.getZoneData().getBaseLife(),
                  inDoc.getString("Lifecycle")))) {
        aotMode = true;
      }
      appGen = true;
    }

    if (type == MethodType.APPGENALL || type == MethodType.DEVGENALL
        || type == MethodType.AOTGENALL || type == MethodType.LBGENALL) {
      isAll = true;
    }

    // Apart from GENLIFE, the all-types leave lifeCycle null, so their summaries name no
    // lifecycle.
    if (isAll) {
      if (appGen) {
        GenerationBatchService service = GenerationBatchService.getService();
        service.queueApplicationGenerationAllBatchJob(nwCtx, lifeCycle, null, aotMode, null,
            null);
      }
      if (lbGen) {
        GenerationBatchService service = GenerationBatchService.getService();
        service.queueLogicBlockGenerationAllBatchJob(nwCtx, lifeCycle, null, null, null);
      }
    } else {
      // Outside GENLIFE only one of appGen and lbGen is true, and GENLIFE always takes the all
      // branch, so a single item queues exactly one job.
      if (appGen) {
        GenerationBatchService service = GenerationBatchService.getService();
        service.queueApplicationGenerationBatchJob(nwCtx, inDoc.getString("nwId"), aotMode);
      }

      if (lbGen) {
        GenerationBatchService service = GenerationBatchService.getService();
        service.queueLogicBlockGenerationBatchJob(nwCtx, inDoc.getString("nwId"));
      }
    }
    return inDoc;
  }

}
