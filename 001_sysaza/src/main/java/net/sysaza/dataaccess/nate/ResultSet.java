package net.sysaza.dataaccess.nate;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The records of a fetch, with the number of records matching it.
 */
public class ResultSet implements AutoCloseable {

    private final Iterator<NateRecord> records;
    private final long totalRecordCount;

    ResultSet(List<NateRecord> records, long totalRecordCount) {
        this.records = records.iterator();
        this.totalRecordCount = totalRecordCount;
    }

    public boolean hasNext() {
        return records.hasNext();
    }

    public NateRecord next() {
        if (!records.hasNext()) {
            throw new NoSuchElementException();
        }
        return records.next();
    }

    /**
     * The number of records matching the fetch, regardless of paging (-1 when not counted).
     */
    public long getTotalRecordCount() {
        return totalRecordCount;
    }

    @Override
    public void close() {
    }
}
