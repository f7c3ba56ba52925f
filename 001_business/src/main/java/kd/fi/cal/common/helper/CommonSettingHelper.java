/*
 * Reads the single shared costing setting record, loaded from cache by a fixed id, and turns its
 * columns into typed values: comma lists into arrays or ordered sets, multi-select base data into
 * id lists or entity numbers. setExFieldValue uses the extension-field set to copy values between
 * objects of two entity types. Each getter loads the record again through the cache.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 存货核算公共配置（cal_setting，只有一行）。
 * 划分依据、核算维度、分组列、扩展字段是逗号分隔的字段名；业务对象、业务类型、单据类型是多选基础资料。
 */
public class CommonSettingHelper {

    /**
     * Primary key of the single setting row that every getter loads.
     */
    private static final long SETTING_ID = 683799445774680063L;

    /**
     * 公共配置
     */
    public static DynamicObject getSettingObj() {
        return BusinessDataServiceHelper.loadSingleFromCache(SETTING_ID, "cal_setting");
    }

    /**
     * 配置的业务对象（如 ominbiztype 委外入库类）的实体编码
     */
    public static Set<String> getBizEntityNumbers(String settingKey) {
        Set<String> numbers = new HashSet<>(16);
        for (DynamicObject row : getSettingObj().getDynamicObjectCollection(settingKey)) {
            // Each multi-select row holds the chosen item in fbasedataid; rows with no item are
            // skipped.
            DynamicObject entityObject = row.getDynamicObject("fbasedataid");
            if (entityObject != null) {
                numbers.add(entityObject.getString("number"));
            }
        }
        return numbers;
    }

    /**
     * 所有划分依据字段，逗号分隔
     */
    public static String getDivideBasisStr() {
        // The stored text is trimmed and passed through CommonUtils.trimComma before use.
        return trimComma(getSettingObj().getString("dividebasiscols"));
    }

    public static String[] getDivideBasis() {
        return split(getDivideBasisStr());
    }

    /**
     * 所有核算维度字段，逗号分隔
     */
    public static String getCalDimensionStr() {
        return trimComma(getSettingObj().getString("caldimensioncols"));
    }

    public static String[] getCalDimension() {
        return split(getCalDimensionStr());
    }

    /**
     * 汇总核算可选的分组字段
     */
    public static String[] getGroupCol() {
        return split(trimComma(getSettingObj().getString("groupcols")));
    }

    /**
     * 扩展字段：从业务单据带到成本记录、成本调整单的字段（每次返回新的集合）
     */
    public static Set<String> getExFieldSet() {
        // LinkedHashSet keeps the configured order and drops repeats; a new set is built on each
        // call, so callers may change it.
        return new LinkedHashSet<>(Arrays.asList(split(trimComma(getSettingObj().getString("exfields")))));
    }

    /**
     * 把扩展字段值从来源行复制到目标行，只复制两边实体都有的字段
     */
    public static void setExFieldValue(MainEntityType targetType, MainEntityType srcType, DynamicObject target,
            DynamicObject src) {
        for (String field : getExFieldSet()) {
            // A field missing on either type is skipped: with extension fields "lot,project" and a
            // source lacking project, only lot is copied.
            if (targetType.findProperty(field) == null || srcType.findProperty(field) == null) {
                continue;
            }
            target.set(field, src.get(field));
        }
    }

    /**
     * 不更新核算余额的业务类型id
     */
    public static Set<Long> getNotUpdBalBizType() {
        // Copying into a HashSet drops repeated ids.
        return new HashSet<>(getBaseDataIds("notupdbalbiztype"));
    }

    /**
     * 零成本出入库的业务类型id
     */
    public static Object[] getZeroInOutBizTypeIds() {
        return getBaseDataIds("zeroinoutbiztype").toArray();
    }

    /**
     * 成本调整单-出库核算调尾差的单据类型
     */
    public static DynamicObject getCostAdjustOutBillType() {
        return getSettingObj().getDynamicObject("costadjustoutbilltype");
    }

    /**
     * 是否启用新的业务单据同步方案
     */
    public static Boolean isUseNewPlan() {
        return getSettingObj().getBoolean("usenewplan");
    }

    /**
     * 多选基础资料配置项的资料id
     */
    static List<Long> getBaseDataIds(String settingKey) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : getSettingObj().getDynamicObjectCollection(settingKey)) {
            DynamicObject baseData = row.getDynamicObject("fbasedataid");
            if (baseData != null) {
                ids.add(baseData.getLong("id"));
            }
        }
        return ids;
    }

    private static String[] split(String cols) {
        // Needed because "".split(",") returns one empty element rather than none.
        if (cols.isEmpty()) {
            return new String[0];
        }
        // split does not trim items, so "a, b" yields " b".
        return cols.split(",");
    }

    private static String trimComma(String cols) {
        return CommonUtils.trimComma(cols == null ? null : cols.trim());
    }
}
