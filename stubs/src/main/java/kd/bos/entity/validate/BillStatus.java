// Stand-in of the host platform: bill status values (only the one our code uses).
package kd.bos.entity.validate;

public enum BillStatus {
    /** Audited. */
    C
}
