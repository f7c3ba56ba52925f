// Stand-in of the host platform: builds a DataSet row by row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** One row, its values in the order of the RowMeta. */
    public void append(Object[] values) {
        rows.add(values.clone());
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
