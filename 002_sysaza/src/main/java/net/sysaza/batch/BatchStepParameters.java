package net.sysaza.batch;

/**
 * A step's parameters; the implementing classes are @NwDataEnabled.
 */
public interface BatchStepParameters {
}
