// Stand-in of the host platform: one transaction (or a joined part); close commits unless markRollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {
    /** The handle that began the transaction; this one when it began it. */
    private final TXHandle owner;
    private final Connection conn;
    private final TXHandle previous;
    private final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection conn, TXHandle previous) {
        this.owner = this;
        this.conn = conn;
        this.previous = previous;
    }

    TXHandle(TXHandle joined) {
        this.owner = joined.owner;
        this.conn = joined.owner.conn;
        this.previous = null;
    }

    Connection getConnection() {
        return conn;
    }

    void addListener(CommitListener listener) {
        owner.listeners.add(listener);
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner != this) {
            return;
        }
        boolean committed = false;
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
                committed = true;
            }
        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (SQLException ignored) {
                // the commit failure is what is reported
            }
            throw new RuntimeException(e);
        } finally {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // nothing left to release
            }
            TX.ended(this, previous);
            for (CommitListener l : listeners) {
                if (committed) {
                    l.onCommitted();
                } else {
                    l.onRollbacked();
                }
            }
        }
    }
}
