/*
 * Splits a comma-separated multi-select value into items that are trimmed, non-empty and not
 * repeated, in the order they first appear. It can also join those items back into one string.
 */
package kd.fi.cal.business.fallprice;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 跌价计提设置的辅助方法
 */
public class FallPriceHelper {

    /**
     * 多选下拉列表的值（形如 ",lot,owner,"）去掉首尾和重复的逗号，得到 "lot,owner"；空值为空串
     */
    public static String getDropdownListStr(String value) {
        return String.join(",", getDropdownList(value));
    }

    /**
     * 多选下拉列表的各个选项（可修改的新集合，保持选择顺序）
     */
    public static Set<String> getDropdownList(String value) {
        Set<String> items = new LinkedHashSet<>(16);
        if (value == null) {
            return items;
        }
        // For example, " ,lot,,owner,lot " gives lot and owner. Blank pieces are skipped, and the
        // set drops the second "lot " after trimming.
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
