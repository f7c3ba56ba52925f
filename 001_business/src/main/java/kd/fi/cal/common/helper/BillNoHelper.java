/*
 * Returns a bill number from the entity's coding rule. When the rule yields null or blank, it
 * builds one from "CAL", today's date as yyyyMMdd, a hyphen and a generated long id for the
 * entity.
 */
package kd.fi.cal.common.helper;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 核算自动生成单据的编号：按实体的编码规则取号；实体没有编码规则时用日期加一个不重复的序号。
 */
public class BillNoHelper {

    public static String getBillNo(String entityNumber, DynamicObject bill, String orgId) {
        String number = CodeRuleServiceHelper.getNumber(entityNumber, bill, orgId);
        if (number == null || number.trim().isEmpty()) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            String day = new SimpleDateFormat("yyyyMMdd").format(TimeServiceHelper.now());
            number = "CAL" + day + "-" + DB.genLongId(entityNumber);
        }
        return number;
    }
}
