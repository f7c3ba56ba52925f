/*
 * Removes the cost-accounting data built from a business bill when that bill is unaudited.
 * doProcessor returns early for a null bill or when the context carries buffer-pool bills.
 * deleteCalBills then sends initial-inventory bills to removeInitcalBills and all other bills to
 * removeAllRecord. removeAllRecord reads the bill's cost records, then unaudits and deletes the
 * linked adjustment bills and reverses the balance. It next removes group relations and resets
 * charge-off flags, and finally deletes records, voucher tasks and in/out cost bills. Custom
 * params, the lock map and the retry list all come from the inherited calProcessContext, and every
 * refusal is raised as KDBizException.
 */
package kd.fi.cal.business.process.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.billgroup.BillGroupRelationHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordHelper;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.StopSyncBizBillHelper;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;

public class SyncBizBill4UnAuditServiceProcess extends AbstractBizProcessor {

    @Override
    public void doProcessor(Map params, DynamicObject bizBill) {
        // A null bill carries nothing to remove, so the call is a no-op.
        if(bizBill == null){
            return;
        }
        // A non-empty "bufferPoolBizBills" set in the context skips the whole deletion for this
        // bill; a missing or empty set lets it proceed.
        Set<Long> bufferPoolBizBills = (Set<Long>)calProcessContext.getCustomerParams("bufferPoolBizBills");
        if (bufferPoolBizBills!=null && !bufferPoolBizBills.isEmpty()){
            return;
        }
        deleteCalBills(bizBill);
    }

    /**
     * 删除成本计算单据
     * @param bizBill 业务单据
     */
    public void deleteCalBills(DynamicObject bizBill) {
        // The choice depends only on the entity type name: "im_initbill" goes to the init-bill
        // path, and every other entity goes through the cost record cleanup.
        if ("im_initbill".equals(bizBill.getDataEntityType().getName())) {
            removeInitcalBills(bizBill);
        } else {
            //删除相关的成本记录、出入库单据并更新账本
            removeAllRecord(bizBill);
        }
    }

    private void removeInitcalBills(DynamicObject bizBill) {
        StopSyncBizBillHelper stopSyncBizBillHelper = new StopSyncBizBillHelper();
        long bizBillId = bizBill.getLong("id");

        // Every cal_initbill row built from this business bill is loaded with the fields the
        // stop-sync helper checks before anything is deleted.
        DynamicObject[] bizBillDyn = BusinessDataServiceHelper.load("cal_initbill", "calorg, bizbillid, bizdate, storageorgunit, accounttype, warehouse, material,bookdate", new QFilter[]{new QFilter("bizbillid", "=",bizBillId)});
        Map<Long, SynBillErrInfo> stopSyncBizBillMap = stopSyncBizBillHelper.getStopSynMap4InitCal(bizBillDyn,false);
        // The deletion is blocked only when the map has an entry for this bill id with a non-empty
        // message, which is thrown under error code "4"; a null map or entry lets the deletion go
        // ahead.
        if (stopSyncBizBillMap != null) {
            SynBillErrInfo errInfo = stopSyncBizBillMap.get(bizBillId);
            if (errInfo != null && StringUtils.isNotEmpty(errInfo.getErrorMsg())) {
                throw new KDBizException(new ErrorCode("4", errInfo.getErrorMsg()));
            }
        }

        // The check above uses getLong("id"), while this filter uses the primary key value.
        QFilter qs = new QFilter("bizbillid", "=", bizBill.getPkValue());
        DeleteServiceHelper.delete("cal_initbill", qs.toArray());
    }

    /**
     * 删除成本记录、出入库单据，并更新账本
     */
    private void removeAllRecord(DynamicObject bizBill) {
        // If any cost record row has a biz type in this set, the balance update is switched off
        // for the whole bill.
        Set<Long> bizTypeIdSet = CommonSettingHelper.getNotUpdBalBizType();
        QFilter bizBillIdf = new QFilter("bizbillid", "=", bizBill.getPkValue());
        // recordIds and ids are filled with the same values; recordIds drives the adjustment-bill
        // cleanup and deletions, and ids goes to the old-model balance calculator.
        Set<Long> recordIds = new HashSet<>(8);// 存放所有删除的记录id，用于调整单的删除、账本的更新
        Set<Long> entryIds = new HashSet<>(256);
        Set<Long> srcBillIds = new HashSet<>(16);
        String bizObject = null;
        boolean isinitbill = false;// 初始化单
        boolean isUpdBal = true; // 是否需要账本数量更新
        boolean isChargeBill = false;
        Set<Long> ids = new HashSet<>(16);
        // The query yields one row per cost record entry, so record ids repeat and the sets keep
        // each id only once. With no rows, every set stays empty, bizObject stays null and all
        // flags keep their defaults.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord","id,billno,isinitbill,ischargeoff,entry.id,entry.srcbillid,biztype,bizentityobject",bizBillIdf.toArray(),null)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
                // Each flag is sticky: a single matching row is enough to set it for the whole
                // bill.
                if(row.getBoolean("isinitbill")){
                    isinitbill = true;
                }
                if(row.getBoolean("ischargeoff")){
                    isChargeBill = true;
                }
                if(bizTypeIdSet.contains(row.getLong("biztype"))){
                    isUpdBal = false;
                }
                recordIds.add(row.getLong("id"));
                entryIds.add(row.getLong("entry.id"));
                srcBillIds.add(row.getLong("entry.srcbillid"));
                // Only the first row's entity object is kept, and it is used later for group
                // records and charge-off resets.
                if(bizObject == null){
                    bizObject = row.getString("bizentityobject");
                }
            }
        }
        //处理成本调整单
        dealGroupedOrAmtDiffAdjustBill(recordIds);
        //处理标准成本差异单
        dealDiffAdjustBill(recordIds);
        // The balance is reversed only when no "nocalbill" param is set, at least one record
        // exists, no record is an init bill, and no biz type forbids the update.
        if (calProcessContext.getCustomerParams("nocalbill") == null && !recordIds.isEmpty()) {
            if (!isinitbill && isUpdBal) {
                boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                // The new balance model reverses the records through BalanceOpInvoker; the old
                // model recalculates entries under an account-wide distributed lock.
                if (isNewBalance) {
                    BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                    // 更新账本成本
                    balanceOpInvoker.invokeCostRecordUpdateBalReverseOp(recordIds, BalanceSourceEnum.COSTRECORD_DELETE);
                }else {
                    // The lock key is scoped to the current account, so bills of one account share
                    // it.
                    String acctId = CacheKeyUtil.getAcctId();
                    String lockKey = "fi-cal-billsynclock_updatebal" + acctId;
                    DLock dlock = DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
                    // When the context's lock map already holds this key, the lock was taken
                    // earlier in the same process and is not taken again; otherwise it is
                    // registered through addLock before lock() is called.
                    if (!calProcessContext.getLockMap().containsKey(lockKey)) {
                        addLock(lockKey, dlock);
                        dlock.lock();
                    }
                    BalanceCalculator calculator = new BalanceCalculator();
                    // The entry ids and record ids collected above are passed so the calculator
                    // can remove their effect from the balance.
                    calculator.updateBalance4CostRecordDel(entryIds, ids);
                }

            }
        }
        // 先删除，依赖过的表最后删
        try {
            // Group relations are looked up and removed by the same bizbillid filter used for the
            // cost records.
            BillGroupRelationHelper billGroupRelationHelper = new BillGroupRelationHelper();
            // 删除操作不判断日期
            billGroupRelationHelper.setDelete(true);
            billGroupRelationHelper.getAndRemoveRelations(bizBillIdf, true);
            //删除组团记录
            if (AcctGroupModelHelper.isBizGroupModel()) {
                BizGroupRecordHelper bizGroupRecordHelper = new BizGroupRecordHelper();
                Set<Long> bizbillids = new HashSet<>(4);
                bizbillids.add(bizBill.getLong("id"));
                // The map keys this single bill id by the entity object read from the first cost
                // record row.
                bizGroupRecordHelper.deleteBizGroupRecordUpdateCostDomin(Collections.singletonMap(bizObject, bizbillids), false);
            }
        } catch (KDBizException kdBizException) {
            // Only the "refresActGroupRunning" code also queues the bill for a retry. Every
            // KDBizException is rethrown, so the deletions below do not run.
            ErrorCode errorCode = kdBizException.getErrorCode();
            if (errorCode != null && "refresActGroupRunning".equals(errorCode.getCode())) {
                // 刷新到账本的数据获取锁失败，获取或释放刷新锁失败，添加到重算列表
                calProcessContext.addRetryBillDyc(bizBill);
            }
            throw kdBizException;
        }

        // Charge-off flags on the source bill are reset only if at least one cost record was a
        // charge-off record.
        if(isChargeBill){
            setChargeOffInfo(srcBillIds,bizObject);
        }
        // 删除关联数据

        DeleteServiceHelper.delete("cal_costrecord_subentity", new QFilter("id", "in", recordIds).toArray());
        // 删除凭证任务
        deleteIepBusinesstask(recordIds);
        // The in and out cost bills go last, after the records and voucher tasks that were built
        // from them.
        DeleteServiceHelper.delete("cal_incalbill", bizBillIdf.toArray());
        DeleteServiceHelper.delete("cal_outcalbill", bizBillIdf.toArray());

    }

    // 在独立事务中删除凭证任务
    private void deleteIepBusinesstask(Set<Long> recordIds) {
        // The filter matches only voucher-building tasks whose entityid is one of the deleted cost
        // records.
        QFilter filter = new QFilter("business", "=", "cal_costrecord_subentity");
        filter.and("oper", "=", "buildvoucher");
        filter.and("entityid", "in", recordIds);
        // TX.requiresNew runs the delete in a transaction separate from the caller's, and
        // try-with-resources closes the handle.
        try(TXHandle handler = TX.requiresNew()){
            DeleteServiceHelper.delete("iep_businesstask", filter.toArray());
        }
    }

    /**
     * Handles adjustment bills of the out-group create type whose entries point at these records.
     * One vouchered bill aborts everything before any bill is changed; otherwise the bills are
     * unaudited and then deleted.
     */
    protected void dealGroupedOrAmtDiffAdjustBill(Set<Long> recordIds) {
        // 出库组团生成的成本调整单，已生成凭证则不允许反审核，否则反审核并删除
        QFilter adjustFilter = new QFilter("entryentity.invbillid", "in", recordIds);
        QFilter typeFilter = new QFilter("createtype", "=", CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getValue());
        adjustFilter.and(typeFilter);
        DynamicObject[] costAdjustCol = BusinessDataServiceHelper.load("cal_costadjust_subentity",
                "id,billno,isvoucher,createtype,difftype",
                adjustFilter.toArray());
        Set<Long> adjustBillIds = new HashSet<>(8);
        for (DynamicObject adjustBill : costAdjustCol) {
            adjustBillIds.add(adjustBill.getLong("id"));
            // The label defaults to the out-group create type description, and the bill's difftype
            // (read into the variable named createtype) replaces it for order, fee or other
            // differences.
            if (adjustBill.getBoolean("isvoucher")) {
                String typeName = CostAdjustBilCreateTypeEnum.CAL_OUT_GROUP.getDesc();
                String createtype = adjustBill.getString("difftype");
                if (CostAdjustBillDiffTypeEnum.ORDER_DIFF.getValue().equals(createtype)) {
                    typeName = CostAdjustBillDiffTypeEnum.ORDER_DIFF.getDesc();
                } else if (CostAdjustBillDiffTypeEnum.FEE_DIFF.getValue().equals(createtype)) {
                    typeName = CostAdjustBillDiffTypeEnum.FEE_DIFF.getDesc();
                } else if (CostAdjustBillDiffTypeEnum.OTHER_DIFF.getValue().equals(createtype)) {
                    typeName = CostAdjustBillDiffTypeEnum.OTHER_DIFF.getDesc();
                }
                String msg = String.format(ResManager.loadKDString("存在已生成凭证的%1$s的成本调整单【%2$s】,不允许反审核", "SyncBizBill4UnAuditServiceProcess_10",
                        "fi-cal-business",
                        new Object[] {}), typeName, adjustBill.getString("billno"));
                throw new KDBizException(msg);
            }
        }
        // The id set is passed through CalIntimeBufferPoolHelper and replaced by what it returns;
        // if nothing remains, no operation runs.
        adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity",adjustBillIds);
        if (!adjustBillIds.isEmpty()) {
            // 反审核
            OperateOption option = OperateOption.create();
            option.setVariableValue("unwriteoff", "1");
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation", "true");
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity",
                    adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
            // The error text joins the overall result message with the message of every error and
            // validation entry, so each failing bill is reported.
            if (!result.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(ResManager.loadKDString("反审核成本调整单失败：", "SyncBizBill4UnAuditServiceProcess_5",
                        "fi-cal-business",
                        new Object[] {}));
                errorMsg.append(result.getMessage());
                for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                    OperateInfo operror = (OperateInfo) error;
                    errorMsg.append(operror.getMessage());
                }
                throw new KDBizException(errorMsg.toString());
            }
            // The set is filtered again after the unaudit, and when it comes back empty the delete
            // step is skipped.
            adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity",adjustBillIds);
            if (adjustBillIds.isEmpty()){
                return;
            }
            // 删除单据
            OperationResult result1 = OperationServiceHelper.executeOperate("delete", "cal_costadjust_subentity", adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
            if (!result1.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(ResManager.loadKDString("删除成本调整单失败：", "SyncBizBill4UnAuditServiceProcess_6",
                        "fi-cal-business",
                        new Object[] {}));
                errorMsg.append(result1.getMessage());
                for (IOperateInfo error : result1.getAllErrorOrValidateInfo()) {
                    OperateInfo operror = (OperateInfo) error;
                    errorMsg.append(operror.getMessage());
                }
                throw new KDBizException(errorMsg.toString());
            }

        }
    }

    /**
     * Same unaudit-then-delete flow for standard cost difference bills, except that bills created
     * by difference sharing are excluded and the vouchered error names only the bill number.
     */
    protected void dealDiffAdjustBill(Set<Long> recordIds) {
        QFilter adjustFilter = new QFilter("entryentity.invbillid", "in", recordIds);
        QFilter typeFilter = new QFilter("createtype", "<>", CostAdjustBilCreateTypeEnum.DIFF_SHARE.getValue());
        adjustFilter.and(typeFilter);
        DynamicObject[] costAdjustCol = BusinessDataServiceHelper.load("cal_stdcostdiffbill",
                "id,billno,isvoucher",
                adjustFilter.toArray());
        Set<Long> adjustBillIds = new HashSet<>(8);
        for (DynamicObject adjustBill : costAdjustCol) {
            adjustBillIds.add(adjustBill.getLong("id"));
            if (adjustBill.getBoolean("isvoucher")) {
                String msg = String.format(ResManager.loadKDString("存在已生成凭证的标准成本差异单【%1$s】,不允许反审核",
                        "SyncBizBill4UnAuditServiceProcess_12", "fi-cal-business",
                        new Object[] {}), adjustBill.getString("billno"));
                throw new KDBizException(msg);
            }
        }
        adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_stdcostdiffbill",adjustBillIds);
        if (!adjustBillIds.isEmpty()) {
            // 反审核
            OperateOption option = OperateOption.create();
            option.setVariableValue("unwriteoff", "1");
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation", "true");
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill",
                    adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
            if (!result.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder();
                // These messages reuse the adjustment-bill resource keys and texts.
                errorMsg.append(ResManager.loadKDString("反审核成本调整单失败：", "SyncBizBill4UnAuditServiceProcess_5",
                        "fi-cal-business",
                        new Object[] {}));
                errorMsg.append(result.getMessage());
                for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
                    OperateInfo operror = (OperateInfo) error;
                    errorMsg.append(operror.getMessage());
                }
                throw new KDBizException(errorMsg.toString());
            }
            adjustBillIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_stdcostdiffbill",adjustBillIds);
            if (adjustBillIds.isEmpty()){
                return;
            }
            // 删除单据
            OperationResult result1 = OperationServiceHelper.executeOperate("delete", "cal_stdcostdiffbill", adjustBillIds.toArray(new Object[adjustBillIds.size()]), option);
            if (!result1.isSuccess()) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(ResManager.loadKDString("删除成本调整单失败：", "SyncBizBill4UnAuditServiceProcess_6",
                        "fi-cal-business",
                        new Object[] {}));
                errorMsg.append(result1.getMessage());
                for (IOperateInfo error : result1.getAllErrorOrValidateInfo()) {
                    OperateInfo operror = (OperateInfo) error;
                    errorMsg.append(operror.getMessage());
                }
                throw new KDBizException(errorMsg.toString());
            }

        }
    }

    /**
     * Sets fischargeoffed to "0" on the in-bill, out-bill and cost record tables for one source
     * bill, matched by entity object and bill id. Only one id is taken from the set, and the set's
     * iteration order decides which.
     */
    private void setChargeOffInfo(Set<Long> srcBillIdSet,String bizObject){
        // 重置源单的冲销状态
        Long srcBillId = srcBillIdSet.iterator().next();
        String updateInCalBillSql = "update t_cal_incalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateOutCalBillSql = "update t_cal_outcalbill set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        String updateCostRecordSql = "update t_cal_calcostrecord set fischargeoffed = ? where fbizentityobjectid = ? and fbizbillid = ?";
        List<Object[]> updateParams = new ArrayList<>(16);
        updateParams.add(new Object[]{"0", bizObject, srcBillId});
        if (updateParams.size() > 0) {
            // The three updates run one after another against the cost-accounting DB route, each
            // with the same single parameter row.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateInCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateOutCalBillSql, updateParams);
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordSql, updateParams);
        }
    }



}
