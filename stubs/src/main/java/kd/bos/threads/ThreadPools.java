// Stand-in of the host platform: thread pools (real threads; the start can wait until they are idle).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final Object LOCK = new Object();
    private static int pending;

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, Executors.newFixedThreadPool(size, factory(name)));
    }

    /** Runs the work once on a new thread that carries the caller's request context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable command) {
        Thread t = factory(name).newThread(wrap(name, command));
        t.start();
    }

    /** Waits until no background work started here is pending. */
    public static void awaitIdle() {
        synchronized (LOCK) {
            while (pending > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    static Runnable wrap(String name, Runnable command) {
        RequestContext ctx = RequestContext.get();
        synchronized (LOCK) {
            pending++;
        }
        return () -> {
            RequestContext.set(ctx);
            try {
                command.run();
            } catch (Throwable e) {
                System.err.println("background work " + name + " failed: " + e);
                e.printStackTrace();
            } finally {
                RequestContext.set(null);
                synchronized (LOCK) {
                    pending--;
                    LOCK.notifyAll();
                }
            }
        };
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
