/*
 * Checks, per cost account, that the costs recorded for the source bills and the target bills of
 * each completed bill group agree, and turns each mismatch into an ExceptionObj. Group records
 * come either from BizGroupRecordBuilder or from cal_account_grouprecord, depending on
 * AcctGroupModelHelper.isBizGroupModel(). Their cost record entry ids then drive batched queries
 * of cal_costrecord_subentity. handleResult joins the two, sums source (type 0) and target (type
 * 1) costs per group and cost sub-element, and compares them either per sub-element or per listed
 * cost column. initCostAccountIds must run before handleResult, because the comparison mode is
 * read from the field it fills.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 业务组，按单不平衡核查
 *
 */
public class GroupBillCostDataCheck implements IDataCheck {
    /**
     * Cost record fields reach down to the sub-entry cost element level, so one cost record entry
     * can yield several rows, one per cost sub-element. That is why handleResult groups by
     * costsubelement and why rows can repeat for the same entry id.
     */
    public static final String COSTRECORD_SELECT_FIELDS = "billno,costaccount,costaccount.number as costaccountnum,localcurrency.amtprecision as amtprecision,entry.id as entryid," +
            "entry.material.number as matnum," +
            "entry.materialcost as materialcost," +
            "entry.fee as fee," +
            "entry.processcost as processcost," +
            "entry.manufacturecost as manufacturecost," +
            "entry.resource as resource, " +
            "entry.actualcost as actualcost," +
            "entry.subentrycostelement.costsubelement.name as costsubelementname,"+
            "entry.subentrycostelement.costsubelement as costsubelement,"+
            "entry.subentrycostelement.sub_actualcost as sub_actualcost,"+
            "period";
    /**
     * Ids of cost accounts whose calculation policy has calbycostelement set. handleResult
     * compares those accounts per cost sub-element and all others per cost column. Rebuilt on
     * every call of collectExceptionObj(DataCheckParam).
     */
    private Set<Long> enableCalByEleCAIds;
    private static final int SPLIT_SIZE = 500_000;
    /**
     * Runs one check: fill the element-mode account set, load the group records, load the matching
     * cost records, then compare. The group record dataset is copied because getCostRecordDS
     * iterates it to collect entry ids, while the original is still needed for the join in
     * handleResult.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        initCostAccountIds(param);
        DataSet acGroupRecDS = null;
        if (AcctGroupModelHelper.isBizGroupModel()){
            acGroupRecDS = getAccGroupRecDSByBiz(param);
        }else {
            acGroupRecDS = getAccGroupRecDS(param);
        }

        DataSet costRecordDS = getCostRecordDS(acGroupRecDS.copy(), param);
        List<ExceptionObj> result = handleResult(acGroupRecDS, costRecordDS);
        return result;
    }

    /**
     * Builds group records through BizGroupRecordBuilder, keyed by cost account. When no cost
     * account is given, the enabled cost accounts of the given calorgs are used instead. If
     * neither is given, the map passed to the builder is empty.
     */
    private DataSet getAccGroupRecDSByBiz(DataCheckParam param) {
        Set<Long> costAccounts = param.getCostAccount();
        Set<Long> calorgs = param.getCalorg();
        Set<Long> materials = param.getMaterial();
        if(costAccounts == null || costAccounts.isEmpty()){
            costAccounts = new HashSet<>(4);
            if(calorgs != null && !calorgs.isEmpty()){
                QFilter filter = new QFilter("calorg", "in", calorgs);
                filter.and("enable", "=","1");
                try(DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(),"cal_bd_costaccount","id",filter.toArray(),null)){
                    for(Row row : ds){
                        costAccounts.add(row.getLong("id"));
                    }
                }
            }
        }
        // Stays null when no materials are given, and null is then what the builder receives for
        // every cost account.
        Set<Object> materialObjs = null;
        if(materials != null && !materials.isEmpty()){
            materialObjs = new HashSet<>(16);
            for (Long material : materials) {
                materialObjs.add(material);
            }
        }
        // <costAccountId, Set<materialId>>
        Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(4);
        // The same material set instance is shared as the value for every cost account.
        for(Long costAccount : costAccounts){
            costAccount2MaterialidMap.put(costAccount,materialObjs);
        }
        DataSet acGroupRecDS = new BizGroupRecordBuilder().getAllGroupRecordDataSetByCostAccount(costAccount2MaterialidMap);
        // Keeps only completed groups and renames the columns to the layout produced by
        // getAccGroupRecDS, so handleResult works the same on either source.
        acGroupRecDS = acGroupRecDS.where("iscompleted = true")
                .select("groupid as id,costcolumn,costfields,type,costrecordentryid as receid,bookdate");
        return acGroupRecDS;
    }

    /**
     * Loads group record ids matching getACFilter, then reloads the full rows in batches of at
     * most 500,000 ids per OrmInput. All batches share one RowMeta, and the inputs are combined
     * into one dataset by Algo.
     */
    private DataSet getAccGroupRecDS(DataCheckParam param) {
        int splitSize = 50_0000;
        DataSet acIdDS = QueryServiceHelper.queryDataSet(getClass().getName(),"cal_account_grouprecord","id",getACFilter(param),null);
        List<OrmInput> inputs = new ArrayList<>(16);
        Set<Long> tempIdSet = new HashSet<Long>(splitSize);
        String selectFields = "id,costcolumn,costfields,entryentity.type as type,entryentity.costrecordentryid as receid,entryentity.bookdate as bookdate";
        RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord",selectFields);
        for(Row row : acIdDS){
            // A batch is flushed before adding the next id once it is full. For example, 1,200,000
            // ids give batches of 500,000, 500,000 and 200,000.
            if(tempIdSet.size() >= splitSize){
                QFilter acFilter = new QFilter("id","in",tempIdSet);
                OrmInput input = new OrmInput(getClass().getName(), "cal_account_grouprecord", selectFields, acFilter.toArray(),rowMeta);
                inputs.add(input);
                tempIdSet = new HashSet<Long>(splitSize);
            }
            tempIdSet.add(row.getLong("id"));
        }
        // The last batch is always added, so even zero ids still produce one input, with an empty
        // id set.
        QFilter acFilter = new QFilter("id","in",tempIdSet);
        OrmInput input = new OrmInput(getClass().getName(), "cal_account_grouprecord", selectFields, acFilter.toArray(),rowMeta);
        inputs.add(input);
        Algo algo = Algo.create(getClass().getName());
        return algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
    }

    /**
     * Queries cal_bd_costaccount for accounts whose calculation policy has calbycostelement true,
     * narrowed by the given cost accounts and calorgs when those are non-empty.
     */
    private void initCostAccountIds(DataCheckParam param){
        // 过滤找出已启用了按成本要素核算的成本核算
        enableCalByEleCAIds = new HashSet<>();
        QFilter filter = new QFilter("calpolicy.calbycostelement", "=", true);
        Set<Long> costAccountIds = param.getCostAccount();
        Set<Long> calorgIds = param.getCalorg();
        if(costAccountIds != null && !costAccountIds.isEmpty()){
            filter.and("id", "in", costAccountIds);
        }
        if(calorgIds != null && !calorgIds.isEmpty()){
            filter.and("calorg", "in", calorgIds);
        }
        try(DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(),"cal_bd_costaccount","id",filter.toArray(),null)){
            for(Row row : ds) {
                enableCalByEleCAIds.add(row.getLong("id"));
            }
        }
    }

    /**
     * Runs the single-parameter check for each parameter in order. Duplicate descriptions are
     * dropped only within one parameter's results, because descSet is recreated per parameter. The
     * first object with a given description is kept.
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> paramList) {
        List<ExceptionObj> finalExceptionList = new ArrayList<>(16);
        for(DataCheckParam param : paramList){
            List<ExceptionObj> exceptionObjList = new ArrayList<>(16);
            List<ExceptionObj> exceptionObj = collectExceptionObj(param);
            if(exceptionObj != null && !exceptionObj.isEmpty()){
                exceptionObjList.addAll(exceptionObj);
            }
            // 对比去重
            Set<String> descSet = new HashSet<>(16);
            for(ExceptionObj obj : exceptionObjList){
                String desc = obj.getDescription();
                if(descSet.contains(desc)){
                    continue;
                }
                descSet.add(desc);
                finalExceptionList.add(obj);
            }
        }
        return finalExceptionList;
    }

    /**
     *  组别记录 inner join 成本记录分录 on 分录id
     *  type = '0'（源单）的数据按组别id、成本子要素分组求和（材料/费用/加工费/制造费用/资源费用/实际成本/子要素实际成本）
     *  type = '1'（目标单）的数据按组别id、成本子要素分组求和（材料/费用/加工费/制造费用/资源费用/实际成本/子要素实际成本）
     *  源单组别id 关联 目标单组别id，比较成本是否一致
     */
    private List<ExceptionObj> handleResult(DataSet acGroupRecDS, DataSet costRecordDS) {
        // Removes repeated cost record rows before the join, since a repeated entry row would be
        // summed twice into the source or target totals.
        costRecordDS = costRecordDS.distinct();
        // Each group record row is paired with every cost record row of its entry, so one group
        // record entry becomes one row per cost sub-element.
        DataSet innerDS = acGroupRecDS.join(costRecordDS, JoinType.INNER).on("receid", "entryid")
                .select(new String[]{ "id","type","costcolumn","costfields" },
                        new String[]{"entryid",  "billno", "costaccount", "costaccountnum", "amtprecision", "matnum",
                                "costsubelement","costsubelementname",
                                "materialcost", "fee", "processcost", "manufacturecost", "resource",
                                "actualcost","sub_actualcost","period"}).finish();
        // Source side: rows of type '0' are summed per group id and cost sub-element. Bill number,
        // precision, material and cost account come from one entry of the group, chosen through
        // entryid.
        DataSet srcDS = innerDS.where("type = '0'")
                .groupBy(new String[]{"id","costsubelement","costsubelementname","costcolumn","costfields"})
                .maxP("entryid", "billno")
                .maxP("entryid", "amtprecision")
                .maxP("entryid", "matnum")
                .maxP("entryid", "costaccount")
                .maxP("entryid", "costaccountnum")
                .sum("materialcost").sum("fee").sum("processcost").sum("manufacturecost").sum("resource").sum("actualcost").sum("sub_actualcost")
                .finish()
                .select("id as srcid,costsubelement,costsubelementname,costcolumn,costfields,costaccount,costaccountnum,billno as srcbillno,amtprecision," +
                        "matnum as srcmatnum,materialcost as srcmaterialcost,fee as srcfee,processcost as srcprocesscost," +
                        "manufacturecost as srcmanufacturecost,resource as srcresource,actualcost as srcactualcost,sub_actualcost as srcsub_actualcost");

        // Target side, grouped the same way. The latest period is kept as destperiod, and the cost
        // account is taken in relation to period as destcostaccount. These two feed the
        // current-period check below.
        DataSet destDS = innerDS.where("type = '1'")
                .groupBy(new String[]{"id","costsubelement","costsubelementname","costcolumn","costfields"})
                .maxP("entryid", "billno")
                .maxP("entryid", "matnum")
                .sum("materialcost").sum("fee").sum("processcost").sum("manufacturecost").sum("resource").sum("actualcost").sum("sub_actualcost")
                .max("period","destperiod")
                .maxP("period","costaccount","destcostaccount")
                .finish()
                .select("id as destid,costsubelement,costsubelementname,billno as destbillno," +
                        "matnum as destmatnum,materialcost as destmaterialcost,fee as destfee," +
                        "processcost as destprocesscost,manufacturecost as destmanufacturecost,resource as destresource,actualcost as destactualcost,sub_actualcost as destsub_actualcost,"+
                        "destperiod,destcostaccount");
        // The inner join keeps only group and sub-element pairs present on both sides. The filter
        // keeps a pair when at least one cost column differs and the two values do not cancel out.
        // For example, src 50 and dest -50 is treated as balanced, while src 50 and dest 40
        // passes.
        DataSet resDS = srcDS.join(destDS,JoinType.INNER)
                .on("srcid", "destid")
                .on("costsubelement","costsubelement")
                .on("costsubelementname","costsubelementname")
                .select(new String[] { "srcid", "costaccount","costaccountnum","costsubelement","costsubelementname" ,"costcolumn","costfields", "srcbillno", "amtprecision", "srcmatnum",
                                "srcmaterialcost","srcfee","srcprocesscost","srcmanufacturecost","srcresource","srcactualcost","srcsub_actualcost"},
                        new String[] { "destbillno", "destmatnum","destmaterialcost","destfee","destprocesscost","destmanufacturecost","destresource",
                                "destactualcost","destsub_actualcost","destperiod","destcostaccount" }).finish()
                .where("(srcmaterialcost<>destmaterialcost and srcmaterialcost+destmaterialcost<>0)"
                        + " or (srcfee<>destfee and srcfee+destfee<>0)"
                        + " or (srcprocesscost<>destprocesscost and srcprocesscost+destprocesscost<>0)"
                        + " or (srcmanufacturecost<>destmanufacturecost and srcmanufacturecost+destmanufacturecost<>0)"
                        + " or (srcresource<>destresource and srcresource+destresource<>0)"
                        + " or (srcactualcost<>destactualcost and srcactualcost+destactualcost<>0)"
                        + " or (srcsub_actualcost<>destsub_actualcost and srcsub_actualcost+destsub_actualcost<>0)"
                );
        List<ExceptionObj> result = new ArrayList<>(16);
        // Message for column-mode accounts: %1$-%3$s are source bill, material and cost, %4$-%6$s
        // the target ones, and %7$s the cost account number.
        String msg = ResManager.loadKDString(
                "成本账簿：%7$s，源单【%1$s】源物料【%2$s】源单成本【%3$s】与目标单【%4$s】目标物料【%5$s】目标成本【%6$s】不一致，请检查出库核算报告。",
                "GroupBillCostDataCheck_2", "fi-business");
        // Message for element-mode accounts: it adds the sub-element names as %3$s and %7$s, and
        // the cost account number moves to %9$s.
        String msg2 = ResManager.loadKDString(
                "成本账簿：%9$s，源单【%1$s】源物料【%2$s】源单【%3$s】子要素成本【%4$s】与目标单【%5$s】目标物料【%6$s】目标单【%7$s】子要素成本【%8$s】不一致，请检查出库核算报告。",
                "GroupBillCostDataCheck_3", "fi-business");
        // 源单id：源单单号
        Map<Object,String> srcCostaccountMap = new HashMap<>(16);
        Map<Object,String> srcBillnoMap = new HashMap<>(16);
        Map<Object,String> srcMaterialMap = new HashMap<>(16);
        Map<Object,Set<String>> srcElementMap = new HashMap<>(16);
        Map<Object,BigDecimal> srcCostMap = new HashMap<>(16);
        Map<Object,String> destBillnoMap = new HashMap<>(16);
        Map<Object,String> destMaterialMap = new HashMap<>(16);
        Map<Object,Set<String>> destElementMap = new HashMap<>(16);
        Map<Object,BigDecimal> destCostMap = new HashMap<>(16);
        Map<Object,Integer> amtprecisionMap = new HashMap<>(16);

        // key：成本核算id，value：当期期间id
        Map<Long,Long> costAcctIdCurPeriodIdMap = new HashMap<>(16);
        for(Row row : resDS){
            Long destCostAccountId = row.getLong("destcostaccount");
            Long destPeriodId = row.getLong("destperiod");
            long curPeriodId = this.getCurPeriodIdByCache(costAcctIdCurPeriodIdMap,destCostAccountId);
            // 如果目标单期间大于当期,则不处理
            if(curPeriodId != 0 && destPeriodId > curPeriodId){
                continue;
            }

            Long costAccountId = row.getLong("costaccount");
            String costaccountnum = row.getString("costaccountnum");
            // Spaces are stripped so that the split on commas yields bare sub-element ids matching
            // costsubelement.toString().
            String costFields = row.getString("costfields").replaceAll(" +","");
            String costcolumns = row.getString("costcolumn");
            if(enableCalByEleCAIds.contains(costAccountId)){
                List<String> costSubElements = Arrays.asList(costFields.split(","));
                Long costsubelement = row.getLong("costsubelement");
                String costsubelementname = row.getString("costsubelementname");
                // 已启用按成本要素核算的成本核算，按子要素成本比较
                BigDecimal srcsub_actualcost = row.getBigDecimal("srcsub_actualcost");
                BigDecimal destsub_actualcost = row.getBigDecimal("destsub_actualcost");
                // 源和目标值不相同，并且两者之和不为0，并且单据核算的成本列包括这个成本要素
                if (srcsub_actualcost.compareTo(destsub_actualcost) != 0
                        && srcsub_actualcost.add(destsub_actualcost).compareTo(BigDecimal.ZERO) != 0
                        && costSubElements.contains(costsubelement.toString())) {
                    Object id = row.get("srcid");
                    // 源单
                    srcBillnoMap.put(id, row.getString("srcbillno"));
                    srcMaterialMap.put(id,  row.getString("srcmatnum"));
                    Set<String> srcSet = srcElementMap.computeIfAbsent(id, k ->new HashSet<>(16));
                    srcSet.add(costsubelementname);

                    BigDecimal srcSumCost = srcCostMap.get(id);
                    srcSumCost = srcSumCost == null ? BigDecimal.ZERO : srcSumCost;
                    srcSumCost = srcSumCost.add(srcsub_actualcost);
                    srcCostMap.put(id,  srcSumCost);

                    // 目标单
                    destBillnoMap.put(id, row.getString("destbillno"));
                    destMaterialMap.put(id, row.getString("destmatnum"));
                    Set<String> destSet = destElementMap.computeIfAbsent(id, k ->new HashSet<>(16));
                    destSet.add(costsubelementname);
                    BigDecimal destSumCost = destCostMap.get(id);
                    destSumCost = destSumCost == null ? BigDecimal.ZERO : destSumCost;
                    destSumCost = destSumCost.add(destsub_actualcost);
                    destCostMap.put(id,destSumCost);

                    // getInteger is unboxed to int here, so a null precision would throw.
                    int amtprecision = row.getInteger("amtprecision");
                    amtprecisionMap.put(id, amtprecision);
                    srcCostaccountMap.put(id, costaccountnum);
                }
            }else{
                // Column mode: only the columns named in costcolumn are summed, using the same
                // difference rule as the join filter. Each column name must match one of the
                // src/dest aliases, such as materialcost or fee.
                BigDecimal srcSumCost = BigDecimal.ZERO;
                BigDecimal destSumCost = BigDecimal.ZERO;
                for (String costcolumn : costcolumns.split(",")) {
                    costcolumn = costcolumn.trim();
                    if(StringUtils.isEmpty(costcolumn)){
                        continue;
                    }
                    BigDecimal srcCost = row.getBigDecimal("src" + costcolumn);
                    BigDecimal destCost = row.getBigDecimal("dest" + costcolumn);
                    // 源和目标值不相同，并且两者之和不为0时才计入
                    if (srcCost.compareTo(destCost) != 0 && srcCost.add(destCost).compareTo(BigDecimal.ZERO) != 0) {
                        srcSumCost = srcSumCost.add(srcCost);
                        destSumCost = destSumCost.add(destCost);
                    }
                }
                // Equal totals mean the differences offset each other across columns, so no
                // exception is raised for this row.
                if(srcSumCost.compareTo(destSumCost) == 0){
                    continue;
                }
                int amtprecision = row.getInteger("amtprecision");
                // One exception is raised per joined row, which is one per group and cost
                // sub-element, with the totals rounded half-up to the local currency's amount
                // precision.
                ExceptionObj exceptionObj = new ExceptionObj(Long.valueOf(0), "cal_costrecord_subentity");
                String errmsg = String.format(msg, row.getString("srcbillno"),row.getString("srcmatnum"),
                        srcSumCost.setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),
                        row.getString("destbillno"), row.getString("destmatnum"),
                        destSumCost.setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),costaccountnum);
                exceptionObj.setDescription(errmsg);
                result.add(exceptionObj);
            }
        }

        // Emits one element-mode exception per source group id. Every map holds that id, because
        // all of them were filled together in the loop above.
        for(Map.Entry<Object,String> entry : srcBillnoMap.entrySet()){
            Object id = entry.getKey();
            String srcbillno = entry.getValue();
            int amtprecision = amtprecisionMap.get(id);
            ExceptionObj exceptionObj = new ExceptionObj(Long.valueOf(0), "cal_costrecord_subentity");
            String errmsg = String.format(msg2, srcbillno, srcMaterialMap.get(id),String.join(",",srcElementMap.get(id)),
                    srcCostMap.get(id).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),
                    destBillnoMap.get(id), destMaterialMap.get(id),
                    String.join(",",destElementMap.get(id)),
                    destCostMap.get(id).setScale(amtprecision, RoundingMode.HALF_UP).toPlainString(),srcCostaccountMap.get(id));
            exceptionObj.setDescription(errmsg);
            result.add(exceptionObj);
        }
        return result;
    }

    /**
     * Returns the current period id of a cost account, or 0 when the account id is null or has no
     * current period. The 0 is also cached, so an account without a period is looked up only once.
     */
    private long getCurPeriodIdByCache(Map<Long,Long> costAcctIdCurPeriodIdMap,Long destCostAccountId){
        long curPeriodId = 0L;
        if(destCostAccountId != null){
            Long cacheCurPeriodId = costAcctIdCurPeriodIdMap.get(destCostAccountId);
            if(cacheCurPeriodId == null){
                DynamicObject curPeriodDyc = PeriodHelper.getCurrentPeriod(destCostAccountId);
                if(curPeriodDyc != null){
                    curPeriodId = curPeriodDyc.getLong("id");
                }
                costAcctIdCurPeriodIdMap.put(destCostAccountId,curPeriodId);
            }else{
                curPeriodId = cacheCurPeriodId;
            }
        }
        return curPeriodId;
    }

    /**
     * Loads cost record rows for the entry ids referenced by the group records, narrowed by every
     * non-empty filter in param. Ids are sent in batches of up to 100,000 per OrmInput, and the
     * batches are combined into one dataset.
     */
    private DataSet getCostRecordDS(DataSet copy, DataCheckParam param) {
        QFilter recFilter = QFilter.of("1=1");
        // 过滤条件
        Set<Long> costAccountIds = param.getCostAccount();// 成本核算id
        Set<Long> calorgIds = param.getCalorg();// 核算组织id
        Set<Long> storageorgunitIds = param.getStorageOrgUnit();// 库存组织id
        Set<Long> invStatusIds = param.getInvstatus();// 库存状态id
        Set<Long> invTypeIds = param.getInvtype();// 库存类型id
        Set<Long> locationIds = param.getLocation();// 库位id
        Set<Long> warehouseIds = param.getWarehouse();// 仓库id
        Set<Long> materailIds = param.getMaterial();// 物料id
        Set<Long> mversionIds = param.getMversion();// 物料版本id
        Set<Long> projectIds = param.getProject();// 项目id

        if(costAccountIds != null && !costAccountIds.isEmpty()){
            recFilter.and("costaccount", "in", costAccountIds);
        }
        if(calorgIds != null && !calorgIds.isEmpty()){
            recFilter.and("calorg", "in", calorgIds);
        }
        if (storageorgunitIds != null && !storageorgunitIds.isEmpty()) {
            recFilter.and("storageorgunit", "in", storageorgunitIds);
        }
        if (invStatusIds != null && !invStatusIds.isEmpty()) {
            recFilter.and("entry.invstatus", "in", invStatusIds);
        }
        if (invTypeIds != null && !invTypeIds.isEmpty()) {
            recFilter.and("entry.invtype", "in", invTypeIds);
        }
        if (locationIds != null && !locationIds.isEmpty()) {
            recFilter.and("entry.location", "in", locationIds);
        }
        if (warehouseIds != null && !warehouseIds.isEmpty()) {
            recFilter.and("entry.warehouse", "in", warehouseIds);
        }
        if (materailIds != null && !materailIds.isEmpty()) {
            recFilter.and("entry.material", "in", materailIds);
        }
        if (mversionIds != null && !mversionIds.isEmpty()) {
            recFilter.and("entry.mversion", "in", mversionIds);
        }
        if (projectIds != null && !projectIds.isEmpty()) {
            recFilter.and("entry.project", "in", projectIds);
        }
        // The same entry id can appear in more than one batch, which is why handleResult applies
        // distinct first.
        List<Input> inputs = new ArrayList<>(16);
        Set<Long> recEntryIds = new HashSet<Long>(16);
        Date minBookDate = null;
        Date maxBookDate = null;
        boolean hasNullBookdate  = false;
        for (Row row : copy) {
            Date bookDate = row.getDate("bookdate");
            if(bookDate != null) {
                if (minBookDate == null || bookDate.before(minBookDate)) {
                    minBookDate = bookDate;
                }
                if (maxBookDate == null || bookDate.after(maxBookDate)) {
                    maxBookDate = bookDate;
                }
            }else {
                hasNullBookdate = true;
            }

            recEntryIds.add(row.getLong("receid"));
            // A full batch of 100,000 entry ids is turned into its own query, and a new set is
            // started.
            if(recEntryIds.size() >= 10 * 10000){
                //按分录并进行过滤；
                QFilter filter = new QFilter("entry.id", "in", recEntryIds);
                filter.and(recFilter);
                OrmInput input = new OrmInput(getClass().getName(), "cal_costrecord_subentity", COSTRECORD_SELECT_FIELDS, filter.toArray());
                inputs.add(input);
                recEntryIds = new HashSet<Long>(100000);
            }
        }
        //按分录并进行过滤；
        QFilter filter = new QFilter("entry.id", "in", recEntryIds);
        filter.and(recFilter);
        OrmInput input = new OrmInput(getClass().getName(), "cal_costrecord_subentity", COSTRECORD_SELECT_FIELDS, filter.toArray());
        inputs.add(input);
        if(!hasNullBookdate && minBookDate != null){
            recFilter.and("bookdate",">=",minBookDate);
        }
        if(maxBookDate != null){
            recFilter.and("bookdate","<=",maxBookDate);
        }
        DataSet ds = Algo.create(getClass().getName()).createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
        return ds;
    }


    /**
     * Selects completed group records of the bill group setting type, narrowed by cost account and
     * material when given. Periods are limited to the current periods of enabled cal_sysctrlentity
     * entries for the given orgs and cost accounts.
     */
    private QFilter[] getACFilter(DataCheckParam param) {

        QFilter filter = new QFilter("groupsettingtype", "=", "cal_billgroupsetting");
        filter.and("iscompleted", "=", true);

        Set<Long> costAccounts = param.getCostAccount();// 成本核算id
        Set<Long> calOrgs = param.getCalorg();// 核算组织id
        QFilter periodFilter = null;
        if (calOrgs != null && !calOrgs.isEmpty()){
            periodFilter = new QFilter("org","in",calOrgs);
        }
        if(costAccounts != null && !costAccounts.isEmpty()){
            filter.and("entryentity.costaccount", "in", costAccounts);

            if(periodFilter == null){
                periodFilter = new QFilter("entry.costaccount","in",costAccounts);
            } else{
                periodFilter.and("entry.costaccount","in",costAccounts);
            }

        }
        // The period condition is added only when a calorg or cost account was given. It is also
        // left out when no current period is found, so records of any period pass.
        if(periodFilter != null) {
            periodFilter.and("entry.isenabled","=",true);
            DynamicObjectCollection infos = QueryServiceHelper.query("cal_sysctrlentity", "entry.currentperiod", periodFilter.toArray());
            Set<Long> periods = new HashSet<>(16);
            for (DynamicObject info : infos) {
                periods.add(info.getLong("entry.currentperiod"));
            }
            if(!periods.isEmpty()) {
                filter.and("entryentity.period", "in", periods);
            }
        }

        // 物料范围
        Set<Long> materialIds = param.getMaterial();
        if(materialIds != null && !materialIds.isEmpty()){
            filter.and("entryentity.material", "in", materialIds);
        }
        return filter.toArray();
    }
}
