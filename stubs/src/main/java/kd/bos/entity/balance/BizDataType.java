// Stand-in of the host platform: the kinds of fields of a balance model.
package kd.bos.entity.balance;

public enum BizDataType {
    /** Key fields of the balance. */
    MAIN,
    /** Dimension fields of the balance. */
    DIM
}
