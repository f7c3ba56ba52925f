/*
 * Computes how many base units one unit of a material equals, using a conversion row that is
 * specific to the material first and a generic row stored under material 0 second.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据的计量单位与数量：单位换算率取自计量单位换算（bd_measureunitconv），
 * 一个 srcunit 等于 numerator/denominator 个 desunit；先取物料自己的换算，没有再取通用换算（物料为空）。
 */
public class BillUnitAndQtytHelper {

    /**
     * 物料从 unitId 到基本单位 baseUnitId 的换算率：1 个 unitId 等于多少个基本单位
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long unitId, Long baseUnitId) {
        // Same unit means rate 1 and no query.
        if (unitId.equals(baseUnitId)) {
            return BigDecimal.ONE;
        }
        DynamicObject conv = queryConv(materialId, unitId, baseUnitId);
        if (conv == null) {
            // Material 0 is the generic conversion that applies to any material.
            conv = queryConv(0L, unitId, baseUnitId);
        }
        // A missing row and a zero denominator raise the same business error, so the division
        // below never divides by zero.
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("物料没有该计量单位到基本单位的换算率。",
                    "BillUnitAndQtytHelper_0", "fi-cal-common", new Object[0]));
        }
        // The rate is numerator divided by denominator, rounded HALF_UP to 10 decimals; numerator
        // 1 and denominator 12 give 0.0833333333.
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }

    private static DynamicObject queryConv(Long materialId, Long unitId, Long baseUnitId) {
        QFilter filter = new QFilter("material", "=", materialId);
        filter.and("srcunit", "=", unitId);
        filter.and("desunit", "=", baseUnitId);
        return QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator", filter.toArray());
    }
}
