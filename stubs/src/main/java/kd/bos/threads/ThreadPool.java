// Stand-in of the host platform: a pool of real threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {

    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    /** Runs the work on a thread of this pool, with the caller's request context. */
    public void execute(Runnable command) {
        executor.execute(ThreadPools.wrap(name, command));
    }
}
