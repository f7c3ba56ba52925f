/*
 * Runs one page of an inbound summary cost calculation for a single cost account as a scheduled
 * task. execute coordinates the run with distributed locks and the cal app cache, then hands off
 * to the data-building and calculation steps. When a serialized filter is passed,
 * buildDetailDataNew loads the audited cost record entries and tags each row with a gather key
 * built from the chosen summary dimensions. cacheDetailDataSet then groups those rows by key into
 * JSON held in the instance's cacheMap, together with the largest blue and red entry per key and
 * linked group records. calculate reads that map back and spreads each submitted row's unit cost
 * over its entries, with doCostDiff placing the rounding remainder on one entry. It writes
 * entries, cost details, price sources, balances and split child bills in one transaction, after
 * all rows have been checked.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.fallprice.DealCalRangeFunction;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.enums.SumTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalCustomEventCallHelper;
import kd.fi.cal.common.helper.ChildBillCostUpdateHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.model.CalculateInParams;
import kd.fi.cal.common.model.InputCalDetailRowInfo;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 入库汇总核算计算任务
 */
public class CalculateInCostTask extends AbstractTask {
    //成本账簿id
    private long costAccountId;

    // 成本账簿数据
    private DynamicObject costAccount;

    // 汇总方式
    private String sumType;

    // 缓存
    private Map<String, String> cacheMap = new HashMap<>();

    //计算入库汇总成本的锁标识
    private String DLOCK_KEY = "fi-cal-calculateincost";

    //成本账簿粒度的锁key
    private String commonLockAccount = DLOCK_KEY + "_com_";

    /**
     * Extra dimension columns appended to the query beyond the fixed field list;
     * buildDetailDataNew sorts them before caching, and buildDetailData resets them per
     * divide-basis group, so what remains there is the last group's keys.
     */
    private List<String> extendFields = new ArrayList<>(16);

    private final static Log logger = LogFactory.getLog(CalculateInCostTask.class);

    // 分页任务物料筛选字段
    private List<Object> matIds;

    /**
     * Identifies the current calculation run: it is the app-cache key under which the run's active
     * page indexes are kept, and the value stored as the run that owns the account.
     */
    private String curOpPageIdTimeKey;

    /**
     * Page of the run handled by this task; it is appended to the account lock key to form the
     * page lock, and is added to and removed from the run's page set.
     */
    private Integer pageIndex;

    /**
     * Batch label appended to the message title after the business tag and a hyphen.
     */
    private String batchStr = "";

    /**
     * Prefix of the app-cache key naming the run that currently owns the account, e.g. account 100
     * gives runningpageid100.
     */
    private final String runningPageId_Key = "runningpageid";


    /**
     * Maximum number of entry ids in one IN filter when loading cost records; getBatchIdList
     * splits larger sets into several ORM inputs.
     */
    private static final int BATCH_SIZE = 100000;

    /**
     * Name of the computed column holding each row's gather key; cacheDetailDataSet groups rows by
     * it and calculate looks entries up by the submitted gather id under the same key.
     */
    private static final String GATHERKEY = "GATHERKEY";

    /**
     * Columns added to the gather dimensions when cal_material is in the summary type.
     */
    private String[] FIX_COL = {"material", "baseunit"};

    /**
     * Calculation-range column, added back to the gather dimensions only when cal_group is chosen,
     * after the generic removal of calrange and caldimension.
     */
    private static String CALRANGE = "calrange";

    /**
     * 执行任务。
     *
     * @param paramRequestContext 请求上下文
     * @param paramMap            任务参数
     * @throws KDException
     */
    public void execute(RequestContext paramRequestContext, Map<String, Object> paramMap) throws KDException {
        // Start time used only for the elapsed-time log written before the detail data is built.
        long starttime = TimeServiceHelper.now().getTime();
        // COSTACCOUNT must be a Long and STARTTIME and ENDTIME epoch-millisecond Longs; a missing
        // key fails on unboxing before any lock is taken.
        this.costAccountId = (Long) paramMap.get("COSTACCOUNT");
        Date startBookDate = new Date(((Long) paramMap.get("STARTTIME")).longValue());
        Date endBookDate = new Date(((Long) paramMap.get("ENDTIME")).longValue());
        // Loads the account's organisation, cost type and name; the name appears in every user
        // message, and calorg and costtype later drive the cost-element lookup.
        this.costAccount = QueryServiceHelper
                .queryOne("cal_bd_costaccount", "id,calorg,costtype,name,number", new QFilter("id", "=", this.costAccountId).toArray());
        // Comma-separated summary dimensions, parsed again by buildDetailDataNew and
        // getGatherFieldsNew so both agree on the key columns.
        this.sumType = (String) paramMap.get("SUMTYPE");
        // Material ids that narrow every later cost-record query in this task, including the
        // linked-record, price-source and split-entry lookups.
        this.matIds = (List<Object>) paramMap.get("MATIDS");
        this.curOpPageIdTimeKey = (String) paramMap.get("CUROPPAGEIDTIMEKEY");
        this.pageIndex = (Integer) paramMap.get("PAGEINDEX");
        this.batchStr = (String) paramMap.get("BATCHSTR");
        // A missing year-month leaves 0, which skips the year-month filter applied after the
        // detail data is built.
        int curYearMonth = paramMap.get("PAGE_YEARMONTH") == null ? 0 : ((Integer) paramMap.get("PAGE_YEARMONTH")).intValue();
        // The account lock key is the prefix plus the account id, for example id 100 gives
        // fi-cal-calculateincost100; page locks append the page index to this key.
        this.commonLockAccount = DLOCK_KEY + this.costAccountId;
        // 精度
        getPageCache().put("AMT_PRECISION", (String) paramMap.get("AMT_PRECISION"));
        // 任务结束，发消息提醒
        MessageInfo msgInfo = new MessageInfo();
        // The notice goes only to the user running the task, over the message-center channel.
        List<Long> userList = new ArrayList<>();
        userList.add(Long.valueOf(RequestContext.get().getUserId()));
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        // The success text is set up front; the catch blocks replace it with the failure reason,
        // and the finally block sends whichever content is current at that point.
        String costAccountName = String
                .format(ResManager.loadKDString("成本账簿【%1$s】", "CalculateInCostTask_11", "fi-cal-formplugin", new Object[0]), costAccount.getString("name"));
        String content = String
                .format(ResManager.loadKDString("%1$s入库汇总核算计算成功", "CalculateInCostTask_12", "fi-cal-formplugin", new Object[0]), costAccountName);
        msgInfo.setContent(content);
        String bizTag = ResManager.loadKDString("入库汇总核算", "CalculateInCostTask_3", "fi-cal-formplugin", new Object[0]);
        // The title combines the business tag with the batch label, so notices from different
        // batches can be told apart.
        msgInfo.setTitle(bizTag + "-" + batchStr);
        msgInfo.setMessageTag(new LocaleString(bizTag));
        // The cal app cache holds state shared between tasks of one account: one key names the run
        // that owns the account, and each run key holds the set of its active page indexes.
        IAppCache appCache = AppCache.get("cal");
        String runningPageIdAccountKey = runningPageId_Key + this.costAccountId;
        // This account-wide lock serialises the check-and-register step, so two tasks cannot both
        // inspect and claim the account at once; it is closed at the end of this block, before the
        // page work starts.
        try (DLock lock = DLock.create(commonLockAccount, "fi-cal-calculateincost-dlock")) {
            lock.lock();
            // 加锁，获取正在执行的计算任务
            String otherRunningOpPageIdTimeKey = (String) appCache.get(runningPageIdAccountKey, String.class);
            // 判断是否有正在执行的计算任务，若有则尝试获取其运行中页码的锁，获取失败则提示用户
            if (StringUtils.isNotEmpty(otherRunningOpPageIdTimeKey) && !otherRunningOpPageIdTimeKey.equals(curOpPageIdTimeKey)) {
                Set<Integer> otherOpPages = (Set<Integer>) appCache.get(otherRunningOpPageIdTimeKey, Set.class);
                if (otherOpPages != null) {
                    for (Integer otherPageIndex : otherOpPages) {
                        // Each probe lock is closed at the end of its block, so this task does not
                        // keep the other run's page locks.
                        try (DLock pageIndexLock = DLock.create(commonLockAccount + otherPageIndex, "fi-cal-calculateincost-dlock-batch")) {
                            if (!pageIndexLock.tryLock()) {
                                String msgStr =
                                        String.format(ResManager
                                                              .loadKDString("%1$s正在入库汇总核算，请稍后再试", "CalculateInCostTask_13", "fi-cal-formplugin",
                                                                      new Object[0]), costAccountName);

                                //当前锁都加不上了，告诉用户
                                msgInfo.setContent(msgStr);
                                // The message is sent here because this throw happens before the
                                // main try, so its finally block does not run, and this page was
                                // never registered in the run's set.
                                MessageCenterServiceHelper.sendMessage(msgInfo);
                                throw new KDBizException(msgStr);
                            }
                        }
                    }
                }
            }

            // 更新页码缓存
            appCache.put(runningPageIdAccountKey, curOpPageIdTimeKey);
            //获取现有的页码 ，并设置当前页码
            Set<Integer> curOpPages = (Set<Integer>) appCache.get(curOpPageIdTimeKey, Set.class);
            // The current page is added to the run's registered pages, creating the set if the
            // run has none yet.
            if (curOpPages == null) {
                curOpPages = new HashSet<>(16);
            }
            curOpPages.add(this.pageIndex);
            // By now this run owns the account marker; writing the page set back registers this
            // page so another run's conflict check will probe its lock.
            appCache.put(curOpPageIdTimeKey, curOpPages);
        }
        try {
            //锁住当前页码
            try (DLock lock = DLock.create(commonLockAccount + this.pageIndex, "fi-cal-calculateincost-dlock-batch")) {
                // tryLock fails when another task already holds the same account-and-page key, and
                // the task stops with a message instead of waiting.
                boolean isLockSuccess = lock.tryLock();
                if (!isLockSuccess) {
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString("%1$s正在入库汇总核算，请稍后再试", "CalculateInCostTask_13", "fi-cal-formplugin",
                                            new Object[0]),
                                    costAccountName));
                }
                // PARAMLIST is a JSON array of strings, each string a serialized CalculateInParams
                // for one submitted gather row.
                List<String> paramStrList = (List<String>) SerializationUtils.fromJsonString((String) paramMap.get("PARAMLIST"), ArrayList.class);
                List<CalculateInParams> paramList = new ArrayList<>(32);
                for (String param : paramStrList) {
                    paramList.add((CalculateInParams) JSONUtils.cast(param, CalculateInParams.class));
                }
                // Without a serialized filter the build-and-cache step is skipped and calculate
                // reads only what cacheMap already holds.
                String str = (String) paramMap.get("QFILTER");
                if (null != str) {
                    QFilter filter = QFilter.fromSerializedString(str);
                    logger.info("buildDetailData开始前耗时：" + (TimeServiceHelper.now().getTime() - starttime));
                    // The dataset is closed in the finally below even if year-month filtering or
                    // caching fails.
                    DataSet detailDataset = buildDetailDataNew(filter);
                    try {
                        // Only the original dataset is closed below, whether or not the year-month
                        // filter wrapped it in a new one.
                        DataSet cur = detailDataset;
                        // 按年月过滤数据
                        if (curYearMonth > 0) {
                            EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
                            cur = validator.filterQueryData(detailDataset, curYearMonth);
                        }
                        // The book-date range is passed on to find linked cost records of the same
                        // business entries.
                        cacheDetailDataSet(cur, startBookDate, endBookDate);
                    } finally {
                        if (detailDataset != null) {
                            detailDataset.close();
                        }
                    }
                }
                // Calculation runs while the page lock is still held, so no second task holding
                // the same page key can write at the same time.
                calculate(paramList, startBookDate, endBookDate);
            }
        } catch (IOException e) {
            // I/O failures from JSON parsing are rewrapped as business exceptions; the account
            // name is prefixed only in the user message.
            msgInfo.setContent(costAccountName + " : " + e.getMessage());
            throw new KDBizException(e.getMessage());
        } catch (KDBizException e) {
            msgInfo.setContent(costAccountName + " : " + CommonUtils.getLogMessage(e));
            throw e;
        } catch (Exception e) {
            msgInfo.setContent(costAccountName + " : " + CommonUtils.getLogMessage(e));
            throw e;
        } finally {
            // 加锁,移除本次汇总分页中的当前页
            try (DLock lock = DLock.create(commonLockAccount, "fi-cal-calculateincost-dlock")) {
                // Under the account lock again, this page is removed from its run's set, and the
                // set key is dropped once empty so a finished run leaves no pages for the conflict
                // check to probe.
                lock.lock();
                // 获取现有的页码
                Set<Integer> curOpPages = (Set<Integer>) appCache.get(curOpPageIdTimeKey, Set.class);
                if (curOpPages != null) {
                    curOpPages.remove(this.pageIndex);
                    if (curOpPages.size() > 0) {
                        appCache.put(curOpPageIdTimeKey, curOpPages);
                    } else {
                        appCache.remove(curOpPageIdTimeKey);
                    }
                }
            }
            logger.info("入库汇总核算最终信息：" + msgInfo.getContent());
            // Sent on both success and failure, after the page has been unregistered.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /**
     * Works out the gather dimensions from sumType, adds their columns to a fixed field list,
     * loads cal_costrecord in entry-id batches, resolves empty ranges for cal_group, and appends
     * the GATHERKEY column. Example: sumType cal_material,lot gives dimensions material, baseunit
     * and lot, all already in the fixed list, so no extra column is added.
     */
    private DataSet buildDetailDataNew(QFilter filters) {
        Set<Long> entryIdSet = getEntryidSet(filters);
        boolean isGroup = false;
        Set<String> totalGroupSet = new HashSet<>();
        // A null or empty summary type becomes an empty string, so split yields one empty token
        // that both loops skip.
        this.sumType = StringUtils.isEmpty(this.sumType) ? "" : this.sumType;
        String[] split = this.sumType.split(",");
        // Dimensions other than cal_group and cal_material; they are passed to the range function
        // as exclusions, and only when cal_group is chosen.
        Set<String> specialChosen = new HashSet<>();
        for (String s : split) {
            if (!StringUtils.isEmpty(s)) {
                if ("cal_group".equals(s)) {
                    isGroup = true;
                } else if (!"cal_material".equals(s)) {
                    specialChosen.add(s);
                }
            }
        }
        // 如果不是核算组，则说明所有维度都要汇总，所以维度之类的特殊汇总策略，不要选中
        if (!isGroup) {
            specialChosen.clear();
        }
        // cal_group expands into divide-basis, range, calculation-dimension and material columns,
        // and cal_material into material and baseunit; every raw token is also added, and the two
        // marker tokens are removed afterwards.
        for (String s : split) {
            if (!StringUtils.isEmpty(s)) {
                if ("cal_group".equals(s)) {
                    String[] divAndDimensionCols = getDivAndDimensionCols(this.costAccountId);
                    totalGroupSet.addAll(new ArrayList(Arrays.asList(divAndDimensionCols)));
                }
                if ("cal_material".equals(s)) {
                    totalGroupSet.addAll(new ArrayList(Arrays.asList(FIX_COL)));
                }
                totalGroupSet.add(s);
            }
        }
        if (!totalGroupSet.isEmpty()) {
            // 不要 核算维度、核算范围 维度
            removeUnnecessary(totalGroupSet);
            // 只有核算组为选中状态时, 才自动设置核算范围维度
            if (isGroup) {
                totalGroupSet.add(CALRANGE);
            }
            totalGroupSet.remove("cal_group");
            totalGroupSet.remove("cal_material");
        }
        StringBuilder fields = new StringBuilder();
        //main
        fields.append("id,billno,calbillid,bizbillid,");//cal_costrecord
        fields.append("calbilltype,");
        fields.append("billtype.number,");

        fields.append("bizentityobject,");//cal_costrecord is combofield

        //entry
        fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");//cal_costrecordentry
        fields.append("costaccount,costaccount.id,costaccount.name,"
                + "costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
        fields.append("adminorg,costcenterorg,calorg,calorg.id,calorg.name,"
                + "storageorgunit,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
        fields.append("entry.ownertype as ownertype,entry.owner as owner,entry.owner.id as ownerid,"
                + "entry.warehouse as warehouse,entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,"
                + "entry.location as location,entry.location.id,entry.location.name,entry.location.number as locationnumber,");

        fields.append("entry.material as material,entry.material.id,entry.material.name,entry.material.number as materialnumber,"
                + "entry.material.modelnum as model,");
        fields.append(
                "entry.lot as lot,entry.project as project,entry.project.number as projectnumber,"
                        + "entry.baseunit as baseunit,entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,"
                        + "entry.baseqty,entry.unitactualcost,entry.actualcost,");
        fields.append(
                "entry.fee,entry.processcost,entry.manufacturecost,entry.resource,"
                        + "entry.assist as assist,entry.tracknumber as tracknumber,entry.calrange as calrange");
        // The account's divide basis and the entry's calculation dimension are loaded both as ids
        // and as their comma-separated field lists.
        fields.append(",costaccount.dividebasis as dividebasisid,costaccount.dividebasis.dividebasis as dividebasis"
                + ",entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension"
                + ",entry.configuredcode as configuredcode,entry.ecostcenter as ecostcenter");

        // Metadata decides whether each extra dimension is a header field or an entry field, which
        // sets whether the entry. prefix is used in the select.
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        for (String allField : totalGroupSet) {
            // The check is a substring test on the whole field list, so a dimension whose name
            // appears anywhere in it, such as lot inside entry.lot as lot, counts as present and
            // is not added to extendFields.
            if (fields.indexOf(allField) == -1) {
                IDataEntityProperty property = costRecordEntityType.findProperty(allField);
                if (!(property.getParent() instanceof EntryType)) {
                    fields.append(",").append(allField).append(" as ").append(allField);
                } else {
                    fields.append(",entry.").append(allField).append(" as ").append(allField);
                }
                extendFields.add(allField);
            }
        }
        // This copy is stored before sorting; extendFields is stored again in sorted order further
        // down.
        getPageCache().put("setVisibleFields", SerializationUtils.toJsonString(extendFields));
        // With no matched entries the batch list is empty and a never-true filter is used, so the
        // dataset still has every column but no rows.
        List<Set<Long>> batchList = getBatchIdList(entryIdSet);
        List<OrmInput> billIOs = new ArrayList<>(16);
        if (batchList != null && batchList.size() > 0) {
            for (Set<Long> entryIdSetSplit : batchList) {
                QFilter entryIdf = new QFilter("entry.id", QCP.in, entryIdSetSplit);
                OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(),
                        new QFilter[]{entryIdf});
                billIOs.add(billIO);
            }
        } else {
            QFilter entryIdf = QFilter.of("1 <> 1");
            OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(), new QFilter[]{entryIdf});
            billIOs.add(billIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet rs = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));

        // Range resolution runs only for cal_group, the only case in which calrange is a gather
        // dimension.
        if (isGroup) {
            rs = calGroupSolveEmptyRange(rs, specialChosen);
        }

        // Sorting fixes the order of the extra columns in the cached extendFields list.
        TreeSet<String> orderExt = new TreeSet<>(extendFields);
        extendFields = new ArrayList<>(orderExt);
        getPageCache().put("extendFields", SerializationUtils.toJsonString(extendFields));
        //gatherkey 需要基于 extendFields 的结果进行
        String concatStr = getConcatStr();
        // GATHERKEY is a concat expression, e.g. dimensions material and baseunit give
        // concat(Cast(material as String),'#',Cast(baseunit as String)), so rows equal on every
        // dimension share one key.
        DataSet detalDataSet = rs.addField("concat(" + concatStr + ")", GATHERKEY);
        return detalDataSet;
    }

    /**
     * Maps every row through DealCalRangeFunction with the ids of enabled ranges that have no
     * entries, the account's divide basis and the system calculation dimensions; specialChosen is
     * the exclusion set, and the key passed to setCalDimensionStrKey is the caldimension column
     * selected in buildDetailDataNew.
     */
    private DataSet calGroupSolveEmptyRange(DataSet detailDataSet, Set<String> specialChosen) {
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(this.costAccountId, "cal_bd_costaccount");
        // 划分依据
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        // 核算维度
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(this.costAccountId);
        DealCalRangeFunction function = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimensionStr, detailDataSet.getRowMeta());
        function.setExclusion(specialChosen);
        function.setBakDivDimField(false);
        function.setCalDimensionStrKey("caldimension");
        detailDataSet = detailDataSet.map(function);
        return detailDataSet;
    }

    // 范围为空的核算范围数据id
    private Set<Long> getEmptyEntryRangeIds(Long costAccount) {
        // Only enabled ranges of this account with status C are read, through the entity cache.
        QFilter filter = new QFilter("costaccount", QCP.equals, costAccount);
        filter.and("enable", QCP.equals, "1");
        filter.and("status", QCP.equals, "C");
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        for (DynamicObject rangDyc : calRangeMap.values()) {
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            // A range counts as empty when its entry collection has no rows.
            if (entryDycs.isEmpty()) {
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }
        return emptyEntryRangeIds;
    }

    /**
     * Drops calrange and caldimension from the collection in place; callers add calrange back when
     * cal_group is chosen. An empty collection is returned untouched.
     */
    private void removeUnnecessary(Collection<String> allCols) {
        if (allCols.isEmpty()) {
            return;
        }
        allCols.remove("calrange");
        allCols.remove("caldimension");
    }

    /**
     * Returns divide-basis fields, then calrange, then the system calculation-dimension fields,
     * then material. Example: divide basis owner,warehouse and dimensions lot give owner,
     * warehouse, calrange, lot, material.
     */
    private String[] getDivAndDimensionCols(Long costAccountId) {
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
        // 划分依据
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        // 核算维度
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        return (String[]) ArrayUtils.concatAll(getDivRangeDims(divStr, calDimensionStr), new String[][]{{"material"}});
    }

    /**
     * Splits both comma lists and places calrange between them, divide-basis fields first.
     */
    private String[] getDivRangeDims(String divStr, String calDimensionStr) {
        String[] divFields = divStr.split(",");
        String[] bakDivFields = divStr.split(",");
        String[] calDims = calDimensionStr.split(",");
        String[] bakCalDims = calDimensionStr.split(",");
        System.arraycopy(divFields, 0, bakDivFields, 0, divFields.length);
        System.arraycopy(calDims, 0, bakCalDims, 0, calDims.length);
        String[] divRangeDims = (String[]) ArrayUtils
                .concatAll(bakDivFields, new String[][]{{"calrange"}, bakCalDims});
        return divRangeDims;
    }

    /**
     * 根据传入的过滤条件构建核算单据分录数据集
     *
     * @param filters 过滤条件
     * @return 核算单据Dateset
     */
    private DataSet buildDetailData(QFilter filters) {
        // Entry ids come from the same audited, split-adjusted lookup that buildDetailDataNew
        // uses.
        Set<Long> entryIdSet = getEntryidSet(filters);
        long starttime = TimeServiceHelper.now().getTime();
        // Here the candidate columns are every divide-basis field, every calculation dimension and
        // every extra field known to the common settings, regardless of the chosen summary type.
        String[] allDivideBasis = CommonSettingHelper.getDivideBasis();
        String[] allCalDimension = CommonSettingHelper.getCalDimension();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        Set<String> allFields = new HashSet<>(16);
        allFields.addAll(Arrays.asList(allDivideBasis));
        allFields.addAll(Arrays.asList(allCalDimension));
        allFields.addAll(exFieldSet);
        StringBuilder fields = new StringBuilder();
        //main
        fields.append("id,billno,calbillid,bizbillid,");//cal_costrecord
        fields.append("calbilltype,");
        fields.append("bizentityobject,");//cal_costrecord is combofield
        //entry
        fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");//cal_costrecordentry
        fields.append("costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,"
                + "costaccount.calpolicy.id,costaccount.calpolicy.name,");
        fields.append("calorg.id,calorg.name,"
                + "storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
        fields.append("entry.owner.id as ownerid,"
                + "entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,"
                + "entry.location.id,entry.location.name,entry.location.number as locationnumber,");
        fields.append("entry.material.id,entry.material.name,entry.material.number as materialnumber,"
                + "entry.material.modelnum,");
        //获取保存分录的项目字段
        fields.append("entry.lot as lot,entry.project.number as projectnumber,"
                + "entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,"
                + "entry.baseqty,entry.unitactualcost,entry.actualcost,");

        fields.append("entry.fee,entry.processcost,"
                + "entry.manufacturecost,entry.resource");
        //cal_costrecord_entry数据特征值
        fields.append(",costaccount.dividebasis as dividebasisid,costaccount.dividebasis.dividebasis as dividebasis"
                + ",entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension");
        MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        // 其他字段
        for (String allField : allFields) {
            // assist is left out of the extra columns, and the substring check skips names already
            // present in the field list.
            if (fields.indexOf(allField) == -1 && !"assist".equals(allField)) {
                IDataEntityProperty property = costRecordEntityType.findProperty(allField);
                if (!(property.getParent() instanceof EntryType)) {
                    fields.append(",").append(allField).append(" as ").append(allField);
                } else {
                    fields.append(",entry.").append(allField).append(" as ").append(allField);
                }
                extendFields.add(allField);
            }
        }
        List<Set<Long>> batchList = getBatchIdList(entryIdSet);
        List<OrmInput> billIOs = new ArrayList<>(16);
        if (batchList != null && batchList.size() > 0) {
            for (Set<Long> entryIdSetSplit : batchList) {
                QFilter entryIdf = new QFilter("entry.id", QCP.in, entryIdSetSplit);
                OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(),
                        new QFilter[]{entryIdf});
                billIOs.add(billIO);
            }
        } else {
            QFilter entryIdf = QFilter.of("1 <> 1");
            OrmInput billIO = new OrmInput(this.getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(),
                    new QFilter[]{entryIdf});
            billIOs.add(billIO);
        }
        Algo algo = Algo.create(this.getClass().getName());
        DataSet rs = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
        // For the divide-basis summary type the rows are regrouped per distinct pair of account
        // divide basis and entry calculation dimension, each group selecting only the columns its
        // own key needs.
        if (SumTypeEnum.HUAFENYIJU.getValue().equals(this.sumType)) {
            DataSet rs1 = null;
            // The distinct pairs are read from a grouped copy, and each group below filters its
            // own fresh copy of rs.
            DataSet rsCopy = rs.copy().groupBy(new String[]{"dividebasisid", "dividebasis", "caldimensionid",
                    "caldimension"}).finish();
            int i = 0;
            for (Row row : rsCopy) {
                DataSet rsCopy1 = rs.copy();
                String divideBasisId = row.getString("dividebasisid");
                String caldimensionId = row.getString("caldimensionid");
                String divideBasis = row.getString("dividebasis");
                String calDimension = row.getString("caldimension");
                // The group filter writes both ids into the expression string as literal numbers.
                DataSet filterCopy = rsCopy1.filter("dividebasisid = " + divideBasisId + " and " + "caldimensionid = " + caldimensionId);
                // totalKey joins the group's divide-basis list and, when present, its
                // calculation-dimension list with a comma, each passed through
                // CommonUtils.trimComma first.
                String totalKey = CommonUtils.trimComma(divideBasis);
                if (!kd.bos.util.StringUtils.isEmpty(calDimension)) {
                    totalKey = totalKey + "," + CommonUtils.trimComma(calDimension);
                }
                fields.setLength(0);
                //main
                fields.append("id,billno,calbillid,bizbillid,");//cal_costrecord
                //entry
                fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");//cal_costrecordentry
                fields.append("costaccount.id,costaccount.name,"
                        + "costaccount.calsystem.id,costaccount.calsystem.name,"
                        + "costaccount.calpolicy.id,costaccount.calpolicy.name,");
                fields.append("calorg.id,calorg.name,");
                fields.append("calbilltype,");
                fields.append("bizentityobject,");//cal_costrecord is combofield
                List<String> defaultKey = new ArrayList<>(16);
                defaultKey.add("calorg");
                defaultKey.add("storageorgunit");
                defaultKey.add("owner");
                defaultKey.add("warehouse");
                defaultKey.add("location");
                defaultKey.add("lot");
                defaultKey.add("projectnumber");
                // hasField is a substring test; for each dimension missing from totalKey a
                // constant 0L or empty string takes its place, keeping the column but giving every
                // row of the group the same value for it.
                if (hasField(totalKey, "storageorgunit")) {
                    fields.append("storageorgunit.id,storageorgunit.name,storageorgunitnumber,");
                } else {
                    fields.append("0L as storageorgunit.id,'' as storageorgunit.name,'' as storageorgunitnumber,");
                }

                if (hasField(totalKey, "owner")) {
                    fields.append("ownerid,");
                } else {
                    fields.append("0L as ownerid,");
                }

                if (hasField(totalKey, "warehouse")) {
                    fields.append("entry.warehouse.id,entry.warehouse.name,warehousenumber,");
                } else {
                    fields.append("0L as entry.warehouse.id,'' as entry.warehouse.name,'' as warehousenumber,");
                }

                if (hasField(totalKey, "location")) {
                    fields.append("entry.location.id,entry.location.name,locationnumber,");
                } else {
                    fields.append("0L as entry.location.id,'' as entry.location.name,'' as locationnumber,");
                }
                if (hasField(totalKey, "lot")) {
                    fields.append("lot,");
                } else {
                    fields.append("'' as lot,");
                }
                if (hasField(totalKey, "project")) {
                    fields.append("projectnumber,");
                } else {
                    fields.append("'' as projectnumber,");
                }

                // extendFields is cleared and refilled for every group; a key is taken only when
                // cal_in_calculate has such a property and it is not one of the default columns.
                if (null != totalKey && !"".equals(totalKey)) {
                    if (!extendFields.isEmpty()) {
                        extendFields.clear();
                    }
                    String[] split = totalKey.split(",");
                    MainEntityType calCulateEntityType = MetadataServiceHelper.getDataEntityType("cal_in_calculate");
                    for (String key : split) {
                        if (!defaultKey.contains(key) && null != calCulateEntityType.findProperty(key)) {
                            fields.append(key).append(",");
                            extendFields.add(key);
                        }
                    }
                }
                fields.append("entry.material.id,entry.material.name,materialnumber,entry.material.modelnum,");
                fields.append("entry.baseunit.id,entry.baseunit.name,baseunitnumber,"
                        + "entry.baseqty,entry.unitactualcost,entry.actualcost,");
                fields.append("entry.fee,entry.processcost,"
                        + "entry.manufacturecost,entry.resource");
                filterCopy = filterCopy.select(fields.toString());
                // The first group's selection starts the result and later groups are unioned onto
                // it.
                if (i == 0) {
                    rs1 = filterCopy;
                } else if (rs1 != null) {
                    rs1 = rs1.union(filterCopy);
                } else {
                    rs1 = filterCopy;
                }
                i++;
            }
            // When no group was found, rs keeps the unsplit data.
            if (rs1 != null) {
                rs = rs1;
            }
        }
        //gatherkey 需要基于 extendFields 的结果进行
        String concatStr = getConcatStr();
        DataSet detalDataSet = rs.addField("concat(" + concatStr + ")", GATHERKEY);
        logger.info("buildDetailData耗时：" + (TimeServiceHelper.now().getTime() - starttime));
        return detalDataSet;
    }

    // 查找需要核算的核算单据分录ID
    private Set<Long> getEntryidSet(QFilter filters) {
        // 只取审核状态
        QFilter billStatusf = new QFilter("billstatus", QCP.equals, "C");
        filters.and(billStatusf);
        // 根据过滤条件查询核算单
        Set<Long> entryidSet1 = new HashSet<>(16);
        DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord", "id,entry.id",
                new QFilter[]{filters}, "");
        for (Row row : idSet1DataSet) {
            Long entryid = row.getLong("entry.id");
            entryidSet1.add(entryid);
        }
        if (!entryidSet1.isEmpty()) {
            // 查询由这些分录拆分生成的记录，排除其源分录
            QFilter q = new QFilter("entry.ancestorentryid", QCP.in, entryidSet1);
            q.and("issplitcreate", QCP.equals, '1');
            q.and("writeoffstatus", QCP.equals, 'A');
            q.and("writeofftype", QCP.equals, 'B');
            q.and("ischargeoffed", QCP.equals, false);
            q.and("ischargeoff", QCP.equals, false);
            // 只取采购的数据，其他不管
            String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
            q.and("bizentityobject", QCP.in, purBitype);
            DataSet idSet2DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord",
                    "id,entry.ancestorentryid", new QFilter[]{q}, "");
            Set<Long> entryidSet2 = new HashSet<>(16);
            for (Row row : idSet2DataSet) {
                Long ancestorentryid = row.getLong("entry.ancestorentryid");
                entryidSet2.add(ancestorentryid);
            }
            if (!entryidSet2.isEmpty()) {
                // An entry that is the ancestor of a qualifying split record is dropped. Example:
                // entries 1, 2 and 3, where one such split record points to 2, leave 1 and 3.
                entryidSet1.removeAll(entryidSet2);
            }
        }
        return entryidSet1;
    }

    /**
     * 获取汇总键字符串
     *
     * @return
     */
    private String getConcatStr() {
        StringBuilder retValue = new StringBuilder();
        List<String> gatherFields = getGatherFieldsNew();
        // Each field is cast to String and a literal '#' separates neighbours, so values such as 1
        // and 23 cannot merge with 12 and 3.
        for (int i = 0; i < gatherFields.size(); i++) {
            if (i != 0) {
                retValue.append(",'#',");
            }
            retValue.append("Cast(").append(gatherFields.get(i)).append(" as String)");
        }
        return retValue.toString();
    }

    /**
     * 获取汇总规则
     *
     * @return
     */
    private List getGatherFieldsNew() {
        // Uses the same expansion as buildDetailDataNew, so the key columns are among those
        // selected there; ownertype is also removed here, so it never splits the key.
        sumType = StringUtils.isEmpty(this.sumType) ? "" : this.sumType;
        Set<String> gatherKeyList = new HashSet<>();
        boolean isGroup = false;
        if (!StringUtils.isEmpty(this.sumType)) {
            String[] split = this.sumType.split(",");
            for (String col : split) {
                if (!StringUtils.isEmpty(col)) {
                    if ("cal_group".equals(col)) {
                        String[] divAndDimensionCols = getDivAndDimensionCols(this.costAccountId);
                        gatherKeyList.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
                        isGroup = true;
                    }
                    if ("cal_material".equals(col)) {
                        gatherKeyList.addAll(new ArrayList(Arrays.asList(FIX_COL)));
                    }
                    gatherKeyList.add(col);
                }
            }
            if (!gatherKeyList.isEmpty()) {
                // 不要 核算维度、核算范围 维度
                removeUnnecessary(gatherKeyList);
                // 只有核算组为选中状态时, 才自动设置核算范围维度
                if (isGroup) {
                    gatherKeyList.add(CALRANGE);
                }
                gatherKeyList.remove("cal_group");
                gatherKeyList.remove("cal_material");
                gatherKeyList.remove("ownertype");
            }
        }
        // The list order follows the HashSet iteration order.
        return new ArrayList(gatherKeyList);
    }

    /**
     * 是否存在维度
     *
     * @param totalKey
     * @param value
     * @return
     */
    private boolean hasField(String totalKey, String value) {
        // Substring test on the whole key string, so the value project also matches a key that
        // lists projectnumber.
        return totalKey != null && totalKey.indexOf(value) >= 0;
    }

    /**
     * 过滤销售出库单已生成凭证的分录数据
     *
     * @param rs
     * @return
     */
    private DataSet filterByChildVoucher(DataSet rs) {
        // A copy is read to collect entry ids, leaving rs itself to be returned or filtered.
        DataSet copyRs = rs.copy();
        Set<Long> entryIdSet = new HashSet<>();
        Set<Long> notinEntryIdSet = new HashSet<>();
        for (Row row : copyRs) {
            long entryId = row.getLong("entry.id");
            entryIdSet.add(entryId);
        }
        QFilter q = new QFilter("entry.id", QCP.in, entryIdSet);
        q.and("bizentityobject", QCP.equals, "im_saloutbill");
        q.and("isvoucher", QCP.equals, true);
        // 只取审核状态
        QFilter billStatusf = new QFilter("billstatus", QCP.equals, "C");
        q.and(billStatusf);
        // 物料筛选条件
        q.and(new QFilter("entry.material", QCP.in, matIds));
        try (DataSet dataSet = QueryServiceHelper
                .queryDataSet(this.getClass().getName(), "cal_costrecord", "billno,entry.id", q.toArray(), null)) {
            for (Row row : dataSet) {
                notinEntryIdSet.add(row.getLong("entry.id"));
            }
        }
        if (notinEntryIdSet.isEmpty()) {
            return rs;
        }
        // Builds entry.id not in (5,7) from ids 5 and 7; substring drops the trailing comma before
        // the closing parenthesis is added.
        StringBuilder filter4 = new StringBuilder("entry.id not in (");
        for (Long l : notinEntryIdSet) {
            long entryId = l;
            filter4.append(entryId).append(',');
        }

        return rs.filter(filter4.substring(0, filter4.length() - 1) + ')');
    }

    /**
     * Reads the detail dataset once and stores, as JSON strings in cacheMap, the entries per
     * gather key, the largest blue (non-negative quantity) and red (negative quantity) entry per
     * key, business entry ids, material ids and linked group records; calculate, doCostDiff and
     * buildCostDetailMap read them back.
     */
    private void cacheDetailDataSet(DataSet detalDataSet, Date startBookDate, Date endBookDate) throws IOException {
        long starttime = TimeServiceHelper.now().getTime();
        Map<String, List> detailMap = new HashMap<>();
        Map<String, String> blueMaxMap = new HashMap<>();
        Map<String, String> redMaxMap = new HashMap<>();
        InputCalDetailRowInfo info = null;
        Set<Long> bizBillEntryIdSet = new HashSet<>();
        Set<Long> materialIdSet = new HashSet<>();

        Map<Long, String> groupMap = new HashMap<>();
        // Two copies: one collects business entry ids, the other is joined with the linked
        // records, leaving detalDataSet itself for the main pass.
        DataSet detalDataSet1 = detalDataSet.copy();
        DataSet detalDataSet2 = detalDataSet.copy();
        Set<Long> bizEntryIdSet = new HashSet<>();
        //存在重复的bizbillentryid
        for (Row row : detalDataSet1) {
            bizEntryIdSet.add(row.getLong("entry.bizbillentryid"));
        }
        // Linked records are audited cost records of the same account and book-date range, not
        // split-created, in this page's materials, and sharing a business entry id with a detail
        // row.
        QFilter q = new QFilter("costaccount", QCP.equals, this.costAccountId);
        q.and("bookdate", QCP.large_equals, startBookDate);
        q.and("bookdate", QCP.less_equals, endBookDate);
        q.and("issplitcreate", QCP.equals, false);
        q.and("entry.bizbillentryid", QCP.in, bizEntryIdSet);
        // 只取审核状态
        QFilter billStatusf = new QFilter("billstatus", QCP.equals, "C");
        q.and(billStatusf);
        // 筛选物料
        q.and(new QFilter("entry.material", QCP.in, matIds));

        DataSet detalDataSet3 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,billno,isvoucher,entry.id,entry.bizbillentryid,entry.material.id,entry.fee,entry.processcost,entry.actualcost,"
                        + "entry.baseqty,entry.manufacturecost,entry.resource", q.toArray(), null);
        // The join on business entry id pairs each detail entry with every such record, which can
        // include the entry itself; that pair is skipped below.
        DataSet dataSet = detalDataSet2.join(detalDataSet3).on("entry.bizbillentryid", "entry.bizbillentryid")
                .select(new String[]{"entry.id as entryid"}, new String[]{"id as groupid", "billno", "isvoucher", "entry.id as groupentryid",
                        "entry.material.id", "entry.fee", "entry.processcost",
                        "entry.actualcost", "entry.baseqty", "entry.manufacturecost", "entry.resource"}).finish();
        // 同一业务分录对应的其他成本记录分录，作为成组记录
        for (Row row : dataSet) {
            long entryId = row.getLong("entryid");
            long groupEntryId = row.getLong("groupentryid");
            // Skips self-matches and rows with no linked entry id. When a detail entry has several
            // partners, each put replaces the last, so only one is kept.
            if (groupEntryId != 0 && entryId != groupEntryId) {
                InputCalDetailRowInfo groupInfo = new InputCalDetailRowInfo();
                groupInfo.setMaterial(row.getLong("entry.material.id"));
                groupInfo.setEntryID(String.valueOf(groupEntryId));
                groupInfo.setId(row.getLong("groupid"));
                groupInfo.setFee(row.getBigDecimal("entry.fee"));
                groupInfo.setProcessCost(row.getBigDecimal("entry.processcost"));
                groupInfo.setOldActualCost(row.getBigDecimal("entry.actualcost"));
                groupInfo.setManufactureCost(row.getBigDecimal("entry.manufacturecost"));
                groupInfo.setResource(row.getBigDecimal("entry.resource"));
                groupInfo.setBaseQty(row.getBigDecimal("entry.baseqty"));
                groupInfo.setVoucher(row.getBoolean("isvoucher"));
                groupInfo.setBillNo(row.getString("billno"));
                groupMap.put(entryId, JSONUtils.toString(groupInfo));
            }
        }

        for (Row row : detalDataSet) {
            info = new InputCalDetailRowInfo();
            String gatherkey = row.getString(GATHERKEY);
            List list = getCalRecordList(detailMap, gatherkey);
            String entryID = row.getLong("entry.id").toString();
            BigDecimal rowBaseQty = row.getBigDecimal("entry.baseqty");
            info.setBaseQty(rowBaseQty);
            info.setEntryID(entryID);
            info.setBillNo(row.getString("billno"));
            info.setId(row.getLong("id"));
            info.setFee(row.getBigDecimal("entry.fee"));
            info.setProcessCost(row.getBigDecimal("entry.processcost"));
            info.setResource(row.getBigDecimal("entry.resource"));
            info.setManufactureCost(row.getBigDecimal("entry.manufacturecost"));
            info.setOldActualCost(row.getBigDecimal("entry.actualcost"));
            info.setCostAccountId(row.getLong("costaccount.id"));
            info.setBizEntryId(row.getLong("entry.bizbillentryid"));
            info.setMaterial(row.getLong("entry.material.id"));
            info.setBillTypeNum(row.getString("billtype.number"));
            bizBillEntryIdSet.add(row.getLong("entry.bizbillentryid"));
            materialIdSet.add(row.getLong("entry.material.id"));

            Map<String, String> tMap = blueMaxMap;
            // Zero quantities go to the blue map; only negative quantities are red.
            if (rowBaseQty.compareTo(BigDecimal.ZERO) < 0) {
                tMap = redMaxMap;
            }
            String jsonStr = tMap.get(gatherkey);
            // Once a row is recorded for a key, a later row replaces it only when strictly larger
            // in absolute quantity, so among equal sizes the first row seen stays the remainder
            // target.
            InputCalDetailRowInfo maxInfo = null;
            if (jsonStr == null) {
                maxInfo = new InputCalDetailRowInfo();
            } else {
                maxInfo = ((InputCalDetailRowInfo) JSONUtils.cast(jsonStr, InputCalDetailRowInfo.class));
            }
            //最大分录取数量绝对值大的分录为MAXENTRY
            if (maxInfo.getBaseQty().abs().compareTo(rowBaseQty.abs()) < 0) {
                maxInfo.setBaseQty(rowBaseQty);
                maxInfo.setGatherID(gatherkey);
                maxInfo.setEntryID(entryID);
                maxInfo.setId(row.getLong("id"));
                maxInfo.setFee(row.getBigDecimal("entry.fee"));
                maxInfo.setProcessCost(row.getBigDecimal("entry.processcost"));
                maxInfo.setResource(row.getBigDecimal("entry.resource"));
                maxInfo.setManufactureCost(row.getBigDecimal("entry.manufacturecost"));
                maxInfo.setOldActualCost(row.getBigDecimal("entry.actualcost"));
                maxInfo.setCostAccountId(row.getLong("costaccount.id"));
                maxInfo.setBizEntryId(row.getLong("entry.bizbillentryid"));
                maxInfo.setMaterial(row.getLong("entry.material.id"));
            }
            // Written back each time because the map holds JSON strings, not live objects.
            tMap.put(gatherkey, JSONUtils.toString(maxInfo));
            // The list is put back each time, which stores it the first time getCalRecordList
            // creates it.
            list.add(JSONUtils.toString(info));
            detailMap.put(gatherkey, list);
        }
        getPageCache().put("DETAILDATAMAP", SerializationUtils.toJsonString(detailMap));
        getPageCache().put("BLUEMAXVALUEMAP", SerializationUtils.toJsonString(blueMaxMap));
        getPageCache().put("REDMAXVALUEMAP", SerializationUtils.toJsonString(redMaxMap));
        getPageCache().put("BIZBILLENTRYIDSET", SerializationUtils.toJsonString(bizBillEntryIdSet));
        getPageCache().put("MATERIALIDSET", SerializationUtils.toJsonString(materialIdSet));

        getPageCache().put("GROUPMAP", SerializationUtils.toJsonString(groupMap));

        logger.info("cacheDetailDataSet耗时：" + (TimeServiceHelper.now().getTime() - starttime));
    }

    /**
     * Returns the key's list or a new one; a new list is not stored until the caller puts it into
     * the map.
     */
    private List getCalRecordList(Map detailMap, String key) {
        List list = (List) detailMap.get(key);
        if (list == null) {
            list = new ArrayList();
        }
        return list;
    }

    /**
     * For each submitted gather row, checks its entries, sets each entry's actual cost to quantity
     * times the row's unit actual cost rounded to amount precision, moves the rounding gap onto
     * one entry, and mirrors costs onto linked records. Example: three entries of quantity 1 at
     * unit cost 3.3333333333 and precision 2 give 3.33 each, total 9.99, so 0.01 of a 10.00 row
     * goes to one entry.
     */
    private void calculate(List<CalculateInParams> paramsList, Date startBookDate, Date endBookDate) throws IOException {
        Map<String, List> detailMap = SerializationUtils
                .fromJsonString((String) getPageCache().get("DETAILDATAMAP"), HashMap.class);
        // 成组记录

        Map<String, String> groupMap = SerializationUtils
                .fromJsonString((String) getPageCache().get("GROUPMAP"), HashMap.class);

        // When true, a material's own cost element replaces the default element in the cost detail
        // updates.
        boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(this.costAccount.getLong("id"));
        //物料默认成本要素
        Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();
        // The first default material element is the fallback element for every cost detail
        // adjustment.
        Long defaultMetriaElemnet = defaultElementIds[0];
        //物料成本要素
        Map<String, Object> costDetaiLDataMap = buildCostDetailMap();
        // Keys are costTypeId|materialId, e.g. 7|42, giving that material's element ids for the
        // account's cost type.
        Map<String, Long[]> cosTypeMaterialMap = (Map<String, Long[]>) costDetaiLDataMap
                .get("cosTypeMaterialMap");
        long costTypeId = getCostTypeId();
        int size = paramsList.size();
        StringBuilder msg = new StringBuilder();
        // Amount precision comes from the task parameters cached in execute; unit prices use a
        // fixed scale of 10.
        int amtPrecision = Integer.parseInt((String) getPageCache().get("AMT_PRECISION"));
        int pricePrecision = 10;

        // Each element is {cost delta, entry id, element id}, matching the parameter order of
        // getCostRecordDetailSql.
        List<Object[]> costDetailList = new ArrayList<>();
        //更新数据对应的分录ID
        Set<Long> entryIdSet = new HashSet<>();
        // Record ids, like the entry ids above, feed the balance refresh after the update, linked
        // group records included.
        Set<Long> idSet = new HashSet<>();
        // Each element is {unit actual cost, actual cost, unit material cost, material cost, entry
        // id}, matching getUpdateSql.
        List<Object[]> recordParams = new ArrayList<>();
        Map<String, InputCalDetailRowInfo> groupEntryInfoMap = new HashMap<>();
        for (int i = 0; i < size; i++) {
            CalculateInParams param = (CalculateInParams) paramsList.get(i);
            String gid = param.getGatherID();
            BigDecimal actualCost = param.getActualCost();
            BigDecimal unitActualCost = param.getUnitActualCost();
            // A negative unit actual cost adds a row message instead of being processed; zero is
            // allowed.
            if (unitActualCost.compareTo(BigDecimal.ZERO) >= 0) {
                List calRecordList = detailMap.get(gid);
                // No cached entries for the gather id means the page data no longer matches the
                // submitted rows.
                if (null == calRecordList) {
                    throw new KDBizException(ResManager.loadKDString(
                            "存在核算成本记录已删除或非审核状态，请刷新界面后重新更新。", "ExpBillCostTask_10",
                            "fi-cal-formplugin", new Object[0]));
                }
                BigDecimal tatalBaseQty = new BigDecimal("0");
                //首先验证是否数量相同
                for (int j = 0; j < calRecordList.size(); j++) {
                    String jsonStr = calRecordList.get(j).toString();
                    InputCalDetailRowInfo info = (InputCalDetailRowInfo) JSONUtils
                            .cast(jsonStr, InputCalDetailRowInfo.class);
                    BigDecimal baseQty = info.getBaseQty();
                    tatalBaseQty = tatalBaseQty.add(baseQty);
                }
                // The submitted quantity must equal the sum of the cached entries exactly, e.g.
                // entries 4 and -1 against a row of 3 pass, while a row of 5 fails.
                if (tatalBaseQty.compareTo(param.getBaseqty()) != 0) {
                    throw new KDBizException(ResManager.loadKDString(
                            "存在核算成本记录已删除或非审核状态，请刷新界面后重新更新。", "ExpBillCostTask_10",
                            "fi-cal-formplugin", new Object[0]));
                }
                //定义一个错误单据编号字段，如果存在一个这个字段就不为空，拼接单据编号
                StringBuilder errNumber = new StringBuilder();
                //不能存在有单位材料成本小于0的分录
                for (int k = 0; k < calRecordList.size(); k++) {
                    String jsonStr = calRecordList.get(k).toString();
                    InputCalDetailRowInfo info = (InputCalDetailRowInfo) JSONUtils
                            .cast(jsonStr, InputCalDetailRowInfo.class);
                    BigDecimal baseQty = info.getBaseQty();
                    // Material cost is the entry's new actual cost minus fee, processing,
                    // manufacturing and resource costs; every entry quantity must be non-zero
                    // here, since BigDecimal.divide throws on a zero divisor. Example: 3 × 5.00 =
                    // 15.00, less 2.00 of fees, gives 13.00 and a unit of 4.3333333333.
                    BigDecimal rowActualCost = baseQty.multiply(unitActualCost).setScale(amtPrecision, RoundingMode.HALF_UP);
                    BigDecimal fee = info.getFee();
                    BigDecimal processCost = info.getProcessCost();
                    BigDecimal manufactureCost = info.getManufactureCost();
                    BigDecimal resource = info.getResource();
                    BigDecimal materialCost = rowActualCost.subtract(fee).subtract(processCost).subtract(manufactureCost)
                            .subtract(resource);
                    // The int 4 is BigDecimal.ROUND_HALF_UP, the same rounding used for amounts.
                    BigDecimal unitMaterialCost = materialCost.divide(baseQty, pricePrecision, 4);
                    if (unitMaterialCost.compareTo(BigDecimal.ZERO) < 0) {
                        // 如果存在，追加当前分录的单据编号
                        errNumber.append(info.getBillNo()).append(',');
                        // Stops at the first offending entry, so each gather row reports one bill
                        // number.
                        break;
                    }
                }
                if (errNumber.length() > 0) {
                    String errBillNo = errNumber.substring(0, errNumber.length() - 1);
                    msg.append(ResManager.loadKDString("第", "CalculateInCostTask_5", "fi-cal-formplugin",
                                    new Object[0]))
                            .append(i + 1)
                            .append(ResManager.loadKDString("行，存在单位材料成本小于0的成本记录:",
                                    "CalculateInCostTask_7", "fi-cal-formplugin",
                                    new Object[0])).append(errBillNo);
                } else {
                    // Runs only when every entry of the row has a non-negative unit material cost.
                    BigDecimal diffAmt = BigDecimal.ZERO;
                    BigDecimal rowTotalAmt = BigDecimal.ZERO;
                    //分录ID-单位实际成本、实际成本、单位材料成本、材料成本、分录ID
                    Map<String, Object[]> updateRecordParamMap = new HashMap<>(160);
                    //分录缓存ID-实际成本、基本数量
                    Map<String, Object[]> cacheParamMap = new HashMap<>(160);
                    for (int k = 0; k < calRecordList.size(); k++) {
                        String jsonStr = calRecordList.get(k).toString();
                        InputCalDetailRowInfo info = (InputCalDetailRowInfo) JSONUtils
                                .cast(jsonStr, InputCalDetailRowInfo.class);
                        BigDecimal baseQty = info.getBaseQty();
                        BigDecimal rowActualCost = baseQty.multiply(unitActualCost).setScale(amtPrecision, RoundingMode.HALF_UP);
                        rowTotalAmt = rowTotalAmt.add(rowActualCost);
                        String entryID = info.getEntryID();
                        BigDecimal fee = info.getFee();
                        BigDecimal processCost = info.getProcessCost();
                        BigDecimal manufactureCost = info.getManufactureCost();
                        BigDecimal resource = info.getResource();
                        BigDecimal materialCost = rowActualCost.subtract(fee).subtract(processCost).subtract(manufactureCost)
                                .subtract(resource);
                        BigDecimal unitMaterialCost = materialCost.divide(baseQty, pricePrecision, 4);
                        Object[] recordParam = new Object[5];
                        recordParam[0] = unitActualCost;
                        recordParam[1] = rowActualCost;
                        recordParam[2] = unitMaterialCost;
                        recordParam[3] = materialCost;
                        recordParam[4] = Long.parseLong(entryID);
                        // The same array instance is later changed in place by doCostDiff, and the
                        // change reaches recordParams because that list receives this array, not a
                        // copy.
                        updateRecordParamMap.put(entryID, recordParam);
                        long materialId = info.getMaterial();
                        BigDecimal oldActualcost = info.getOldActualCost();
                        // The detail delta is the change against the entry's previous actual cost,
                        // e.g. 9.00 to 10.00 adds 1.00 to the element's detail.
                        BigDecimal newDetailCost = rowActualCost.subtract(oldActualcost);
                        long elementId = defaultMetriaElemnet;
                        Long[] elementIds = cosTypeMaterialMap.get(costTypeId + "|" + materialId);
                        if (isCostRecordDetail && elementIds != null) {
                            elementId = elementIds[0];
                        }
                        costDetailList.add(new Object[]{newDetailCost, Long.parseLong(entryID), elementId});
                        Object[] cacheParam = new Object[2];
                        cacheParam[0] = rowActualCost;
                        cacheParam[1] = baseQty;
                        // Kept per entry for doCostDiff: the rounded actual cost and the quantity.
                        cacheParamMap.put(entryID, cacheParam);
                        // Linked record found by cacheDetailDataSet; its ids join the balance
                        // refresh whether or not its cost is rewritten below.
                        String groupValue = groupMap.get(entryID);
                        if (StringUtils.isNotBlank(groupValue)) {
                            InputCalDetailRowInfo groupInfo = (InputCalDetailRowInfo) JSONUtils
                                    .cast(groupValue, InputCalDetailRowInfo.class);
                            groupEntryInfoMap.put(entryID, groupInfo);
                            entryIdSet.add(Long.valueOf(groupInfo.getEntryID()));
                            idSet.add(groupInfo.getId());
                        }
                        entryIdSet.add(Long.valueOf(entryID));
                        idSet.add(info.getId());
                    }
                    // 经过单位成本计算后，总成本可能存在尾差
                    Map<String, BigDecimal> diffMap = new HashMap<>();
                    // Remainder between the submitted total and the sum of rounded entry costs,
                    // e.g. 10.00 − 9.99 = 0.01.
                    diffAmt = actualCost.subtract(rowTotalAmt);
                    if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                        // Any error text returned is collected; a non-empty message later rolls
                        // the whole transaction back.
                        String errormsg = doCostDiff(updateRecordParamMap, cacheParamMap, diffAmt, gid, diffMap);
                        msg.append(errormsg);
                    }
                    //把尾差更新到成本明细中
                    for (Map.Entry<String, BigDecimal> entry : diffMap.entrySet()) {
                        for (Object[] o : costDetailList) {
                            // Compares Long with Long, since o[1] was boxed from Long.parseLong.
                            if (o[1].equals(Long.parseLong(entry.getKey()))) {
                                o[0] = ((BigDecimal) o[0]).add(entry.getValue());
                                break;
                            }
                        }
                    }
                    if (updateRecordParamMap.size() > 0) {
                        StringBuilder billNos = new StringBuilder();
                        for (Map.Entry<String, Object[]> entry : updateRecordParamMap.entrySet()) {
                            Object[] recordParam = entry.getValue();
                            recordParams.add(recordParam);
                            InputCalDetailRowInfo groupInfo = groupEntryInfoMap.get(entry.getKey());
                            if (groupInfo != null) {
                                //已生成凭证的成组记录不更新，记录单据编号
                                boolean isVoucher = groupInfo.isVoucher();
                                // A linked record that already has a voucher keeps its cost and is
                                // only named in the message.
                                if (isVoucher) {
                                    billNos.append(groupInfo.getBillNo()).append(',');
                                    continue;
                                }
                                Object[] groupRecordParam = new Object[5];
                                //实际成本 = 当前分录实际成本
                                BigDecimal groupActualCost = (BigDecimal) recordParam[1];
                                BigDecimal materialCost = groupActualCost.subtract(groupInfo.getFee())
                                        .subtract(groupInfo.getProcessCost())
                                        .subtract(groupInfo.getResource())
                                        .subtract(groupInfo.getManufactureCost());
                                //单位材料成本 = 材料成本 / 数量
                                BigDecimal unitMaterialCost = materialCost.divide(groupInfo.getBaseQty(),
                                        pricePrecision, 4);
                                //单位实际成本 = 当前分录的单位实际成本
                                groupRecordParam[0] = recordParam[0];
                                groupRecordParam[1] = groupActualCost;
                                groupRecordParam[2] = unitMaterialCost;
                                groupRecordParam[3] = materialCost;
                                groupRecordParam[4] = Long.parseLong(groupInfo.getEntryID());
                                recordParams.add(groupRecordParam);
                                long groupElementId = defaultMetriaElemnet;
                                // Its detail delta is measured against its own previous actual
                                // cost.
                                BigDecimal groupNewDetailCost = groupActualCost.subtract(groupInfo.getOldActualCost());
                                Long[] groupElementIds = cosTypeMaterialMap
                                        .get(costTypeId + "|" + groupInfo.getMaterial());
                                if (isCostRecordDetail && groupElementIds != null) {
                                    groupElementId = groupElementIds[0];
                                }
                                costDetailList.add(new Object[]{groupNewDetailCost,
                                        Long.parseLong(groupInfo.getEntryID()), groupElementId});
                            }
                        }
                        if (billNos.length() > 0) {
                            msg.append(ResManager.loadKDString("第", "CalculateInCostTask_5",
                                    "fi-cal-formplugin", new Object[0])).append(i + 1)
                                    .append(ResManager
                                            .loadKDString("行，存在已生成凭证的成组成本记录:",
                                                    "CalculateInCostTask_8",
                                                    "fi-cal-formplugin", new Object[0]))
                                    .append(billNos.substring(0, billNos.length() - 1));
                        }
                    }
                    // Cleared per gather row so linked records match only entries of the current
                    // row.
                    groupEntryInfoMap.clear();
                }
            } else {
                msg.append(ResManager.loadKDString("第", "CalculateInCostTask_5", "fi-cal-formplugin", new Object[0]))
                        .append(i + 1).append(ResManager
                                .loadKDString("行，单位实际成本必须大于0，请保证数量与实际成本正负方向一致。",
                                        "CalculateInCostTask_6",
                                        "fi-cal-formplugin", new Object[0]));
            }
        }
        // 更新
        try (TXHandle tx = TX.required()) {
            // Sharding hints restrict the record table to this account and the book-date range for
            // the statements run inside.
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    //加分区过滤条件
                    new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, this.costAccountId),
                    new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, startBookDate),
                    new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, endBookDate))) {
                ctx.set();
                // All collected messages abort here, before any update, so a single bad row blocks
                // the whole page.
                if (msg.length() != 0) {
                    tx.markRollback();
                    throw new KDBizException(msg.toString());
                }
                if (!recordParams.isEmpty()) {
                    // Entry costs are written first, then price sources, then the cost detail
                    // increments.
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), getUpdateSql(), recordParams);
                    //修改成本价来源的逻辑
                    updateCostPriceSource(recordParams);
                }
                if (!costDetailList.isEmpty()) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), getCostRecordDetailSql(), costDetailList);
                }
                if (!entryIdSet.isEmpty()) {
                    // Must follow the detail increment update, so each unit cost is divided from
                    // the new detail totals.
                    caculateDetailUnitActual(entryIdSet);
                    //如果开启了新的余额计算，则实时更新计算余额
                    boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                    if (isNewBalance) {
                        // 加锁更新余额
                        try (DLock lock = DLock.create(costAccountId + "calinbal",
                                "fi-cal-calculateincost-dlock-bal")) {
                            // A separate per-account lock, e.g. 100calinbal, serialises balance
                            // updates between tasks while this transaction is open.
                            lock.lock();
                            BalanceOpInvoker invoker = new BalanceOpInvoker();
                            invoker.invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.CAL_INCOST);
                        }
                    } else {
                        BalanceCalculator calculator = new BalanceCalculator();
                        //把entryId列表进行拆分更新
                        List<Set<Long>> list = new ArrayList<>(32);
                        // Splits entry ids into sets of at most 10000, e.g. 25000 ids give 10000,
                        // 10000 and 5000; the first set is created before the loop.
                        int i = 0;
                        int max = 10000;
                        Set<Long> set = new HashSet<>(1024);
                        list.add(set);
                        for (Long id : entryIdSet) {
                            if (i >= max) {
                                i = 0;
                                set = new HashSet<>(1024);
                                list.add(set);
                            }
                            set.add(id);
                            i++;
                        }
                        for (Set<Long> splitSet : list) {
                            calculator.updateBalance4Others(splitSet.toArray(new Long[splitSet.size()]), BalanceSourceEnum.CAL_INCOST);
                        }
                    }
                }
                // Split source entries among the updated ones get their child bills recalculated
                // from the new costs.
                Set<Long> splitEntryIdSet = new HashSet<>();
                QFilter q = new QFilter("entry.id", QCP.in, entryIdSet);
                q.and("issplit", QCP.equals, true);
                // 只取审核状态
                QFilter billStatusf = new QFilter("billstatus", QCP.equals, "C");
                q.and(billStatusf);
                // 筛选物料
                q.and(new QFilter("entry.material", QCP.in, matIds));
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "entry.id",
                        q.toArray(), null)) {
                    for (Row row : dataSet) {
                        splitEntryIdSet.add(row.getLong("entry.id"));
                    }
                }
                if (!splitEntryIdSet.isEmpty()) {
                    // 更新拆分生成的子单据成本
                    ChildBillCostUpdateHelper helper = new ChildBillCostUpdateHelper(cosTypeMaterialMap, defaultElementIds,
                            isCostRecordDetail);
                    helper.updateChildBillCost(splitEntryIdSet, "calculate");
                }
                // The custom summary event receives the submitted rows and the cached entry map
                // after all writes.
                CalCustomEventCallHelper.calRecSumEventCall(paramsList, detailMap, this.costAccount.getLong("id"));
            } catch (Exception e) {
                // Any failure inside, including the message check above, marks rollback and is
                // rethrown as a business exception with the same message text.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Reads each updated entry's current price source and writes the value CostPriceSourceTypeEnum
     * combines with the in-summary type, plus that type's getDesignated value, in one batch.
     */
    private void updateCostPriceSource(List<Object[]> recordParams) {
        //获取相关更新的核算成本记录id
        Set<Object> updatePriceSourceEids = new HashSet<>(16);
        for (Object[] recordParam : recordParams) {
            // Index 4 is the entry id in the record parameter arrays, linked group records
            // included.
            updatePriceSourceEids.add(recordParam[4]);
        }
        //更新成本价来源
        if (!updatePriceSourceEids.isEmpty()) {
            List<Object[]> sqlParams = new ArrayList<>(16);
            QFilter pricesourceqf = new QFilter("entry.id", QCP.in, updatePriceSourceEids);
            QFilter billStatusf = new QFilter("billstatus", QCP.equals, "C");
            pricesourceqf.and(billStatusf);
            // Only audited entries of this page's materials are rewritten.
            pricesourceqf.and(new QFilter("entry.material", QCP.in, matIds));
            try (DataSet pricesourceds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                    "entry.id as entryid,entry.costpricesource as costpricesource", pricesourceqf.toArray(), null)) {
                for (Row pricesourced : pricesourceds) {
                    Long entryid = pricesourced.getLong("entryid");
                    String oldcostpricesource = pricesourced.getString("costpricesource");
                    String newcostpricesource = CostPriceSourceTypeEnum
                            .getCostPriceSourceValue(oldcostpricesource,
                                    CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getValue());
                    sqlParams.add(new Object[]{newcostpricesource,
                            CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getDesignated(), entryid});
                }
                if (sqlParams.size() > 0) {
                    DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
                }
            }
        }
    }

    /**
     * Puts the whole remainder on one entry of the gather key: the largest red entry when the
     * remainder is negative, otherwise the largest blue one, falling back to the other colour.
     * Returns an empty string on success, or a message that makes calculate roll back. Example:
     * 3.33, 3.33, 3.33 with remainder 0.01 makes the chosen entry 3.34.
     */
    private String doCostDiff(Map<String, Object[]> updateRecordParamMap, Map<String, Object[]> paramMap, BigDecimal diffAmt,
                              String gatherid, Map<String, BigDecimal> diffMap) throws IOException {
        // Both maps were cached as JSON in cacheDetailDataSet, so each call parses them again.
        Map bluedetailMap = SerializationUtils
                .fromJsonString((String) getPageCache().get("BLUEMAXVALUEMAP"), HashMap.class);
        Map reddetailMap = SerializationUtils
                .fromJsonString((String) getPageCache().get("REDMAXVALUEMAP"), HashMap.class);
        InputCalDetailRowInfo blueRowInfo = null;
        InputCalDetailRowInfo redRowInfo = null;
        InputCalDetailRowInfo rowInfo = null;
        if (bluedetailMap.get(gatherid) != null) {
            blueRowInfo = ((InputCalDetailRowInfo) JSONUtils
                    .cast(bluedetailMap.get(gatherid).toString(), InputCalDetailRowInfo.class));
        }
        if (reddetailMap.get(gatherid) != null) {
            redRowInfo = ((InputCalDetailRowInfo) JSONUtils
                    .cast(reddetailMap.get(gatherid).toString(), InputCalDetailRowInfo.class));
        }
        //尾差为负时优先红字记录，否则优先蓝字记录
        if (diffAmt.compareTo(BigDecimal.ZERO) < 0) {
            rowInfo = redRowInfo == null ? blueRowInfo : redRowInfo;
        } else {
            rowInfo = blueRowInfo == null ? redRowInfo : blueRowInfo;
        }
        if (rowInfo == null || rowInfo.getEntryID() == null) {
            return ResManager
                    .loadKDString("尾差处理失败，未找到合适的记录;", "CalculateInCostTask_9", "fi-cal-formplugin", new Object[0]);
        } else {
            String entryID = rowInfo.getEntryID();
            // The chosen entry is in the current row's maps because both come from the same gather
            // key's cached entries.
            Object[] cacheParam = paramMap.get(entryID);
            BigDecimal rowActualCost = (BigDecimal) cacheParam[0];
            BigDecimal rowBaseQty = (BigDecimal) cacheParam[1];
            Object[] recordParam = updateRecordParamMap.get(entryID);
            BigDecimal finalCost = rowActualCost.add(diffAmt);
            int pricePrecision = 10;
            BigDecimal fee = rowInfo.getFee();
            BigDecimal processCost = rowInfo.getProcessCost();
            BigDecimal resource = rowInfo.getResource();
            BigDecimal manufactureCost = rowInfo.getManufactureCost();
            BigDecimal materialCost = finalCost.subtract(fee).subtract(processCost).subtract(resource).subtract(manufactureCost);
            BigDecimal unitMaterialCost = materialCost.divide(rowInfo.getBaseQty(), pricePrecision, 4);
            // The sign must match the quantity after the remainder, so a zero result also fails,
            // e.g. quantity 1 at 0.01 with a remainder of −0.01 ends at 0.
            if (rowBaseQty.signum() != finalCost.signum()) {
                //分摊尾差后成本与数量方向不一致
                paramMap.remove(entryID);
                return ResManager.loadKDString("物料计算处理尾差时出现了负单位实际成本，计算失败;",
                        "CalculateInCostTask_10", "fi-cal-formplugin",
                        new Object[0]);
            }
            // Changes the shared array held in updateRecordParamMap; the unit actual cost at index
            // 0 stays as submitted.
            recordParam[1] = finalCost;
            recordParam[2] = unitMaterialCost;
            recordParam[3] = materialCost;
            // Recorded so calculate adds the same amount to the entry's cost detail delta.
            diffMap.put(entryID, diffAmt);
            return "";
        }
    }

    /**
     * 按物料获取成本要素
     *
     * @return
     */
    private Map<String, Object> buildCostDetailMap() {
        Map<String, Object> returnMap = new HashMap<>();
        //获取物料集
        Set<Long> marerialIdSet = new HashSet<>(16);
        Set<Object> marerialIdObjSet = SerializationUtils.fromJsonString((String) getPageCache().get("MATERIALIDSET"), HashSet.class);
        for (Object matObj : marerialIdObjSet) {
            Long tmpMatId;
            // JSON parsing can turn small ids into Integer, so both boxed types are turned into
            // Long.
            if (matObj instanceof Integer) {
                tmpMatId = (long) ((Integer) matObj).intValue();
            } else {
                tmpMatId = (Long) matObj;
            }
            marerialIdSet.add(tmpMatId);
        }
        long costTypeId = getCostTypeId();
        //获取成本要素
        long calOrgId = this.costAccount.getLong("calorg");
        // Elements are looked up for the account's calculation organisation and cost type, for
        // every material in the cached set.
        Map<String, Long[]> cosTypeMaterialMap = CostElementHelper.getCostElementsByMaterial(calOrgId, new Long[]{costTypeId},
                marerialIdSet.toArray(new Long[marerialIdSet.size()]));
        returnMap.put("cosTypeMaterialMap", cosTypeMaterialMap);
        return returnMap;
    }

    /**
     * 成本账簿的成本类型
     *
     * @return
     */
    private Long getCostTypeId() {
        long costTypeId = this.costAccount.getLong("costtype");
        return costTypeId;
    }

    /**
     * Parameter order is unit actual cost, actual cost, unit material cost, material cost, entry
     * id, matching the five-element arrays in recordParams.
     */
    private String getUpdateSql() {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cal_calcostrecordentry set ");
        sql.append(" funitactualcost = ? ,factualcost = ?, ");
        sql.append(" funitmaterialcost = ?,fmaterialcost = ? ");
        sql.append(" where fentryid = ? ");
        return sql.toString();
    }

    private String getCostRecordDetailSql() {
        // Adds the delta to the existing detail amount for one entry and cost element; an entry
        // without a detail row for that element is left unchanged.
        return " update t_cal_costrecord_detail set factualcost = factualcost + ?   where fentryid = ? and fcostsubelementid = ?";
    }

    /**
     * Recomputes unit actual cost for every detail row of each entry, skipping rows with zero
     * quantity so no division by zero occurs.
     */
    private void caculateDetailUnitActual(Set<Long> entryIdSet) {
        String sql = " update t_cal_costrecord_detail set funitactualcost = factualcost/fbaseqty where fentryid = ? and fbaseqty <> 0";
        List<Object[]> paramList = new ArrayList<>(16);
        for (Long entryId : entryIdSet) {
            paramList.add(new Object[]{entryId});
        }
        if (!paramList.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
    }

    /**
     * Returns the instance's own map, so the cached values live only for this task run.
     */
    private Map<String, String> getPageCache() {
        return this.cacheMap;
    }

    /**
     * Builds gather columns for the enum summary types: material and base unit numbers always,
     * then each further type adds one level, e.g. WAREHOUSE gives materialnumber, baseunitnumber,
     * ownerid, storageorgunitnumber, warehousenumber; an unknown type gives just the first two.
     */
    private List getGatherFields() {
        List<String> gatherKeyList = new ArrayList<>(18);
        gatherKeyList.add("materialnumber");
        gatherKeyList.add("baseunitnumber");
        if (SumTypeEnum.OWNER.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
        } else if (SumTypeEnum.STORAGEORG.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
            gatherKeyList.add("storageorgunitnumber");
        } else if (SumTypeEnum.WAREHOUSE.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
            gatherKeyList.add("storageorgunitnumber");
            gatherKeyList.add("warehousenumber");
        } else if (SumTypeEnum.LOCATION.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
            gatherKeyList.add("storageorgunitnumber");
            gatherKeyList.add("warehousenumber");
            gatherKeyList.add("locationnumber");
        } else if (SumTypeEnum.HUAFENYIJU.getValue().equals(this.sumType)) {
            gatherKeyList.add("ownerid");
            gatherKeyList.add("storageorgunitnumber");
            gatherKeyList.add("warehousenumber");
            gatherKeyList.add("locationnumber");
            gatherKeyList.add("lot");
            gatherKeyList.add("projectnumber");
            gatherKeyList.addAll(extendFields);
        }
        return gatherKeyList;
    }

    /**
     * Splits ids into sets of at most BATCH_SIZE in iteration order, e.g. 250000 ids give 100000,
     * 100000 and 50000; an empty set gives an empty list.
     */
    private List<Set<Long>> getBatchIdList(Set<Long> ids) {
        List<Set<Long>> balIdsArray = new ArrayList<>(16);
        Set<Long> balIds = null;
        long index = 0L;
        for (Long id : ids) {

            if (index % BATCH_SIZE == 0) {
                balIds = new HashSet<>();
                balIdsArray.add(balIds);
            }
            if (balIds != null) {
                balIds.add(id);
            }
            index++;
        }
        return balIdsArray;
    }

}
