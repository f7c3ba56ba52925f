// Stand-in of the host platform: a scope of DataSet work, closed when the work is done.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    AlgoContext() {
    }

    /** DataSets here live in memory and need no release. */
    @Override
    public void close() {
    }
}
