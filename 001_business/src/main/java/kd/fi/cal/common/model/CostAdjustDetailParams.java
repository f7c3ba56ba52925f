/*
 * Holds one cost sub-element line of a standard cost difference bill as an immutable value: three
 * ids and a fixed list of fourteen amounts. It has getters only, which serialization uses, and
 * there is no way to change an instance once it is built.
 */
package kd.fi.cal.common.model;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 标准成本差异单一条成本子要素明细的参数：分录、成本要素、成本子要素及其金额。
 * 以 JSON 作为审核操作的参数传递（FeeShareResultHolder），所以取值方法供序列化使用。
 */
public class CostAdjustDetailParams {

    private final Long entryId;

    private final Long costElementId;

    private final Long costSubElementId;

    /** 金额，按构造参数的顺序 */
    private final List<BigDecimal> amounts;

    /**
     * The amounts keep the order of the parameters, so amount1 is index 0 and amount14 is index
     * 13. Arrays.asList accepts nulls, so a missing amount stays as a null element rather than
     * being dropped.
     */
    public CostAdjustDetailParams(Long entryId, Long costElementId, Long costSubElementId,
            BigDecimal amount1, BigDecimal amount2, BigDecimal amount3, BigDecimal amount4,
            BigDecimal amount5, BigDecimal amount6, BigDecimal amount7, BigDecimal amount8,
            BigDecimal amount9, BigDecimal amount10, BigDecimal amount11, BigDecimal amount12,
            BigDecimal amount13, BigDecimal amount14) {
        this.entryId = entryId;
        this.costElementId = costElementId;
        this.costSubElementId = costSubElementId;
        this.amounts = Collections.unmodifiableList(Arrays.asList(amount1, amount2, amount3, amount4, amount5,
                amount6, amount7, amount8, amount9, amount10, amount11, amount12, amount13, amount14));
    }

    public Long getEntryId() {
        return entryId;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public Long getCostSubElementId() {
        return costSubElementId;
    }

    /**
     * Returns the same read-only list each time. Calling set, add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<BigDecimal> getAmounts() {
        return amounts;
    }
}
