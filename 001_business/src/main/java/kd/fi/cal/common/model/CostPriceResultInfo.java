/*
 * Records the price-fetch outcome for one cost record entry. The detail flag chooses which of two
 * maps holds the unit costs: the map keyed by cost sub-element id or the map keyed by entry field
 * name. Callers fill it through setters and the put methods, then read it back through getters or
 * log it through toString.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 一条成本记录分录的取价结果：按成本子要素（detail）或按分录字段给出单位成本
 */
public class CostPriceResultInfo {

    /**
     * This defaults to false, so a result counts as failed until setSuccess(true) is called.
     */
    private boolean success;

    /** true 按成本子要素取价，false 按分录字段取价 */
    private boolean detail;

    private Long entryId;

    private String srcBillno;

    private String srcPriceName;

    private String srcSchemeNum;

    private String errMsg;

    /** 成本子要素 id -> 单位成本 */
    private final Map<Long, BigDecimal> costSubElementUnitcostMap = new HashMap<>(8);

    /** 分录字段 -> 单位成本 */
    private final Map<String, BigDecimal> entryUnitcostMap = new HashMap<>(8);

    public CostPriceResultInfo() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getSrcBillno() {
        return srcBillno;
    }

    public void setSrcBillno(String srcBillno) {
        this.srcBillno = srcBillno;
    }

    public String getSrcPriceName() {
        return srcPriceName;
    }

    public void setSrcPriceName(String srcPriceName) {
        this.srcPriceName = srcPriceName;
    }

    /**
     * srcSchemeNum and errMsg have setters but no getters in this class, so toString is the only
     * place their values appear.
     */
    public void setSrcSchemeNum(String srcSchemeNum) {
        this.srcSchemeNum = srcSchemeNum;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Map<Long, BigDecimal> getCostSubElementUnitcostMap() {
        return costSubElementUnitcostMap;
    }

    /**
     * The primitive id is boxed into a Long key. Putting the same id again replaces its earlier
     * unit cost.
     */
    public void putCostSubElementUnitcostMap(long costSubElementId, BigDecimal unitCost) {
        costSubElementUnitcostMap.put(costSubElementId, unitCost);
    }

    public Map<String, BigDecimal> getEntryUnitcostMap() {
        return entryUnitcostMap;
    }

    /**
     * The same field name put twice keeps only the last unit cost, and a null unit cost is stored
     * as given.
     */
    public void putEntryUnitcostMap(String field, BigDecimal unitCost) {
        entryUnitcostMap.put(field, unitCost);
    }

    /** 取价结果写入日志 */
    @Override
    public String toString() {
        // The maps print through HashMap.toString, so the order of their entries in the log is not
        // defined.
        return "CostPriceResultInfo{success=" + success + ", detail=" + detail + ", entryId=" + entryId
                + ", srcBillno=" + srcBillno + ", srcPriceName=" + srcPriceName + ", srcSchemeNum=" + srcSchemeNum
                + ", errMsg=" + errMsg + ", costSubElementUnitcostMap=" + costSubElementUnitcostMap
                + ", entryUnitcostMap=" + entryUnitcostMap + "}";
    }
}
