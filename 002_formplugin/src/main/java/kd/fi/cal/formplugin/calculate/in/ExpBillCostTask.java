/*
 * Runs as a scheduled task that rewrites the actual cost of abnormal-cost inbound cost records for
 * one cost account, then tells the user how it went. execute reads the task parameters and uses a
 * distributed lock and the "cal" app cache to coordinate the pages of one operation against other
 * operations on the same account. It then calls reviewBill under a sharding hint for the current
 * period. reviewBill derives new material costs and detail-cost deltas per row, including twin
 * records of the same business entry, and dealUpdateSql writes them in one new transaction with
 * balance and split-bill follow-ups. When the run ends without an exception, calInTime may hand
 * the materials to the in-time calculation pool.
 */
package kd.fi.cal.formplugin.calculate.in;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.enums.CostSrcEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.ChildBillCostUpdateHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SyncSimpleDycHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @Description 异常成本定时计算任务
 **/
public class ExpBillCostTask extends AbstractTask {
    /**
     * Prefix for every lock name this task uses; execute joins it to the cost account id so that
     * locks are scoped per account.
     */
    private final static String DLOCK_KEY_PRE = "fi-cal-ExpBillCostTask";

    /**
     * Cache key naming the whole operation; under this key the cache holds the set of page indexes
     * still running, and the same string is stored as the value of the account's running key.
     */
    private String curOpPageIdTimeKey;

    /**
     * Index of this page within the operation; the per-page lock name is commonLockAccount plus
     * this index.
     */
    private Integer pageIndex;

    /**
     * Batch label appended to the notification title by getMessageInfo.
     */
    private String batchStr = "";

    /**
     * Joined with the cost account id to form the cache key whose value is the operation key
     * currently registered as running for that account.
     */
    private static final String runningPageId_Key = "runningpageid";

    //成本核算账簿id
    private long costAccountId;

    //防止并发执行的公用锁
    private String commonLockAccount = DLOCK_KEY_PRE + "_com_";

    /**
     * Takes the account lock to check for another running operation and to register this one, then
     * holds a per-page lock while reviewBill runs, and always unregisters the page and sends the
     * message in finally; any exception propagates after the message is sent.
     */
    @Override
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        // Error text carried in from the caller; reviewBill appends to it, and a non-blank value
        // at the end turns the message into a partial-failure notice.
        String errMsg = (String) paramMap.get("ERRMSG");

        // COSTACCOUNT must be a Long here; the value is unboxed into the field that dealUpdateSql
        // later uses for its balance lock name.
        costAccountId = (Long) paramMap.get("COSTACCOUNT");

        curOpPageIdTimeKey = (String) paramMap.get("CUROPPAGEIDTIMEKEY");
        pageIndex = (Integer) paramMap.get("PAGEINDEX");
        batchStr = (String) paramMap.get("BATCHSTR");

        // The begin and end dates of this period bound the sharding hint below.
        DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(costAccountId);
        //查询成本核算账簿
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,calorg,costtype,name,number",
                new QFilter("id", "=", costAccountId).toArray());

        //成本账簿名称
        String costAccountName = String.format(ResManager.loadKDString("成本账簿【%1$s】", "ExpBillCostTask_11", "fi-cal-formplugin")
                , costAccount.getString("name"));
        //异常成本处理定时任务执行通知信息
        MessageInfo msgInfo = getMessageInfo(costAccountName);
        // Replaces the field initializer with the per-account name, so the account lock and the
        // page locks only contend with tasks of the same account.
        commonLockAccount = DLOCK_KEY_PRE + costAccountId;
        IAppCache appCache = AppCache.get("cal");
        String runningPageIdAccountKey = runningPageId_Key + costAccountId;
        // Holding the account lock makes the check of the running operation and the registration
        // of this one a single step among tasks of this account.
        try (DLock lock = DLock.create(commonLockAccount, DLOCK_KEY_PRE + "-dlock")) {
            //加锁，防止其他pageid的任务正在执行
            lock.lock();
            // The value is the operation key last registered for this account; an empty value or
            // this task's own key means no other operation has to be checked.
            String otherRunningOpPageIdTimeKey = (String) appCache.get(runningPageIdAccountKey, String.class);
            if (StringUtils.isNotEmpty(otherRunningOpPageIdTimeKey)
                    && !otherRunningOpPageIdTimeKey.equals(curOpPageIdTimeKey)) {
                // cur page is not run first,check which group is running
                Set<Integer> otherOpPages = (Set<Integer>) appCache.get(otherRunningOpPageIdTimeKey, Set.class);
                // The other operation's page set disappears once all its pages finish, so a
                // missing set lets this task take over.
                if (otherOpPages != null) {
                    for (Integer otherPageIndex : otherOpPages) {
                        // Each page of the other operation holds its own page lock while running;
                        // a failed tryLock here means that page is still busy.
                        try (DLock pageIndexLock = DLock.create(commonLockAccount + otherPageIndex,
                                "fi-cal-calculateincost-dlock-batch")) {
                            if (!pageIndexLock.tryLock()) {
                                String msgStr = String.format(ResManager.loadKDString("%1$s正在更新异常成本，请稍后再试", "ExpBillCostTask_12", "fi-cal-formplugin")
                                        , costAccountName);

                                // The user is told before the exception is thrown, because this
                                // throw leaves execute before the try whose finally would send the
                                // message.
                                msgInfo.setContent(msgStr);
                                //发送消息给用户
                                MessageCenterServiceHelper.sendMessage(msgInfo);
                                throw new KDBizException(msgStr);
                            }
                        }
                    }
                }
            }
            //当前执行批次加入运行中的缓存Key
            appCache.put(runningPageIdAccountKey, curOpPageIdTimeKey);
            // If the operation's page set is missing or empty, a new set with only this page is
            // stored; a set that already has entries is left unchanged.
            Set<Integer> curOpPages = (Set<Integer>) appCache.get(curOpPageIdTimeKey, Set.class);
            if (curOpPages == null || curOpPages.isEmpty()) {
                //当前执行批次添加到缓存
                curOpPages = new HashSet<>(16);
                curOpPages.add(pageIndex);
                appCache.put(curOpPageIdTimeKey, curOpPages);
            }
        }
        // A second task with the same account and page index fails here at once instead of
        // waiting.
        try (DLock lock = DLock.create(commonLockAccount + pageIndex, DLOCK_KEY_PRE + "-dlock-batch")) {
            boolean isLockSuccess = lock.tryLock();
            if (!isLockSuccess) {
                String msg = String.format(ResManager.loadKDString("%1$s正在更新异常成本，请稍后再试", "ExpBillCostTask_12", "fi-cal-formplugin")
                        , costAccountName);
                throw new KDBizException(msg);
            }
            // Routes queries on t_cal_calcostrecord to this account and to book dates inside the
            // current period; the hint is active from set() until the context is closed.
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    new ShardingHintContext.ShardingHintCondition[]{
                            new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, costAccountId),
                            new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, currentperiod.getDate("begindate")),
                            new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, currentperiod.getDate("enddate"))})) {
                ctx.set();
                // reviewBill returns the incoming error text plus any per-bill errors it
                // collected.
                errMsg = reviewBill(errMsg, paramMap);
            }
            // 执行自定义计算后事件
            CalCustomEventCallHelper.calExceptionCostEventCall(paramMap);
        } catch (KDBizException bizError) {
            // A business error becomes the message body; the finally block still sends the message
            // before the exception leaves execute.
            msgInfo.setMessageContent(new LocaleString(bizError.getMessage()));
            throw bizError;
        } catch (Throwable error) {
            // Any other error is reported as the account name followed by the first 255 characters
            // of its stack trace.
            StringBuilder sBuilder = new StringBuilder(costAccountName);
            sBuilder.append(" : ");
            sBuilder.append(ExceptionUtils.getExceptionStackTraceMessage((Exception) error).substring(0, 255));
            msgInfo.setMessageContent(new LocaleString(sBuilder.toString()));
            throw error;
        } finally {
            // Always unregisters this page under the account lock; removing the operation key once
            // its set is empty lets later operations of the account skip the page checks.
            try (DLock lock = DLock.create(commonLockAccount, DLOCK_KEY_PRE + "-dlock")) {
                //加锁，防止其他pageid的任务正在执行
                lock.lock();
                Set<Integer> curOpPages = (Set<Integer>) appCache.get(curOpPageIdTimeKey, Set.class);
                if (curOpPages != null) {
                    //当前批次完成
                    curOpPages.remove(pageIndex);
                    if (curOpPages.size() > 0) {
                        appCache.put(curOpPageIdTimeKey, curOpPages);
                    } else {
                        appCache.remove(curOpPageIdTimeKey);
                    }
                }
            }

            // Per-bill errors replace the default success text with a partial-failure header
            // followed by the collected lines.
            if (StringUtils.isNotBlank(errMsg)) {
                StringBuilder sBuilder = new StringBuilder(ResManager.loadKDString("部分更新失败", "ExpBillCostTask_5", "fi-cal-formplugin"));
                sBuilder.append('\n');
                sBuilder.append(errMsg);
                msgInfo.setMessageContent(new LocaleString(sBuilder.toString()));
            }
            //发送消息给用户
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
        // 计算完成后，采购入库成本计入时间轴
        calInTime(paramMap);
    }

    // 采购入库成本计入时间轴
    private void calInTime(Map<String, Object> paramMap) {
        // Does nothing unless the in-time split calculation database parameter is on.
        if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            return;
        }
        Set<Long> matIds = new HashSet<>(16);
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) SerializationUtils
            .fromJsonString((String) paramMap.get("PARAMLIST"), ArrayList.class);
        // 获取物料集合
        for (Map<String, Object> item : paramList) {
            // The JSON parameter list may give the material id back as an Integer or as a Long;
            // both are turned into a long.
            Object material = item.get("material");
            long materialId;
            if (material instanceof Integer) {
                materialId = Long.parseLong(material.toString());
            } else {
                materialId = (long) material;
            }
            matIds.add(materialId);
        }
        // 物料异步执行
        CalInTimeBufferPoolManager calInTimeBufferPoolManager = new CalInTimeBufferPoolManager();
        // Each material is dispatched once, since the set drops duplicates from rows of the same
        // material.
        calInTimeBufferPoolManager.dispatchTask(matIds);
    }

    /**
     * Builds a message-center notice addressed only to the current user; the content defaults to
     * "all updated successfully" and execute overwrites it on errors.
     */
    private MessageInfo getMessageInfo(String costAccountName) {
        // 消息通知放在定时任务执行的最后
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(Long.valueOf(RequestContext.get().getUserId()));
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        // 异常成本处理
        String title = ResManager.getLocaleString("异常成本处理", "ExpBillCostTask_3",
                "fi-cal-formplugin").getLocaleValue() + "-" + batchStr;
        msgInfo.setMessageTitle(new LocaleString(title));
        msgInfo.setMessageContent(ResManager.getLocaleString("异常成本处理全部更新成功", "ExpBillCostTask_2",
                "fi-cal-formplugin"));
        msgInfo.setMessageTag(ResManager.getLocaleString("异常成本处理", "ExpBillCostTask_3",
                "fi-cal-formplugin"));
        msgInfo.setUserIds(userList);
        return msgInfo;
    }

    /**
     * Turns the parameter rows into batched update parameters, detail-cost deltas and id sets,
     * collects per-bill error text, then groups rows by bill status and calls dealUpdateSql once
     * per status group. Rows whose twin record already has a voucher, or whose new unit material
     * cost would be negative, are skipped with an error line and do not reach the updates.
     */
    private String reviewBill(String errMsg, Map<String, Object> paramObjMap) {
        // COSTTYPEID arrives as a string; ISCOSTRECORDDETAIL is a string parsed by
        // Boolean.valueOf, so a missing value or anything other than "true" in any case gives
        // false.
        long costTypeId = Long.parseLong((String) paramObjMap.get("COSTTYPEID"));
        Boolean isCostRecordDetail = Boolean.valueOf((String) paramObjMap.get("ISCOSTRECORDDETAIL"));
        // 待处理的明细信息，每行明细仅处理一笔成本
        List<Map<String, Object>> paramList = (List<Map<String, Object>>) SerializationUtils
                .fromJsonString((String) paramObjMap.get("PARAMLIST"), ArrayList.class);
        // （一张单据可能生成多笔成本记录）
        if (paramList.isEmpty()) {
            // An empty row list returns the incoming error text and touches no data.
            return errMsg;
        }

        // 异常单对应的成本来源
        String costSrc = paramObjMap.get("COSTSRC") == null ? "" : (String) paramObjMap.get("COSTSRC");

        // 成本类型|物料 -> 成本要素ID
        Map<String, List<Long>> cosTypeMap = (Map<String, List<Long>>) SerializationUtils
            .fromJsonString((String) paramObjMap.get("COSTYPEMATERIALMAP"), Map.class);
        // The same JSON is read a second time; the loop below overwrites each key that has a
        // non-empty list with an array of the same ids, and other keys keep the value read here.
        Map<String, Long[]> cosTypeMaterialMap = (Map<String, Long[]>) SerializationUtils
                .fromJsonString((String) paramObjMap.get("COSTYPEMATERIALMAP"), Map.class);
        for (Map.Entry<String, List<Long>> param : cosTypeMap.entrySet()) {
            if (param.getValue() != null && !param.getValue().isEmpty()) {
                cosTypeMaterialMap.put(param.getKey(), param.getValue().toArray(new Long[param.getValue().size()]));
            }
        }

        StringBuilder errBuffer = new StringBuilder(errMsg);
        // 采购入库单据处理数据
        List<Object[]> purchaseBill = new ArrayList<>(paramList.size());
        // Unit prices keep 10 decimal places; the rounding mode 4 passed to divide is BigDecimal's
        // half-up.
        int pricePrecision = 10;
        // 默认材料成本要素
        final Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
        // The first default material element is used for a row's detail delta unless a mapped
        // element applies.
        final Long defaultMetriaElemnet = defaultElementIds[0];
        // cal_costrecord_detail 表的数据
        List<Object[]> costDetailList = new ArrayList<>(paramList.size());
        // 更新的分录,用于重算明细单位成本
        Set<Long> entryIdSet = new HashSet<>(paramList.size());
        // 用于更新余额 (成本记录ID)
        Set<Long> idSet = new HashSet<>(paramList.size());

        //1.查询旧的成本记录entry表，用于更新 差异明细
        //2.查询双胞胎成本记录，用于分组单据的异常成本处理
        Map<String, Object> cacheMap = cacheActualCostMap(paramList);
        // 旧的 分录ID -> 成本记录实际成本
        Map<Long, BigDecimal> oldActualCostMap = (Map) cacheMap.get("oldActualCostMap");
        // 分组单据InBizBillEntryID -> 双胞胎成本记录DynamicObject
        Map<Long, DynamicObject> twinsCostRecordMap = (Map) cacheMap.get("twinsCostRecordMap");

        // Each row adds at most one update for its own entry and, through dealTwinsCostRecord,
        // possibly one for a twin entry.
        for (Map<String, Object> paramMap : paramList) {
            //1.处理双胞胎
            String billno = dealTwinsCostRecord(twinsCostRecordMap, paramMap, purchaseBill, isCostRecordDetail,
                    cosTypeMaterialMap, costDetailList, entryIdSet, costTypeId);
            // A twin that already has a voucher blocks the whole row: neither the row's nor the
            // twin's cost is updated.
            if (StringUtils.isNotBlank(billno)) {
                String billnum = (String) paramMap.get("billnum");
                errBuffer.append(ResManager.loadKDString("\r\n单据：", "ExpBillCostTask_6", "fi-cal-formplugin"));
                errBuffer.append(billnum);
                errBuffer.append(ResManager.loadKDString("的成组单据：", "ExpBillCostTask_8", "fi-cal-formplugin")).append(billno);
                errBuffer.append(ResManager.loadKDString("已生成凭证，不允许更新成本", "ExpBillCostTask_9", "fi-cal-formplugin"));
                continue;
            }

            // 单个物料实际总成本
            BigDecimal fee = new BigDecimal(paramMap.get("fee").toString());
            // Every cost figure is read through toString, so JSON numbers of any type become exact
            // BigDecimals.
            BigDecimal processcost = new BigDecimal(paramMap.get("processcost").toString());
            BigDecimal resource = new BigDecimal(paramMap.get("resource").toString());
            BigDecimal manufactureCost = new BigDecimal(paramMap.get("manufacturecost").toString());
            BigDecimal baseqty = new BigDecimal(paramMap.get("baseqty").toString());
            BigDecimal actualcost = new BigDecimal(paramMap.get("actualcost").toString());

            // entryid and costrecordid must be Long values in the row map for these casts.
            long entryId = (Long) paramMap.get("entryid");
            long costRecordId = (Long) paramMap.get("costrecordid");
            // 单位实际成本
            BigDecimal unitactualcost = new BigDecimal(paramMap.get("unitactualcost").toString());

            // 校验单位主材单位成本的变化是否是相同方向（增+ 减-）的 规则：单位主材单位成本应该大于0
            BigDecimal noMatCost = BigDecimal.ZERO.add(processcost).add(fee).add(resource).add(manufactureCost);
            // 更新后的材料成本
            BigDecimal materialcost = actualcost.subtract(noMatCost);
            // 更新后的单位主材成本
            BigDecimal unitmaterialcost = materialcost.divide(baseqty, pricePrecision, 4);
            //不存在增值的情况，主材单位成本=单位实际成本
            if (BigDecimal.ZERO.compareTo(noMatCost) == 0) {
                // When there are no add-on costs, the unit material cost is taken directly from
                // the incoming unit actual cost instead of the division result.
                unitmaterialcost = unitactualcost;
            }
            // Example: actual cost 100 with fee 10, processing 5, resource 0, manufacturing 5 and
            // base quantity 4 gives material cost 80 and unit material cost 20, which is accepted;
            // an actual cost of 15 would give −5 and −1.25, which is rejected.
            if (unitmaterialcost.compareTo(BigDecimal.ZERO) >= 0) {
                // Element order must match the placeholders of getPurchaseUpdateSql: unit actual
                // cost, actual cost, material cost, unit material cost, then the entry id for the
                // where clause.
                Object[] purchaseParam = new Object[5];
                purchaseParam[0] = unitactualcost;
                purchaseParam[1] = actualcost;
                purchaseParam[2] = materialcost;
                purchaseParam[3] = unitmaterialcost;
                purchaseParam[4] = entryId;
                purchaseBill.add(purchaseParam);
            } else {
                //校验方向不一致报错提示
                String billnum = (String) paramMap.get("billnum");
                errBuffer.append(ResManager.loadKDString("\r\n单据：", "ExpBillCostTask_6", "fi-cal-formplugin"));
                errBuffer.append(billnum);
                errBuffer.append(ResManager.loadKDString("更新后材料成本跟基本数量方向相反，不允许修改"
                        , "ExpBillCostTask_7", "fi-cal-formplugin"));
                // A rejected row gets no detail delta and no entry in the id sets, so its balances
                // and detail unit costs are not recomputed.
                continue;
            }

            // 计算所有的差异明细成本 = 新确定的实际成本 - 旧进行实际成本(可能多次处理异常单)
            BigDecimal oldActualcost = BigDecimal.ZERO;
            // The actual cost stored before this run, so that repeated processing of the same
            // abnormal bill adds only the change.
            oldActualcost = oldActualCostMap.get(entryId);
            Object material = paramMap.get("material");
            long materialId;
            if (material instanceof Integer) {
                materialId = Long.parseLong(material.toString());
            } else {
                materialId = (long) material;
            }
            // The mapping key has the form costTypeId|materialId, for example "101|2002"; its
            // first element is used only when cost-record detail is enabled and the key is mapped.
            long elementId = defaultMetriaElemnet;
            Long[] elementIds = cosTypeMaterialMap.get(costTypeId + "|" + materialId);
            if (isCostRecordDetail && elementIds != null) {
                elementId = elementIds[0];
            }
            // Example: a stored actual cost of 90 and a new one of 100 give a delta of 10, which
            // the detail SQL adds to the existing detail cost.
            BigDecimal newDetailCost = actualcost.subtract(oldActualcost);
            // Element order matches the detail SQL: delta, entry id, cost sub-element id.
            costDetailList.add(new Object[] { newDetailCost, entryId, elementId });
            entryIdSet.add(entryId);
            // Record ids feed the new balance model; the entry ids feed the older balance
            // calculator and the detail unit-cost recalculation.
            idSet.add(costRecordId);
        }

        //将待更新的单据根据单据数据根据billstatus分组，提供给标准成本计算折算使用
        //未提交状态使用标准成本更新折算，已提交使用实际成本更新折算
        String billStatusValue = null;
        // Rows are grouped by bill status, including rows skipped above; a missing status becomes
        // the null key.
        Map<String, List<Map<String, Object>>> billStatusAndData = new HashMap<>(16);
        for (Map<String, Object> record : paramList) {
            Object billStatus = record.get("billstatus");
            billStatusValue = (billStatus == null) ? null : (String) billStatus;
            if (!billStatusAndData.containsKey(billStatusValue)) {
                List<Map<String, Object>> datas = new ArrayList<>(16);
                datas.add(record);
                billStatusAndData.put(billStatusValue, datas);
            } else {
                List<Map<String, Object>> datas = billStatusAndData.get(billStatusValue);
                datas.add(record);
            }
        }

        //更新sql
        Map<String, Object> mark = new HashMap<>(16);
        for (Map.Entry<String, List<Map<String, Object>>> entry : billStatusAndData.entrySet()) {
            String curStatus = entry.getKey();
            List<Map<String, Object>> curData = entry.getValue();
            // The submitted-status group ("B") also sends the updated business bills through the
            // synchronous audit service and records what it reports as failed.
            if ("B".equals(curStatus)) {
                //已提交使用实际成本更新折算
                mark.put("isCommitStatus", "B".equals(billStatusValue));
                mark.put("costSrc", costSrc);
                // SQL更新
                dealUpdateSql(purchaseBill, costDetailList, entryIdSet, cacheMap, cosTypeMaterialMap, defaultElementIds,
                        isCostRecordDetail, idSet, mark);
                //更新完sql后，执行后事件
                Map<String, Set<Long>> tableAndId = new HashMap<>(16);
                // Rows without a business bill id fall into id 0, and rows without an entity name
                // fall under the null key.
                Long bizBillId = 0L;
                String tableName = null;
                for (Map<String, Object> row : curData) {
                    bizBillId = (row.get("bizbillid") == null) ? 0L : Long.parseLong(row.get("bizbillid").toString());
                    tableName = (row.get("bizentityobject") == null) ? null : (String) row.get("bizentityobject");
                    if (!tableAndId.containsKey(tableName)) {
                        Set<Long> ids = new HashSet<>(16);
                        ids.add(bizBillId);
                        tableAndId.put(tableName, ids);
                    } else {
                        Set<Long> ids = tableAndId.get(tableName);
                        ids.add(bizBillId);
                    }
                }
                for (Map.Entry<String, Set<Long>> tableEntry : tableAndId.entrySet()) {
                    tableName = tableEntry.getKey();
                    Set<Long> ids = tableEntry.getValue();
                    //同步查出已更新的单据的简单单据实体，传给后事件
                    SyncSimpleDycHelper syncSimpelDycHelper = new SyncSimpleDycHelper();
                    // Simple entity objects of the updated business bills are loaded per entity
                    // name and passed to the audit service.
                    DynamicObject[] bizBillDycs = syncSimpelDycHelper.getSimpleBillDycs(tableName, ids);
                    Map map = new HashMap(2);
                    map.put("type", BalanceSourceEnum.DEAL_ABNORMAL_COST.getValue());
                    map.put("billStatus", paramObjMap.get("BILLSTATUS"));
                    // The service returns a map from bill id to failure reason; the options mark
                    // the source as abnormal-cost processing and pass on the BILLSTATUS parameter.
                    Map<Long, String> result = (Map<Long, String>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doServiceSync", new Object[] { ActionEnum.AUDIT.getValue(), map, bizBillDycs });
                    //根据id判断是否扣减成功，将失败的原因拼接到表达式，生成错误日志
                    if (result != null) {
                        Set<Long> preIds = result.keySet();
                        // Bill numbers are looked up for the ids that failed, so the error text
                        // can show numbers instead of ids.
                        DataSet idAndBillNo = QueryServiceHelper.queryDataSet(this.getClass().getName(),tableName,"id,billno",new QFilter[]{new QFilter("id","in",preIds)},null);
                        Map<Long, String> idAndBillNoMap = new HashMap<>(16);
                        //单据id => 单据编号
                        for (Row row : idAndBillNo) {
                            Long id = row.getLong("id");
                            String billNo = row.getString("billno");
                            idAndBillNoMap.put(id, billNo);
                        }
                        // When none of the failed ids matches a bill of this entity, nothing is
                        // reported for it.
                        if (idAndBillNoMap.isEmpty()){continue;}

                        //生成错误表达式
                        StringBuilder errIdAndMsg = new StringBuilder();
                        for (Map.Entry<Long,String> info : result.entrySet()){
                            Long preId = info.getKey();
                            String errReason = info.getValue();
                            // A failed id with no bill number found is written as "null" by the
                            // StringBuilder.
                            errIdAndMsg.append(idAndBillNoMap.get(preId)).append(" : ").append(errReason).append(" ");
                        }
                        String value = errIdAndMsg.toString();
                        if (!StringUtils.isEmpty(value)){
                            // The failure text for one entity is cut to at most 2000 characters
                            // before being appended.
                            String errBillNos = (value.length() > 2000) ? value.substring(0, 2000) : value;
                            errBuffer.append(ResManager.loadKDString("\r\n单据：", "ExpBillCostTask_6", "fi-cal-formplugin")).append(errBillNos);
                        }
                    }
                }

            } else {
                //未提交使用标准成本更新折算
                mark.put("isCommitStatus", "B".equals(billStatusValue));
                mark.put("costSrc", costSrc);
                // SQL更新
                dealUpdateSql(purchaseBill, costDetailList, entryIdSet, cacheMap, cosTypeMaterialMap, defaultElementIds,
                        isCostRecordDetail, idSet, mark);
            }

        }
        // The returned text starts with the error text given to this method.
        return errBuffer.toString();
    }

    /**
     * Looks up the twin record (another cost record of the same business entry, found by
     * cacheActualCostMap) for the row. It returns the twin's bill number when the twin has a
     * voucher, which makes the caller skip the row. Otherwise it queues a purchase update and a
     * detail delta for the twin's entry and returns null. The twin takes the row's new actual and
     * unit actual cost but keeps its own add-on costs and base quantity, and its record id is not
     * added to the balance id set.
     */
    private String dealTwinsCostRecord(Map<Long, DynamicObject> twinsCostRecordMap,
                                       Map<String, Object> paramMap,
                                       List<Object[]> purchaseBill,
                                       Boolean isCostRecordDetail,
                                       Map<String, Long[]> cosTypeMaterialMap,
                                       List<Object[]> costDetailList,
                                       Set<Long> entryIdSet, long costTypeId) {
        // 同一业务分录的双胞胎成本记录一并更新；已生成凭证则返回其单据编号
        long bizEntryId = (long) paramMap.get("bizentryid");
        DynamicObject twinsCostRecord = twinsCostRecordMap.get(bizEntryId);
        if (twinsCostRecord != null) {
            boolean isvoucher = twinsCostRecord.getBoolean("isvoucher");
            if (isvoucher) {
                return twinsCostRecord.getString("billno");
            } else {
                BigDecimal actualcost = new BigDecimal(paramMap.get("actualcost").toString());
                BigDecimal unitactualcost = new BigDecimal(paramMap.get("unitactualcost").toString());
                final Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
                final Long defaultMetriaElemnet = defaultElementIds[0];
                // These are the twin's own entry and material, so the element mapping and the
                // update target the twin rather than the incoming row.
                long groupEntryId = twinsCostRecord.getLong("entry.id");
                long groupMaterialId = twinsCostRecord.getLong("entry.material.id");

                BigDecimal groupOldActualcost = twinsCostRecord.getBigDecimal("entry.actualcost");
                // Missing add-on costs and quantities on the twin count as zero through
                // getFieldBigDecimal.
                BigDecimal groupFee = getFieldBigDecimal(twinsCostRecord, "entry.fee");
                BigDecimal groupProcessCost = getFieldBigDecimal(twinsCostRecord, "entry.processcost");
                BigDecimal groupResource = getFieldBigDecimal(twinsCostRecord, "entry.resource");
                BigDecimal groupManufactureCost = getFieldBigDecimal(twinsCostRecord, "entry.manufacturecost");
                BigDecimal groupBaseQty = getFieldBigDecimal(twinsCostRecord, "entry.baseqty");

                //分组单材料成本 = 新实际成本 - 加工费 - 费用 - 资源费 - 制造费用
                BigDecimal groupMaterialcost = actualcost.subtract(groupProcessCost).subtract(groupFee).subtract(groupResource).subtract(groupManufactureCost);
                // Same 10-place half-up division as reviewBill, but over the twin's base quantity.
                BigDecimal groupUnitmaterialcost = groupMaterialcost.divide(groupBaseQty, 10, 4);

                Object[] groupPurchaseParam = new Object[5];
                groupPurchaseParam[0] = unitactualcost;
                groupPurchaseParam[1] = actualcost;
                groupPurchaseParam[2] = groupMaterialcost;
                groupPurchaseParam[3] = groupUnitmaterialcost;
                groupPurchaseParam[4] = groupEntryId;
                purchaseBill.add(groupPurchaseParam);

                long groupElementId = defaultMetriaElemnet;
                // The delta is the row's new actual cost minus the twin's stored actual cost.
                BigDecimal groupNewDetailCost = actualcost.subtract(groupOldActualcost);
                Long[] groupElementIds = cosTypeMaterialMap.get(costTypeId + "|" + groupMaterialId);
                if (isCostRecordDetail && groupElementIds != null) {
                    groupElementId = groupElementIds[0];
                }
                costDetailList.add(new Object[]{groupNewDetailCost, groupEntryId, groupElementId});
                entryIdSet.add(groupEntryId);
            }
        }
        return null;
    }

    /**
     * Runs every write of one status group in a new transaction: entry cost updates, price source,
     * detail deltas, detail unit costs, balances and split child bills. Any throwable marks the
     * transaction for rollback and is rethrown, so none of these writes is kept on failure.
     */
    private void dealUpdateSql(List<Object[]> purchaseBill, List<Object[]> costDetailList, Set<Long> entryIdSet,
                               Map<String, Object> cacheMap, Map<String, Long[]> cosTypeMaterialMap,
                               Long[] defaultElementIds, Boolean isCostRecordDetail, Set<Long> idSet, Map<String,Object> mark) {
        // 更新采购单实际成本
        // 需要事务控制：更新采购单实际成本\更新差异明细成本、计算折算系数更新到成本明细\更新差异、计算余额
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // Missing flags default to not committed and to an empty cost source.
                boolean isCommitStatus = (mark.get("isCommitStatus") == null) ? false : (boolean) mark.get("isCommitStatus");
                String costSrcFromExpBill = (mark.get("costSrc") == null) ? "" : (String) mark.get("costSrc");

                if (null != purchaseBill && !purchaseBill.isEmpty()) {
                    // Each parameter array updates one cost record entry by id; the SQL also sets
                    // the entry's cost source to 'D'.
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), getPurchaseUpdateSql(CostSrcEnum.EXPBILL.getValue().equals(costSrcFromExpBill)), purchaseBill);
                    // Price source rows are read after the batch update, inside the same
                    // transaction.
                    updateCostPriceSource(purchaseBill);
                }

                if (!costDetailList.isEmpty()) {
                    // The detail deltas are added to the stored detail costs rather than written
                    // over them.
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), getCostRecordDetailSql(), costDetailList);
                }

                // 分批重算成本明细的单位实际成本
                Integer batch = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
                Lists.partition(new ArrayList<>(entryIdSet), batch)
                        .forEach(this::caculateDetailUnitActual);

                // Balances are updated here only when the status flag is not committed, and only
                // if at least one entry was updated.
                if (!isCommitStatus && !entryIdSet.isEmpty()) {//更新余额。标准成本情况更新
                    boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                    if (isNewBalance) {
                        //为避免与核算任务正在处理该成本账簿的业务余额，需要加锁
                        try (DLock lock = DLock.create(this.costAccountId + "expcostbal",
                                DLOCK_KEY_PRE + "-dlock-bal")) {
                            lock.lock();
                            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
                            // The new balance model is updated by cost record ids with status C;
                            // the older calculator below works on entry ids.
                            balanceOpInvoker.setBillStatus("C");
                            balanceOpInvoker.invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.DEAL_ABNORMAL_COST);
                        }
                    } else {
                        BalanceCalculator calculator = new BalanceCalculator();
                        calculator.updateBalance4Others(entryIdSet.toArray(new Object[entryIdSet.size()]),
                                BalanceSourceEnum.DEAL_ABNORMAL_COST);
                    }
                }

                // 拆单的成本记录，需同步更新拆分出的子单成本
                Set<Long> splitEntryIdSet = (Set<Long>) cacheMap.get("splitEntryIdSet");
                // The set is always put by cacheActualCostMap, so it is never null here; split
                // records pass their entry ids to the child-bill cost update.
                if(!splitEntryIdSet.isEmpty()){
                    ChildBillCostUpdateHelper updateHelper = new ChildBillCostUpdateHelper(cosTypeMaterialMap,
                        defaultElementIds, isCostRecordDetail);
                    updateHelper.updateChildBillCost(splitEntryIdSet, costSrcFromExpBill);
                }
            }catch(Throwable error){
                tx.markRollback();
                throw error;
            }
        }
    }

    //更新成本记录分录的成本价格来源
    private void updateCostPriceSource(List<Object[]> purchaseBill) {
        // Index 4 of each purchase parameter array is the entry id being updated; the set removes
        // duplicates such as an entry reached both directly and as a twin.
        Set<Object> updatePriceSourceEids = new HashSet<>(16);
        for(Object[] recordParam : purchaseBill){
            updatePriceSourceEids.add(recordParam[4]);
        }
        if (!updatePriceSourceEids.isEmpty()) {
            List<Object[]> sqlParams = new ArrayList<>(16);
            QFilter pricesourceqf = new QFilter("entry.id", "in", updatePriceSourceEids);
            try (DataSet pricesourceds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "entry.id as entryid,entry.costpricesource as costpricesource", pricesourceqf.toArray(), null)) {
                for (Row pricesourced : pricesourceds) {
                    Long entryid = pricesourced.getLong("entryid");
                    String oldcostpricesource = pricesourced.getString("costpricesource");
                    // The enum helper combines the entry's current price source with the
                    // abnormal-bill value to produce the new value.
                    String newcostpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(oldcostpricesource, CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getValue());
                    // Parameter order must match the enum's SQL: new price source, designated flag
                    // of the abnormal-bill source, then entry id.
                    sqlParams.add(new Object[]{newcostpricesource, CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getDesignated(), entryid});
                }
                if (sqlParams.size() > 0) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
                }
            }

        }
    }


    /**
     * Returns zero instead of null, so the cost subtraction on twin records treats missing fields
     * as zero.
     */
    private BigDecimal getFieldBigDecimal(DynamicObject twinsCostRecord, String field) {
        BigDecimal cost = twinsCostRecord.getBigDecimal(field);
        return (cost == null) ? BigDecimal.ZERO : cost;
    }

    // 缓存原有实际成本、拆单分录及双胞胎成本记录
    private Map<String, Object> cacheActualCostMap(List<Map<String, Object>> paramList) {
        // Returns three entries: oldActualCostMap (entry id to stored actual cost),
        // splitEntryIdSet (entries of split records) and twinsCostRecordMap (business entry id to
        // a twin record).
        Map<String, Object> cacheMap = new HashMap<>();
        Set<Long> entryIdSet = new HashSet<>(100);
        Set<Long> bizBillEntryIdSet = new HashSet<>(100);
        // This local takes the account of the last row; the twin query below filters on it.
        long costAccountId = 0L;
        long bizEntryId = 0L;
        for(Map<String, Object> map : paramList){
            // entryid, costaccountid and bizentryid must be Long values for these casts.
            entryIdSet.add((long)map.get("entryid"));
            costAccountId = (long)map.get("costaccountid");
            bizEntryId =(long)map.get("bizentryid");
            bizBillEntryIdSet.add(bizEntryId);
        }
        // One query covers all entries of the run and returns both the stored actual cost and the
        // split flag.
        DynamicObjectCollection actualCostCol = QueryServiceHelper.query("cal_costrecord", "issplit,entry.id,entry.actualcost",
                new QFilter("entry.id", "in", entryIdSet).toArray());
        Map<Long, BigDecimal> oldActualCostMap = new HashMap<>();
        boolean issplit = false;
        Set<Long> splitEntryIdSet = new HashSet<>();
        long entryId = 0L;
        for (DynamicObject entity : actualCostCol) {
            entryId = entity.getLong("entry.id");
            oldActualCostMap.put(entryId, entity.getBigDecimal("entry.actualcost"));
            issplit = entity.getBoolean("issplit");
            if (issplit) {
                splitEntryIdSet.add(entryId);
            }
        }
        cacheMap.put("oldActualCostMap", oldActualCostMap);
        cacheMap.put( "splitEntryIdSet", splitEntryIdSet);
        // 双胞胎成本记录
        QFilter twinsFilter = new QFilter("costaccount", "=",costAccountId);
        twinsFilter.and("entry.bizbillentryid" , "in" , bizBillEntryIdSet);
        twinsFilter.and("issplitcreate" , "=" , Boolean.FALSE);
        DynamicObjectCollection twinsCostRecords = QueryServiceHelper.query("cal_costrecord",
                "isvoucher,billno,entry.material.id,entry.bizbillentryid,entry.id,entry.fee,entry.resource," +
                        "entry.actualcost,entry.manufacturecost,entry.processcost,entry.baseqty",
                twinsFilter.toArray());
        long bizbillentryid = 0L, twinsEntryId = 0L;
        Map<Long, DynamicObject> twinsCostRecordMap = new HashMap<>();
        for(DynamicObject costRecord : twinsCostRecords){
            twinsEntryId = costRecord.getLong("entry.id");
            // Entries being processed in this run are not twins; if several twins share a business
            // entry, the last one returned is kept.
            if(entryIdSet.contains(twinsEntryId)){
                continue;
            }
            bizbillentryid = costRecord.getLong("entry.bizbillentryid");
            twinsCostRecordMap.put(bizbillentryid, costRecord);
        }
        cacheMap.put( "twinsCostRecordMap", twinsCostRecordMap);
        return cacheMap;
    }

    /**
     * Recomputes each loaded detail row's unit actual cost as actual cost divided by base
     * quantity, 10 places half-up (for example 100 / 3 gives 33.3333333333). Rows with zero
     * quantity keep their old unit cost, and every loaded row is saved.
     */
    private void caculateDetailUnitActual(List<Long> entryIdSet) {
        DynamicObject[] costDetailArray = BusinessDataServiceHelper.load("cal_costrecord_detail",
                "id,entryid,costsubelement,actualcost,unitactualcost,costsubelement.id,baseqty,standardcost,unitstandardcost,currency.priceprecision",
                new QFilter("entryid", "in", entryIdSet).toArray());
        for (DynamicObject costDetail : costDetailArray) {
            BigDecimal actualcost = costDetail.getBigDecimal("actualcost");
            BigDecimal baseqty = costDetail.getBigDecimal("baseqty");
            if (baseqty.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal unitActualcost = actualcost.divide(baseqty, 10, 4);
                costDetail.set("unitactualcost", unitActualcost);
            }
        }
        SaveServiceHelper.save(costDetailArray);
    }

    /**
     * 更新成本记录分录的实际成本、单位实际成本、材料成本和单位主材成本，并把成本来源置为D
     *
     * @param costSrcFromExpBill 异常单对应的单据成本来源是否为异常单
     * @return sql
     */
    private String getPurchaseUpdateSql(boolean costSrcFromExpBill) {
        // Placeholders are, in order, unit actual cost, actual cost, material cost, unit material
        // cost and entry id, matching the arrays built in reviewBill and dealTwinsCostRecord.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cal_calcostrecordentry set ");
        sql.append(" funitactualcost = ? ,factualcost = ?, ");
        sql.append(" fmaterialcost = ?,funitmaterialcost= ? ");
        sql.append(" ,fcostsrc = 'D'");
        sql.append(" where fentryid = ?");
        return sql.toString();
    }

    /**
     * 累加成本记录明细的实际成本
     */
    private String getCostRecordDetailSql() {
        // Matches on entry and sub-element; a delta whose pair has no detail row changes nothing.
        return " update t_cal_costrecord_detail set factualcost = factualcost + ? " +
                "  where fentryid = ? and fcostsubelementid = ?";
    }

}
