package net.sysaza.cubes.model.lookups;

/**
 * How a cube is loaded: from the audit history of its source records, or from their current
 * state as mutation events, workflow events or both.
 */
public enum CubeLoaderActionType {
    ENABLE_HIST_LOAD,
    ENABLE_CURR_LOAD_MUTATION,
    ENABLE_CURR_LOAD_WORKFLOW,
    ENABLE_CURR_LOAD_MULTI
}
