package net.sysaza.batch;

/**
 * Job priorities; a higher value runs first among waiting jobs.
 */
public enum BatchJobPriority {
    MEDIUM(5),
    ADMIN(9);

    private final int value;

    BatchJobPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
