/*
 * Defines the cost price sources and rewrites the comma-separated source field as ordered,
 * de-duplicated strings. Each helper first parses the field into known constants, dropping blanks,
 * unknown codes and repeats. It then rebuilds a string either in declaration order or in the order
 * the codes appeared. The update SQL is only handed out, not run here.
 */
package kd.fi.cal.common.enums;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.cal.business.balance.BalanceSourceEnum;

/**
 * 成本记录分录的成本价格来源（fcostpricesource，多个来源以逗号分隔）及对应的指定成本标识（fdesignatedcost）。
 * 枚举的声明顺序即来源的先后顺序。
 */
public enum CostPriceSourceTypeEnum {

    /**
     * Declaration order is the precedence used by the one-argument getCostPriceSourceValue and by
     * getLastByCostPriceSource, so inserting a constant in the middle changes their output.
     */
    DOCUMENT_SPECIFICATION("A", "1", "单据指定", "CostPriceSourceTypeEnum_0"),
    GET_COST_SPECIFICATION("B", "1", "取价规则", "CostPriceSourceTypeEnum_1"),
    GROUP_COST_SPECIFICATION("C", "1", "成组取价", "CostPriceSourceTypeEnum_2"),
    /**
     * This is the only source whose designated flag is 0.
     */
    CALCULATE_COST_SPECIFICATION("D", "0", "核算计算", "CostPriceSourceTypeEnum_3"),
    CALCULATE_IN_SPECIFICATION("E", "1", "入库汇总核算", "CostPriceSourceTypeEnum_4"),
    EXP_BILL_SPECIFICATION("F", "1", "异常成本处理", "CostPriceSourceTypeEnum_5"),
    FEE_SHARE_SPECIFICATION("G", "1", "费用分摊", "CostPriceSourceTypeEnum_6"),
    FEE_TEMP_SPECIFICATION("H", "1", "费用暂估分摊", "CostPriceSourceTypeEnum_7");

    private static final String SEPARATOR = ",";

    private static final String COSTPRICESOURCE_SQL =
            "update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";

    private final String value;
    private final String designated;
    private final String label;
    private final String resKey;

    CostPriceSourceTypeEnum(String value, String designated, String label, String resKey) {
        this.value = value;
        this.designated = designated;
        this.label = label;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * 指定成本标识："1" 指定成本，"0" 计算成本
     */
    public String getDesignated() {
        return designated;
    }

    private String getLabel() {
        return ResManager.loadKDString(label, resKey, "fi-cal-common", new Object[0]);
    }

    /**
     * Matching is case-sensitive, and null or an unknown code gives null.
     */
    public static CostPriceSourceTypeEnum getEnumByValue(String value) {
        for (CostPriceSourceTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 更新成本记录分录成本价格来源的 SQL，参数依次为：来源、指定成本标识、分录 id
     */
    public static String getCostpriceSourceSql() {
        return COSTPRICESOURCE_SQL;
    }

    /**
     * 单个来源值写入字段时的字符串
     */
    public static String getValueStrBySourceValue(String sourceValue) {
        CostPriceSourceTypeEnum type = getEnumByValue(sourceValue);
        // Known codes come back unchanged, while null or unknown codes give an empty string.
        return type == null ? "" : type.value;
    }

    /**
     * 同一次取价得到的来源（逗号分隔，顺序不定）按来源先后排好、去重后的字段值
     */
    public static String getCostPriceSourceValue(String costPriceSources) {
        // Example: "D,B,A,B" is rebuilt in declaration order as "A,B,D", and null or blank input
        // gives an empty string.
        Set<CostPriceSourceTypeEnum> types = parse(costPriceSources);
        List<String> ordered = new ArrayList<>(types.size());
        for (CostPriceSourceTypeEnum type : values()) {
            if (types.contains(type)) {
                ordered.add(type.value);
            }
        }
        return String.join(SEPARATOR, ordered);
    }

    /**
     * 在原有来源后追加一个来源；原来已有的同一来源移到最后
     */
    public static String getCostPriceSourceValue(String oldCostPriceSources, String newSourceValue) {
        // Keeps the old order, not declaration order: old "A,D" with new "A" gives "D,A". An
        // unknown new code leaves only the parsed old sources.
        Set<CostPriceSourceTypeEnum> types = parse(oldCostPriceSources);
        CostPriceSourceTypeEnum newType = getEnumByValue(newSourceValue);
        if (newType != null) {
            types.remove(newType);
            types.add(newType);
        }
        List<String> values = new ArrayList<>(types.size());
        for (CostPriceSourceTypeEnum type : types) {
            values.add(type.value);
        }
        return String.join(SEPARATOR, values);
    }

    /**
     * 来源中最后的一个（按来源先后），没有来源时返回 null
     */
    public static String getLastByCostPriceSource(String costPriceSources) {
        String ordered = getCostPriceSourceValue(costPriceSources);
        if (ordered.isEmpty()) {
            return null;
        }
        // Example: "F,A" orders to "A,F" and gives "F". With a single source "A", lastIndexOf is
        // -1, so the whole string is returned.
        return ordered.substring(ordered.lastIndexOf(SEPARATOR) + 1);
    }

    /**
     * 字段值中各来源的名称，逗号分隔
     */
    public static String getAllNameByCostPriceSources(String costPriceSources) {
        List<String> names = new ArrayList<>(8);
        // Names follow input order after de-duplication, so "D,A" lists the D name before the A
        // name.
        for (CostPriceSourceTypeEnum type : parse(costPriceSources)) {
            names.add(type.getLabel());
        }
        return String.join(SEPARATOR, names);
    }

    /**
     * 异常成本处理（余额来源 DEAL_ABNORMAL_COST）再次审核时，成本价格来源已含异常成本处理的分录保留原来源
     */
    public static boolean isUpdateFromExpCalcute(String type, String costPriceSources) {
        // String.valueOf lets the balance source value be compared as text whatever its type.
        if (!String.valueOf(BalanceSourceEnum.DEAL_ABNORMAL_COST.getValue()).equals(type)) {
            return false;
        }
        return parse(costPriceSources).contains(EXP_BILL_SPECIFICATION);
    }

    private static Set<CostPriceSourceTypeEnum> parse(String costPriceSources) {
        Set<CostPriceSourceTypeEnum> types = new LinkedHashSet<>(8);
        if (costPriceSources == null) {
            return types;
        }
        // LinkedHashSet keeps first occurrences in order, so "B, A,B,X" yields B then A, dropping
        // the repeat and the unknown X.
        for (String part : costPriceSources.split(SEPARATOR)) {
            CostPriceSourceTypeEnum type = getEnumByValue(part.trim());
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }
}
