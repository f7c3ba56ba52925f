/*
 * Supports inventory-bill checks before account closing. It works out per-organization date ranges
 * from cost-account current periods, and turns bill-id lists returned by an inventory interface
 * into exception objects. The two methods share no state. The first method rewrites the caller's
 * ownerIds set, so callers that pass a set get it back holding the organizations that actually
 * have a current period.
 */
package kd.fi.cal.business.datacheck.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.PeriodHelper;

public class InvBillCloseAccountCheckHelper {

    /**
     * 校验数据的结束日期 开始日期范围
     *
     * @return key 为 startdate / enddate，value 为核算组织对应的日期
     */
    public Map<String, Map<Long, Date>> getBeginEndDateMap(DataCheckParam param, Set<Long> ownerIds) {

        Date startDate = param.getStartDate();
        Date endDate = param.getEndDate();
        if (ownerIds == null) {
            ownerIds = new HashSet<>(16);
        }
        Map<String, Map<Long, Date>> startEndDateMap = new HashMap<>(16);
        Map<Long, Date> beginDateMap = new HashMap<>(16);
        Map<Long, Date> endDateMap = new HashMap<>(16);
        //未传入日期范围时，按成本账簿当前期间确定各核算组织的日期范围
        if (startDate == null && endDate == null) {
            Set<Long> accountIds = param.getCostAccount();

            DynamicObjectCollection costAccounts;
            // Explicit cost account ids take priority: they are loaded without the enable or
            // calorg conditions. Otherwise all enabled accounts are used, narrowed to ownerIds
            // when that set is non-empty.
            if (accountIds != null && !accountIds.isEmpty()) {
                costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg", new QFilter("id", QCP.in, accountIds).toArray());
            } else {
                QFilter q = new QFilter("enable", QCP.equals, "1");
                if (!ownerIds.isEmpty()) {
                    q.and("calorg", QCP.in, ownerIds);
                }
                costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id,calorg", q.toArray());
            }
            accountIds = new HashSet<>(16);
            for (DynamicObject costAccount : costAccounts) {
                accountIds.add(costAccount.getLong("id"));
            }
            // With no matching accounts the method returns the empty map before ownerIds is
            // touched.
            if (accountIds.isEmpty()) {
                return startEndDateMap;
            }
            Map<Long, DynamicObject> accountCrtPeriodMap = PeriodHelper.getCurrentPeriods(accountIds);
            // ownerIds is cleared and refilled below with the organizations of accounts that have
            // a current period, so the caller's set changes.
            ownerIds.clear();
            Date orgBeginDate, orgEndDate, crtBeginDate, crtEndDate;
            Long accountId, orgId;
            // For each organization this keeps the earliest begin date and the latest end date
            // over all its accounts' current periods. Example: periods [d1,d3] and [d2,d4] with
            // d1<d2 and d3<d4 give the range [d1,d4]. Accounts without a current period are
            // skipped.
            for (DynamicObject costAccount : costAccounts) {
                accountId = costAccount.getLong("id");
                DynamicObject crtPeriod = accountCrtPeriodMap.get(accountId);
                if (crtPeriod == null) {
                    continue;
                }
                orgId = costAccount.getLong("calorg");
                ownerIds.add(orgId);
                orgBeginDate = beginDateMap.get(orgId);
                orgEndDate = endDateMap.get(orgId);
                crtBeginDate = crtPeriod.getDate("begindate");
                crtEndDate = crtPeriod.getDate("enddate");
                if (orgBeginDate == null) {
                    orgBeginDate = crtBeginDate;
                } else {
                    if (orgBeginDate.after(crtBeginDate)) {
                        orgBeginDate = crtBeginDate;
                    }
                }
                if (orgEndDate == null) {
                    orgEndDate = crtEndDate;
                } else {
                    if (orgEndDate.before(crtEndDate)) {
                        orgEndDate = crtEndDate;
                    }
                }
                beginDateMap.put(orgId, orgBeginDate);
                endDateMap.put(orgId, orgEndDate);
            }
            startEndDateMap.put("startdate", beginDateMap);
            startEndDateMap.put("enddate", endDateMap);
        }

        return startEndDateMap;
    }

    /**
     * 把查询业务单据库存返回的结果转换为异常对象
     */
    public void addExpObjByInvInterfaceResult(Map map, List<ExceptionObj> exceptiodObjList, String errorString) {
        List<OrmInput> rangesIO = new ArrayList<>(16);
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("billno", DataType.StringType),
                new Field("bizobject", DataType.StringType),
        });
        for (Object entry : map.entrySet()) {
            String entityNum = (String) ((Map.Entry) entry).getKey();
            Set<Long> billIdSet = (Set) ((Map.Entry) entry).getValue();
            QFilter billQ = new QFilter("id", "in", billIdSet);
            OrmInput rangeIO = new OrmInput(
                    this.getClass().getName(),
                    entityNum,
                    "billno,'" + entityNum + "' as bizobject",
                    billQ.toArray(),
                    rowMeta
            );
            rangesIO.add(rangeIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet invDataSet = algo.createDataSet(rangesIO.toArray(new OrmInput[rangesIO.size()]));

        // Sorting by bizobject groups the exceptions by entity in the output list. The
        // try-with-resources closes the sorted set, and the finally closes the source set.
        try (DataSet orderedDataSet = invDataSet.orderBy(new String[]{"bizobject"})) {
            for (Row row : orderedDataSet) {
                String entityNum = row.getString("bizobject");
                String billNo = row.getString("billno");
                // Each bill becomes an exception with id 0 on its entity, and its description is
                // errorString followed by the bill number.
                ExceptionObj exceptionObj = new ExceptionObj(0L, entityNum);
                exceptionObj.setDescription(errorString + billNo);
                exceptiodObjList.add(exceptionObj);
            }
        } finally {
            invDataSet.close();
        }
    }
}
