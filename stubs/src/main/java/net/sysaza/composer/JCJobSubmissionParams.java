/*
 * Stand-in for the job controller's submission hints. The in-process batch runtime runs every
 * job on this machine, so the hints are carried with the job and not acted on.
 */
package net.sysaza.composer;

/**
 * Hints for the job controller that places a submitted job.
 */
public class JCJobSubmissionParams {
}
