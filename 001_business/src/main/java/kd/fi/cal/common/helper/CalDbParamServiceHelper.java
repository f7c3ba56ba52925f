/*
 * Key-value parameter store on cal_dbparam. Each typed getter queries the value row through
 * getValue and parses the string, and updateParam updates the row or inserts it. Nothing is
 * cached, so each read queries again.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核算数据库参数（cal_dbparam：参数名 paramkey、参数值 paramvalue）。
 * 参数名见 CalDbParamConstant；没有该参数时返回 null（getString 返回调用方给的默认值，getBoolean 返回 false）。
 */
public class CalDbParamServiceHelper {

    private static final String ENTITY = "cal_dbparam";

    public static String getString(String key, Object defaultValue) {
        String value = getValue(key);
        if (value == null) {
            // With no stored row, the caller's default is returned through toString.
            return defaultValue == null ? null : defaultValue.toString();
        }
        return value;
    }

    public static Integer getInteger(String key) {
        String value = getValue(key);
        // The value is trimmed first; a non-numeric value throws NumberFormatException.
        return value == null ? null : Integer.valueOf(value.trim());
    }

    public static Boolean getBoolean(String key) {
        String value = getValue(key);
        // Boolean.valueOf is true only for "true" in any case, and false for null or any other
        // text, so this never returns null.
        return Boolean.valueOf(value == null ? null : value.trim());
    }

    public static BigDecimal getBigDecimal(String key) {
        String value = getValue(key);
        // A malformed number throws NumberFormatException.
        return value == null ? null : new BigDecimal(value.trim());
    }

    /**
     * 修改参数值，参数不存在时新增。desc 是新增参数的说明，不保存。
     */
    public static void updateParam(String key, String value, Object desc) {
        // loadSingle gives an object that can be saved, unlike the read-only query used by
        // getValue.
        DynamicObject param = BusinessDataServiceHelper.loadSingle(ENTITY, "id,paramkey,paramvalue",
                new QFilter("paramkey", "=", key).toArray());
        if (param == null) {
            // A new row gets only its key here; the value is set below on both paths.
            param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            param.set("paramkey", key);
        }
        param.set("paramvalue", value);
        SaveServiceHelper.save(new DynamicObject[] { param });
    }

    private static String getValue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "paramvalue",
                new QFilter("paramkey", "=", key).toArray());
        return param == null ? null : param.getString("paramvalue");
    }
}
