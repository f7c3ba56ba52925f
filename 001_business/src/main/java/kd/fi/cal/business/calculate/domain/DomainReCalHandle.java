/*
 * Recomputes and rewrites the cost-domain key stored on each entry row of one bill entity. Callers
 * set the cost account ids, the book date range and optional material, lot and extra filters, then
 * call handle. handle loads the calculation ranges that have no dimension entries, queries the
 * entry rows with their dimension fields, and builds each key through one shared
 * CostDomainKeyHelper. Keys are written in batched SQL updates on the entry table, each batch in a
 * new transaction under a sharding hint on its bill ids.
 */
package kd.fi.cal.business.calculate.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostDomainKeyHelper;
import kd.fi.cal.common.util.CommonUtils;

public class DomainReCalHandle {
    /**
     * 单据实体标识
     */
    private String entity = "";
    /**
     * 核算账簿
     */
    private List<Long> costActIds;
    /**
     * 物料
     */
    private List<Long> matIds;
    /**
     * 产品批号
     */
    private Set<String> lotNums;
    /**
     * 记账日期范围
     */
    private Date startDate;
    private Date endDate;
    /**
     * One helper is reused for every row; doUpdate sets all five of its inputs on each row before
     * reading the key.
     */
    private CostDomainKeyHelper costDomainKeyHelper = new CostDomainKeyHelper();
    /**
     * 批量更新数量
     */
    private int updateBatch;
    /**
     * 没有维度的核算范围id
     */
    private Set<Long> emptyCalRangeIds;

    /**
     * Extra caller-supplied condition; buildFilter adds it to the bill query only when it is not
     * null.
     */
    private QFilter billFs;
    /**
     * 更新分录数量
     */
    private int entryCount = 0;
    /**
     * @param entity 单据实体标识
     */
    public void handle(String entity) {
        // The entity is stored first because the query, the filters and the table-name lookups all
        // read this field.
        this.entity = entity;

        // 核算域属性
        EntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        // Entities without a costdomainkey property are skipped, with no query and no update.
        if(dataEntityType.findProperty("costdomainkey") == null) {
            return;
        }

        // Must run before doUpdate, which checks this set on every row; it depends on costActIds
        // already being set.
        emptyCalRangeIds = getEmptyCalRangeIds();
        DataSet billDs = getBillDs();
        doUpdate(billDs);
    }
    private List<Object[]> doUpdate(DataSet billDs) {
        List<Object[]> updateParams = new ArrayList<Object[]>(16);
        Set<Long> tmpBillIds = new HashSet<Long>(16);
        Object[] updateParam;
        //循环字段赋值
        for (Row row : billDs) {
            String divideBasis = row.getString("dividebasis");
            String calDimension = row.getString("caldimension");
            // A null list becomes "", which getDimensionValueStr turns into an empty value string.
            if (divideBasis == null) {
                divideBasis = "";
            }
            if (calDimension == null) {
                calDimension = "";
            }

            String divValues = getDimensionValueStr(row, divideBasis);
            String dimValues = getDimensionValueStr(row, calDimension);
            Long billId = row.getLong("id");
            Long entryId = row.getLong("entryid");
            costDomainKeyHelper.setCalDimensionValue(dimValues);

            Long calRangeId = row.getLong("calrange");
            // 核算范围有维度时，分摊维度置空
            if (!emptyCalRangeIds.contains(calRangeId)) {
                divValues = "";
            }

            costDomainKeyHelper.setCalrange(calRangeId);
            costDomainKeyHelper.setCostaccount(row.getLong("costaccount"));
            costDomainKeyHelper.setDivideBasisValue(divValues);
            costDomainKeyHelper.setMaterial(row.getLong("material"));

            String newDomainkey = costDomainKeyHelper.getCostDomainDimsionKey();

            updateParam = new Object[] { newDomainkey, entryId };
            tmpBillIds.add(billId);
            updateParams.add(updateParam);

            // The batch size has a floor of 1000: an unset updateBatch of 0 gives 1000, and 5000
            // gives 5000.
            int dbBatch = updateBatch < 1000 ? 1000 : updateBatch;
            if (updateParams.size() >= dbBatch) {
                save2Db(tmpBillIds, updateParams);

                // Fresh collections start the next batch, so the bill ids in the sharding hint
                // always match the rows being updated.
                tmpBillIds = new HashSet<Long>(16);
                updateParams = new ArrayList<Object[]>(16);
            }

            entryCount++;
        }

        // Flushes the last partial batch; save2Db returns at once if it is empty.
        save2Db(tmpBillIds, updateParams);

        return updateParams;
    }

    private void save2Db(Set<Long> tmpBillIds, List<Object[]> updateParams) {
        if (updateParams.isEmpty()) {
            return;
        }

        // The main table is named only for the sharding hint, while the update itself runs on the
        // entry table.
        String mainTalbe = getTableName(entity);
        String entryTable = getTableName(getEntryName(entity));
        String sql = "update %s set fcostdomainkey = ? where fentryid = ? ";
        sql = String.format(sql, entryTable);

        // The hint limits the batch to the bill ids it holds, which is why doUpdate collects the
        // head ids alongside the entry parameters.
        try (ShardingHintContext ctx = ShardingHintContext.create(mainTalbe,
            new ShardingHintContext.ShardingHintCondition[] {
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, tmpBillIds) })) {
            ctx.set();
            // Each batch runs in a new transaction, so earlier batches stay written if a later one
            // fails.
            try (TXHandle txHandle = TX.requiresNew()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, updateParams);
            }
        }
    }

    /**
     * 查询单据分录的维度字段
     */
    private DataSet getBillDs() {
        // Fields go into a set so that a field listed both as a divide basis and as a dimension is
        // selected only once.
        List<QFilter> billFs = buildFilter();
        Set<String> selFields = new HashSet<>(16);

        String[] divideBasis = CommonSettingHelper.getDivideBasis();
        String[] calDimensions = CommonSettingHelper.getCalDimension();

        StringBuilder selSB = new StringBuilder();

        selFields.addAll(Arrays.asList(divideBasis));
        selFields.addAll(Arrays.asList(calDimensions));
        selFields.add("costaccount");
        selFields.add("calrange");
        selFields.add("material");

        // Each field is aliased to its bare name so that getDimensionValueStr can read it as
        // row.get(dim) using the names held in dividebasis and caldimension.
        for (String field : selFields) {
            String fieldPath = CommonUtils.getFieldPath(entity, field);
            selSB.append(fieldPath).append(" as ").append(field).append(",");
        }
        // The comma-separated dimension list comes from the entity's caldimension reference, and
        // the divide-basis list comes from the cost account.
        String calDimField = CommonUtils.getFieldPath(entity, "caldimension");
        selSB.append(calDimField);
        selSB.append(".caldimension as caldimension,");

        selSB.append("costaccount.dividebasis.dividebasis as dividebasis,");

        selSB.append("id,");
        // The entry id is the key of the later update, and the head id feeds the sharding hint.
        selSB.append(getEntryName(entity)).append(".id as entryid");
        DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selSB.toString(),
            billFs.toArray(new QFilter[] {}), null);
        return billDs;
    }

    private List<QFilter> buildFilter() {
        List<QFilter> qFilters = new ArrayList<QFilter>(16);
        QFilter acctFilter = new QFilter("costaccount", "in", costActIds);
        // The book date range is half-open: startDate is included and endDate is excluded.
        QFilter startFilter = new QFilter("bookdate", ">=", startDate);
        QFilter endFilter = new QFilter("bookdate", "<", endDate);
        qFilters.add(acctFilter);
        qFilters.add(startFilter);
        qFilters.add(endFilter);

        String entryName = getEntryName(entity);
        // A null or empty material list or lot set adds no restriction.
        if (matIds != null && matIds.size() > 0) {
            QFilter matFilter = new QFilter(entryName + ".material", "in", matIds);
            qFilters.add(matFilter);
        }
        if (lotNums != null && lotNums.size() >0) {
            QFilter lotFilter = new QFilter(entryName + ".lot", "in", lotNums);
            qFilters.add(lotFilter);
        }
        if (billFs != null) {
            qFilters.add(billFs);
        }

        return qFilters;
    }

    public void setCostActIds(List<Long> costActIds) {
        this.costActIds = costActIds;
    }

    public List<Long> getCostActIds() {
        return costActIds;
    }

    public void setMatIds(List<Long> matIds) {
        this.matIds = matIds;
    }

    public List<Long> getMatIds() {
        return matIds;
    }

    public void setLotNums(Set<String> lotNums) {
        this.lotNums = lotNums;
    }

    private String getTableName(String entityOrEntry) {
        // The alias is looked up in the top-level entity's entity map, so this works for both the
        // bill name and its entry name.
        String entryTable = EntityMetadataCache.getDataEntityType(entity).getAllEntities().get(entityOrEntry).getAlias();
        return entryTable;
    }
    private String getEntryName(String entity) {
        // The entry holding costdomainkey is the one the query reads and the update writes.
        return EntityMetadataCache.getDataEntityType(entity).findProperty("costdomainkey").getParent().getName();
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Example: for "material,lot" with material 1001 and a null lot, the result is "1001_#_".
     * Empty tokens are skipped, so "" yields "".
     */
    private String getDimensionValueStr(Row row, String dividebasis) {
        StringBuilder dimensionStr = new StringBuilder();
        for (String dim : dividebasis.split(",")) {
            if(!StringUtils.isEmpty(dim)) {
                Object value = row.get(dim);
                if (value == null || "".equals(value)) {
                    value = "#";
                }
                dimensionStr.append(value);
                dimensionStr.append("_");
            }
        }
        return dimensionStr.toString();
    }

    public void setUpdateBatch(int updateBatch) {
        this.updateBatch = updateBatch;
    }

    private Set<Long> getEmptyCalRangeIds() {
        Set<Long> emptyEntryCalrange = new HashSet<>(16);
        // Only enabled ranges with status C under the chosen cost accounts are loaded, through the
        // cache.
        QFilter calrangeFilter = new QFilter("enable", "=", Boolean.TRUE);
        calrangeFilter.and("status", "=", "C");
        calrangeFilter.and("costaccount", "in", costActIds);
        Map<Object, DynamicObject> calranges =
            BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", calrangeFilter.toArray());
        if (calranges == null || calranges.isEmpty()) {
            return new HashSet<>(0);
        }
        for (DynamicObject calrange : calranges.values()) {
            DynamicObjectCollection entry = calrange.getDynamicObjectCollection("entry");
            // A range whose entry collection is null or empty counts as having no dimension.
            if (entry != null && !entry.isEmpty()) {
                continue;
            }
            emptyEntryCalrange.add(calrange.getLong("id"));
        }

        return emptyEntryCalrange;
    }

    public void setBillFs(QFilter billFs) {
        this.billFs = billFs;
    }

    public int getEntryCount() {
        return entryCount;
    }
}
