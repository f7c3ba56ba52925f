/*
 * Holds one cost record entry that the in-bound summary costing keeps in a JSON cache. It is a
 * plain bean: mostly a getter and a setter per field, though four fields have setters only. Two
 * getters turn a missing value into a safe default.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 入库汇总核算的成本记录分录明细（按 JSON 缓存）
 */
public class InputCalDetailRowInfo {

    /** 成本记录 id */
    private Long id;

    /** 成本记录分录 id */
    private String entryID;

    private String billNo;

    private String billTypeNum;

    private String gatherID;

    private Long costAccountId;

    private Long bizEntryId;

    private Long material;

    /** 新建时为 0，按数量绝对值比较最大分录 */
    private BigDecimal baseQty = BigDecimal.ZERO;

    private BigDecimal fee;

    private BigDecimal processCost;

    private BigDecimal manufactureCost;

    private BigDecimal resource;

    private BigDecimal oldActualCost;

    /** 是否已生成凭证 */
    private Boolean voucher;

    public InputCalDetailRowInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntryID() {
        return entryID;
    }

    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * billTypeNum, gatherID, costAccountId and bizEntryId have setters but no getters in this
     * class.
     */
    public void setBillTypeNum(String billTypeNum) {
        this.billTypeNum = billTypeNum;
    }

    public void setGatherID(String gatherID) {
        this.gatherID = gatherID;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public void setBizEntryId(Long bizEntryId) {
        this.bizEntryId = bizEntryId;
    }

    /**
     * A null material is returned as 0 and the result is a primitive long, so callers never unbox
     * a null. For example, an entry whose material was never set reads as 0.
     */
    public long getMaterial() {
        return material == null ? 0L : material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    /**
     * Passing null here replaces the zero default, so getBaseQty can then return null.
     */
    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public BigDecimal getProcessCost() {
        return processCost;
    }

    public void setProcessCost(BigDecimal processCost) {
        this.processCost = processCost;
    }

    public BigDecimal getManufactureCost() {
        return manufactureCost;
    }

    public void setManufactureCost(BigDecimal manufactureCost) {
        this.manufactureCost = manufactureCost;
    }

    public BigDecimal getResource() {
        return resource;
    }

    public void setResource(BigDecimal resource) {
        this.resource = resource;
    }

    public BigDecimal getOldActualCost() {
        return oldActualCost;
    }

    public void setOldActualCost(BigDecimal oldActualCost) {
        this.oldActualCost = oldActualCost;
    }

    /**
     * Returns false both when voucher is false and when it was never set.
     */
    public boolean isVoucher() {
        return voucher != null && voucher;
    }

    public void setVoucher(Boolean voucher) {
        this.voucher = voucher;
    }
}
