package net.sysaza.nwdb.nwdbimpl;

/**
 * A page of rows: at most limit rows after skipping offset rows (limit 0 = no limit).
 */
public class Paging {

    public static final Paging LIMIT_ONE_OFFSET_ZERO = new Paging(1, 0);

    private final int limit;
    private final int offset;

    public Paging(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
