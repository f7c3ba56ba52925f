/*
 * Keeps cost-domain rows (cal_costdomain) and weighted source-to-target pair rows
 * (cal_costdomaingroup) in step with account group records and cost records, but only when the
 * DAILY_SORT parameter is on. Each entry point builds a dataset of paired source ('_s') and target
 * ('_t') dimension values with a pair count. It then turns each side into a cost-domain row and
 * hashes the two keys into a group key. Missing domains and groups are inserted, the count is
 * added to or subtracted from fcount, and new, zero-count or emptied groups go to
 * AutoSortServic.sortByAsync. The column layout, default values and the set of calranges without
 * entries are built once in the constructor, and every getInsertParams call depends on them.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostDomainKeyHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本域维度模型帮助类
 */
public class CostDomainGroupHelper {

    /**
     * Largest id set put into one "in" filter or one batched query input; larger sets are split
     * into batches of this size.
     */
    public static final int BATCH_IN_SIZE = 500000;

    private static Log log = LogFactory.getLog(CostDomainGroupHelper.class);

    /**
     * Column names for params[2] to params[7] of a cost-domain insert, in the same order that
     * getInsertParams fills them.
     */
    private static String[] DBAlias = { "fcalrangeid", "fdividebasis", "fcaldimension", "faccounttype",
        "fdividebasisval", "fcaldimensionval" };

    /**
     * Divide-basis fields, calculation-dimension fields, costaccount, period and material, sorted
     * by name. Both the trailing insert columns and the cost-record select list follow this order.
     */
    private List<String> allDimFields = new ArrayList<>(16);

    /**
     * Value written for a dimension field that does not belong to a row's domain, keyed by
     * property name and chosen from the property type in initSqlAndFields.
     */
    private Map<String, Object> defValueMap = new HashMap<>(16);

    /**
     * Database aliases of allDimFields, index for index, so that params[8 + i] goes to
     * dimensionFields.get(i).
     */
    private List<String> dimensionFields = new ArrayList<>(16);

    /**
     * Built once in initSqlAndFields, with 8 + dimensionFields.size() placeholders that match the
     * array from getInsertParams.
     */
    private String insertCostDomainSql = null;

    /**
     * Bound from createCostDomaimGroup arrays: the two domain ids are filled in later by
     * resolveInsertParams, and fcount and fsortid start at 0 so counts only come from the update
     * statement.
     */
    private static String insertCostDomainGroupSql =
        "INSERT INTO t_cal_costdomaingroup (fid,fdimensionkey,fsdimensionkey,ftdimensionkey,fsdimensionid,ftdimensionid,fcount,fsortid,fsmaterialid,ftmaterialid,fsperiodid,ftperiodid,fissamematerial,fisdiffdomain)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Adds a signed delta to fcount. Inserts pass the pair count and deletes pass its negation, so
     * repeated events on the same group add up.
     */
    private static String updateCostDomainGroupSql =
        "UPDATE T_CAL_COSTDOMAINGROUP SET FCOUNT = FCOUNT+? WHERE fdimensionkey = ?";

    private static String resetCostDomainGroupSql =
        "UPDATE T_CAL_COSTDOMAINGROUP SET FCOUNT = 0 WHERE fid = ?";

    /**
     * Ids of enabled calranges with status 'C' and an empty "entry" collection. Only these
     * calranges take part in the divide-basis value and in the domain test.
     */
    private Set<Long> emptyEntryCalrange = null;

    /**
     * One mutable instance shared by every getInsertParams call: each call sets its values and
     * then reads the key, so calls must not interleave.
     */
    private CostDomainKeyHelper costDomainKeyHelper = new CostDomainKeyHelper();

    /**
     * Field names that always take the row's own value in getInsertParams, sorted by name in
     * initSqlAndFields.
     */
    private List<String> costDomainList = costDomainKeyHelper.getCostDomainList();

    private BizGroupRecordBuilder bizGroupRecordBuilder = new BizGroupRecordBuilder();

    /**
     * Read once when the object is built. When false, every public entry point returns without
     * doing anything.
     */
    private Boolean isSort = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_SORT);

    /**
     * Field initializers run first (parameter read, key helper, record builder), then the
     * metadata-driven layout is built. Construction can therefore throw KDBizException when a
     * dimension field is missing from cal_costdomain.
     */
    public CostDomainGroupHelper() {
        initSqlAndFields();
    }

    /**
     * Incremental removal by business bill ids: the pair counts from the given bills are
     * subtracted, and groups whose count falls to zero or below are sent to re-sorting.
     */
    public void deleteAndUpdateCostDomainGroupByBizBill(Map<String, Set<Long>> formId2BizbillidMap) {
        if (!isSort) {
            return;
        }
        if (formId2BizbillidMap == null || formId2BizbillidMap.isEmpty()) {
            return;
        }
        DataSet groupInfoDS = getRelationDataSetByBiz(formId2BizbillidMap);
        if (groupInfoDS == null) {
            return;
        }
        Set<String> deleteGroupKeys = deleteCostDomaimGroup(groupInfoDS);
        delete4Sort(deleteGroupKeys);
        return;
    }

    /**
     * Incremental addition by business bill ids: missing domains and groups are inserted, counts
     * are added, and the new or previously zero-count group ids are sorted asynchronously.
     */
    public void insertAndUpdateCostDomainGroupByBizBill(Map<String, Set<Long>> formId2BizbillidMap) {
        if (!isSort) {
            return;
        }
        if (formId2BizbillidMap == null || formId2BizbillidMap.isEmpty()) {
            return;
        }
        DataSet groupInfoDS = getRelationDataSetByBiz(formId2BizbillidMap);
        if (groupInfoDS == null) {
            return;
        }
        Set<Long> newGroupIds = createCostDomaimGroup(groupInfoDS, false);
        if (!newGroupIds.isEmpty()) {
            AutoSortServic autoSortServic = new AutoSortServic();
            autoSortServic.sortByAsync(newGroupIds);
        }
    }

    /**
     * Collects every bill id from the map as the later filter set. A null or empty map loads all
     * group records by cost account and leaves the set empty, so getS2TDataSet then applies no
     * bill filter.
     */
    private DataSet getRelationDataSetByBiz(Map<String, Set<Long>> formId2BizbillidMap) {
        Set<Long> orginBizBillids = new HashSet<>(16);

        DataSet bgRecordDS = null;
        if (formId2BizbillidMap == null || formId2BizbillidMap.isEmpty()) {
            bgRecordDS = bizGroupRecordBuilder.getAllGroupRecordDataSetByCostAccount(null);
        } else {
            for (Map.Entry<String, Set<Long>> mapEntry : formId2BizbillidMap.entrySet()) {
                Set<Long> bizBillids = mapEntry.getValue();
                orginBizBillids.addAll(bizBillids);
            }
            bgRecordDS = bizGroupRecordBuilder.getAllGroupRecordDataSetByBizBillIds(formId2BizbillidMap);
        }
        DataSet groupRecord = null;
        // A single form id uses the one-query join; several form ids, or the null map from a
        // rebuild, use the variant that splits cost-record queries into BATCH_IN_SIZE inputs.
        if (formId2BizbillidMap != null && formId2BizbillidMap.size() == 1) {
            groupRecord = getAccGroupJoinCostRecordDSNotUseCurrency(bgRecordDS);
        } else {
            groupRecord = getAccGroupJoinCostRecordDSUseCurrency(bgRecordDS);
        }
        return getS2TDataSet(orginBizBillids, groupRecord, "bizbillid");
    }

    /**
     * Turns joined group and cost records into one row per distinct source/target dimension
     * combination, with a "count" column. It returns null when there is nothing to pair.
     */
    private DataSet getS2TDataSet(Set<Long> orginBizBillids, DataSet groupRecord, String bizbillid) {
        if (groupRecord == null) {
            return null;
        }
        // Rows of type '0' become the source side and rows of type '1' the target side of the same
        // group record id.
        DataSet[] records = groupRecord.splitByFilter(new String[] {"type = '0'", "type = '1'"}, false);
        DataSet srcRecord = records[0];
        DataSet targetRecord = records[1];

        // Every field here appears twice in the output, for example "material" becomes material_s
        // and material_t.
        List<String> joinSortFields = new ArrayList<>(allDimFields);
        joinSortFields.add("calrange");
        joinSortFields.add("accounttype");
        joinSortFields.add("dividebasis");
        joinSortFields.add("caldimension");
        joinSortFields.add(bizbillid);

        List<String> groupFieldList = getGroupFields(joinSortFields);
        List<String> srcFieldList = changeFieldTail(joinSortFields, "_s");
        List<String> targetFieldList = changeFieldTail(joinSortFields, "_t");

        // The inner join on group record id pairs each source row with each target row of that
        // record. A record with 2 source rows and 3 target rows gives 6 pairs.
        DataSet finalSet = srcRecord.join(targetRecord, JoinType.INNER).on("id", "id")
            .select(srcFieldList.toArray(new String[srcFieldList.size()]),
                targetFieldList.toArray(new String[targetFieldList.size()]))
            .finish();

        // A pair is kept when either side comes from one of the given bills, so a changed bill
        // also affects pairs it forms with other bills.
        if (orginBizBillids != null && !orginBizBillids.isEmpty()) {
            finalSet = finalSet.where(new QFilter(bizbillid + "_s", "in", orginBizBillids).or(bizbillid + "_t", "in", orginBizBillids).toString());
        }
        // Bill ids are taken out of the grouping so counts add up across bills; removing a name
        // that is not in the list does nothing, so both id kinds can be listed.
        groupFieldList.remove("calbillid_s");
        groupFieldList.remove("calbillid_t");
        groupFieldList.remove("bizbillid_s");
        groupFieldList.remove("bizbillid_t");
        // "count" is the number of joined pairs with identical values on both sides. The insert
        // and delete paths pass this number on as the fcount delta.
        finalSet = finalSet.groupBy(groupFieldList.toArray(new String[groupFieldList.size()])).count("count").finish();
        return finalSet;
    }

    /**
     * 插入并且更新模型关联信息
     * 
     * @param calBillIds
     *            计算单id
     */
    public void insertAndUpdateCostDomainGroup(Set<Long> calBillIds) {
        if (!isSort) {
            return;
        }
        // A null id set is passed on and means all group records (see getRelationDataSet).
        DataSet groupInfoDS = getRelationDataSet(calBillIds);
        if (groupInfoDS == null) {
            return;
        }
        Set<Long> newGroupIds = createCostDomaimGroup(groupInfoDS, false);
        if (!newGroupIds.isEmpty()) {
            AutoSortServic autoSortServic = new AutoSortServic();
            autoSortServic.sortByAsync(newGroupIds);
        }
    }

    /**
     * 删除并且更新模型信息
     * 
     * @param calBillIds
     *            计算单id
     */
    public void deleteAndUpdateCostDomainGroup(Set<Long> calBillIds) {
        if (!isSort) {
            return;
        }
        DataSet groupInfoDS = getRelationDataSet(calBillIds);
        if (groupInfoDS == null) {
            return;
        }
        // Counts are subtracted first; delete4Sort then reads the results from the database, so
        // the order of these two calls matters.
        Set<String> deleteGroupKeys = deleteCostDomaimGroup(groupInfoDS);
        delete4Sort(deleteGroupKeys);
    }

    /**
     * 重建成本域维度成组关系
     */
    public void rebuildCostDomainGroup() {
        if (!isSort) {
            return;
        }
        log.info("重建成本域维度成组关系开始");
        // Everything runs in one required transaction. The delete below opens its own new
        // transaction, so the old rows are gone even if the outer transaction later rolls back.
        try (TXHandle handle = TX.required()) {
            try {
                DataSet groupInfoDS;
                // The business-bill model pairs records through bizbillid; otherwise pairing goes
                // through calbillid. Both are called with null, meaning all records.
                if (AcctGroupModelHelper.isBizGroupModel()) {
                    groupInfoDS = getRelationDataSetByBiz(null);
                } else {
                    groupInfoDS = getRelationDataSet(null);
                }
                // With no source data the existing domains and groups are kept rather than wiped.
                if (groupInfoDS == null) {
                    return;
                }
                // A rebuild starts from empty tables, so every row below is inserted fresh with
                // its full count.
                deleteAllCostDomainGroup();
                createCostDomaimGroup(groupInfoDS, true);
            } catch (Throwable e) {
                handle.markRollback();
                log.error("重建成本域维度成组关系异常", e);
                throw e;
            } finally {
                Algo.closeAllDataSet();
                log.info("重建成本域维度成组关系结束");
            }
        }
    }

    private void deleteAllCostDomainGroup() {
        // Deleting with a null filter removes every domain and every group row.
        try (TXHandle h = TX.requiresNew()) {
            DeleteServiceHelper.delete("cal_costdomain", null);
            DeleteServiceHelper.delete("cal_costdomaingroup", null);
        }
    }

    /**
     * Selects the affected groups whose stored count is now zero or negative and sends their ids
     * to the asynchronous sort; the rows themselves stay in place.
     */
    private void delete4Sort(Set<String> deleteGroupKeys) {
        if (deleteGroupKeys.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("count", "<=", 0);
        filter.and("dimensionkey", "in", deleteGroupKeys);

        Set<Long> deleteGroupIds = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costdomaingroup", "id", filter.toArray(), null)) {
            for (Row row : ds) {
                deleteGroupIds.add(row.getLong("id"));
            }
        }
        if (!deleteGroupIds.isEmpty()) {
            AutoSortServic autoSortServic = new AutoSortServic();
            autoSortServic.sortByAsync(deleteGroupIds);
        }
    }

    /**
     * 删除维度组
     * 
     * @param groupInfoDS
     *            模型数据集
     * @return 扣减了次数的维度组key
     */
    private Set<String> deleteCostDomaimGroup(DataSet groupInfoDS) {

        StringBuilder dimensionStr = new StringBuilder();
        List<Object[]> updateCostDomainGroupParams = new ArrayList<>(16);

        // Two leading values (id, key), six DBAlias values and one value per dimension field, for
        // example 8 + 5 = 13 when there are five dimension fields.
        int size = 8 + dimensionFields.size();

        // 要扣减次数的组合
        Set<String> deleteGroupKeys = new HashSet<>(16);

        for (Row row : groupInfoDS) {
            // Both sides are built only to get their dimension keys; their newly generated ids are
            // not used on this path.
            Object[] srcParams = getInsertParams(dimensionStr, size, row, "_s");
            Object[] destParams = getInsertParams(dimensionStr, size, row, "_t");
            String sKey = (String)srcParams[1];
            String tKey = (String)destParams[1];
            // Negated so the shared update statement subtracts, for example a pair count of 4
            // becomes FCOUNT + (-4).
            Long count = 0 - row.getLong("count");

            // The group key is the SHA-256 of the concatenated source and target keys in Base64,
            // so the same pair always gives the same 44-character key.
            String gKey = getSHA256Base64Str(sKey + tKey);
            deleteGroupKeys.add(gKey);
            updateCostDomainGroupParams.add(new Object[] {count, gKey});
        }
        if (!updateCostDomainGroupParams.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostDomainGroupSql, updateCostDomainGroupParams);
        }
        return deleteGroupKeys;
    }

    /**
     * 创建维度组
     * 
     * @param groupInfoDS 模型数据集
     * @return 新生成的维度组id
     */
    private Set<Long> createCostDomaimGroup(DataSet groupInfoDS, boolean isRebuildAll) {

        // Builds insert parameters for domains and groups plus count updates. Rows are written in
        // chunks, and the method returns the ids that should be re-sorted.
        StringBuilder dimensionStr = new StringBuilder();
        Map<String, Object[]> insertCostDomainParamMap = new HashMap<>(16);
        Map<String, Object[]> insertCostDomainGroupParamMap = new HashMap<>(16);
        List<Object[]> updateCostDomainGroupParams = new ArrayList<>(16);

        int size = 8 + dimensionFields.size();

        // 要生成的组合
        Set<Long> newGroupIds = new HashSet<>(16);
        Set<Long> allNewGroupIds = new HashSet<>(16);

        // Generates candidate ids for group rows. A candidate is used only if its key turns out to
        // be new in the database.
        IDGenerator idGenerator = new IDGenerator("t_cal_costdomaingroup");

        for (Row row : groupInfoDS) {
            Object[] srcParams = getInsertParams(dimensionStr, size, row, "_s");
            Object[] destParams = getInsertParams(dimensionStr, size, row, "_t");
            String sKey = (String)srcParams[1];
            String tKey = (String)destParams[1];
            // A pair whose two sides have the same domain key is neither stored nor counted.
            if (sKey.equals(tKey)) {
                continue;
            }
            // Keyed by domain key, so a domain seen on many rows is inserted once; a later row
            // replaces the parameters of an earlier one, including its pre-generated id.
            insertCostDomainParamMap.put(sKey, srcParams);
            insertCostDomainParamMap.put(tKey, destParams);
            Long count = row.getLong("count");

            // Period ids are always stored as 0 in the group row; the real periods are only used
            // in the domain test.
            Long speriodid = 0L;
            Long tperiodid = 0L;

            Long smaterialid = row.getLong("material_s");
            Long tmaterialid = row.getLong("material_t");
            boolean isSamaMaterial = smaterialid.compareTo(tmaterialid) == 0;
            boolean isDiffDomain = isDiffDomain(srcParams, destParams, row);

            String gKey = getSHA256Base64Str(sKey + tKey);
            Long id = idGenerator.getId();
            newGroupIds.add(id);

            // Keyed by group key, so repeated pairs give one insert. Slots 4 and 5 hold 0 until
            // resolveInsertParams puts the two domain ids there.
            insertCostDomainGroupParamMap.put(gKey,
                new Object[] {id, gKey, sKey, tKey, 0, 0, 0, 0, smaterialid, tmaterialid, speriodid,
                    tperiodid, isSamaMaterial, isDiffDomain});
            // One update per row, not per key, so rows sharing a group key all add their counts.
            // For example, counts 2 and 3 for the same key add 5.
            updateCostDomainGroupParams.add(new Object[] {count, gKey});
            // Written every 100000 distinct domain keys so that memory and the "in" filters in
            // insertToDB stay bounded. The collections are then reused for the next chunk.
            if (insertCostDomainParamMap.size() >= 100000) {
                saveCostDomainAndGroups(isRebuildAll, insertCostDomainParamMap, insertCostDomainGroupParamMap,
                    updateCostDomainGroupParams, newGroupIds);
                allNewGroupIds.addAll(newGroupIds);
                insertCostDomainParamMap.clear();
                insertCostDomainGroupParamMap.clear();
                updateCostDomainGroupParams.clear();
                newGroupIds.clear();
            }
        }

        // Writes the last partial chunk; nothing is written when every row was skipped.
        if (!insertCostDomainParamMap.isEmpty()) {
            saveCostDomainAndGroups(isRebuildAll, insertCostDomainParamMap, insertCostDomainGroupParamMap,
                updateCostDomainGroupParams, newGroupIds);
            allNewGroupIds.addAll(newGroupIds);
        }

        return allNewGroupIds;
    }

    /**
     * True when a pair crosses cost domains: different material, period, calrange or
     * calculation-dimension value string. For a shared empty-entry calrange, a different
     * divide-basis value also counts.
     */
    private boolean isDiffDomain(Object[] srcParams, Object[] destParams, Row row) {

        Long speriodid = row.getLong("period_s");
        Long tperiodid = row.getLong("period_t");
        Long smaterialid = row.getLong("material_s");
        Long tmaterialid = row.getLong("material_t");

        Long sCalRange = (Long)srcParams[2];
        Long tCalRange = (Long)destParams[2];

        String sdividebasisval = (String)srcParams[6];
        String tdividebasisval = (String)destParams[6];

        String scaldimensionval = (String)srcParams[7];
        String tcaldimensionval = (String)destParams[7];

        // Example: same material, period, calrange and dimension values "10_#_", calrange in
        // emptyEntryCalrange, divide values "A_" and "B_", which gives true. For calranges with
        // entries, slot 6 is "" on both sides, so the last clause cannot apply.
        boolean isDiffDomain = smaterialid.compareTo(tmaterialid) != 0
            || speriodid.compareTo(tperiodid) != 0 || sCalRange.compareTo(tCalRange) != 0
            || !scaldimensionval.equals(tcaldimensionval)
            || (sCalRange.compareTo(tCalRange) == 0 && emptyEntryCalrange.contains(sCalRange)
                && !sdividebasisval.equals(tdividebasisval));

        return isDiffDomain;
    }

    /**
     * Writes one chunk: domains, then groups that point at domain ids, then count deltas. It
     * leaves in newGroupIds only the group ids the caller should sort.
     */
    private void saveCostDomainAndGroups(
boolean isRebuildAll, Map<String, Object[]> insertCostDomainParamMap,
            Map<String, Object[]> insertCostDomainGroupParamMap, List<Object[]> updateCostDomainGroupParams,
            Set<Long> newGroupIds) {
        Map<String, Long> key2IdMap = new HashMap<>(16);
        // The first attempt returns false instead of throwing when a concurrent insert causes a
        // duplicate key. Rows already written by then are found as existing on the retry.
        boolean success = insertToDB("cal_costdomain", insertCostDomainParamMap, insertCostDomainSql, key2IdMap, true,
            newGroupIds);
        if (!success) {
            // 指定主键ID保存失败，重试一次
            insertToDB("cal_costdomain", insertCostDomainParamMap, insertCostDomainSql, key2IdMap, false, newGroupIds);
        }
        // 维度Id已经生成，维度组重新insert
        resolveInsertParams(key2IdMap, insertCostDomainGroupParamMap);
        // Cleared so that only group keys and their ids are collected from here on.
        key2IdMap.clear();
        // Duplicates are handled the same way here. Existing groups whose count is 0 are added to
        // newGroupIds during this call.
        success = insertToDB("cal_costdomaingroup", insertCostDomainGroupParamMap, insertCostDomainGroupSql, key2IdMap,
            true, newGroupIds);
        if (!success) {
            insertToDB("cal_costdomaingroup", insertCostDomainGroupParamMap, insertCostDomainGroupSql, key2IdMap, false,
                newGroupIds);
        }
        // 按维度组key排序
        updateCostDomainGroupParams.sort(new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                return ((String)o1[1]).compareTo((String)o2[1]);
            }
        });
        // The deltas run in group-key order after the inserts, so every key already has a row to
        // update.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostDomainGroupSql, updateCostDomainGroupParams);

        // A rebuild returns no ids. Otherwise only ids present in key2IdMap remain: groups
        // inserted now, or existing ones that had count 0. Candidate ids for keys that already
        // existed drop out.
        if (isRebuildAll) {
            newGroupIds.clear();
        } else {
            newGroupIds.retainAll(key2IdMap.values());
        }
    }

    /**
     * Replaces each group row's domain-key slots 2 and 3 with the matching domain ids in slots 4
     * and 5. A key not found in the map gives null.
     */
    private void resolveInsertParams(Map<String, Long> key2IdMap, Map<String, Object[]> insertCostDomainGroupParamMap) {
        for (Object[] value : insertCostDomainGroupParamMap.values()) {
            value[4] = key2IdMap.get(value[2]);
            value[5] = key2IdMap.get(value[3]);
        }
    }

    /**
     * Inserts only the keys not yet in the entity and records key-to-id for both existing and
     * inserted rows. The map passed in loses its existing keys on the way.
     */
    private boolean insertToDB(String calEntity, Map<String, Object[]> insertParamMap, String insertSql,
        Map<String, Long> key2IdMap, boolean isFirst, Set<Long> newGroupIds) {
        String selects = "";
        // Group rows also need their current count to decide whether they count as new for
        // sorting.
        if ("cal_costdomaingroup".equals(calEntity)) {
            selects = ",count";
        }
        QFilter filter = new QFilter("dimensionkey", "in", insertParamMap.keySet());
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), calEntity,
            "id,dimensionkey" + selects, filter.toArray(), null);) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                String key = row.getString("dimensionkey");
                // Existing rows are removed from the insert set and keep their stored id, so the
                // id made in getInsertParams or by the IDGenerator is discarded.
                insertParamMap.remove(key);
                key2IdMap.put(key, id);
                if ("cal_costdomaingroup".equals(calEntity)) {
                    Long count = row.getLong("count");
                    // A group that already exists with count 0 still counts as newly formed and is
                    // returned for sorting.
                    if (count.compareTo(0l) == 0) {
                        newGroupIds.add(id);
                    }
                }
            }
        }
        if (insertParamMap.isEmpty()) {
            return true;
        }
        // The batch runs in its own transaction, so a failed insert rolls back only that batch.
        try (TXHandle h = TX.requiresNew()) {
            List<Object[]> params = new ArrayList<>(16);
            for (Object[] value : insertParamMap.values()) {
                params.add(value);
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), insertSql, params);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            log.error("保存成本域维度报错:", exceptionStackTraceMessage);
            // A duplicate key shows up as text in the stack trace: on the first attempt it gives
            // false so the caller retries, and on the second it becomes a user-facing
            // KDBizException.
            if (exceptionStackTraceMessage.contains("SQLIntegrityConstraintViolationException")
                || exceptionStackTraceMessage.contains("duplicate key")) {
                if (isFirst) {
                    return false;
                } else {
                    String msg = ResManager.loadKDString("保存成本域维度报错，请重试",
                        "CostDomainGroupHelper_0", "fi-cal-business");
                    throw new KDBizException(msg);
                }
            }
            // Any other failure is rethrown as it is.
            throw e;
        }
        // Slot 0 holds the id and slot 1 the key for both domain and group parameter arrays.
        for (Object[] value : insertParamMap.values()) {
            key2IdMap.put((String)value[1], (Long)value[0]);
        }
        return true;
    }

    /**
     * Builds one domain insert row for the side chosen by tailMark ("_s" or "_t") and works out
     * its dimension key through costDomainKeyHelper.
     */
    private Object[] getInsertParams(StringBuilder dimensionStr, int size, Row row, String tailMark) {
        Object[] params = new Object[size];
        String dividebasis = row.getString("dividebasis" + tailMark);
        String caldimension = row.getString("caldimension" + tailMark);
        // Leading and trailing commas are removed so that contains and split below work on a plain
        // list; null becomes "".
        dividebasis = this.trimComma(dividebasis);
        caldimension = this.trimComma(caldimension);

        Long calrange = row.getLong("calrange" + tailMark);
        boolean isEmptyCalrange = emptyEntryCalrange.contains(calrange);

        params[2] = calrange;
        params[3] = dividebasis;
        params[4] = caldimension;
        params[5] = row.get("accounttype" + tailMark);

        // Divide-basis values go into the domain only for calranges without entries; for other
        // calranges the value is "".
        if (isEmptyCalrange) {
            getDimensionValueStr(dimensionStr, row, dividebasis, tailMark);
            params[6] = dimensionStr.toString();
        } else {
            params[6] = "";
        }

        // dimensionStr is shared and cleared on every call, so slot 6 is copied to a String before
        // this call overwrites the buffer.
        getDimensionValueStr(dimensionStr, row, caldimension, tailMark);
        params[7] = dimensionStr.toString();

        // The key is built from calculation-dimension values, calrange, cost account, divide-basis
        // value and material. Two rows that agree on these get the same key and so the same
        // domain.
        costDomainKeyHelper.setCalDimensionValue((String)params[7]);
        costDomainKeyHelper.setCalrange(calrange);
        costDomainKeyHelper.setCostaccount(row.getLong("costaccount" + tailMark));
        costDomainKeyHelper.setDivideBasisValue((String)params[6]);
        costDomainKeyHelper.setMaterial(row.getLong("material" + tailMark));

        // A fresh id is drawn for every side of every row. insertToDB only keeps it when the key
        // is new.
        params[0] = DB.genLongId("t_cal_costdomain");
        params[1] = costDomainKeyHelper.getCostDomainDimsionKey();

        // Fills slots 8 onward in allDimFields order to match the trailing insert columns.
        int index = 8;
        for (String dimField : allDimFields) {
            // The row value is kept for key-list fields, calorg, and fields named in caldimension
            // (or in dividebasis for empty-entry calranges). This is a substring test on the
            // comma-joined text. All other fields get their type default.
            if (costDomainList.contains(dimField) || (isEmptyCalrange && dividebasis.contains(dimField))
                || caldimension.contains(dimField) || "calorg".equals(dimField)) {
                params[index++] = row.get(dimField + tailMark);
            } else {
                params[index++] = defValueMap.get(dimField);
            }
        }

        return params;
    }

    /**
     * Writes the tailed row value of each listed field followed by "_". Example: "material,lot"
     * with material_s 100 and lot_s null gives "100_#_".
     */
    private void getDimensionValueStr(StringBuilder dimensionStr, Row row, String dividebasis, String tailMark) {
        dimensionStr.delete(0, dimensionStr.length());
        for (String dim : dividebasis.split(",")) {
            if (StringUtils.isEmpty(dim)) {
                continue;
            }
            Object value = row.get(dim + tailMark);
            // A null or empty value becomes "#", so the string still has one part per listed
            // field.
            if (value == null || "".equals(value)) {
                value = "#";
            }
            dimensionStr.append(value);
            dimensionStr.append("_");
        }
    }

    /**
     * Removes at most one comma at each end: ",a,b," becomes "a,b".
     */
    private String trimComma(String dividebasis) {
        if (dividebasis == null) {
            return "";
        }
        if (dividebasis.startsWith(",")) {
            dividebasis = dividebasis.substring(1);
        }
        if (dividebasis.endsWith(",")) {
            dividebasis = dividebasis.substring(0, dividebasis.length() - 1);
        }
        return dividebasis;
    }

    private void initSqlAndFields() {
        String divideFieldsStr = CommonSettingHelper.getDivideBasisStr();
        String caldimensionFieldsStr = CommonSettingHelper.getCalDimensionStr();

        // The configured divide-basis and calculation-dimension field names are joined into one
        // list; the three fixed fields are always added.
        allDimFields.addAll(Arrays.asList((divideFieldsStr + "," + caldimensionFieldsStr).split(",")));
        allDimFields.add("costaccount");
        allDimFields.add("period");
        allDimFields.add("material");

        // Sorting fixes the column order, so the insert SQL and the parameter arrays stay aligned
        // whatever order the settings list.
        allDimFields.sort(Comparator.naturalOrder());

        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costdomain");
        Map<String, IDataEntityProperty> allFieldPropertys = entityType.getAllFields();

        StringBuilder insertSqlBuilder = new StringBuilder();
        insertSqlBuilder.append("INSERT INTO t_cal_costdomain (fid,fdimensionkey");
        for (String dimField : allDimFields) {
            // Each dimension field must exist on cal_costdomain; otherwise construction stops with
            // a message about adding the field there.
            IDataEntityProperty dbField = allFieldPropertys.get(dimField);
            if (dbField == null) {
                String msg = ResManager.loadKDString(
                    "如果使用二开字段作为划分依据或者核算维度，请进入开发平台-财务云-存货核算-出库核算-对成本域维度，按要求添加相应字段",
                    "CostDomainGroupHelper_1", "fi-cal-business");
                throw new KDBizException(msg);
            }
            dimensionFields.add(dbField.getAlias());
            // Basedata defaults to 0, text and combo to "", time to null, and other field
            // properties to their own default value. The first matching branch wins.
            if (dbField instanceof BasedataProp) {
                defValueMap.put(dbField.getName(), 0L);
            } else if (dbField instanceof TextProp) {
                defValueMap.put(dbField.getName(), "");
            } else if (dbField instanceof TimeProp) {
                defValueMap.put(dbField.getName(), null);
            } else if (dbField instanceof FieldProp) {
                defValueMap.put(dbField.getName(), ((FieldProp)dbField).getDefValue());
            } else if (dbField instanceof ComboProp) {
                defValueMap.put(dbField.getName(), "");
            }
        }
        // Columns follow the order fid, fdimensionkey, the six DBAlias columns, then the dimension
        // aliases. Five dimension fields give 13 columns and 13 placeholders.
        insertSqlBuilder.append(",");
        insertSqlBuilder.append(String.join(",", DBAlias));
        insertSqlBuilder.append(",");
        insertSqlBuilder.append(String.join(",", dimensionFields));
        insertSqlBuilder.append(")VALUES(");
        String[] questionMarks = new String[8 + dimensionFields.size()];
        Arrays.fill(questionMarks, "?");
        insertSqlBuilder.append(String.join(",", questionMarks));
        insertSqlBuilder.append(")");
        insertCostDomainSql = insertSqlBuilder.toString();

        // 收集分录为空的核算范围
        emptyEntryCalrange = new HashSet<>(16);
        // Only enabled calranges with status 'C' are loaded from the cache; if none are found, the
        // set stays empty.
        QFilter calrangeFilter = new QFilter("enable", "=", true);
        calrangeFilter.and("status", "=", "C");
        Map<Object, DynamicObject> calranges =
            BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", calrangeFilter.toArray());
        if (calranges == null || calranges.isEmpty()) {
            return;
        }
        for (DynamicObject calrange : calranges.values()) {
            DynamicObjectCollection entry = calrange.getDynamicObjectCollection("entry");
            // A calrange with at least one entry row is not counted as empty.
            if (entry != null && !entry.isEmpty()) {
                continue;
            }
            emptyEntryCalrange.add(calrange.getLong("id"));
        }
        costDomainList.sort(Comparator.naturalOrder());
    }

    /**
     * Fewer than BATCH_IN_SIZE ids use the single-query path. A null set or a larger one uses the
     * batched path, and null also means no bill filter later on.
     */
    private DataSet getRelationDataSet(Set<Long> calBillIds) {
        DataSet groupRecord;
        if (calBillIds != null && calBillIds.size() < BATCH_IN_SIZE) {
            groupRecord = createDataSetNotUseCurrency(calBillIds);
        } else {
            groupRecord = createDataSetUseCurrency(calBillIds);
        }
        return getS2TDataSet(calBillIds, groupRecord, "calbillid");
    }

    /**
     * Loads group record entries, keeps those in each cost account's current period unless
     * NEED_AFTER_GROUP is set, and joins them with cost records. Returns null when no group record
     * matches.
     */
    private DataSet createDataSetNotUseCurrency(Set<Long> calBillIds) {

        // Entries flagged isbeforeperiod are left out in both queries.
        QFilter defFilter = new QFilter("entryentity.isbeforeperiod", "=", false);
        if (calBillIds != null && !calBillIds.isEmpty()) {
            defFilter.and("entryentity.calbillid", "in", calBillIds);
        }
        // The first query only collects record ids and the cost accounts to check: accounts whose
        // type is in-group are collected by type and expanded later.
        DataSet groupRecord = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord",
            "id,costaccounttype,costaccounttype.isingroup,entryentity.costaccount", defFilter.toArray(), null);

        Set<Long> groupRecordIds = new HashSet<>(16);
        Set<Long> costAccountids = new HashSet<>(4);
        Set<Long> inGroupCostAccountTypes = new HashSet<>(4);

        for (Row row : groupRecord) {
            groupRecordIds.add(row.getLong("id"));
            if (row.getBoolean("costaccounttype.isingroup")) {
                inGroupCostAccountTypes.add(row.getLong("costaccounttype"));
            } else {
                costAccountids.add(row.getLong("entryentity.costaccount"));
            }
        }

        if (groupRecordIds.isEmpty()) {
            return null;
        }

        QFilter newfilter = new QFilter("id", "in", groupRecordIds);
        newfilter.and("entryentity.isbeforeperiod", "=", false);

        // The second query reloads every non-before-period entry of the matched records, so one
        // record's entries are all included even when only one bill matched.
        groupRecord = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord",
            "id as groupid,entryentity.bookdate as bookdate,entryentity.type as type"
                + ",entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount,entryentity.period as period",
            newfilter.toArray(), null);

        // With NEED_AFTER_GROUP off, only entries whose (costaccount, period) equals the account's
        // current period pass this inner join.
        if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEED_AFTER_GROUP)) {
            DataSet costAccountPeriodDS = getCostAccountPeriodDS(inGroupCostAccountTypes, costAccountids);
            groupRecord = groupRecord.join(costAccountPeriodDS, JoinType.INNER).on("costaccount", "costaccount")
                .on("period", "period").select(groupRecord.getRowMeta().getFieldNames(), null).finish();
        }

        // entryId 即 costrecord_subentity.id
        groupRecord = getAccGroupJoinCostRecordDSNotUseCurrency(groupRecord);
        return groupRecord;
    }

    /**
     * Adds the enabled cost accounts of the in-group book types to costAccountids (the caller's
     * set is changed) and returns their current-period pairs.
     */
    private DataSet getCostAccountPeriodDS(Set<Long> inGroupCostAccountTypes, Set<Long> costAccountids) {
        if (!inGroupCostAccountTypes.isEmpty()) {
            QFilter filter = new QFilter("booktype", "in", inGroupCostAccountTypes);
            filter.and("enable", "=", "1");
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id",
                filter.toArray(), null)) {
                for (Row row : ds) {
                    costAccountids.add(row.getLong("id"));
                }
            }
        }

        Map<Long, Set<Long>> currentPeriod2EnableCostAccountMap =
            PeriodHelper.getCurrentPeriod2EnableCostAccountMap(costAccountids);
        DataSet ds = getResolveCostAccountCurPeriodDS(currentPeriod2EnableCostAccountMap);
        return ds;
    }

    /**
     * Flattens a period-to-accounts map into (costaccount, period) rows. For example {7: {1, 2}}
     * gives rows (1, 7) and (2, 7).
     */
    private DataSet getResolveCostAccountCurPeriodDS(Map<Long, Set<Long>> currentPeriod2EnableCostAccountMap) {
        RowMeta rowMeta = new RowMeta(
            new Field[] {new Field("costaccount", DataType.LongType), new Field("period", DataType.LongType)});
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Set<Long>> entry : currentPeriod2EnableCostAccountMap.entrySet()) {
            Long period = entry.getKey();
            Set<Long> costAccountids = entry.getValue();
            for (Long costAccountid : costAccountids) {
                builder.append(new Object[] {costAccountid, period});
            }
        }
        return builder.build();
    }

    /**
     * Queries cost record entries in one go, limited by entry ids, cost accounts and the bookdate
     * range of the group rows. Each group entry is joined to its cost record entry.
     */
    private DataSet getAccGroupJoinCostRecordDSNotUseCurrency(DataSet groupRecord) {
        Set<Long> crEntryIds = new HashSet<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        Date maxDate = null, minDate = null;

        // The scan runs on a copy so that groupRecord can still be used in the join below.
        DataSet groupRecordCopy = groupRecord.copy();
        for (Row row : groupRecordCopy) {
            Date bookdate = row.getDate("bookdate");
            costAccountIds.add(row.getLong("costaccount"));
            crEntryIds.add(row.getLong("costrecordentryid"));
            // Rows without a bookdate still give their ids but do not affect the date range.
            if (bookdate == null) {
                continue;
            }
            if (maxDate == null || maxDate.before(bookdate)) {
                maxDate = bookdate;
            }
            if (minDate == null || minDate.after(bookdate)) {
                minDate = bookdate;
            }
        }
        // The date bounds and billstatus 'C' narrow the query on top of the entry id list.
        QFilter costRecordFilter = new QFilter("entry.id", "in", crEntryIds);
        costRecordFilter.and("costaccount", "in", costAccountIds);
        costRecordFilter.and("bookdate", ">=", minDate);
        costRecordFilter.and("bookdate", "<=", maxDate);
        costRecordFilter.and("billstatus", "=", "C");

        // entryId 即 costrecord_subentity.id
        DataSet costRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "cal_costrecord_subentity",
            "calbillid,bizbillid,entry.id as entryid,"
                + "entry.calrange as calrange,entry.accounttype as accounttype,entry.caldimension.caldimension as caldimension,costaccount.dividebasis.dividebasis as dividebasis,"
                + getCostRecordQueryStr(),
            costRecordFilter.toArray(), null);
        // Keeps the group record id as "id" and the entry type, and adds every cost-record field,
        // which getS2TDataSet then splits and pairs.
        groupRecord = groupRecord.join(costRecordSet, JoinType.INNER).on("costrecordentryid", "entryid")
            .select(new String[] {"groupid id", "type"}, costRecordSet.getRowMeta().getFieldNames()).finish();

        return groupRecord;
    }

    /**
     * Batched version for large or unfiltered runs: record ids are gathered in chunks of
     * BATCH_IN_SIZE, each chunk becomes its own query input, and the inputs are read as one
     * dataset.
     */
    private DataSet createDataSetUseCurrency(Set<Long> calBillIds) {
        QFilter defFilter = new QFilter("entryentity.isbeforeperiod", "=", false);
        if (calBillIds != null && !calBillIds.isEmpty()) {
            defFilter.and("entryentity.calbillid", "in", calBillIds);
        }

        List<Input> inputs = new ArrayList<>(4);
        Map<Long, Set<Long>> period2CostAccountMap = Collections.emptyMap();
        Boolean needAfterGroup = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.NEED_AFTER_GROUP);
        // With NEED_AFTER_GROUP off, one input per current period pre-filters records to the
        // accounts in that period.
        if (!needAfterGroup) {
            period2CostAccountMap = PeriodHelper.getCurrentPeriod2EnableCostAccountMap(null);
            for (Map.Entry<Long, Set<Long>> entry : period2CostAccountMap.entrySet()) {
                Long period = entry.getKey();
                Set<Long> costAccountids = entry.getValue();
                QFilter filter = new QFilter("entryentity.costaccount", "in", costAccountids);
                filter.and("entryentity.period", "=", period);
                filter.and(defFilter);
                OrmInput input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord", "id",
                    filter.toArray());
                inputs.add(input);
            }
        }

        DataSet groupRecord = null;
        // Without period inputs a single query applies only the base filter.
        if (inputs.isEmpty()) {
            groupRecord =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord", "id",
                    defFilter.toArray(), null);
        } else {
            groupRecord = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
        }

        Set<Long> groupRecordIds = new HashSet<>(16);
        List<Input> partList = new ArrayList<>(16);

        for (Row row : groupRecord) {
            groupRecordIds.add(row.getLong("id"));

            // When a chunk is full it becomes an input and a new set is started. For example
            // 1,200,000 ids give two full inputs and a final one of 200,000.
            if (groupRecordIds.size() >= BATCH_IN_SIZE) {
                QFilter newfilter = new QFilter("id", "in", groupRecordIds);
                newfilter.and("entryentity.isbeforeperiod", "=", false);
                Input input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord",
                    "id as groupid,entryentity.bookdate as bookdate,entryentity.type as type"
                        + ",entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount,entryentity.period as period",
                    newfilter.toArray());
                partList.add(input);
                groupRecordIds = new HashSet<>(BATCH_IN_SIZE);
            }
        }

        if (!groupRecordIds.isEmpty()) {
            QFilter newfilter = new QFilter("id", "in", groupRecordIds);
            newfilter.and("entryentity.isbeforeperiod", "=", false);
            Input input = new OrmInput(this.getClass().getName(), "cal_account_grouprecord",
                "id as groupid,entryentity.bookdate as bookdate,entryentity.type as type"
                    + ",entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount,entryentity.period as period",
                newfilter.toArray());
            partList.add(input);
        }
        // No matching group record means nothing to pair.
        if (partList.isEmpty()) {
            return null;
        }
        // Sorting by cost account and period keeps rows of the same account and period together
        // for the scan in getAccGroupJoinCostRecordDSUseCurrency.
        groupRecord = Algo.create(this.getClass().getName())
            .createDataSet(partList.toArray(new Input[partList.size()])).orderBy(new String[] {"costaccount", "period"});

        // The same current-period restriction as in the single-query path, using the period map
        // read above.
        if (!needAfterGroup) {
            DataSet costAccountPeriodDS = getResolveCostAccountCurPeriodDS(period2CostAccountMap);
            groupRecord = groupRecord.join(costAccountPeriodDS, JoinType.INNER).on("costaccount", "costaccount")
                .on("period", "period").select(groupRecord.getRowMeta().getFieldNames(), null).finish();
        }
        groupRecord = getAccGroupJoinCostRecordDSUseCurrency(groupRecord);
        return groupRecord;
    }

    /**
     * Like the single-query join, but cost-record queries are split whenever the collected entry
     * ids reach BATCH_IN_SIZE. Each split gets its own account set and date range.
     */
    private DataSet getAccGroupJoinCostRecordDSUseCurrency(DataSet groupRecord) {
        Set<Long> crEntryIds = new HashSet<>(16);
        Set<Long> costAccountIds = new HashSet<>(16);
        Date maxDate = null, minDate = null;
        Long prePeriodId = null;

        DataSet groupRecordCopy = groupRecord.copy();
        List<Input> crPartList = new ArrayList<>(16);

        for (Row row : groupRecordCopy) {
            Date bookdate = row.getDate("bookdate");
            Long curPeriodId = row.getLong("period");
            // Here a row without a bookdate is skipped entirely, so its cost-record entry is not
            // queried.
            if (bookdate == null) {
                continue;
            }
            if (prePeriodId != null && prePeriodId.compareTo(curPeriodId) != 0) {
                // 这里逻辑目前没什么用，可以只用分成最大最小日期区间进行查询
                addInputs(crEntryIds, costAccountIds, maxDate, minDate, crPartList);
                crEntryIds = new HashSet<>(BATCH_IN_SIZE);
                costAccountIds = new HashSet<>(16);
                maxDate = null;
                minDate = null;
                prePeriodId = curPeriodId;
            }
            costAccountIds.add(row.getLong("costaccount"));
            crEntryIds.add(row.getLong("costrecordentryid"));
            if (maxDate == null || maxDate.before(bookdate)) {
                maxDate = bookdate;
            }
            if (minDate == null || minDate.after(bookdate)) {
                minDate = bookdate;
            }
            // When a batch is full it becomes an input and the collectors are reset, so the next
            // batch gets its own date range.
            if (crEntryIds.size() >= BATCH_IN_SIZE) {
                addInputs(crEntryIds, costAccountIds, maxDate, minDate, crPartList);
                crEntryIds = new HashSet<>(BATCH_IN_SIZE);
                costAccountIds = new HashSet<>(16);
                maxDate = null;
                minDate = null;
            }
        }

        // The last partial batch is added; with no dated rows there is no input and the method
        // returns null.
        if (!crEntryIds.isEmpty()) {
            addInputs(crEntryIds, costAccountIds, maxDate, minDate, crPartList);
        }

        if (crPartList.isEmpty()) {
            return null;
        }

        DataSet costRecordSet = Algo.create(this.getClass().getName()).createDataSet(crPartList.toArray(new Input[crPartList.size()]));
        groupRecord = groupRecord.join(costRecordSet, JoinType.INNER).on("costrecordentryid", "entryid")
            .select(new String[] {"groupid id", "type"}, costRecordSet.getRowMeta().getFieldNames()).finish();

        return groupRecord;
    }

    /**
     * Builds one cost-record query input with the same filter and columns as the single-query
     * path.
     */
    private void addInputs(Set<Long> crEntryIds, Set<Long> costAccountIds, Date maxDate,
        Date minDate, List<Input> crPartList) {
        QFilter costRecordFilter = new QFilter("entry.id", "in", crEntryIds);
        costRecordFilter.and("costaccount", "in", costAccountIds);
        costRecordFilter.and("bookdate", ">=", minDate);
        costRecordFilter.and("bookdate", "<=", maxDate);
        costRecordFilter.and("billstatus", "=", "C");
        Input input = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity",
            "calbillid,bizbillid,entry.id as entryid,"
                + "entry.calrange as calrange,entry.accounttype as accounttype,entry.caldimension.caldimension as caldimension,costaccount.dividebasis.dividebasis as dividebasis,"
                + getCostRecordQueryStr(),
            costRecordFilter.toArray());
        crPartList.add(input);
    }

    /**
     * Lists every field with both suffixes, for example ["a", "b"] gives a_s, a_t, b_s, b_t.
     */
    private List<String> getGroupFields(List<String> joinSortFields) {
        List<String> fieldList = new ArrayList<>(16);
        for (String field : joinSortFields) {
            fieldList.add(field + "_s");
            fieldList.add(field + "_t");
        }
        return fieldList;
    }

    /**
     * Builds the dimension column list for cal_costrecord_subentity in allDimFields order. Header
     * fields are named directly, entry fields as "E.field as field", and a missing property
     * throws.
     */
    private String getCostRecordQueryStr() {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        StringBuilder sb = new StringBuilder();
        for (String field : allDimFields) {
            IDataEntityProperty property = entityType.findProperty(field);
            if (property == null) {
                String msg = String.format(
                    ResManager.loadKDString("实体【%1$s】不存在属性%2$s", "AutoSortHelper_2", "fi-cal-business"),
                    entityType.getName(), field);
                throw new KDBizException(msg);
            }

            IDataEntityType parentProp = property.getParent();
            boolean isEntryProp = parentProp instanceof EntryType;
            if (isEntryProp) {
                sb.append(parentProp.getName());
                sb.append('.');
            }
            sb.append(field);
            if (isEntryProp) {
                sb.append(" as ");
                sb.append(field);
            }
            sb.append(',');
        }
        // Removes the trailing comma; allDimFields always holds at least the three fixed fields,
        // so there is one to remove.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Renames each field with the suffix, for example "material" with "_s" gives "material as
     * material_s".
     */
    private List<String> changeFieldTail(List<String> joinSortFields, String tail) {
        List<String> fieldList = new ArrayList<>(joinSortFields.size());
        for (String field : joinSortFields) {
            fieldList.add(field + " as " + field + tail);
        }
        return fieldList;
    }

    /**
     * SHA-256 over the UTF-8 bytes, Base64-encoded. The 32-byte digest always gives a 44-character
     * string, whatever the length of the input keys.
     */
    private static String getSHA256Base64Str(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();

            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException(String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), message));
        }
    }
}
