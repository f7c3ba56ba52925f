// Stand-in of the host platform: told when the current transaction has committed or rolled back.
package kd.bos.db.tx;

public abstract class CommitListener {
    public void onCommitted() {
    }

    public void onRollbacked() {
    }
}
