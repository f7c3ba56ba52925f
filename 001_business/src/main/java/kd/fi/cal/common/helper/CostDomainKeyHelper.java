/*
 * Mutable builder for a cost-domain key. Set the five dimension values on one instance, then call
 * getCostDomainDimsionKey, which joins them with '|'.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 成本域维度键：成本账簿、核算范围、物料，加上划分依据值（只有分录为空的核算范围才有）和核算维度值。
 * 先设置各维度值，再取键。
 */
public class CostDomainKeyHelper {

    private Long costaccount;
    private Long calrange;
    private Long material;
    private String divideBasisValue;
    private String calDimensionValue;

    /**
     * 决定成本域的固定字段
     */
    public List<String> getCostDomainList() {
        // A new list is built on each call, so callers may add to it.
        return new ArrayList<>(Arrays.asList("costaccount", "calrange", "material"));
    }

    public String getCostDomainDimsionKey() {
        StringBuilder key = new StringBuilder();
        key.append(costaccount).append('|');
        key.append(calrange).append('|');
        key.append(material).append('|');
        // Null text parts become empty while unset Long parts print "null"; account 1, range 2,
        // material 3, no divide value and dimension "A" give "1|2|3||A".
        key.append(divideBasisValue == null ? "" : divideBasisValue).append('|');
        key.append(calDimensionValue == null ? "" : calDimensionValue);
        return key.toString();
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public void setCalrange(Long calrange) {
        this.calrange = calrange;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public void setDivideBasisValue(String divideBasisValue) {
        this.divideBasisValue = divideBasisValue;
    }

    public void setCalDimensionValue(String calDimensionValue) {
        this.calDimensionValue = calDimensionValue;
    }
}
