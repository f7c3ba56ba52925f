/*
 * Rebuilds the processing order of cost domains from the links recorded in cost-domain-group rows.
 * The rows become directed source-to-target edges in GraphNodeManager graphs, and each graph's
 * groupSort output is written as cal_sortresult records. The new sort list id is then stamped onto
 * every T_CAL_COSTDOMAINGROUP row whose source or target key it covers. sort(Set) works in id
 * partitions and widens each partition to the groups already sharing an affected sort list. sort()
 * first deletes every result and then re-sorts the whole table. sortByAsync only queues the ids.
 * One RedisBatchLock per run guards the dimensions being rebuilt.
 */
package kd.fi.cal.business.calculate.billgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.autosort.graphmodel.GraphNodeManager;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.lock.RedisBatchLock;
import kd.fi.cal.common.util.CommonUtils;

/**
 * CostDomainGroup自动排序服务
 * 算法说明： 
 * 1.从CostDomainGroup(G1)生成图结构。
 * 2.根据图结构分组排序，同一组的成本域划分到同一SortResult内排序。
 * 3.将排序结果保存到SortResult,并更新相应的CostDomainGroup的值。
 */
public class AutoSortServic {
    private static final Log logger = LogFactory.getLog(AutoSortServic.class);

    private static final String ALGOX_KEY = "kd.fi.cal.business.calculate.billgroup.AutoSortServic";

    /**
     * Bound with (sort list id, dimension key) pairs by updateDmKey; run together with the
     * target-key statement, so a dimension key is stamped on group rows where it appears on either
     * side.
     */
    private static final String UPDATE_SQL_BY_SRCKEY = "UPDATE T_CAL_COSTDOMAINGROUP SET FSORTID = ? WHERE FSDIMENSIONKEY = ?";

    private static final String UPDATE_SQL_BY_TARKEY = "UPDATE T_CAL_COSTDOMAINGROUP SET FSORTID = ? WHERE FTDIMENSIONKEY = ?";

    /**
     * 成本域中固定查询的字段
     */
    private static final String[] CONSTANT_DMS = { "id", "dimensionkey", "costaccount", "calrange", "dividebasis",
            "caldimension", "dividebasisval", "caldimensionval", "period", "material", "accounttype" };

    // 批量保存的大小设置
    private int BATCH_SIZE = 5000;

    /**
     * Used as groupseq, together with groupno -1, for every header of a sort list that has only
     * one distinct head key.
     */
    private static final long DEFUALT_GROUP_SEQ = 99999999L;

    // 排序redis锁的超时时间
    private int expire_time = 30;

    /**
     * Number of group ids handled per lock and per sort pass in sort(Set); the constructor
     * replaces this default with a configured value.
     */
    private int autosort_batchsize = 300;

    /**
     * 排序redis锁的key
     */
    private static final String REDIS_KEY = "cal_auto_sort";

    /**
     * The only lock key a full sort sets, in place of the per-dimension keys used by partial
     * sorts.
     */
    private static final String ALL_DMKEY = "all_dm_key";

    /**
     * Region and queue name used by pushSortRequest to create its publisher.
     */
    public static final String FI_REGION = "fi";

    // 队列服务名称
    public static final String SORT_QUEUE = "fi.cal.sortService";

    /**
     * Supplies one groupno per sort list in saveSort2DB.
     */
    private IDGenerator idGenerator = new IDGenerator("t_cal_sortresult");

    /**
     * Configured field names; they are appended to the cost domain query and copied onto every
     * sort entry.
     */
    private String[] divideBasis = CommonSettingHelper.getDivideBasis();

    private String[] calDimension = CommonSettingHelper.getCalDimension();

    public AutoSortServic() {
        // The field defaults are overwritten here, and getBatchSize queries the parameter table
        // once for this instance.
        BATCH_SIZE = getBatchSize();
        this.expire_time = CalDbParamServiceHelper.getInteger(CalDbParamConstant.AUTOSORT_REDIS_EXPIRE_TIME);
        this.autosort_batchsize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.AUTOSORT_BATCHSIZE);
    }

    /**
     * 异步排序重算维度排序
     * 
     * @param costDomainGroupIds
     */
    public void sortByAsync(Set<Long> costDomainGroupIds) {
        // Only publishes the ids; no sorting happens in this call.
        pushSortRequest(costDomainGroupIds);
    }

    /**
     * 重算维度排序
     * 
     * @param costDomainGroupIds
     *            存量区成本域Id
     */
    public void sort(Set<Long> costDomainGroupIds) {
        // 重新计算排序
        logger.info("AutoSortServic_sort_costDomainGroupIds.size:" + costDomainGroupIds.size());

        // 分批排序
        Lists.partition(new ArrayList<>(costDomainGroupIds), autosort_batchsize).forEach(list -> {
            // Each partition gets its own lock, released when the try block closes. With a batch
            // size of 300, 700 ids run as 300, 300 and 100. A KDBizException in one partition is
            // rethrown and stops the later ones, while results already saved by earlier partitions
            // stay in place.
            try (RedisBatchLock batchLock =
                    new RedisBatchLock(REDIS_KEY, expire_time, REDIS_KEY)) {
                // 获取受影响的排序 分组号
                Set<Long> affectSortListIds = getAffectSortListIds(new HashSet<>(list));
                // Re-reads every group row in an already affected sort list, so existing chains
                // are rebuilt together with the changed rows.
                DataSet reSortCostDms = getReSortCostDms(affectSortListIds);
                // 重算的包括存量的
                reSortCostDms = reSortCostDms.union(getCurrSortCostDms(new HashSet<>(list)));
                // With false, doSortDetail locks and clears old results one graph at a time
                // instead of globally.
                doSort(reSortCostDms, Boolean.FALSE, batchLock);
            } catch (KDBizException kde) {
                logger.error("AutoSortServic.sort(java.util.Set<java.lang.Long>)", kde);
                throw kde;
            }
        });

    }

    /**
     * 重算维度排序
     */
    public void sort() {
        try (RedisBatchLock batchLock =
                new RedisBatchLock(REDIS_KEY, expire_time, REDIS_KEY)) {
            // 获取现在存量成本域数据
            DataSet reSortCostDms = getCurrSortCostDms(null);
            // A null id set reads the whole table, and true makes doSort take the global lock and
            // delete all results first.
            doSort(reSortCostDms, Boolean.TRUE, batchLock);
        } catch (KDBizException kde) {
            logger.error("AutoSortServic sort()", kde);
            throw kde;
        }
    }

    // ************************************** - 复杂排序 - **************************************

    /**
     * 获取所有受影响的未重算的排序id
     * 
     * @return
     */
    private Set<Long> getAffectSortListIds(Set<Long> costDomainGroupIds) {
        logger.info("getAffectSortListIds-begin");
        Long starTime = System.currentTimeMillis();
        Set<Long> affectSortListIds = new HashSet<>(16);
        // With no ids, the empty set makes getReSortCostDms filter on an empty sort list.
        if (costDomainGroupIds == null || costDomainGroupIds.isEmpty()) {
            return affectSortListIds;
        }
        // 1. 根据重新排序的成本域获取成本域的分组上各的成本域
        QFilter filter = new QFilter("id", "in", costDomainGroupIds);
        DataSet costDmData = QueryServiceHelper.queryDataSet(
                "kd.fi.cal.business.calculate.billgroup.AutoSortServic.getAffectSortListIds", "cal_costdomaingroup",
                "id,sdimension,tdimension", filter.toArray(), null);

        Set<Long> dmKeys = new HashSet<>(16);
        // The seed value keeps the IN list below non-empty even when no group row is found.
        dmKeys.add(1L);
        for (Row costDmInfo : costDmData) {
            // 选择成本域
            dmKeys.add(costDmInfo.getLong("sdimension"));
            // 目标成本域
            dmKeys.add(costDmInfo.getLong("tdimension"));
        }

        QFilter tarFilter = new QFilter("entryentity.dimension", "in", dmKeys);
        // 获取所有受影响的分组
        DataSet tarSortData = QueryServiceHelper.queryDataSet(
                "kd.fi.cal.business.calculate.billgroup.AutoSortServic.getAffectSortListIds", "cal_sortresult",
                "sortlistid", tarFilter.toArray(), null);
        // Collects the sort list of every result with an entry for any source or target dimension
        // of the given groups.
        for (Row tarSortInfo : tarSortData) {
            affectSortListIds.add(tarSortInfo.getLong("sortlistid"));
        }
        logger.info("getAffectSortListIds-end");
        Long endTime = System.currentTimeMillis();
        // Integer division, so runs shorter than one second log 0s; the other timing lines behave
        // the same.
        logger.info("getAffectSortListIds-time:" + (endTime - starTime) / 1000 + "s");
        return affectSortListIds;
    }

    /**
     * 读取重新排序成本域分组
     * 
     * @param affectSortListIds
     * @return
     */
    private DataSet getReSortCostDms(Set<Long> affectSortListIds) {
        Long starTime = System.currentTimeMillis();
        logger.info("getReSortCostDms-begin");
        // Matches group rows by their sort field against the collected sort list ids.
        QFilter filter = new QFilter("sort", "in", affectSortListIds);
        DataSet tarSortData = QueryServiceHelper.queryDataSet(
                "kd.fi.cal.business.calculate.billgroup.AutoSortServic.getReSortCostDms", "cal_costdomaingroup",
                "id,sdimension, tdimension,sdimensionkey, tdimensionkey,count,smaterial,tmaterial,issamematerial",
                filter.toArray(), null);
        logger.info("getReSortCostDms-end");
        Long endTime = System.currentTimeMillis();
        logger.info("getReSortCostDms-time:" + (endTime - starTime) / 1000 + "s");
        return tarSortData;
    }

    /**
     * 获取存量成本域分组，未传入id时获取全部
     * 
     * @param costDomainGroupIds
     * @return
     */
    private DataSet getCurrSortCostDms(Set<Long> costDomainGroupIds) {
        logger.info("getCurrSortCostDms-begin");
        Long starTime = System.currentTimeMillis();
        QFilter filter = null;
        // A null or empty id set leaves the filter null, so the query returns every
        // cost-domain-group row.
        if (costDomainGroupIds != null && !costDomainGroupIds.isEmpty()) {
            filter = new QFilter("id", "in", costDomainGroupIds);
        }
        DataSet tarSortData = QueryServiceHelper.queryDataSet(
                "kd.fi.cal.business.calculate.billgroup.AutoSortServic.getReSortCostDms", "cal_costdomaingroup",
                "id,sdimension, tdimension,sdimensionkey,tdimensionkey,count,smaterial,tmaterial,issamematerial",
                filter == null ? null : filter.toArray(), null);
        logger.info("getCurrSortCostDms-end");
        Long endTime = System.currentTimeMillis();
        logger.info("getCurrSortCostDms-time:" + (endTime - starTime) / 1000 + "s");
        return tarSortData;
    }

    /**
     * 进行重算排序
     * 
     * @param reSortCostDms
     */
    private void doSort(DataSet reSortCostDms, Boolean isAllSort, RedisBatchLock batchLock) {
        logger.info("doSort-begin");
        Long starTime = System.currentTimeMillis();

        // Works on a copy, so reSortCostDms stays available for the two filters below.
        DataSet sameMatDataCopy = reSortCostDms.copy().filter("issamematerial = false");

        Set<Long> diffMatIds = new HashSet<>(16);
        // Seeding keeps the IN and NOT IN lists non-empty, so material id 1 is always treated as
        // cross-material.
        diffMatIds.add(1L);

        // Every material that appears on a row with issamematerial false is flagged, on either
        // side.
        for (Row row : sameMatDataCopy) {
            diffMatIds.add(row.getLong("smaterial"));
            diffMatIds.add(row.getLong("tmaterial"));
        }

        // Keeps rows where neither material is flagged, ordered by smaterial so doSortByBatch can
        // cut batches at material boundaries. Example: for rows A→A, B→C and C→C, the flagged set
        // is {1, B, C}. A→A lands here, while C→C goes to the other set because C appears on a
        // cross row.
        QFilter sameMatFilter = new QFilter("smaterial", "not in", diffMatIds);
        sameMatFilter.and("tmaterial", "not in", diffMatIds);
        DataSet sameMatData =
                reSortCostDms.copy().filter(sameMatFilter.toString()).orderBy(new String[] { "smaterial" });

        // The exact complement of the filter above: any row that touches a flagged material. Each
        // row goes to exactly one of the two sets.
        QFilter differentMatFilter = new QFilter("smaterial", "in", diffMatIds);
        differentMatFilter.or("tmaterial", "in", diffMatIds);
        DataSet differentMatData =
                reSortCostDms.filter(differentMatFilter.toString()).orderBy(new String[] { "smaterial" });

        // A full sort takes one lock on a shared key instead of per-dimension keys; it is taken
        // before the delete below, and doSortDetail skips its own lock when isAllSort is true.
        if (isAllSort) {
            // 全部排序需要锁住全部维度
            Set<String> allSortDMKey = new HashSet<>(1);
            allSortDMKey.add(ALL_DMKEY);
            // 检测当前是否有人进行排序
            batchLock.setLockKeys(allSortDMKey);
            // Throws runingSort when the global key cannot be taken, before anything is deleted.
            batchLock.lock();

            Map<?, ?> lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
            if (!lockFailIdMsgMap.isEmpty()) {
                String erroMsg =
                        ResManager.loadKDString("正在执行排序维度，同当前排序维度冲突，请稍后。", "AutoSortServic_1",
                                "fi-cal-business", new Object[0]);
                ErrorCode errorCode = new ErrorCode("runingSort", erroMsg);
                throw new KDBizException(errorCode);
            }
            // A full sort deletes every sort result in its own transaction, which commits before
            // the sorting below; if sorting then fails, the results stay deleted.
            try (TXHandle tx = TX.requiresNew()) {
                // 删除所有排序结果
                DeleteServiceHelper.delete("cal_sortresult", null);
            }
        }
        // Material-local rows are sorted in batches first; all cross-material rows then go into
        // one graph, because their chains can span materials.
        doSortByBatch(sameMatData, isAllSort, batchLock);
        doSortByNoBatch(differentMatData, isAllSort, batchLock);
        logger.info("doSort-end");
        Long endTime = System.currentTimeMillis();
        logger.info("doSort-time:" + (endTime - starTime) / 1000 + "s");
    }

    /**
     * 按物料分批排序
     * 
     * @param reSortCostDms
     */
    private void doSortByBatch(DataSet reSortCostDms, Boolean isAllSort, RedisBatchLock batchLock) {
        logger.info("doSortByBatch-begin");

        Long starTime = System.currentTimeMillis();
        Set<String> sortDimensionKeys = new HashSet<>(16);
        Set<Long> sortDimensionIds = new HashSet<>(16);
        // The graph being built for the current batch of materials; it is replaced after each
        // flush.
        GraphNodeManager<String> outManager = new GraphNodeManager<>();
        // sortSize counts distinct smaterial values in the current graph. lastMatId starts at 0,
        // so the first row always opens a count.
        int sortSize = 0;
        Long lastMatId = 0L;

        // 每次处理物料的数量
        int sorMatSize = getBatchSize();
        // Each call re-reads the parameter, so this matches BATCH_SIZE unless the stored value
        // changed in between.
        for (Row costDmInfo : reSortCostDms) {
            // A new material raises the count. Once the count exceeds the limit, the graph built
            // so far is flushed before this row is added, and the row starts a new graph counted
            // as 1. Example with a limit of 2 and materials A, A, B, C: reaching C gives 3, so A
            // and B are sorted together and C starts the next graph.
            if (lastMatId.compareTo(costDmInfo.getLong("smaterial")) != 0) {
                sortSize++;
                lastMatId = costDmInfo.getLong("smaterial");
                if (sortSize > sorMatSize) {
                    doSortDetail(outManager, sortDimensionIds, sortDimensionKeys, isAllSort, batchLock);
                    // The id and key sets are not recreated here because doSortDetail clears them
                    // after each flush.
                    outManager = new GraphNodeManager<>();
                    sortSize = 1;
                }
            }
            // Rows with a zero count add no edge, but their dimensions are still locked and their
            // old results deleted.
            if (costDmInfo.getLong("count") > 0) {
                outManager.addVector(costDmInfo.getString("sdimension"), costDmInfo.getString("tdimension"));
            }
            sortDimensionKeys.add(costDmInfo.getString("sdimensionkey"));
            sortDimensionKeys.add(costDmInfo.getString("tdimensionkey"));

            sortDimensionIds.add(costDmInfo.getLong("sdimension"));
            sortDimensionIds.add(costDmInfo.getLong("tdimension"));
        }
        // sortSize is above zero only when at least one row was read, and this call flushes the
        // last graph.
        if (sortSize > 0) {
            doSortDetail(outManager, sortDimensionIds, sortDimensionKeys, isAllSort, batchLock);
        }

        // 重算排序结束
        logger.info("doSortByBatch-end");
        Long endTime = System.currentTimeMillis();
        logger.info("doSortByBatch-time:" + (endTime - starTime) / 1000 + "s");
    }

    /**
     * 不分批排序
     * 
     * @param reSortCostDms
     */
    private void doSortByNoBatch(DataSet reSortCostDms, Boolean isAllSort, RedisBatchLock batchLock) {
        Set<String> sortDimensionKeys = new HashSet<>(16);
        Set<Long> sortDimensionIds = new HashSet<>(16);
        GraphNodeManager<String> outManager = new GraphNodeManager<>();
        for (Row costDmInfo : reSortCostDms) {
            String sdimension = costDmInfo.getString("sdimension");
            String tdimension = costDmInfo.getString("tdimension");
            // Unlike the batched path, a self-referencing row adds no edge here.
            if (costDmInfo.getLong("count") > 0 && !sdimension.equals(tdimension)) {
                outManager.addVector(sdimension, tdimension);
            }
            sortDimensionKeys.add(costDmInfo.getString("sdimensionkey"));
            sortDimensionKeys.add(costDmInfo.getString("tdimensionkey"));

            sortDimensionIds.add(costDmInfo.getLong("sdimension"));
            sortDimensionIds.add(costDmInfo.getLong("tdimension"));
        }
        // Runs even when there were no rows; doSortDetail then returns at once because the id set
        // is empty.
        doSortDetail(outManager, sortDimensionIds, sortDimensionKeys, isAllSort, batchLock);
    }

    /**
     * 处理具体排序业务
     * 
     * @param outManager
     * @param sortDimensionIds
     * @param sortDimensionKeys
     * @param batchLock
     *            redis锁
     */
    private void doSortDetail(GraphNodeManager<String> outManager, Set<Long> sortDimensionIds,
            Set<String> sortDimensionKeys, Boolean isAllSort, RedisBatchLock batchLock) {
        // Empty input takes no lock and deletes nothing.
        if (sortDimensionIds == null || sortDimensionIds.isEmpty()) {
            return;
        }
        logger.info("doSortDetail-begin");
        Long starTime = System.currentTimeMillis();
        // 此维度非全排序才需要、检测当前是否有人进行排序
        if (!isAllSort) {
            // Each call replaces the keys on the shared lock with this graph's dimension keys; any
            // key that cannot be taken aborts with runingSort.
            batchLock.setLockKeys(sortDimensionKeys);
            batchLock.lock();
            Map<?, ?> lockFailIdMsgMap = batchLock.getLockFailIdMsgMap();
            if (!lockFailIdMsgMap.isEmpty()) {
                String erroMsg =
                        ResManager.loadKDString("正在执行排序维度，同当前排序维度冲突，请稍后。", "AutoSortServic_1",
                                "fi-cal-business", new Object[0]);
                ErrorCode errorCode = new ErrorCode("runingSort", erroMsg);
                throw new KDBizException(errorCode);
            }
        }

        if (!isAllSort) {
            // 重新排序删除原来的排序
            try (TXHandle tx = TX.requiresNew()) {
                // Old results of these dimensions are deleted and committed in their own
                // transaction before the new ones are saved.
                deleteSortResult(sortDimensionIds, "entryentity.dimension");
            }
        }

        // 重算排序
        Map<Integer, List<String>> sortResultMap = outManager.groupSort();

        // 保存排序信息
        Map<String, Long> dmKeyAndSortListId = saveSort2DB(sortResultMap);

        // 更新维度的排序信息
        updateDmKey(dmKeyAndSortListId);

        // Both sets belong to the caller and are reused for the next batch.
        sortDimensionIds.clear();
        sortDimensionKeys.clear();
        // 重算排序结束
        logger.info("doSortDetail-end");
        Long endTime = System.currentTimeMillis();
        logger.info("doSortDetail-time:" + (endTime - starTime) / 1000 + "s");

    }

    /**
     * 保存排序信息
     * 
     * @param sortResultMap
     * @return
     */
    private Map<String, Long> saveSort2DB(Map<Integer, List<String>> sortResultMap) {
        // 返回维度key和SortListId的对应关系
        Map<String, Long> dmKeyAndSortListId = new HashMap<>(16);
        if (sortResultMap == null || sortResultMap.isEmpty()) {
            return dmKeyAndSortListId;
        }
        // Gathers every id first, so cost domain details are fetched in one query.
        Set<Long> sortKeys = new HashSet<>(16);
        for (Map.Entry<Integer, List<String>> sortList : sortResultMap.entrySet()) {
            for (String sortKey : sortList.getValue()) {
                sortKeys.add(Long.valueOf(sortKey));
            }
        }
        Map<String, Map<String, Object>> costDmInfoMap = getCostDmInfoMap(sortKeys);
        // 获取排序主键值
        long[] sortListIds = DBServiceHelper.genLongIds("cal_sortresult", sortResultMap.size());
        int index = 0;
        Set<DynamicObject> saveSorts = new HashSet<DynamicObject>(16);
        for (Map.Entry<Integer, List<String>> sortList : sortResultMap.entrySet()) {
            List<DynamicObject> sortInfoList = new ArrayList<DynamicObject>(4);
            String lastHeadKey = null;
            DynamicObject lastSortInfo = null;
            // groupno is shared by every header of this sort list, and groupseq numbers those
            // headers from 1.
            Long groupno = idGenerator.getId();
            int groupseq = 1;
            Long sortId = sortListIds[index++];
            Map<Long, Set<String>> sortIdToKeys = new HashMap<>(16);
            // Consecutive domains with the same head key share one header, and a change of key
            // starts a new header. Example: keys X, X, Y, X give three headers, X with two
            // entries, then Y, then X, with groupseq 1, 2 and 3.
            for (String sortKey : sortList.getValue()) {
                Map<String, Object> currCostDmInfo = costDmInfoMap.get(sortKey);
                String headKey = getSortInfoKey(currCostDmInfo);
                if (lastHeadKey == null || !lastHeadKey.equals(headKey)) {
                    DynamicObject sortInfo = BusinessDataServiceHelper.newDynamicObject("cal_sortresult");
                    sortInfoList.add(sortInfo);
                    lastSortInfo = sortInfo;
                    lastHeadKey = headKey;
                    // 增加头
                    sortInfo.set("groupno", groupno);
                    sortInfo.set("groupseq", groupseq++);
                    sortInfo.set("headcalorg_id", currCostDmInfo.get("calorg"));
                    sortInfo.set("costaccount_id", currCostDmInfo.get("costaccount"));
                    sortInfo.set("calrange_id", currCostDmInfo.get("calrange"));
                    sortInfo.set("material_id", currCostDmInfo.get("material"));
                    sortInfo.set("period_id", currCostDmInfo.get("period"));
                    sortInfo.set("accounttype", currCostDmInfo.get("accounttype"));
                    // 增加主键
                    sortInfo.set("sortlistid", sortId);
                    // 默认不循环
                    sortInfo.set("isloop", '0');
                    addSortEntry(sortInfo, currCostDmInfo, dmKeyAndSortListId);
                } else {
                    // 增加明细行
                    addSortEntry(lastSortInfo, currCostDmInfo, dmKeyAndSortListId);
                }
                // The map is recreated for each sort list and only ever holds sortId, so it ends
                // up holding this list's distinct head keys.
                if (sortIdToKeys.containsKey(sortId)) {
                    sortIdToKeys.get(sortId).add(headKey);
                } else {
                    Set<String> headKeys = new HashSet<>();
                    headKeys.add(headKey);
                    sortIdToKeys.put(sortId, headKeys);
                }
            }

            // If the list has a single distinct head key, all of its headers get groupno -1 and
            // the default groupseq. X, X collapses this way; X, Y, X keeps its numbering.
            for (DynamicObject sortInfo : sortInfoList) {
                if (sortIdToKeys.get(sortInfo.getLong("sortlistid")).size() == 1) {
                    sortInfo.set("groupno", -1);
                    sortInfo.set("groupseq", DEFUALT_GROUP_SEQ);
                }
            }
            // 分批次保存
            for (DynamicObject sortInfo : sortInfoList) {
                saveSorts.add(sortInfo);
                // Saves once the set exceeds BATCH_SIZE, so each batch holds BATCH_SIZE + 1
                // records, each batch in its own new transaction.
                if (saveSorts.size() > BATCH_SIZE) {
                    try (TXHandle tx = TX.requiresNew()) {
                        SaveServiceHelper.save(saveSorts.toArray(new DynamicObject[0]));
                    }
                    saveSorts.clear();
                }
            }
        }
        // Saves the remainder left after the last full batch.
        if (saveSorts.size() > 0) {
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(saveSorts.toArray(new DynamicObject[0]));
            }
            saveSorts.clear();
        }

        return dmKeyAndSortListId;
    }

    /**
     * 获取成本域的具体信息Map
     *
     * @return 成本域信息MAP
     */
    private Map<String, Map<String, Object>> getCostDmInfoMap(Set<Long> sortKeys) {
        Map<String, Map<String, Object>> costDmInfoMap = new HashMap<>(16);
        QFilter srcFilter = new QFilter("id", "in", sortKeys);

        // 查询成本域的信息
        DataSet costDmData = QueryServiceHelper.queryDataSet(
                "kd.fi.cal.business.calculate.billgroup.AutoSortServic.saveSort2DB", "cal_costdomain",
                getCostDmFieldsStr(), srcFilter.toArray(), null);
        for (Row row : costDmData) {
            // Keys are string ids, matching the strings from groupSort; the first row for an id
            // wins.
            if (!costDmInfoMap.containsKey(row.getString("id"))) {
                Map<String, Object> costDomainGroupInfo = new HashMap<>(16);
                // The field list is rebuilt for every row, and it holds the same names used in the
                // query.
                for (String field : getCostDmFields()) {
                    costDomainGroupInfo.put(field, row.get(field));
                }
                costDmInfoMap.put(row.getString("id"), costDomainGroupInfo);
            }
        }
        return costDmInfoMap;
    }

    /**
     * 获取成本域信息的Key
     * 
     * @param currCostDmInfo
     * @return
     */
    private String getSortInfoKey(Map<String, Object> currCostDmInfo) {
        // The key joins account, organization, range, material, account type and period with @;
        // any missing value appears as the text null.
        StringBuilder sortInfoKey = new StringBuilder();
        sortInfoKey.append(currCostDmInfo.get("costaccount")).append("@");
        sortInfoKey.append(currCostDmInfo.get("calorg")).append("@");
        sortInfoKey.append(currCostDmInfo.get("calrange")).append("@");
        sortInfoKey.append(currCostDmInfo.get("material")).append("@");
        sortInfoKey.append(currCostDmInfo.get("accounttype")).append("@");
        sortInfoKey.append(currCostDmInfo.get("period"));
        return sortInfoKey.toString();
    }

    /**
     * 增加排序分录
     * 
     * @param sortInfo
     *            排序头
     * @param currCostDmInfo
     * @param dmKeyAndSortListId
     */
    private void addSortEntry(DynamicObject sortInfo, Map<String, Object> currCostDmInfo,
            Map<String, Long> dmKeyAndSortListId) {
        DynamicObjectCollection entrys = sortInfo.getDynamicObjectCollection("entryentity");
        // Entries are numbered from 1 within their header.
        int seq = entrys.size() + 1;
        // 增加明细行
        DynamicObject entry = entrys.addNew();
        for (int index = 0; index < divideBasis.length; index++) {
            String dmField = divideBasis[index];
            entry.set(dmField, currCostDmInfo.get(dmField));
        }

        for (int index = 0; index < calDimension.length; index++) {
            String dmField = calDimension[index];
            entry.set(dmField, currCostDmInfo.get(dmField));
        }

        entry.set("dividebasis", currCostDmInfo.get("dividebasis"));
        entry.set("caldimension", currCostDmInfo.get("caldimension"));
        entry.set("dividebasisvalue", currCostDmInfo.get("dividebasisval"));
        entry.set("caldimensionvalue", currCostDmInfo.get("caldimensionval"));

        entry.set("dimension", currCostDmInfo.get("id"));
        entry.set("seq", seq);
        // Only the first sort list seen for a dimension key is kept for the update.
        if (!dmKeyAndSortListId.containsKey(currCostDmInfo.get("dimensionkey"))) {
            dmKeyAndSortListId.put(currCostDmInfo.get("dimensionkey").toString(), sortInfo.getLong("sortlistid"));
        }
    }

    /**
     * 更新成本域的SortListID
     * 
     * @param dmKeyAndSortListId
     */
    private void updateDmKey(Map<String, Long> dmKeyAndSortListId) {
        List<Object[]> updateParams = new ArrayList<Object[]>(16);
        for (Map.Entry<String, Long> dmKeyAndSortIdInfo : dmKeyAndSortListId.entrySet()) {
            // Order matches the SQL placeholders: sort list id first, then dimension key.
            updateParams.add(new Object[] { dmKeyAndSortIdInfo.getValue(), dmKeyAndSortIdInfo.getKey() });
        }
        if (updateParams.size() > 0) {
            Lists.partition(updateParams, BATCH_SIZE).forEach(list -> {
                // 按维度key排序
                list.sort(new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] row1, Object[] row2) {
                        return ((String) row1[1]).compareTo((String) row2[1]);
                    }
                });
                // The same parameter batch updates rows matched on the source key and then on the
                // target key.
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL_BY_SRCKEY, list);
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), UPDATE_SQL_BY_TARKEY, list);
            });
        }
    }

    /**
     * 删除排序结果
     * 
     * @param sortDimensionIds
     */
    private void deleteSortResult(Set<Long> sortDimensionIds, String conditionField) {
        Set<Long> tempSortDmIds = new HashSet<>(16);
        for (Long dmId : sortDimensionIds) {
            tempSortDmIds.add(dmId);
            // Deletes in chunks of BATCH_SIZE + 1 ids. The caller's set is cleared only when a
            // final remainder is deleted.
            if (tempSortDmIds.size() > BATCH_SIZE) {
                QFilter filter = new QFilter(conditionField, "in", tempSortDmIds);
                DeleteServiceHelper.delete("cal_sortresult", filter.toArray());
                tempSortDmIds.clear();
            }
        }
        if (!tempSortDmIds.isEmpty()) {
            QFilter filter = new QFilter(conditionField, "in", tempSortDmIds);
            DeleteServiceHelper.delete("cal_sortresult", filter.toArray());
            sortDimensionIds.clear();
        }
    }

    /**
     * 成本域中确定字段的字符串
     *
     * @return 成本域信息字符串(逗号分隔)
     */
    private String getCostDmFieldsStr() {
        StringBuilder costDmFieldsStr = new StringBuilder();
        for (int index = 0; index < CONSTANT_DMS.length; index++) {
            costDmFieldsStr.append(CONSTANT_DMS[index]).append(",");
        }
        for (int index = 0; index < divideBasis.length; index++) {
            costDmFieldsStr.append(divideBasis[index]).append(",");
        }
        for (int index = 0; index < calDimension.length; index++) {
            costDmFieldsStr.append(calDimension[index]).append(",");
        }
        // Drops the trailing comma left by the loops.
        if (costDmFieldsStr.toString().endsWith(",")) {
            return costDmFieldsStr.substring(0, costDmFieldsStr.length() - 1);
        }
        return costDmFieldsStr.toString();
    }

    /**
     * 成本域中确定字段数组
     *
     * @return 成本域中确定字段数组
     */
    private String[] getCostDmFields() {
        return getCostDmFieldsStr().split(",");
    }

    /**
     * 异步排序
     * 
     * @param costDomainGroupIds
     */
    private void pushSortRequest(Set<Long> costDomainGroupIds) {
        logger.info("AutoSortServic-开始push队列");
        MessagePublisher pub = MQFactory.get().createSimplePublisher(FI_REGION, SORT_QUEUE);
        // Publishes inside a TX.required transaction, so the message joins a surrounding
        // transaction when one exists. Failures are logged and rethrown, and the publisher is
        // closed in every case.
        try (TXHandle txHandle = TX.required()) {
            pub.publishInDbTranscation("cal", costDomainGroupIds);
        } catch (Exception e) {
            logger.info("AutoSortServic-push队列出现异常：" + e.getClass().getName());
            logger.error("AutoSortServic pushSortRequest", e);
            throw e;
        } finally {
            logger.info("AutoSortServic-结束push队列");
            pub.close();
        }
    }

    /**
     * 获取每批处理的物料数量参数
     * 
     * @return 每批处理的物料数量，未配置时为5000
     */
    private int getBatchSize() {

        // Reads sortMatSize from the inventory parameter table on the scm route. A missing row
        // gives 5000, and a non-numeric value makes parseInt throw. The result limits materials
        // per graph and sizes the save, delete and update batches.
        DBRoute dbRoute = new DBRoute("scm");
        int defaultSize = 5000;
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FID = 987514040806803560 AND FKEY = 'sortMatSize'";
        DataSet batSizeData = DB.queryDataSet("kd.fi.calx.mservice.DiffAllocServiceImpl.getBatchSize", dbRoute, strSql);
        Iterator<Row> it = batSizeData.iterator();
        if (batSizeData != null && it.hasNext()) {
            defaultSize = Integer.parseInt(it.next().get("FVALUE").toString());

        }

        return defaultSize;
    }

}
