// Stand-in of the host platform: creates DataSets and keeps cached ones.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    /** DataSets here live in memory and need no release; cached ones stay. */
    public static void closeAllDataSet() {
    }

    /** The cache made by {@link DataSet#cache}; a missing or expired id throws. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet c = CACHE.get(cacheId);
        if (c != null && c.expiresAt != 0 && System.currentTimeMillis() > c.expiresAt) {
            CACHE.remove(cacheId);
            c = null;
        }
        if (c == null) {
            throw new IllegalStateException("No cached DataSet " + cacheId + " (never made or expired)");
        }
        return c;
    }

    /** Each row is an Object[] with values in the order of the RowMeta. */
    public DataSet createDataSet(Collection<?> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>(rows.size());
        for (Object r : rows) {
            list.add((Object[]) r);
        }
        return new DataSet(rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** The rows of all inputs, one after another (as {@link DataSet#union}). */
    public DataSet createDataSet(Input... inputs) {
        if (inputs.length == 0) {
            return new DataSet(new RowMeta(new Field[0]), new ArrayList<>());
        }
        DataSet[] parts = new DataSet[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            parts[i] = fit(inputs[i].read(), inputs[i].getRowMeta());
        }
        DataSet[] rest = new DataSet[parts.length - 1];
        System.arraycopy(parts, 1, rest, 0, rest.length);
        return parts[0].union(rest);
    }

    /**
     * The rows as the given RowMeta: its fields are taken by name (case-insensitive) when the
     * source has them all, else by position.
     */
    private static DataSet fit(DataSet d, RowMeta meta) {
        if (meta == null) {
            return d;
        }
        String[] names = meta.getFieldNames();
        int[] idx = new int[names.length];
        boolean byName = true;
        for (int i = 0; i < names.length; i++) {
            idx[i] = d.meta.indexOf(names[i]);
            byName &= idx[i] >= 0;
        }
        if (!byName) {
            if (d.meta.size() != names.length) {
                throw new IllegalArgumentException("Input rows " + d.meta + " do not fit " + meta);
            }
            for (int i = 0; i < idx.length; i++) {
                idx[i] = i;
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : d.rest()) {
            Object[] o = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                o[i] = d.meta.value(r, idx[i]);
            }
            out.add(o);
        }
        return new DataSet(meta.copy(), out);
    }
}
