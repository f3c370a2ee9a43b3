package net.sysaza.logicblocks.datatransform;

import net.sysaza.composer.JCJobSubmissionParams;

/**
 * The job controller's hints for a data transform job; carried with the job.
 */
public class TransformSubmissionParams extends JCJobSubmissionParams {

    private final boolean transform;

    public TransformSubmissionParams(boolean transform) {
        this.transform = transform;
    }
}
