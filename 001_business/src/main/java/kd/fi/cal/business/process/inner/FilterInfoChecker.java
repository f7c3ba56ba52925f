/*
 * Checks business bills against one rule's saved filter. loadSyncBillsByID must run first: it
 * fills the bill number map and removes ids that are no longer in the database from the caller's
 * set. Then, for each rule, the selector and filter are set and doCheckErrorInfo returns the bills
 * that fail.
 */
package kd.fi.cal.business.process.inner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 按核算单生成规则的过滤条件检查业务单据。
 * 先按id加载业务单据（已不存在的单据从传入的id集合中移除），再逐条规则找出不满足过滤条件的单据。
 */
public class FilterInfoChecker {

    private final String entityName;

    /** 调用方的业务单据id集合，加载时移除已不存在的单据 */
    private final Set<Long> idSet;

    /**
     * Maps bill id to bill number, or to the id as text when the entity has no billno field. It is
     * used only for messages.
     */
    private final Map<Long, String> billNoMap = new HashMap<>(16);

    private String bizSelector;

    private String filterStr;

    public FilterInfoChecker(String entityName, Set<Long> idSet) {
        this.entityName = entityName;
        this.idSet = idSet;
    }

    /**
     * 加载业务单据的编号，库中已不存在的单据从id集合中移除
     */
    public void loadSyncBillsByID() {
        billNoMap.clear();
        if (idSet.isEmpty()) {
            return;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        boolean hasBillNo = entityType.findProperty("billno") != null;
        for (DynamicObject row : QueryServiceHelper.query(entityName, hasBillNo ? "id,billno" : "id",
                new QFilter("id", "in", idSet).toArray())) {
            billNoMap.put(row.getLong("id"), hasBillNo ? row.getString("billno") : String.valueOf(row.getLong("id")));
        }
        // This changes the set passed to the constructor, so the caller also sees deleted bills
        // removed.
        idSet.retainAll(billNoMap.keySet());
    }

    /**
     * 查询业务单据时的字段
     */
    public void setBizSelector(String bizSelector) {
        this.bizSelector = bizSelector;
    }

    /**
     * 规则的过滤条件（FilterCondition 的 JSON），为空表示不过滤
     */
    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    /**
     * @return 不满足当前过滤条件的业务单据id -> 提示
     */
    public Map<Long, String> doCheckErrorInfo() {
        Map<Long, String> errorInfo = new HashMap<>(16);
        // An empty filter means every bill passes, so an empty map is returned.
        if (StringUtils.isEmpty(filterStr) || idSet.isEmpty()) {
            return errorInfo;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), filterCondition);
        filterBuilder.buildFilter();
        // The rule's filter is combined with the id restriction, so only this batch is queried.
        QFilter filter = new QFilter("id", "in", idSet).and(filterBuilder.getQFilter());

        String selector = StringUtils.isEmpty(bizSelector) ? "id" : bizSelector;
        // Spaces are removed and the list is wrapped in commas so that id is matched as a whole
        // name. Example: "material, qty" becomes "id,material, qty"; " id ,qty" is left alone; a
        // field named bizid does not count as id.
        if (!("," + selector.replace(" ", "") + ",").contains(",id,")) {
            selector = "id," + selector;
        }
        Set<Long> passIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entityName, selector, filter.toArray())) {
            passIds.add(row.getLong("id"));
        }
        String format = ResManager.loadKDString("业务单据【%1$s】不满足核算单生成规则的过滤条件。", "FilterInfoChecker_0",
                "fi-cal-business", new Object[0]);
        // Any id that did not come back from the filtered query is reported, using the bill number
        // from the earlier load.
        for (Long id : idSet) {
            if (!passIds.contains(id)) {
                errorInfo.put(id, String.format(format, billNoMap.get(id)));
            }
        }
        return errorInfo;
    }
}
