/*
 * For each cost record, loads once per cost account the enabled, audited calculation ranges and
 * the account's divide-basis fields, then gives every entry the first range that matches. Ranges
 * with rows are tried first, in number order; a range without rows matches any entry and so serves
 * as the fallback. A row matches when each divide-basis field it defines and fills equals the
 * entry's value, or the header's value if the entry lacks that field. Matched entries are updated
 * in place with the range id, valuation method and calculation dimension, and unmatched entries
 * keep what they had.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 给新建成本记录的分录定核算范围（calrange）、计价方法（accounttype）和核算维度（caldimension）。
 * 核算范围（cal_bd_calrange）属于成本账簿，分录行写明成本账簿划分依据字段的取值（空值表示不限）；
 * 成本记录分录与某个核算范围的任一分录行的划分依据值都相同时属于该范围，都不符合时属于没有分录行的核算范围。
 * 计价方法和核算维度取自核算范围。找不到核算范围的分录 calrange 保持为 0。
 */
public class AccountTypeHelperNew {

    /**
     * Kept as given, and results are written into these same objects.
     */
    private final DynamicObject[] costRecords;

    /** 成本账簿 -> 启用的核算范围（有分录行的在前，按编码排序） */
    private final Map<Long, List<DynamicObject>> calRangeMap = new HashMap<>(4);
    /** 成本账簿 -> 划分依据字段 */
    private final Map<Long, String[]> divideBasisMap = new HashMap<>(4);

    public AccountTypeHelperNew(DynamicObject[] costRecords) {
        this.costRecords = costRecords;
    }

    public void handleCalRangeAccountType() {
        for (DynamicObject costRecord : costRecords) {
            Long costAccountId = (Long) costRecord.get("costaccount_id");
            // Both maps cache per cost account, so each account is loaded only once per helper
            // instance.
            List<DynamicObject> calRanges = calRangeMap.computeIfAbsent(costAccountId, this::loadCalRanges);
            String[] divideBasis = divideBasisMap.computeIfAbsent(costAccountId, this::loadDivideBasis);
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                DynamicObject calRange = matchCalRange(calRanges, divideBasis, costRecord, entry);
                // When no range matches, the entry is left unchanged.
                if (calRange == null) {
                    continue;
                }
                entry.set("calrange", calRange.getPkValue());
                entry.set("accounttype", calRange.getString("accounttype"));
                entry.set("caldimension", getValue(calRange, "caldimension"));
            }
        }
    }

    private DynamicObject matchCalRange(List<DynamicObject> calRanges, String[] divideBasis, DynamicObject costRecord,
            DynamicObject entry) {
        for (DynamicObject calRange : calRanges) {
            DynamicObjectCollection rangeRows = calRange.getDynamicObjectCollection("entry");
            // The sort means this is reached only after all ranges with rows; among several such
            // ranges the lowest number wins.
            if (rangeRows.isEmpty()) {
                return calRange;
            }
            // Rows are alternatives: one matching row suffices, while within a row every filled
            // field must match.
            for (DynamicObject rangeRow : rangeRows) {
                if (isMatch(rangeRow, divideBasis, costRecord, entry)) {
                    return calRange;
                }
            }
        }
        return null;
    }

    private boolean isMatch(DynamicObject rangeRow, String[] divideBasis, DynamicObject costRecord, DynamicObject entry) {
        for (String field : divideBasis) {
            if (!rangeRow.getDataEntityType().getProperties().containsKey(field)) {
                continue;
            }
            Object rangeValue = getValue(rangeRow, field);
            // Null, blank or "0" means no limit on that field, so a row with no filled fields
            // matches every entry.
            if (isEmpty(rangeValue)) {
                continue;
            }
            Object recordValue = entry.getDataEntityType().getProperties().containsKey(field) ? getValue(entry, field)
                    : getValue(costRecord, field);
            // Values are compared as strings, so Long 12 and "12" are equal, and a missing record
            // value fails any filled range value.
            if (recordValue == null || !rangeValue.toString().equals(recordValue.toString())) {
                return false;
            }
        }
        return true;
    }

    private List<DynamicObject> loadCalRanges(Long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        List<DynamicObject> calRanges = new ArrayList<>(
                BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray()).values());
        // 有分录行的核算范围先匹配，没有分录行的作为其余数据的范围
        Collections.sort(calRanges, (a, b) -> {
            boolean aEmpty = a.getDynamicObjectCollection("entry").isEmpty();
            boolean bEmpty = b.getDynamicObjectCollection("entry").isEmpty();
            if (aEmpty != bEmpty) {
                return aEmpty ? 1 : -1;
            }
            // Numbers compare as plain strings, so "10" sorts before "9".
            return a.getString("number").compareTo(b.getString("number"));
        });
        return calRanges;
    }

    private String[] loadDivideBasis(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "dividebasis.dividebasis as dividebasis", new QFilter("id", "=", costAccountId).toArray());
        String divideBasis = costAccount == null ? null : costAccount.getString("dividebasis");
        // An empty field list makes every row match, so the first range in sorted order is taken.
        if (divideBasis == null || divideBasis.trim().isEmpty()) {
            return new String[0];
        }
        return divideBasis.trim().split(",");
    }

    private static Object getValue(DynamicObject obj, String field) {
        Object value = obj.get(field);
        // References reduce to their primary key so that they compare with plain ids.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value.toString().trim()) || "0".equals(value.toString());
    }
}
