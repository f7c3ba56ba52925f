/*
 * Reverses the accounting for coordination requests. It finds the cost records of the given
 * business bills and looks up their vouchers through ai_daptracker. It then tries to antipost and
 * unaudit those gl_voucher entries, deletes the vouchers through the cost record sub-entity, and
 * unaudits the cost records via CalBizService. Only after every step succeeds does it release the
 * Redis locks for the request and delete the request's rows from the coordination table. A failing
 * step returns early, so the locks and rows stay. There is also a voucher-to-cost-record lookup
 * and a check that throws when parameter INV0005 is enabled.
 */
package kd.fi.cal.business.bizfinint;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cal.business.process.inner.CalLockKeyHelper;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @Description 用于财务一体化相关操作的工具类
 */
public class BizFinIntHelper {
    private static final Log logger = LogFactory.getLog(BizFinIntHelper.class);

    /**
     * 根据请求id，删除它对应核算单据的凭证，并反审核核算单据，移除redis锁
     *
     * @param reqIds          请求id列表
     * @param reqBillIds      请求对应的单据Id
     */
    public void doReverseByReqId(Set<String> reqIds, Set<Long> reqBillIds) {
        // Each request id is processed against the whole reqBillIds set, so every step runs once
        // per request.
        for (String reqId : reqIds) {
            doReverseByReqId(reqId, reqBillIds);
        }
    }

    /**
     * 根据请求id，删除它对应核算单据的凭证，并反审核核算单据，移除redis锁
     *
     * @param reqId          请求id
     * @param reqBillIds      请求对应的单据Id
     */
    public void doReverseByReqId(String reqId, Set<Long> reqBillIds) {
        // The steps run in a fixed order: delete vouchers, unaudit cost records, release locks,
        // delete coordination rows. A failure in either of the first two leaves everything after
        // it undone.
        Set<Long> costRecIds = new HashSet<>(16);
        Map<String, Set<Long>> bizEnityBillIdsMap = new HashMap<>(16);
        // 获取所有的核算单据, 构造核算单据的所有id
        DataSet costRecDs = getCostRecDs(reqBillIds);
        // Cost records are grouped by business entity, for example {E1 -> {bill 5, bill 6}},
        // because the unaudit call is made once per entity.
        for (Row row : costRecDs) {
            costRecIds.add(row.getLong("id"));
            Set<Long> billIds = bizEnityBillIdsMap
                    .computeIfAbsent(row.getString("bizentityobject"), k -> new HashSet<>(16));
            billIds.add(row.getLong("bizbillid"));
        }

        // 先找，匹配业务核算单据下，是否生成了凭证单据
        DynamicObjectCollection dapDycs = getHasVouCostRecIds(costRecIds);
        // 业务核算单据id和凭证id的集合，用于后续反审核和删除
        Set<Long> hasVouCostRecIds = new HashSet<>(16);
        Set<Long> vouIds = new HashSet<>(16);
        // A cost record with several vouchers adds each voucher id. A voucher shared by several
        // cost records adds each of those source ids.
        for (DynamicObject dapDyc : dapDycs) {
            Long billId = dapDyc.getLong("sourcebillid");
            Long vouId = dapDyc.getLong("voucherid");
            hasVouCostRecIds.add(billId);
            vouIds.add(vouId);
        }

        // 删除凭证
        boolean isDelVouchSucess = doDelVouch(hasVouCostRecIds, vouIds);
        // 删除凭证失败则跳过当前请求
        if (!isDelVouchSucess) {
            // Stopping here leaves the cost records audited and keeps the locks and coordination
            // rows for this request.
            return;
        }

        // 获取该请求id对应锁的key
        List<String> curLockKeys = new CalLockKeyHelper().getCostRecBillLockKeyListByBizBill(reqBillIds);
        // 直接反审核核算单据
        boolean isUnAuditSucess = doUnAuditCostRec(bizEnityBillIdsMap);
        // Only when the unaudit also succeeds are the Redis locks for these bills and this reqId
        // released, and this request's rows deleted from T_IM_TASKCOLLABORATE.
        if (!isUnAuditSucess) {
            return;
        }

        // 构造删除当前请求id的锁，并释放维度锁
        new BizFinIntOrderRedisLock().releaseLock(new HashSet<>(curLockKeys),
                Collections.singleton(reqId));
        // 删除当前请求id的所有单据在互斥表中的数据
        new BizFinIntCoorTableManager().doDelInvCoorTable(reqId, reqBillIds);
    }

    /**
     * 获取生成了凭证的核算单据
     *
     * @param costrecIds 核算单据Id的集合
     * @return MAP<凭证id, 核算单据id>
     */
    public Map<Long, Set<Long>> getVouIdCostRecIdsMap(Set<Long> costrecIds) {
        // An empty input returns null, not an empty map, so callers must check for null.
        if (costrecIds.isEmpty()) {
            return null;
        }
        Map<Long, Set<Long>> vouIdCostRecIdsMap = new HashMap<>(16);
        // 先找，匹配业务核算单据下，是否生成了凭证单据
        DynamicObjectCollection dapDycs = getHasVouCostRecIds(costrecIds);
        // Example: tracker rows (voucher 9, source 1) and (voucher 9, source 2) give 9 -> {1, 2}.
        for (DynamicObject dapDyc : dapDycs) {
            Long billId = dapDyc.getLong("sourcebillid");
            Long vouId = dapDyc.getLong("voucherid");
            Set<Long> costRecIds = vouIdCostRecIdsMap.computeIfAbsent(vouId, k -> new HashSet<>(16));
            costRecIds.add(billId);
        }
        return vouIdCostRecIdsMap;
    }

    /**
     * 检查当前环境是否启用业财一体化开关
     */
    public void checkBizFinIntParam() {
        // Throws a KDBizException whenever the scm parameter INV0005 is enabled, which stops the
        // caller from going on.
        boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
        if (isBizFinInt) {
            // 已启用业财一体化，实时生成凭证。不允许使用此功能。
            throw new KDBizException(
                    ResManager.loadKDString("已启用业财一体化，实时生成凭证。不允许使用此功能。", "BizFinIntHelper_0", "fi-cal-business", new Object[0]));
        }
    }

    /**
     * 删除凭证
     *
     * @param hasVouCostRecIds 已生成凭证的核算单据id
     */
    private boolean doDelVouch(Set<Long> hasVouCostRecIds, Set<Long> vouIds) {
        // Having no cost record with a voucher counts as success, so the later steps still run.
        if (hasVouCostRecIds.isEmpty()) {
            return true;
        }

        //先尝试反过账、反审核凭证
        try {
            // Permission, validation and special data permission checks are skipped for the
            // antipost and unaudit calls on gl_voucher.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation","true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");// 跳过特殊数据权限校验
            String glVoucherEntity = "gl_voucher";
            // Antipost runs before unaudit on the same voucher ids. Each result's error text is
            // only logged and does not decide success.
            OperationResult result = OperationServiceHelper.executeOperate("antipost", glVoucherEntity, vouIds.toArray(new Object[0]), option);
            String atipostOpMsg = CommonUtils.getOpErrorMsg(result);
            logger.info("业财一体化尝试反过账凭证：" + atipostOpMsg);
            result = OperationServiceHelper.executeOperate("unaudit", glVoucherEntity, vouIds.toArray(new Object[0]), option);
            String unauditOpMsg = CommonUtils.getOpErrorMsg(result);
            logger.info("业财一体化尝试反审核凭证：" + unauditOpMsg);
        } catch (Throwable e) {
            // Any failure in this first block is logged and swallowed, so deletion is still tried.
            logger.error(e);
        }

        String delVoucher = "deletefivoucher";
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");// 跳过特殊数据权限校验

        try {
            // Deletion runs the deletefivoucher operation on cal_costrecord_subentity using cost
            // record ids, not voucher ids.
            OperationResult voucherResult = OperationServiceHelper
                    .executeOperate(delVoucher, "cal_costrecord_subentity", hasVouCostRecIds.toArray(new Object[0]), option);
            String delOpErrorMsg = CommonUtils.getOpErrorMsg(voucherResult);
            // Success means getOpErrorMsg returned an empty message. Any other message is logged
            // and leads to false.
            if (delOpErrorMsg.isEmpty()) {
                return true;
            }
            logger.info("业财一体化删除凭证失败" + delOpErrorMsg);
        } catch (Throwable e) {
            logger.error("业财一体化删除凭证失败", e);
            // An exception during deletion also returns false, which makes the caller skip the
            // rest for that request.
            return false;
        }

        return false;
    }

    /**
     * 根据核算单据的id，找出生成了凭证的核算单据
     *
     * @param costRecIds 核算单据id结合
     * @return 核算单据和凭证
     */
    private DynamicObjectCollection getHasVouCostRecIds(Set<Long> costRecIds) {
        // Lists the voucherid and sourcebillid pairs from ai_daptracker whose source is one of the
        // given cost records.
        QFilter filter = new QFilter("sourcebillid", "in", costRecIds);
        DynamicObjectCollection dapDycs = QueryServiceHelper
                .query("ai_daptracker", "voucherid,sourcebillid", new QFilter[]{filter});
        return dapDycs;
    }

    /**
     * 根据请求对应的单据id，获取核算单据
     *
     * @param reqBillIds 请求对应的单据id
     * @return 核算单据
     */
    private DataSet getCostRecDs(Set<Long> reqBillIds) {
        // Queries cal_costrecord for records whose bizbillid is one of the request's bills,
        // returning id, entity and business bill id.
        QFilter bizBillIdF = new QFilter("bizbillid", "in", reqBillIds);
        DataSet costRecDs = QueryServiceHelper
                .queryDataSet(getClass().getName(), "cal_costrecord",
                        "id,bizentityobject,bizbillid", bizBillIdF.toArray(), null);
        return costRecDs;
    }

    /**
     * 调用反审核
     *
     * @param bizEnityBillIdsMap 核算单据的业务实体和id
     */
    private boolean doUnAuditCostRec(Map<String, Set<Long>> bizEnityBillIdsMap) {
        // The same params map, with legalCheck set to "false", is passed on every per-entity call.
        Map params = new HashMap(16);
        params.put("legalCheck", "false");
        for (Map.Entry<String, Set<Long>> entityBillIdEnt : bizEnityBillIdsMap.entrySet()) {
            // 直接反审核核算单据
            List<DynamicObject> bizBillDycs = new SyncSimpleDycHelper().buildDelBizBillDycsByCostRecord(entityBillIdEnt.getKey(), entityBillIdEnt.getValue());
            // Each entity's cost records are turned into business bill objects, then unaudited
            // synchronously through the fi/cal CalBizService with the UN_AUDIT action.
            Map result = (Map) DispatchServiceHelper.invokeBizService("fi", "cal",
                    "CalBizService", "doServiceSync",
                    new Object[]{ActionEnum.UN_AUDIT.getValue(), params,
                            bizBillDycs.toArray(new DynamicObject[0])});

            // 如果返回消息不为空，结束本轮任务
            if (!result.isEmpty()) {
                // A non-empty result means failure and stops the loop. Entities handled before
                // this one stay unaudited.
                return false;
            }
        }
        return true;
    }
}
