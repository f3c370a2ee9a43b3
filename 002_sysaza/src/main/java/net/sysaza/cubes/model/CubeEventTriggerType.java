package net.sysaza.cubes.model;

/**
 * What raised a cube event: a change of the record's data or a workflow transition.
 */
public enum CubeEventTriggerType {
    MUTATION,
    WORKFLOW_TRANSITION
}
