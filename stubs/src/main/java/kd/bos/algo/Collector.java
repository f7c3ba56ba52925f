// Stand-in of the host platform: receives the rows that a reduce function puts out.
package kd.bos.algo;

public interface Collector {

    /** One output row, its values in the order of the function's result RowMeta. */
    void collect(Object[] values);
}
