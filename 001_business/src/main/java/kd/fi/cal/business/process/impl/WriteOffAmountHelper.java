/*
 * Scales and adds the quantity and cost fields of cost record entries and their cost sub-element
 * details. The write-off split and its reversal both use these methods. scale prorates every field
 * by qty/baseqty, and add sums fields from one entry into another with a sign.
 */
package kd.fi.cal.business.process.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销拆单的数量和成本：成本记录分录及其成本子要素明细上随数量拆分的字段
 * （与按 SQL 累加 B 分录、B 子要素的字段相同）。
 */
final class WriteOffAmountHelper {

    private static final String[] ENTRY_AMOUNTS = {"baseqty", "materialcost", "processcost", "standardcost", "fee",
            "localtax", "actualcost", "manufacturecost", "resource"};

    private static final String[] DETAIL_AMOUNTS = {"sub_baseqty", "sub_actualcost", "sub_standardcost"};

    private static final String DETAIL = "subentrycostelement";

    private WriteOffAmountHelper() {
    }

    /**
     * 分录按数量比例拆成 qty 的数量：数量为 qty，成本和子要素明细按 qty / 原数量 折算
     */
    static void scale(DynamicObject entry, BigDecimal qty) {
        // Read before the entry's own fields are rewritten, so the entry and every detail are
        // prorated against the original quantity.
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        scale(entry, ENTRY_AMOUNTS, qty, baseQty);
        for (DynamicObject detail : entry.getDynamicObjectCollection(DETAIL)) {
            scale(detail, DETAIL_AMOUNTS, qty, baseQty);
        }
    }

    /**
     * target 分录加上（sign 为 -1 时减去）source 分录的数量和成本，子要素明细按成本子要素对应
     */
    static void add(DynamicObject target, DynamicObject source, int sign) {
        add(target, source, ENTRY_AMOUNTS, sign);
        for (DynamicObject sourceDetail : source.getDynamicObjectCollection(DETAIL)) {
            for (DynamicObject targetDetail : target.getDynamicObjectCollection(DETAIL)) {
                // Details pair on cost sub-element id, and only the first matching target detail
                // takes the source amounts. A source detail with no match in the target is not
                // added.
                if (targetDetail.getLong("costsubelement_id") == sourceDetail.getLong("costsubelement_id")) {
                    add(targetDetail, sourceDetail, DETAIL_AMOUNTS, sign);
                    break;
                }
            }
        }
    }

    private static void scale(DynamicObject row, String[] fields, BigDecimal qty, BigDecimal baseQty) {
        for (String field : fields) {
            // A zero original quantity sets every field to zero instead of dividing. Otherwise the
            // result is rounded half-up to 10 places. For example, baseqty 10, cost 100 and qty 4
            // give cost 40 and baseqty 4.
            BigDecimal value = baseQty.signum() == 0 ? BigDecimal.ZERO
                    : row.getBigDecimal(field).multiply(qty).divide(baseQty, 10, RoundingMode.HALF_UP);
            row.set(field, value);
        }
    }

    private static void add(DynamicObject target, DynamicObject source, String[] fields, int sign) {
        for (String field : fields) {
            // The source value is multiplied by sign, so -1 subtracts.
            target.set(field, target.getBigDecimal(field).add(source.getBigDecimal(field).multiply(BigDecimal.valueOf(sign))));
        }
    }
}
