// Stand-in of the host platform: the function that DataSet.map runs on each row.
package kd.bos.algo;

public abstract class MapFunction {

    /** The output row for one input row, its values in the order of {@link #getResultRowMeta}. */
    public abstract Object[] map(Row row);

    /** The RowMeta of the output rows. */
    public abstract RowMeta getResultRowMeta();
}
