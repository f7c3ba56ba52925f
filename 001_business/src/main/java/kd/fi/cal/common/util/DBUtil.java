/*
 * Builds SQL fragments from Java values. The single helper turns a set into an in-list literal.
 */
package kd.fi.cal.common.util;

import java.util.Set;
import java.util.StringJoiner;

/**
 * 拼接 SQL 用的工具
 */
public class DBUtil {

    private DBUtil() {
    }

    /**
     * 把集合拼成 SQL 的 in 列表，如 (1,2,3)；数字原样，其他值加单引号；空集合得到 (null)
     */
    public static String getInStringFromSet2(Set values) {
        StringJoiner in = new StringJoiner(",", "(", ")");
        if (values == null || values.isEmpty()) {
            in.add("null");
            return in.toString();
        }
        // Order follows the set's iteration order. Numbers use toString, so a BigDecimal may
        // appear in exponent form such as 1E+3. Other values are quoted with their single quotes
        // doubled, so {1, "O'N"} gives (1,'O''N').
        for (Object value : values) {
            if (value == null) {
                in.add("null");
            } else if (value instanceof Number) {
                in.add(value.toString());
            } else {
                in.add("'" + value.toString().replace("'", "''") + "'");
            }
        }
        return in.toString();
    }
}
