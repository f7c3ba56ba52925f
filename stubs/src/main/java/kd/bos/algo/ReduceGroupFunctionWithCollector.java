// Stand-in of the host platform: the function that GroupbyDataSet.reduceGroup runs on each group.
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {

    /** The RowMeta of the rows given to {@link #reduce}; subclasses set it. */
    protected RowMeta sourceRowMeta;

    /** Reads one group's rows and collects any number of output rows. */
    public abstract void reduce(Iterator<Row> rows, Collector collector);

    /** The RowMeta of the collected rows. */
    public abstract RowMeta getResultRowMeta();
}
