// Stand-in of the host platform: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public abstract class Input {

    /** The RowMeta the rows are given with, or null to keep the source's. */
    protected RowMeta rowMeta;

    /** Reads the source. */
    public abstract DataSet read();

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
