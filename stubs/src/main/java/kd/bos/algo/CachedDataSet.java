// Stand-in of the host platform: the rows of a DataSet kept in memory under an id.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {

    private final String cacheId;
    private final RowMeta meta;
    private final List<Object[]> rows;
    /** System time after which the cache is gone; 0 for never. */
    final long expiresAt;

    CachedDataSet(String cacheId, RowMeta meta, List<Object[]> rows, CacheHint hint) {
        this.cacheId = cacheId;
        this.meta = meta;
        this.rows = rows;
        this.expiresAt = hint == null || hint.timeoutMillis <= 0 ? 0 : System.currentTimeMillis() + hint.timeoutMillis;
    }

    public String getCacheId() {
        return cacheId;
    }

    /** A new DataSet over the cached rows; the cache stays, so this can be called again. */
    public DataSet toDataSet(Algo algo, boolean readOnly) {
        return new DataSet(meta.copy(), new ArrayList<>(rows));
    }
}
