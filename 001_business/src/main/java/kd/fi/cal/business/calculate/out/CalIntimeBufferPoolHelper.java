/*
 * Filters bill ids against un-audit entries in the cal_bufferpool entity, treating a main entity
 * and its _subentity counterpart as the same bill; mainEntity maps any entity name to its main
 * entity.
 */
package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * 实时核算缓冲池（cal_bufferpool）的查询。
 * 实时核算时，单据的反审核记入缓冲池，由实时核算任务冲回成本并按需删除单据；这些单据不再由调用方直接反审核、删除。
 */
public class CalIntimeBufferPoolHelper {

    /**
     * 去掉缓冲池中有反审核记录的单据。主实体与子实体（成本记录、成本调整单）在缓冲池中视为同一单据。
     *
     * @param entity  单据实体
     * @param billIds 单据id
     * @return 缓冲池中没有反审核记录的单据id
     */
    public static Set<Long> removeBufferPoolRevBill(String entity, Set<Long> billIds) {
        // Null or empty input is returned as the same object, not a new set.
        if (billIds == null || billIds.isEmpty()) {
            return billIds;
        }
        List<String> entities = new ArrayList<>(2);
        entities.add(entity);
        // For example, cal_costrecord_subentity also checks cal_costrecord, cal_costadjustbill
        // also checks cal_costadjust_subentity, and any other X also checks X_subentity.
        if (entity.endsWith("_subentity")) {
            entities.add(mainEntity(entity));
        } else if ("cal_costadjustbill".equals(entity)) {
            entities.add("cal_costadjust_subentity");
        } else {
            entities.add(entity + "_subentity");
        }
        QFilter filter = new QFilter("billid", "in", billIds);
        filter.and("entity", "in", entities);
        filter.and("actionname", "=", ActionEnum.UN_AUDIT.getValue());
        // Works on a copy, so the caller's set is left unchanged.
        Set<Long> result = new HashSet<>(billIds);
        for (DynamicObject row : QueryServiceHelper.query("cal_bufferpool", "billid", filter.toArray())) {
            result.remove(row.getLong("billid"));
        }
        return result;
    }

    /**
     * 缓冲池中单据实体所属的主实体：子实体并入主实体（成本调整单的子实体为 cal_costadjustbill），主实体不变。
     */
    public static String mainEntity(String entity) {
        // cal_costrecord_subentity becomes cal_costrecord; a name without _subentity comes back
        // unchanged.
        return "cal_costadjust_subentity".equals(entity) ? "cal_costadjustbill" : entity.replace("_subentity", "");
    }
}
