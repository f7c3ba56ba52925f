/*
 * Verifies, per cost account, that audited standard-cost difference bills with createtype W agree
 * with the account group records their inventory entries belong to. It works through each cost
 * account in the parameter (all valid ones when none is given) that the org filter allows. For
 * each, it reads the difference bill entries in the date range, splits their inventory entry ids
 * into batches, and loads the matching group rows through getGroupDataSet. The difference bill
 * entries are joined with those group rows and passed, group by group, to
 * DiffGroupBillDiffFunction along with the shared result list that is finally returned.
 */
package kd.fi.cal.business.datacheck.item;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.funtion.DiffGroupBillDiffFunction;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class DiffGroupBillDiffIsConsistentCheck implements IDataCheck {

    private static Log logger = LogFactory.getLog(DiffGroupBillDiffIsConsistentCheck.class);
    /**
     * Upper bound on the number of ids per batch, which limits the size of each in-filter built
     * from them.
     */
    private static final Integer batchSize = 450000;

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        if (param.getCostAccount() == null || param.getCostAccount().isEmpty()) {
            // An empty cost account list is replaced inside param itself with all valid cost
            // accounts, so the caller's param object changes.
            param.setCostAccount(DiffAllocationCheckHelper.getAllValidCostAccount());
        }

        List<ExceptionObj> result = new ArrayList<>();
        for (Long costAccount : param.getCostAccount()) {
            long calOrg = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
                    new QFilter[] { new QFilter("id", "=", costAccount) }).getLong("calorg");
            // A non-empty org list restricts the check, and a cost account whose org is not in it
            // is skipped.
            if (param.getCalorg() != null && param.getCalorg().size() > 0
                    && !param.getCalorg().contains(calOrg)) {
                continue;
            }

            QFilter filter = getCommonFilter(param, costAccount);
            // Only difference bills with createtype W and status C are collected. The second query
            // repeats both conditions so the two reads agree.
            filter.and("createtype", "=", "W");
            filter.and("billstatus", "=", "C");

            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_stdcostdiffbill",
                    "entryentity.invbillentryid invbillentryid",
                    new QFilter[] { filter });

            // getGroupDataSet treats these inventory entry ids as cost record entry ids.
            List<Long> invEntryIds = dynamicObjects.stream()
                    .map(r -> r.getLong("invbillentryid")).collect(Collectors.toList());
            if (invEntryIds.isEmpty()) {
                continue;
            }

            List<List<Long>> partition = Lists.partition(invEntryIds, batchSize);
            for (List<Long> idList : partition) {

                DataSet accountGrpDs = getGroupDataSet(idList, costAccount);

                // getGroupDataSet returns null when the batch has no materials or no group record.
                if (accountGrpDs == null || accountGrpDs.isEmpty()) {
                    continue;
                }

                List<Long> recordIds = new ArrayList<Long>(16);
                // Reads ids from a copy so accountGrpDs stays usable for the join below. The ids
                // can include entries outside the batch, because the group rows cover whole
                // groups.
                for (Row row : accountGrpDs.copy()) {
                    recordIds.add(row.getLong("invbillentryid"));
                }

                QFilter stdFilter = new QFilter("entryentity.invbillentryid", "in", recordIds);
                stdFilter.and("createtype", "=", "W");
                stdFilter.and("billstatus", "=", "C");

                String stdSelFields = "calorg.number calorg,costaccount.number costaccount,period.number periodnumber,"
                        + "billno,entryentity.material.number material,entryentity.invbillentryid invbillentryid,"
                        + "entryentity.adjustamt adjustamt";

                DataSet stdBillDataset = QueryServiceHelper.queryDataSet(
                        "DiffGroupBillDiffIsConsistentCheck_getTargetStdBill_2", "cal_stdcostdiffbill",
                        stdSelFields, new QFilter[] { stdFilter }, null);

                // Matching on invbillentryid, the join adds groupid, iscompleted, type, weight and
                // baseqty from the group rows to each difference bill entry row.
                stdBillDataset = stdBillDataset.join(accountGrpDs).on("invbillentryid", "invbillentryid")
                        .select(stdBillDataset.getRowMeta().getFieldNames(),
                                new String[] { "groupid", "iscompleted", "type", "weight", "baseqty" })
                        .finish();

                // Groups rows by group record id and passes each group to
                // DiffGroupBillDiffFunction, which also receives the shared result list.
                stdBillDataset = stdBillDataset.groupBy(new String[] { "groupid" })
                        .reduceGroup(new DiffGroupBillDiffFunction(stdBillDataset.getRowMeta(),
                                result));

                // The logged count is the only use of the reduced dataset here.
                int totalCount = stdBillDataset.count("groupid", false);
                logger.info("DiffGroupBillDiffIsConsistentCheck_collectExceptionObj_count==>{}", totalCount);

            }

        }
        return result;
    }

    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> param) {
        return null;
    }

    /**
     * Adds a bookdate range to the shared filter. It uses the param dates when both are set and
     * otherwise the cost account's current period. If either date is missing and no current period
     * is found, no date restriction is added.
     */
    private QFilter getCommonFilter(DataCheckParam param, Long costAccount) {
        QFilter filter = DiffAllocationCheckHelper.getCommonFilter("cal_stdcostdiffbill", param,
                costAccount);
        if (param.getStartDate() != null && param.getEndDate() != null) {
            filter.and("bookdate", ">=", param.getStartDate());
            filter.and("bookdate", "<=", param.getEndDate());
        } else {
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount);
            if (period != null) {
                filter.and("bookdate", ">=", period.getDate("begindate"));
                filter.and("bookdate", "<=", period.getDate("enddate"));
            }
        }
        return filter;
    }

    private DataSet getGroupDataSet(List<Long> costRecordEntryId, Long costAccount) {
        // 业务分组模型：按物料取组记录
        if (AcctGroupModelHelper.isBizGroupModel()) {
            QFilter filter = new QFilter("entry.id", "in", costRecordEntryId);
            DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "DiffGroupBillDiffIsConsistentCheck_getGroupDataSet", "cal_costrecord",
                    "entry.material as material", new QFilter[] { filter }, null);
            Set<Object> materials = new HashSet<>(1000);
            for (Row row : dataSet) {
                materials.add(row.getLong("material"));
            }

            if (materials.isEmpty()) {
                return null;
            }

            Map<Long, Set<Object>> paramMap = new HashMap<>(16);
            paramMap.put(costAccount, materials);

            BizGroupRecordBuilder groupHelper = new BizGroupRecordBuilder();

            // Renaming costrecordentryid to invbillentryid and occupiedqty to baseqty gives both
            // branches the same columns: groupid, iscompleted, invbillentryid, type, weight and
            // baseqty.
            DataSet ds = groupHelper.getAllGroupRecordDataSetByCostAccount(paramMap);
            // 为后续语句适配原先的字段名
            return ds.select("groupid,iscompleted,costrecordentryid as invbillentryid,"
                    + "type,weight,occupiedqty as baseqty");
        }
        // Otherwise the group record ids are found first and then all entries of those groups are
        // read. The result therefore covers whole groups even when only some of their entries were
        // in the batch.
        QFilter grpFilter = new QFilter("entryentity.costrecordentryid", "in", costRecordEntryId);
        DynamicObjectCollection grpObjects = QueryServiceHelper.query("cal_account_grouprecord", "id",
                new QFilter[] { grpFilter });
        Set<Long> groupIds = grpObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());

        if (groupIds.isEmpty()) {
            return null;
        }
        QFilter accountGrpFilter = new QFilter("id", "in", groupIds);
        String selectFields = "id groupid,iscompleted,entryentity.costrecordentryid invbillentryid,entryentity.type type,entryentity.weight weight,entryentity.occupiedqty baseqty";

        return QueryServiceHelper.queryDataSet("DiffGroupBillDiffIsConsistentCheck_getTargetStdBill_1",
                "cal_account_grouprecord", selectFields, new QFilter[] { accountGrpFilter }, null);
    }
}
