/*
 * Keeps cost-domain grouping and the sort result in step with account-level group records.
 * rebuildAllSortResult rebuilds everything from scratch. refreshSortResult swaps the stored
 * records for some business group ids: it removes the affected calculation bills from the
 * cost-domain groups first, replaces the records, refreshes them through AccGroupUpdateHelper, and
 * then adds the same bills back. Both paths refresh the account group records before they touch
 * the cost-domain groups.
 */
package kd.fi.cal.business.autosort;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.calculate.billgroup.AccGroupUpdateHelper;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;

/**
 * 旧成组模型的排序：账簿级成组关系（cal_account_grouprecord）随业务成组关系刷新时，
 * 同时维护成本域维度成组关系和排序结果。
 */
public class AutoSortHelperNew {

    /**
     * 补齐分录的单据信息后，重建全部成本域维度成组关系和排序结果
     */
    public void rebuildAllSortResult() {
        // The order matters: each step reads what the step before it wrote.
        AccGroupUpdateHelper.updateCostAccountGroupRecord();
        new CostDomainGroupHelper().rebuildCostDomainGroup();
        new AutoSortServic().sort();
    }

    /**
     * 用新生成的账簿级成组关系替换这些业务成组关系的旧记录，并刷新排序：
     * 新旧记录涉及的核算单先扣减成本域维度成组的次数，替换并补齐分录的单据信息后再累加，
     * 新出现或次数归零的维度组异步重排。
     *
     * @param bizGroupRecordIds 业务成组关系id
     * @param records 新生成的账簿级成组关系
     */
    public void refreshSortResult(Set<Long> bizGroupRecordIds, List<DynamicObject> records) {
        // The same filter is used for this query and for the delete below, so the records read
        // here are exactly the records that get removed.
        QFilter filter = new QFilter("bizgrouprecordid", "in", bizGroupRecordIds);
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        // The old records' cost record entries must be read now, because the delete below removes
        // them.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_account_grouprecord",
                "entryentity.costrecordentryid as costrecordentryid", filter.toArray(), null)) {
            for (Row row : ds) {
                costRecordEntryIds.add(row.getLong("costrecordentryid"));
            }
        }
        // Entries of the new records are added too, so bills that appear only in the replacement
        // are also counted.
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
                costRecordEntryIds.add(entry.getLong("costrecordentryid"));
            }
        }
        // Entry ids are turned into calculation bill ids through cal_costrecord. Several entries
        // of one bill collapse into a single id.
        Set<Long> calBillIds = new HashSet<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord", "calbillid",
                new QFilter("entry.id", "in", costRecordEntryIds).toArray(), null)) {
            for (Row row : ds) {
                calBillIds.add(row.getLong("calbillid"));
            }
        }
        CostDomainGroupHelper costDomainGroupHelper = new CostDomainGroupHelper();
        // The old state is subtracted while the old group records still exist.
        if (!calBillIds.isEmpty()) {
            costDomainGroupHelper.deleteAndUpdateCostDomainGroup(calBillIds);
        }
        // Old records are deleted before the new ones are saved, so each business group id keeps
        // only the new set.
        DeleteServiceHelper.delete("cal_account_grouprecord", filter.toArray());
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        // The entries of the new records are filled in before the bills are counted again.
        AccGroupUpdateHelper.updateCostAccountGroupRecord();
        // The same bill set is used on both sides, so what was subtracted above is what gets added
        // back.
        if (!calBillIds.isEmpty()) {
            costDomainGroupHelper.insertAndUpdateCostDomainGroup(calBillIds);
        }
    }
}
