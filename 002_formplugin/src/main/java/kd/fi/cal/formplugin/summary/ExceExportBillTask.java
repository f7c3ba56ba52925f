/*
 * Runs as a scheduled task that turns serialized cost adjustment bills from the task parameters
 * into saved, audited records, under a distributed lock per costing org and cost account. The
 * bills get new ids, are saved and then audited through the cal_costadjust_subentity audit
 * operation, in a transaction of their own. If the audit reports failed entries, that transaction
 * is rolled back, the failed entries and fully failed bills are removed, and the remaining ones
 * are saved and audited once more in a second new transaction. The sumType field is set by execute
 * and read by doAuditOperation, so audits depend on the current run's parameters. A message to the
 * requesting user is built at the start and sent in a finally block, with its content replaced on
 * each failure path.
 */
package kd.fi.cal.formplugin.summary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.util.DynamicObjectUtils;

@SuppressWarnings("unchecked")
public class ExceExportBillTask extends AbstractTask {

    /**
     * Set from the "sumType" parameter at the start of each execute and read later by
     * doAuditOperation to decide whether the audit is asked to check balance quantity and amount.
     */
    private String sumType;
    /**
     * Prefix for the lock key; the org id and cost account id are appended with no separator, so
     * org 100 and account 25 give "fi-cal-excebalancesumlist10025".
     */
    private String DLOCK_KEY = "fi-cal-excebalancesumlist";
    private static final Log logger = LogFactory.getLog(ExceExportBillTask.class);

    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        // Start time in milliseconds, used only for the elapsed-time log lines after each pass.
        long starttime = TimeServiceHelper.now().getTime();
        sumType = (String) paramMap.get("sumType");
        Object userId1 = paramMap.get("userId");
        // A missing id falls back to "0". Parsing happens before the outer try, so a non-numeric
        // value throws here and no message is sent.
        String userId = userId1 == null ? "0" : userId1.toString();
        long userIdl = Long.parseLong(userId);
        Object calorgId1 = paramMap.get("calorgId");
        String calorgId = calorgId1 == null ? "0" : calorgId1.toString();
        long calorgIdl = Long.parseLong(calorgId);
        Object costaccountId1 = paramMap.get("costaccountId");
        String costaccountId = costaccountId1 == null ? "0" : costaccountId1.toString();
        long costaccountIdl = Long.parseLong(costaccountId);
        //发送消息给操作用户
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(userIdl);
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("期末余额汇报表", "ExceExportBillTask_3", "fi-cal-formplugin"));
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name", new QFilter("id", "=", costaccountIdl).toArray());
        String content = String.format(ResManager.loadKDString("成本账簿【%1$s】出单全部成功", "ExceExportBillTask_0", "fi-cal-formplugin"), costAccount.getString("name"));
        msgInfo.setContent(content);
        String shortErrorShow = "";
        // One lock per org and cost account pair, so runs for different pairs do not block each
        // other.
        String key = this.DLOCK_KEY + calorgIdl + costaccountIdl;
        try (DLock lock = DLock.create(key, "fi-cal-excebalancesumlist-exportbill")) {
            // tryLock does not wait: a concurrent run for the same pair fails at once with the "in
            // progress" business exception, which the outer KDBizException handler turns into the
            // user message. try-with-resources releases the lock on every exit path.
            boolean isLockSuccess = lock.tryLock();
            if (!isLockSuccess)
                throw new KDBizException(ResManager.loadKDString("正在进行出单操作，请稍后再试", "ExceExportBillTask_4", "fi-cal-formplugin"));
            List<DynamicObject> costAdjustBillList = new ArrayList<>(16);
            // mapsToDycs is given the union of header fields and entryentity fields, so both
            // header values and entry rows are taken from the incoming maps.
            Set<String> costAdjustHeadField = new HashSet<>(EntityMetadataCache.getDataEntityType("cal_costadjustbill").getAllFields().keySet());
            Set<String> costAdjustEntryField = new HashSet<>(((EntityType) EntityMetadataCache.getDataEntityType("cal_costadjustbill").getAllEntities().get("entryentity")).getFields().keySet());
            costAdjustHeadField.addAll(costAdjustEntryField);
            // The parameter is a JSON array of field/value maps, one map per bill.
            List<Map<String, Object>> billFieldValueMaps = SerializationUtils.fromJsonString((String) paramMap.get("costAdjustBillList"), List.class);
            Object[] costAdjustBillLists = DynamicObjectUtils.mapsToDycs(billFieldValueMaps, "cal_costadjustbill", costAdjustHeadField, new String[] {"entryentity"});
            for (Object adjustBillList : costAdjustBillLists) {
                costAdjustBillList.add((DynamicObject) adjustBillList);
            }
            List<DynamicObject> balanceCostAdjustBillList = new ArrayList<>(16);
            Set<String> calBalanceCostAdjustField = EntityMetadataCache.getDataEntityType("cal_balance_costadjust").getAllFields().keySet();
            List<Map<String, Object>> billFieldValueMaps1 = SerializationUtils.fromJsonString((String) paramMap.get("balanceCostAdjustBillList"), List.class);
            Object[] balanceCostAdjustBillLists = DynamicObjectUtils.mapsToDycs(billFieldValueMaps1, "cal_balance_costadjust", calBalanceCostAdjustField, new String[] {"entry"});
            for (Object balanceCostAdjustBill : balanceCostAdjustBillLists) {
                balanceCostAdjustBillList.add((DynamicObject) balanceCostAdjustBill);
            }
            List<Object> balanceids = (List<Object>) paramMap.get("balanceids");
            // All three inputs must be non-empty. shortErrorShow is set before throwing so the
            // outer handler sends this short text instead of a stack trace.
            if (balanceids.size() == 0 || costAdjustBillList.size() == 0 || balanceCostAdjustBillList.size() == 0) {
                shortErrorShow = ResManager.loadKDString("出单失败：选中数据未生成成本调整单,请检查", "ExceExportBillTask_5", "fi-cal-formplugin");
                throw new KDBizException(shortErrorShow);
            }
            // adjustIdAndEntryId maps each bill id to all its entry ids; adjustIdAndEntryIdFail
            // maps bill ids to the entry ids the audit rejected; totalFail collects bills whose
            // entries all failed.
            Map<Long, Set<Long>> adjustIdAndEntryId = new HashMap<>(32);
            Map<Long, Set<Long>> adjustIdAndEntryIdFail = new HashMap<>(32);
            List<Long> totalFail = new ArrayList<>(16);
            boolean needRestart = false;
            StringBuilder messageBuilder = new StringBuilder();
            // requiresNew opens a transaction separate from any caller's, so markRollback discards
            // only this pass's save and audit.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    createAndCollectId(costAdjustBillList, adjustIdAndEntryId);
                    //insert数据+调用cal_costadjust_subentity的audit操作
                    String paceOneErrMsg = insertCostAdjustBill(balanceids, costAdjustBillList, adjustIdAndEntryIdFail);
                    if (!StringUtils.isEmpty(paceOneErrMsg)) {
                        messageBuilder.append(paceOneErrMsg);
                    }
                    //如果有失败的数据，必须回滚,且重置adjustIdAndEntryIdFail
                    if (!adjustIdAndEntryIdFail.isEmpty()) {
                        for (Map.Entry<Long, Set<Long>> entry : adjustIdAndEntryId.entrySet()) {
                            Long costAdjustId = entry.getKey();
                            Set<Long> total = entry.getValue();
                            Set<Long> fails = adjustIdAndEntryIdFail.get(costAdjustId);
                            if (fails != null) {
                                total.removeAll(fails);
                            }
                            if (total.isEmpty()) {
                                totalFail.add(costAdjustId);
                            }
                        }
                        needRestart = true;
                        tx.markRollback();
                    }
                    logger.info("开始前耗时：" + (TimeServiceHelper.now().getTime() - starttime));
                } catch (Exception ex) {
                    String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                    logger.info("ExceExportBillTask first period : " + exceptionStackTraceMessage);
                    tx.markRollback();
                    throw new KDBizException(exceptionStackTraceMessage);
                } catch (Throwable t) {
                    String message = t.getMessage();
                    logger.info("ExceExportBillTask first period : " + message);
                    tx.markRollback();
                    throw new KDBizException(message);
                }
            }
            //移除失败成本调整单数据
            for (Long costAdjustId : totalFail) {
                adjustIdAndEntryId.remove(costAdjustId);
            }
            // The second pass runs only after the first pass rolled back and at least one bill
            // still has a surviving entry. If every bill failed, no pass commits, but needRestart
            // still leads to the failure message.
            if (needRestart && !adjustIdAndEntryId.isEmpty()) {
                try (TXHandle tx1 = TX.requiresNew()) {
                    try {
                        //若存在失败，则回滚后，从全量中除去。再次执行
                        //构造数据
                        Set<Long> legalKeys = adjustIdAndEntryId.keySet();
                        List<DynamicObject> legalCostAdjust = new ArrayList<>();
                        // Cleared so that only failures from the second audit are seen in the
                        // check below.
                        adjustIdAndEntryIdFail.clear();
                        //构造合法的数据
                        for (DynamicObject dynamicObject : costAdjustBillList) {
                            long id = dynamicObject.getLong("id");
                            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
                            if (legalKeys.contains(id)) {
                                Set<Long> legalEntryIds = adjustIdAndEntryId.get(id);
                                Iterator<DynamicObject> iterator = entrys.iterator();
                                while (iterator.hasNext()) {
                                    DynamicObject curEntry = iterator.next();
                                    long curEntryId = curEntry.getLong("id");
                                    if (!legalEntryIds.contains(curEntryId)) {
                                        iterator.remove();
                                    }
                                }
                                legalCostAdjust.add(dynamicObject);
                            }
                        }
                        String s = null;
                        if (!legalCostAdjust.isEmpty()) {
                            s = insertCostAdjustBill(balanceids, legalCostAdjust, adjustIdAndEntryIdFail);
                        }
                        if (!StringUtils.isEmpty(s) || !adjustIdAndEntryIdFail.isEmpty()) {
                            // A non-empty message or any failed entry from the second pass rolls it
                            // back too. There is no third attempt.
                            tx1.markRollback();
                        }
                        logger.info("开始前耗时：" + (TimeServiceHelper.now().getTime() - starttime));
                    } catch (Exception ex) {
                        String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
                        logger.info("ExceExportBillTask second period : " + exceptionStackTraceMessage);
                        tx1.markRollback();
                        throw new KDBizException(exceptionStackTraceMessage);
                    } catch (Throwable t) {
                        String message = t.getMessage();
                        logger.info("ExceExportBillTask second period : " + message);
                        tx1.markRollback();
                        throw new KDBizException(message);
                    }
                }
            }
            // needRestart means the first pass found failures, so the user gets the failure text
            // even when the second pass committed the remaining bills. The text holds only the
            // first pass's audit message.
            if (needRestart) {
                String msg = String.format(
                        ResManager.loadKDString("出单失败：成本调整单审核失败%1$s",
                                "ExceExportBillTask_8", "fi-cal-formplugin"),
                        messageBuilder.length() == 0 ? "" : messageBuilder.toString());
                String errMsg = msg;
                msgInfo.setContent(errMsg);
            }
        } catch (KDBizException bizException) {
            logger.error("ExceExportBillTask error : ", bizException);
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(bizException);
            if (!StringUtils.isEmpty(shortErrorShow)) {
                msgInfo.setContent(shortErrorShow);
            } else {
                msgInfo.setContent(exceptionStackTraceMessage);
            }
            throw new KDBizException(exceptionStackTraceMessage);
        } catch (Exception exception) {
            logger.error("ExceExportBillTask error : ", exception);
            logger.info("ExceExportBillTask error param: {}", paramMap);
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(exception);
            msgInfo.setContent(exceptionStackTraceMessage);
            throw exception;
        } catch (Throwable throwable) {
            logger.error("ExceExportBillTask error : ", throwable);
            logger.info("ExceExportBillTask error param: {}", paramMap);
            String message = throwable.getMessage();
            msgInfo.setContent(message);
            throw throwable;
        } finally {
            // Runs on success and on every exception path inside the try, so the user always gets
            // one message once the lock step is reached.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /**
     * Overwrites each bill's and entry's id with a newly generated one and records bill id to
     * entry ids in idAndEntryId. A bill with no entries gets an id but no key in the map, so after
     * a first-pass rollback it is not rebuilt for the second pass.
     */
    private void createAndCollectId(Collection<DynamicObject> costAdjustBillList, Map<Long, Set<Long>> idAndEntryId) {
        IDGenerator idCreator = new IDGenerator("cal_costadjustbill");
        IDGenerator entryIdCreator = new IDGenerator("cal_costadjust_subentity");
        for (DynamicObject costAdjust : costAdjustBillList) {
            costAdjust.set("id", idCreator.getId());
            Long id = costAdjust.getLong("id");
            DynamicObjectCollection entrys = costAdjust.getDynamicObjectCollection("entryentity");
            for (DynamicObject costAdjustEntry : entrys) {
                costAdjustEntry.set("id", entryIdCreator.getId());
                Long entryId = costAdjustEntry.getLong("id");
                if (!idAndEntryId.containsKey(id)) {
                    Set<Long> entryIds = new HashSet<>();
                    entryIds.add(entryId);
                    idAndEntryId.put(id, entryIds);
                    continue;
                }
                Set<Long> entryIds = idAndEntryId.get(id);
                entryIds.add(entryId);
            }
        }
    }

    //返回非空字符串就是出错了
    private String insertCostAdjustBill(List<Object> balanceids, Collection<DynamicObject> costAdjustBillList, Map<Long, Set<Long>> failCostAdjustEntryIds) {
        DynamicObject[] array = costAdjustBillList.toArray(new DynamicObject[costAdjustBillList.size()]);
        SaveServiceHelper.save(array);
        Set<Long> ids = new HashSet<>(costAdjustBillList.size());
        for (DynamicObject info : costAdjustBillList) {
            ids.add(info.getLong("id"));
        }
        return doAuditOperation(ids, failCostAdjustEntryIds);
    }

    private String doAuditOperation(Set<Long> ids, Map<Long, Set<Long>> failCostAdjustEntryIds) {
        // Reloads the bills just saved, by id, as cal_costadjust_subentity objects. The audit runs
        // on these loaded objects.
        DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"));
        OperateOption op = OperateOption.create();
        // These option variables reach the audit operation; checkBalQtyAmtDc is added only when
        // sumType equals the HUAFENYIJU value.
        op.setVariableValue("cal_balance_costadjust", "true");
        if (SumTypeEnum.HUAFENYIJU.getValue().equals(sumType)) {
            op.setVariableValue("checkBalQtyAmtDc", "true");
        }
        op.setVariableValue("ishasright", "true");//是否权限校验

        OperationResult result = OperationServiceHelper.executeOperate("audit", "cal_costadjust_subentity", costAdjusts, op);
        String recallMessage = "";
        // A successful audit can still reject single entries. It reports them in the
        // "errorcostadjentryidmap" variable, a JSON map from bill id string to a list of entry
        // ids.
        if (result.isSuccess() && op.getVariables() != null) {
            Map<String, String> r = op.getVariables();
            Map<String, List<Long>> errorCostAdjEntryidMap = SerializationUtils.fromJsonString(r.get("errorcostadjentryidmap"), Map.class);
            if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
                for (Map.Entry<String, List<Long>> errEntry : errorCostAdjEntryidMap.entrySet()) {
                    // A null key is stored as bill id 0. put replaces any set already held for the
                    // same bill.
                    long key = errEntry.getKey() == null ? 0 : Long.parseLong(errEntry.getKey());
                    Set<Long> value = new HashSet<>(16);
                    value.addAll(errEntry.getValue());
                    failCostAdjustEntryIds.put(key, value);
                }
            }
        } else {
            // On a failed audit, the operation message becomes the return value.
            recallMessage = result.getMessage();
            Map<String, String> r = op.getVariables();
            // If the audit reported an error map, only the listed entries are marked failed.
            if (r != null && !r.isEmpty() && r.get("errorcostadjentryidmap") != null) {
                Map<String, List<Long>> errorCostAdjEntryidMap = SerializationUtils.fromJsonString(r.get("errorcostadjentryidmap"), Map.class);
                if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
                    for (Map.Entry<String, List<Long>> errEntry : errorCostAdjEntryidMap.entrySet()) {
                        long key = errEntry.getKey() == null ? 0 : Long.parseLong(errEntry.getKey());
                        Set<Long> value = new HashSet<>(16);
                        value.addAll(errEntry.getValue());
                        failCostAdjustEntryIds.put(key, value);
                    }
                }
            } else {
                // With no error map, every entry of every loaded bill is marked failed. In the
                // first pass, this puts all bills in totalFail and skips the second pass.
                for (DynamicObject costAdjust : costAdjusts) {
                    long id = costAdjust.getLong("id");
                    DynamicObjectCollection entrys = costAdjust.getDynamicObjectCollection("entryentity");
                    for (DynamicObject costAdjustEntry : entrys) {
                        Long entryId = costAdjustEntry.getLong("id");
                        if (!failCostAdjustEntryIds.containsKey(id)) {
                            Set<Long> entryIds = new HashSet<>();
                            entryIds.add(entryId);
                            failCostAdjustEntryIds.put(id, entryIds);
                            continue;
                        }
                        Set<Long> entryIds = failCostAdjustEntryIds.get(id);
                        entryIds.add(entryId);
                    }
                }
            }
        }
        return recallMessage;
    }
}
