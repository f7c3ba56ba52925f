/*
 * Mutable holder passed among the handlers of one business-chain call. The getters return the
 * internal map and list themselves, not copies, so anything added through them is shared with
 * every holder of this context.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;

/**
 * 一次业务链调用的上下文：调用方传给各处理器的参数、处理器加的锁（由业务链的调用方统一释放）、
 * 需要稍后重新提交的业务单据。
 */
public class CalProcessContext {

    /**
     * A repeated put replaces the earlier value, and keys never put read as null.
     */
    private final Map<String, Object> customerParams = new HashMap<>(16);

    private final Map<String, DLock> lockMap = new HashMap<>(16);

    private final List<DynamicObject> retryBillDycs = new ArrayList<>(16);

    /**
     * @return 参数值，未设置时为 null
     */
    public Object getCustomerParams(String key) {
        return customerParams.get(key);
    }

    public void putCustomerParams(String key, Object value) {
        customerParams.put(key, value);
    }

    /**
     * 处理器加的锁，key 为锁名
     */
    public Map<String, DLock> getLockMap() {
        return lockMap;
    }

    /**
     * 记下需要重新提交的业务单据
     */
    public void addRetryBillDyc(DynamicObject bizBill) {
        retryBillDycs.add(bizBill);
    }

    /**
     * @return 需要重新提交的业务单据
     */
    public List<DynamicObject> getRetryBillDycs() {
        // Keeps insertion order and keeps duplicates.
        return retryBillDycs;
    }
}
