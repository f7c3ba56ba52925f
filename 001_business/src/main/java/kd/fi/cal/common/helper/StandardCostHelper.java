/*
 * Splits a comma-separated dimension setting into an ordered set of field names.
 */
package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 标准成本相关的公共处理。
 */
public class StandardCostHelper {

    /**
     * 核算维度字段集合：核算维度设置是逗号分隔的字段名，去掉空白和空项，保持原顺序
     */
    public static Set<String> getCalDimensionSet(String calDimensionStr) {
        Set<String> calDimensions = new LinkedHashSet<>(16);
        if (calDimensionStr == null) {
            return calDimensions;
        }
        // For example, " a, b,,a " gives [a, b]: items are trimmed, empty items are skipped, and
        // the repeated a is kept only once, in its first position.
        for (String calDimension : calDimensionStr.split(",")) {
            String field = calDimension.trim();
            if (!field.isEmpty()) {
                calDimensions.add(field);
            }
        }
        return calDimensions;
    }
}
