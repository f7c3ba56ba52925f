/*
 * Carries one gathered row's result of the in-bound summary costing as a mutable bean, built
 * through the no-argument constructor and filled through setters so it can pass between the page
 * and the background task as JSON. None of the setters validates or converts, so every field stays
 * null until it is set.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * 入库汇总核算一行汇总结果的参数（按 JSON 在界面与后台任务之间传递）
 */
public class CalculateInParams {

    /** 汇总键 */
    private String gatherID;

    /**
     * Nothing here derives this from actualCost and baseqty. Each of the three amounts is set on
     * its own, and the caller must keep them consistent.
     */
    private BigDecimal unitActualCost;

    private BigDecimal actualCost;

    private BigDecimal baseqty;

    public CalculateInParams() {
    }

    public String getGatherID() {
        return gatherID;
    }

    public void setGatherID(String gatherID) {
        this.gatherID = gatherID;
    }

    public BigDecimal getUnitActualCost() {
        return unitActualCost;
    }

    public void setUnitActualCost(BigDecimal unitActualCost) {
        this.unitActualCost = unitActualCost;
    }

    public BigDecimal getActualCost() {
        return actualCost;
    }

    public void setActualCost(BigDecimal actualCost) {
        this.actualCost = actualCost;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
    }
}
