// Stand-in of the host platform: how long a cached DataSet is kept.
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {

    /** Time to keep the cache, in milliseconds; 0 keeps it as long as the process runs. */
    long timeoutMillis;

    public CacheHint() {
    }

    public void setTimeout(int timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }
}
