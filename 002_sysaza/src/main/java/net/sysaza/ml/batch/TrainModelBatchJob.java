/*
 * Runs one training job for a named model definition. execute reads the model name and rebuild
 * flag from the job parameters and asks an MLEngine to either rebuild or retrain the model. It
 * then records progress, a results object and a final status on the job context. The notification
 * methods read back the parameters' summary and the status that execute stored, so the status
 * answer reflects the run only after execute has set it.
 */
package net.sysaza.ml.batch;

import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobStatus;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.batch.SerialBatchJob;
import net.sysaza.ml.MLEngine;
import net.sysaza.ml.models.Model;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TrainModelBatchJob extends SerialBatchJob {

    private final BatchJobContext jobContext;
    private final TrainModelBatchJobParameters params;

    /**
     * These are the progress labels written to the job context: TRAINING first, then ACTIVE on
     * success or ERROR on failure.
     */
    static final String TRAINING_STATUS = Model.Status.TRAINING.toString();
    static final String ACTIVE_STATUS = Model.Status.ACTIVE.toString();
    static final String ERROR_STATUS = Model.Status.ERROR.toString();

    protected TrainModelBatchJob(@NonNull BatchJobContext jobContext) {
        super(jobContext);

        this.jobContext = jobContext;
        this.params = jobContext.getParameters();
    }

    @Override
    public void execute(@NonNull NwContext nwUserContext) throws NwException {
        String modelDefName = params.getModelDefName();
        boolean rebuildModel = params.shouldRebuildModel();

        MLEngine mlEngine = new MLEngine(nwUserContext, modelDefName);

        // The model lookup and the results construction sit outside the try block, so an exception
        // from them leaves execute without progress, results or status being set here.
        Model model = mlEngine.getModel(modelDefName);

        TrainModelBatchJobResults results = new TrainModelBatchJobResults(modelDefName, model.getId());

        BatchJobStatus jobStatus;

        try {
            jobContext.setProgress(TRAINING_STATUS);

            // A true flag, which is the default of the one-argument parameters constructor, calls
            // buildModel; false calls trainModel.
            if (rebuildModel) {
                mlEngine.buildModel(modelDefName);
            } else {
                mlEngine.trainModel(modelDefName);
            }

            results.setDescription(model.toString());

            jobContext.setProgress(ACTIVE_STATUS);

            jobStatus = BatchJobStatus.SUCCESS;
        } catch (Exception e) {
            jobContext.addError(
                new TrainModelBatchJobError(
                    e.getLocalizedMessage()
                )
            );

            results.setError(e.getLocalizedMessage());

            jobContext.setProgress(ERROR_STATUS);

            jobStatus = BatchJobStatus.FAILED;
        }

        // This runs on both paths, reading the Model object fetched before training began, so the
        // results carry a model status whether training succeeded or failed.
        results.setModelStatus(model.getStatus());

        jobContext.setJobResults(results);
        jobContext.setStatus(jobStatus);
    }

    @Override
    public @NonNull String getNotificationMessage(@NonNull NwContext nwContext) {
        return params.getSummary(nwContext);
    }

    @Override
    public @NonNull NotificationStatus getNotificationStatus() {
        // Any status other than SUCCESS maps to a FAILED notification, including a status that was
        // never set.
        return jobContext.getStatus() == BatchJobStatus.SUCCESS ? NotificationStatus.SUCCESS
            : NotificationStatus.FAILED;
    }
}
