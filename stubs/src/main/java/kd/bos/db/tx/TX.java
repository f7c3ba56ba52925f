// Stand-in of the host platform: transactions on the store, bound to the thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    /** Joins the thread's transaction, or begins one. */
    public static TXHandle required() {
        TXHandle current = CURRENT.get();
        if (current != null) {
            return new TXHandle(current);
        }
        return begin();
    }

    /** Begins a transaction of its own (on its own connection), whatever runs already. */
    public static TXHandle requiresNew() {
        return begin();
    }

    private static TXHandle begin() {
        Connection conn = DB.openConnection();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        TXHandle handle = new TXHandle(conn, CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    /** The connection of the thread's transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle h = CURRENT.get();
        return h == null ? null : h.getConnection();
    }

    /** Runs the listener after the thread's transaction ends (at once when there is none). */
    public static void addCommitListener(CommitListener listener) {
        TXHandle h = CURRENT.get();
        if (h == null) {
            listener.onCommitted();
        } else {
            h.addListener(listener);
        }
    }

    static void ended(TXHandle handle, TXHandle previous) {
        if (CURRENT.get() == handle) {
            CURRENT.set(previous);
        }
    }
}
