/*
 * Finds and cleans up rows in the inventory task-coordination table T_IM_TASKCOLLABORATE, which
 * sits on the "im" database route. One query returns rows created in a time window that are either
 * still valid or have no positive effective time. Another collects expired rows, grouped as
 * request id to bill ids, and deletes rows by request and bill ids in their own transaction.
 * Before expired bills are returned, those with no positive effective time are probed with a
 * network mutex. Bills whose mutex cannot be acquired, or whose inventory bill is already in
 * status "C", are dropped from every request's set.
 */
package kd.fi.cal.business.bizfinint;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.common.helper.VoucherCalMutexHelper;

/**
 * 业财一体化核算协同表管理类
 *
 */
public class BizFinIntCoorTableManager {
    private static final Log logger = LogFactory.getLog(BizFinIntCoorTableManager.class);

    /**
     * Builds one creation-time window, (lastScanInvTableTime, now], and runs it twice. For
     * example, lastScan=1000 and now=2000 keep rows created after 1000 up to 2000, if their
     * FEFFECTIVETIME is at least 2000 or at most 0.
     */
    public DataSet getInvCoorTableDs(Long lastScanInvTableTime, long now) {
        // 查询条件1、有效时间大于等于系统时间；2、有效时间小于等于0
        SqlBuilder sql = new SqlBuilder();
        sql.append("select FID,FREQUESTID,FCREATETIME,FEFFECTIVETIME,FCALDIMENLOCK,FBILLID,FENTITYNUM " +
                " from T_IM_TASKCOLLABORATE ");
        sql.append(" where ");
        sql.append(" FCREATETIME > ? ", new Timestamp(lastScanInvTableTime));
        sql.append(" and FCREATETIME <= ? ", new Timestamp(now));
        // The base builder is copied into each query, so the window conditions stay the same and
        // only the effective-time condition differs; the two result sets are then combined with
        // union.
        SqlBuilder effectSql = new SqlBuilder();
        effectSql.appendSqlBuilder(sql);
        // FEFFECTIVETIME is compared with now as a raw long. Unlike FCREATETIME it is not wrapped
        // in a Timestamp, so it is stored as a number of milliseconds.
        effectSql.append(" and FEFFECTIVETIME >= ? ", now);
        DataSet effectInvCoorDs = DB.queryDataSet(getClass().getName(), getImRoute(), effectSql);

        SqlBuilder zeroEffectSql = new SqlBuilder();
        zeroEffectSql.appendSqlBuilder(sql);
        zeroEffectSql.append(" and FEFFECTIVETIME <= 0 ");
        DataSet zeroEffectInvCoorDs = DB.queryDataSet(getClass().getName(), getImRoute(), zeroEffectSql);

        effectInvCoorDs = effectInvCoorDs.union(zeroEffectInvCoorDs);

        return effectInvCoorDs;
    }

    /**
     * 删除已经被消费的互斥请求id
     * @param reqId 请求id
     * @param reqBillIds 请求ids取得单据ids
     */
    public void doDelInvCoorTable(String reqId, Set<Long> reqBillIds) {
        // An empty id set returns at once, so no delete is built and no transaction is opened.
        if (reqBillIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from T_IM_TASKCOLLABORATE where FREQUESTID = ? and ", reqId);
        sql.appendIn("FBILLID", reqBillIds.toArray());
        // The delete runs inside a new transaction, apart from any transaction the caller holds.
        try (TXHandle txHandle = TX.requiresNew()) {
            DB.execute(getImRoute(), sql);
        }
    }

    /**
     * 查询所有过期的互斥过期单据id,MAP<请求id,List<单据id>>
     * @return Map<String,Set<Long>>
     */
    public Map<String, Set<Long>> getInvTimeoutReqIdBillsMap() {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select FID,FREQUESTID,FCREATETIME,FEFFECTIVETIME,FCALDIMENLOCK,FBILLID,FENTITYNUM " +
                " from T_IM_TASKCOLLABORATE ");
        sql.append(" where ");
        // Expired means an effective time before the current time in milliseconds, so rows with an
        // effective time of 0 or below always match too.
        sql.append(" FEFFECTIVETIME < ? ", TimeServiceHelper.now().getTime());
        DataSet invCoorDs = DB.queryDataSet(getClass().getName(), getImRoute(), sql);
        Map<String, Set<Long>> reqIdBillIdsMap = new HashMap<>(16);
        Map<String, Set<Long>> zeroEffEntityBillIdsMap = new HashMap<>(16);
        // Example: rows (R1, bill 5, eff -1, entity E) and (R1, bill 6, eff 100) give R1 -> {5, 6}
        // and E -> {5}. Only bill 5 goes on to the mutex check.
        for (Row row : invCoorDs) {
            String reqId = row.getString("FREQUESTID");
            Long effectiveTime = row.getLong("FEFFECTIVETIME");
            Set<Long> billIds = reqIdBillIdsMap.computeIfAbsent(reqId, k -> new HashSet<>(16));
            Long billId = row.getLong("FBILLID");
            billIds.add(billId);
            // 有效期小于等于0、需要处理下互斥状态
            if (effectiveTime <= 0) {
                Set<Long> zeroEffEntBillIds = zeroEffEntityBillIdsMap.computeIfAbsent(row.getString("FENTITYNUM"), k -> new HashSet<>(16));
                zeroEffEntBillIds.add(billId);
            }
        }
        invCoorDs.close();

        // The sets inside reqIdBillIdsMap are changed in place, so the returned map has the
        // filtered bills removed.
        removeInvMutex(reqIdBillIdsMap, zeroEffEntityBillIdsMap);

        return reqIdBillIdsMap;
    }

    /**
     * Runs once per entity found in zeroEffEntityBillIdsMap. Failed and audited bill ids collect
     * in muBillIds across all entities, and at the end they are subtracted from every request's
     * bill set.
     */
    private void removeInvMutex(Map<String, Set<Long>> reqIdBillIdsMap, Map<String, Set<Long>> zeroEffEntityBillIdsMap) {
        Set<Long> muBillIds = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> entry : zeroEffEntityBillIdsMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> billIds = entry.getValue();
            // 批量请求互斥的数据实体集合，Map<单据id,Set<数据实体>>
            Map<Long, Set<ExtendedDataEntity>> entityMap = new HashMap<>(16);
            List<Map<String, Object>> releaseParamList = new ArrayList<>(16);
            List<Map<String, Object>> generateRequireList = new ArrayList<>(16);
            // For each bill it builds an acquire parameter, a release parameter and a one-item
            // cost record sub-entity set, all keyed by the bill id and the same entity, group and
            // operation.
            for (Long billId : billIds) {
                Map<String, Object> generateRequireParam = new HashMap<>(16);
                generateRequireParam.put("dataObjId", billId.toString());
                generateRequireParam.put("groupId", "default_netctrl");
                generateRequireParam.put("entityKey", entity);
                generateRequireParam.put("operationKey", "audit");
                generateRequireParam.put("isStrict", true);
                generateRequireParam.put("isOpenIntentLocks", false);
                generateRequireList.add(generateRequireParam);
                // 释放互斥
                Map<String, Object> releaseParam = new HashMap<>();
                releaseParam.put("dataObjId", String.valueOf(billId));
                releaseParam.put("groupId", "default_netctrl");
                releaseParam.put("entityKey", entity);
                releaseParam.put("operationKey", "audit");
                releaseParamList.add(releaseParam);
                // 构造动态对象，必须是子单据集合，因为互斥只认子单据，创建子单据动态集合
                DynamicObject costRecDyc = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
                costRecDyc.set("bizentityobject_id", entity);
                costRecDyc.set("bizbillid", billId);
                ExtendedDataEntity dataEntity = new ExtendedDataEntity(costRecDyc, 0, 0);
                Set<ExtendedDataEntity> entities = new HashSet<>(16);
                entities.add(dataEntity);
                entityMap.put(billId, entities);
            }
            // 批量加网络互斥
            Map<String, Set<Long>> resultMap = VoucherCalMutexHelper
                    .batchRequireVoucherCalMutex(generateRequireList, entityMap);
            // 批量释放网络互斥
            VoucherCalMutexHelper.batchReleaseVoucherCalMutex(releaseParamList);

            // 收集加互斥失败的单据
            if (resultMap != null) {
                // The mutex is acquired and then released straight away, so only the acquire
                // outcome is kept. Ids listed under "error" could not get the mutex and are
                // excluded.
                Set<Long> errorSet = resultMap.get("error");
                if(errorSet != null && errorSet.size() > 0) {
                    for (Long billId : errorSet) {
                        muBillIds.add(billId);
                    }
                }
            }

            // muBillIds also holds ids from entities handled earlier, so those are removed here as
            // well before the audit-status lookup.
            Set<Long> newBillIds = new HashSet<>(billIds);
            newBillIds.removeAll(muBillIds);

            // 获取已审核的单据
            Set<Long> auditBillIds = getAuditInvBillDs(entity, newBillIds);

            // 已审核的库存单据同样排除
            muBillIds.addAll(auditBillIds);
        }

        // A bill excluded under any entity is removed from every request, including requests whose
        // rows had a positive effective time.
        for (Map.Entry<String, Set<Long>> entry : reqIdBillIdsMap.entrySet()) {
            entry.getValue().removeAll(muBillIds);
        }

        logger.info("获取不到网络互斥id：" + muBillIds);
    }

    /**
     * 获取已审核状态的库存单据
     */
    private Set<Long> getAuditInvBillDs(String entity, Set<Long> newBillIds) {
        Set<Long> auditBillIds = new HashSet<>(16);
        // An empty set skips the query and returns an empty set.
        if (newBillIds.isEmpty()) {
            return auditBillIds;
        }
        QFilter billIdsFilter = new QFilter("id", "in", newBillIds);
        // Only bills among the given ids with billstatus "C" are returned.
        billIdsFilter.and("billstatus", "=", "C");
        DataSet billDs = QueryServiceHelper.queryDataSet(getClass().getName(), entity, "id", billIdsFilter.toArray(),
                null);
        for (Row row : billDs) {
            auditBillIds.add(row.getLong("id"));
        }
        billDs.close();
        logger.info("获取到网络互斥但库存单据为审核状态单据：" + auditBillIds);

        return auditBillIds;
    }

    /**
     * Every call builds a new route to the "im" database.
     */
    private DBRoute getImRoute() {
        return new DBRoute("im");
    }

}
