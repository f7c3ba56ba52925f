package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.billgroup.GroupRelationCostCalculator;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.IDGenerator;

public class FIFOCalculate {

    private static final Log logger = LogFactory.getLog(FIFOCalculate.class);

    /**
     * entityName decides which alias list applies and whether group relation cost is loaded.
     */
    private String entityName;
    /**
     * caldimensionStr is a field of this class. The caldimensionStr in cacheRpt is a separate
     * local variable that hides it.
     */
    private String caldimensionStr;
    /**
     * totalKey is a comma-separated list of field names. It is added in front of every select
     * list.
     */
    private String totalKey;

    /**
     * billGroupMap holds the group relation cost returned by GroupRelationCostCalculator, merged
     * across all accounts and periods.
     */
    private Map<String, BigDecimal> billGroupMap = new HashMap<>(16);

    private long curPeriodId = 0;
    private long costAccountId = 0;
    private Long calOrgId = 0L;

    /**
     * rptMap holds the report objects built or loaded in cacheRpt, keyed by group key (material
     * plus dimension values).
     */
    private Map<String, DynamicObject> rptMap = new HashMap<>();
    /**
     * updateBalMap maps a balance id to {qty, cost, price} after the queue is consumed. It is
     * filled only in detail mode.
     */
    private Map<Long, Object[]> updateBalMap = new HashMap<>();
    /**
     * rptCacheMap holds reports looked up by calrptid. It is checked before rptMap.
     */
    private Map<Object,DynamicObject> rptCacheMap = new HashMap<>();
    /**
     * fieldIsBaseDateMap marks the onFields that hold base data ids and must be compared as Long.
     * A missing entry counts as false.
     */
    private Map<String,Boolean> fieldIsBaseDateMap = new HashMap<>(16);
    private boolean enableStd;//是否启用标准成本


    //从单据中将数据凑到结存中
    private void mergeBalList(BillInfo billInfo, List<BalInfo> balList,boolean isDetail){
        //入还是出
        String queueType = billInfo.getQueueType();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal qty = billInfo.getQty();
        BigDecimal cost = billInfo.getCost();

        BigDecimal sign = BigDecimal.ONE;//正负号
        if("1".equals(queueType)){//出
            sign = sign.multiply(new BigDecimal("-1"));
        }

        // The sign flips outgoing rows ("1") to negative, so one addition serves both directions.
        // For example, qty 8, opType 1 and out gives -8. An opType of -1 reverses the direction
        // again.
        BigDecimal billQty = qty.multiply(opType).multiply(sign);
        BigDecimal billCost = cost.multiply(opType).multiply(sign);

        boolean isLast = false;
        for (int i=0;i<balList.size();i++){
            if(i==balList.size()-1){
                isLast = true;
            }
            BalInfo balInfo = balList.get(i);
            BigDecimal balQty = balInfo.getQty();
            BigDecimal balCost = balInfo.getCost();
            //结存+本单
            BigDecimal newQty = billQty.add(balQty);
            BigDecimal newCost = billCost.add(balCost);
            // Each balance layer is taken in list order. For an outgoing bill the layer absorbs
            // the bill. If the layer cannot cover it, the layer is emptied and the shortfall is
            // carried on to the next layer. For example, with layers of 5 and 10 and an outgoing
            // quantity of 8, the bill becomes -8, the first layer turns to -3 and is zeroed, and
            // the second layer ends at 7.
            if(newQty.signum()<0){
                billQty = newQty;
                billCost = newCost;
                //如果到了最后一条数据还是负数，需要将结存的金额更新
                if(!isLast){
                    balInfo.setQty(BigDecimal.ZERO);
                    balInfo.setCost(BigDecimal.ZERO);
                }else{
                    // Only the last layer may keep a negative quantity and cost, so an over-issue
                    // still stays on the books and is not lost.
                    balInfo.setQty(newQty);
                    balInfo.setCost(newCost);
                }
                BigDecimal price = getPriceStr(balInfo,billInfo.getPricePrecision());
                balInfo.setPrice(price);
                if(isDetail){
                    // The map is keyed by balance id, so a later write for the same layer replaces
                    // the earlier one and only the final state is kept.
                    updateBalMap.put(balInfo.getBalId(), new Object[]{balInfo.getQty(), balInfo.getCost(), balInfo.getPrice()});//保存单据成本计算表
                }
            }else{
                //更新数量和金额
                balInfo.setQty(newQty);
                balInfo.setCost(newCost);
                BigDecimal price = getPriceStr(balInfo,billInfo.getPricePrecision());
                balInfo.setPrice(price);
                if(isDetail){
                    updateBalMap.put(balInfo.getBalId(), new Object[]{balInfo.getQty(), balInfo.getCost(), balInfo.getPrice()});//保存单据成本计算表
                }
                // Once a layer stays non-negative, nothing is left to carry, so later layers are
                // not touched. An incoming bill always lands on the first layer here. With an
                // empty balance list the bill changes nothing.
                break;
            }
        }
    }

    private String getCostRecordSelects(boolean isDetail){
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
        String entryName = "entry";
        // totalKey is a comma-separated list of cost record field names. Fields that sit on an
        // entry need the "entry." prefix, but they keep their bare name as the alias.
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty property = entityType.findProperty(bizField);
            if(property.getParent() instanceof EntryType){//如果是分录上的字段，需要加上分录前缀
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            }else{
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }
        //追加单据头信息
        selects.append("id as billid,bizbillid,billno as billno,bookdate as bizdate,billtype.number as billtypenumber,billtype.name as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        //追加单据体信息
        selects.append("entry.caldimension as caldimension,entry.caldimension.caldimension as caldimensionstr,auditdate,'0' as createtype,");
        //追加单据体其他信息
        selects.append("entry.baseqty as billqty,entry.material as material,entry.material.name as materialname,entry.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,entry.signnum as signnum,");
        //追加其他信息
        selects.append("entry.baseunit as baseunit,entry.baseunit.precision as qtyprecision,entry.calrange as calrange,entry.calentryid as calentryid,entry.queuetype as queuetype,bizentityobject.number as bizentityobject,period as period,entry.ispresent as ispresent,entry.seq as entryseq,0 as costrecordentryid");
        //追加其他成本信息
        selects.append(",entry.fee as fee,entry.processcost as processcost,entry.manufacturecost as manufacturecost,entry.resource as resource,entry.materialcost as materialcost,biztype,costaccount.calorg as calorgid,entry.costpricesource as costpricesource,'' as invbillnum");
        //成本要素、金额
        if(isDetail){
            // In detail mode there is one row per cost sub-element. Otherwise "-1" fills the
            // element columns and the entry totals are used.
            selects.append(",to_char(entry.subentrycostelement.costelement) as costelement,to_char(entry.subentrycostelement.costsubelement) as costsubelement,entry.subentrycostelement.sub_actualcost billcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost,entry.subentrycostelement.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
        }else{
            selects.append(",'-1' as costelement,'-1' as costsubelement,entry.actualcost as billcost,entry.unitactualcost as unitactualcost,entry.id as entryid,entry.id as eid,invscheme.zerocost as zerocost");
        }
        return selects.toString();
    }

    private String getCostAdjustSelects(boolean isDetail){
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
        String entryName = "entryentity";
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty property = entityType.findProperty(bizField);
            if(property.getParent() instanceof EntryType){
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            }else{
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }
        String billTypeName = ResManager.loadKDString("成本调整单", "MoveAddAverageCalculate_1", "fi-cal-business");
        //追加单据头信息
        selects.append("id as billid,0L as bizbillid,billno as billno,entryentity.invbizdate as bizdate,'cal_costadjustbill' as billtypenumber,'").append(billTypeName).append("' as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        //追加单据体信息
        selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,createtype,");
        //追加单据体其他信息
        selects.append("0 as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,currency as currency,10 as priceprecision,currency.amtprecision as amtprecision,currency.priceprecision as displaypricepc,entryentity.signnum as signnum,");
        //追加其他信息
        selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,entryentity.queuetype as queuetype,'cal_costadjustbill' as bizentityobject,0 as unitactualcost,0 as period,'0' as ispresent,entryentity.seq as entryseq,entryentity.invbillentryid as costrecordentryid");
        //追加其他成本信息
        selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,' ' as costpricesource,entryentity.invbillnum as invbillnum");
        //成本要素、金额
        if(isDetail){
            selects.append(",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement,entryentity.subentryentity.sub_adjustamt billcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
        }else{
            selects.append(",'-1' as costelement,'-1' as costsubelement,entryentity.adjustamt as billcost,entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
        }
        return selects.toString();
    }

    private String getInitBillSelects(boolean isDetail){
        StringBuilder selects = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        String entryName = "entryentity";
        String[] fields = totalKey.split(",");
        for (String field : fields) {
            String bizField = field;
            IDataEntityProperty property = entityType.findProperty(bizField);
            if(property.getParent() instanceof EntryType){
                selects.append(entryName).append('.').append(bizField).append(" as ").append(field).append(',');
            }else{
                selects.append(bizField).append(" as ").append(field).append(',');
            }
        }
        String initBillTypeName = ResManager.loadKDString("初始核算单", "FIFOCalculate_6", "fi-cal-business");
        //追加单据头信息
        selects.append("id as billid,0L as bizbillid,billno as billno,bookdate as bizdate,'cal_initbill' as billtypenumber,'").append(initBillTypeName).append("' as billtypename,costaccount,costaccount.dividebasis as dividebasis,costaccount.dividebasis.dividebasis as dividebasisstr,");
        //追加单据体信息
        selects.append("entryentity.caldimension as caldimension,entryentity.caldimension.caldimension as caldimensionstr,auditdate,'0' as createtype,");
        //追加单据体其他信息
        selects.append("entryentity.baseqty as billqty,entryentity.material as material,entryentity.material.name as materialname,entryentity.material.number as materialnum,localcurrency as currency,10 as priceprecision,localcurrency.amtprecision as amtprecision,localcurrency.priceprecision as displaypricepc,1 as signnum,");
        //追加其他信息
        selects.append("entryentity.baseunit as baseunit,entryentity.baseunit.precision as qtyprecision,entryentity.calrange as calrange,0 as calentryid,'0' as queuetype,'cal_initbill' as bizentityobject,0 as period,'0' as ispresent,entryentity.seq as entryseq,'0' as costrecordentryid");
        //追加其他成本信息
        selects.append(",0 as fee,0 as processcost,0 as manufacturecost,0 as resource,0 as materialcost,'' as invbillnum");
        //成本要素、金额
        if(isDetail){
            selects.append(",to_char(entryentity.subentryentity.costelement) as costelement,to_char(entryentity.subentryentity.costsubelement) as costsubelement,entryentity.subentryentity.sub_amount as billcost,entryentity.subentryentity.sub_price as unitactualcost,entryentity.subentryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
            // The cost difference column is selected only when standard cost is enabled.
            if(enableStd){
                selects.append(",entryentity.subentryentity.sub_costdiff as costdiff");
            }
        }else{
            selects.append(",'-1' as costelement,'-1' as costsubelement,entryentity.amount as billcost,entryentity.price as unitactualcost,entryentity.id as entryid,entryentity.id as eid,'0' as zerocost");
            if(enableStd){
                selects.append(",entryentity.costdiff as costdiff");
            }
        }
        return selects.toString();
    }


    private String getAliasSelects(){
        StringBuilder selects = new StringBuilder();
        selects.append(totalKey);
        selects.append(",billid,bizbillid,billno,bizdate,billtypenumber,billtypename,costaccount,entryid,dividebasis,dividebasisstr,");
        selects.append("caldimension,caldimensionstr,auditdate,period,ispresent,entryseq,queuetype,signnum,createtype,");
        selects.append("billqty,billcost,material,materialname,materialnum,currency,priceprecision,amtprecision,displaypricepc,baseunit,qtyprecision,costrecordentryid,");
        selects.append("fee,processcost,manufacturecost,resource,materialcost,invbillnum,");
        selects.append("calrange,calentryid,bizentityobject,unitactualcost,costelement,costsubelement,eid,zerocost");
        //仅核算成本记录带有的字段
        if("cal_costrecord".equals(entityName)){
            selects.append(",costpricesource");
            selects.append(",biztype");
            selects.append(",calorgid");
        }
        return selects.toString();
    }

    private String getInitCalAliasSelects(){
        StringBuilder selects = new StringBuilder();
        selects.append(totalKey);
        selects.append(",billid,bizbillid,billno,bizdate,billtypenumber,billtypename,costaccount,entryid,dividebasis,dividebasisstr");
        selects.append(",caldimension,caldimensionstr,auditdate,period,ispresent,entryseq,queuetype,signnum,createtype");
        selects.append(",billqty,material,materialname,materialnum,currency,priceprecision,amtprecision");
        selects.append(",displaypricepc,baseunit,qtyprecision,costrecordentryid,costdiff");
        selects.append(",fee,processcost,manufacturecost,resource,materialcost");
        selects.append(",calrange,calentryid,bizentityobject,costelement,costsubelement,eid,zerocost,' ' as costpricesource,'' as invbillnum");
        return selects.toString();
    }

    private void cacheRpt(DataSet detailDataSet, Map<String, List<SelfBalInfo>> balData, String[] onFields, boolean isEmptyRange){

        char innerSplit = '_';
        String outSplit = "&";

        //获取后续执行的id
        IDGenerator idGenerator = new IDGenerator("t_cal_caloutrpt");
        for (Row row : detailDataSet) {
            List<String> allKeys = getAllKeys(onFields);
            String joinKey = getJoinKey( allKeys,row);
            List<SelfBalInfo> selfBalInfos = balData.get(joinKey);
            String key = getGroupKey(row, onFields, false);
            int limit = balData.get(joinKey) !=null && !balData.get(joinKey).isEmpty() ? balData.get(joinKey).size() : 0;
            int index = 0;
            // A do-while runs at least once. A row with no matching balance is still handled once,
            // with a null balance and a calrptid of 0. Otherwise it runs once per balance in the
            // list.
            do {
                SelfBalInfo selfBalInfo = balData.get(joinKey) !=null && !balData.get(joinKey).isEmpty() ? selfBalInfos.get(index) : null;
                long calrptid = selfBalInfo == null ? 0 : selfBalInfo.getCalrptid();
                //逐行生成核算表
                long costaccount = row.getLong("costaccount");
                long material = row.getLong("material");
                long dividebasisid = row.getLong("dividebasis");
                long caldimensionid = row.getLong("caldimension");
                long calRangeId = row.getLong("calrange");
                String dividebasisStr = row.getString("dividebasisstr");
                String caldimensionStr = row.getString("caldimensionstr");
                String divideBasisValue = "";
                StringBuilder divideBasisValueSB = new StringBuilder();
                String caldimensionValue = "";
                StringBuilder caldimensionValueSB = new StringBuilder();

                //变更分摊纬度值,对前置纬度为空的，做空处理
                if(StringUtils.isNotEmpty(dividebasisStr)){
                    for (String dimField : dividebasisStr.split(",")) {
                        String value = row.get(dimField).toString();
                        // A blank dimension value becomes "#", so the positions in the joined
                        // value stay fixed. For example, dimensions "a,b" with values "X" and ""
                        // give "X_#".
                        if(value.trim().isEmpty()){
                            value = "#";
                        }
                        divideBasisValueSB.append(value).append(innerSplit);
                    }
                    // This drops the trailing '_' added after the last value.
                    divideBasisValue = divideBasisValueSB.substring(0, divideBasisValueSB.length() - 1);
                }
                //变更执行纬度值
                if(StringUtils.isNotEmpty(caldimensionStr)){
                    for (String dimField : caldimensionStr.split(",")) {
                        String value = row.get(dimField).toString();
                        if(value.trim().isEmpty()){
                            value = "#";
                        }
                        caldimensionValueSB.append(value).append(innerSplit);
                    }
                    caldimensionValue = caldimensionValueSB.substring(0, caldimensionValueSB.length() - 1);
                }

                //没有缓存核算表，需要重新生成
                if(!rptCacheMap.containsKey(calrptid) && !rptMap.containsKey(key)) {
                    // The key is built by getGroupKey with cost elements left out, so keys[0] is
                    // the material and the onFields values start at index 1. That is why the loop
                    // reads keys[i + 1].
                    String[] keys = key.split(",");
                    // The filter skips the cost element fields, because the group key does not
                    // hold them.
                    QFilter q = new QFilter("material", "=", Long.valueOf(keys[0]));
                    q.and("costaccount", "=", costAccountId);
                    for (int i = 0; i < onFields.length; i++) {
                        if ("costelement".equals(onFields[i]) || "costsubelement".equals(onFields[i])) {
                            continue;
                        }
                        //如果字段是基础资料型，需要转成long型
                        Boolean fieldIsBaseDate = fieldIsBaseDateMap.get(onFields[i]);
                        boolean isBaseDate = fieldIsBaseDate == null ? false : fieldIsBaseDate;
                        if (isBaseDate) {
                            q.and(onFields[i], "=", Long.valueOf(keys[i + 1]));
                        } else {
                            q.and(onFields[i], "=", keys[i + 1]);
                        }
                    }
                    DynamicObjectCollection balColl = QueryServiceHelper.query("cal_balance_fifo", "calrptid", q.toArray());
                    Set<Long> balIdSet = new HashSet<>(balColl.size());
                    for (DynamicObject balInfo : balColl) {
                        balIdSet.add(balInfo.getLong("calrptid"));
                    }
                    DynamicObject rptInfo = null;
                    if (!balIdSet.isEmpty()) {
                        // Only the report with the latest caltime among those the matching FIFO
                        // balances point to is reused.
                        DynamicObjectCollection rptColl = QueryServiceHelper.query("cal_calculateoutrpt", "id", new QFilter("id", "in", balIdSet).toArray(), "caltime desc", 1);
                        if (!rptColl.isEmpty()) {
                            DynamicObject[] rpts = BusinessDataServiceHelper.load(new Object[]{((DynamicObject) rptColl.get(0)).getLong("id")}, MetadataServiceHelper.getDataEntityType("cal_calculateoutrpt"));
                            if (rpts.length > 0) {
                                rptInfo = rpts[0];

                                // The test is a substring check. A value already held inside a
                                // longer one is not added again. New values are appended after
                                // "&". For example, "X_#" plus "Y_1" gives "X_#&Y_1".
                                if (rptInfo.getString("dividebasisvalue").indexOf(divideBasisValue) < 0) {
                                    rptInfo.set("dividebasisvalue", rptInfo.get("dividebasisvalue") + outSplit + divideBasisValue);
                                }

                                if (rptInfo.getString("caldimensionvalue").indexOf(caldimensionValue) < 0) {
                                    rptInfo.set("caldimensionvalue", rptInfo.get("caldimensionvalue") + outSplit + caldimensionValue);
                                }

                                rptInfo.set("caltime", TimeServiceHelper.now());
                                rptInfo.set("operationuser", RequestContext.get().getUserId());
                                rptMap.put(key, rptInfo);
                            }
                        }
                    }

                    if (rptInfo == null) {
                        rptInfo = BusinessDataServiceHelper.newDynamicObject("cal_calculateoutrpt");
                        rptInfo.set("costaccount", costaccount);
                        rptInfo.set("calorg", calOrgId);
                        rptInfo.set("material", material);
                        rptInfo.set("dividebasis", dividebasisid);
                        rptInfo.set("caldimension", caldimensionid);
                        // The divide basis value is stored only when the range is empty. The
                        // caldimension value is always stored.
                        if (isEmptyRange) {
                            rptInfo.set("dividebasisvalue", divideBasisValue);
                        }
                        rptInfo.set("caldimensionvalue", caldimensionValue);
                        rptInfo.set("accounttype", AccountTypeEnum.FIN_FOUT.getValue());
                        rptInfo.set("caltime", TimeServiceHelper.now());
                        rptInfo.set("operationuser", RequestContext.get().getUserId());
                        rptInfo.set("calstatus", "A");//初始生成
                        rptInfo.set("period", curPeriodId);
                        // Ids come from the sequence of t_cal_caloutrpt, drawn once per new
                        // report.
                        rptInfo.set("id", idGenerator.getId());

                        rptInfo.set("calrange", calRangeId);//核算范围
                        // Caching by group key means later rows with the same key go to the update
                        // branch instead of querying again.
                        rptMap.put(key, rptInfo);
                    }
                }else{
                    // A report cached by calrptid takes precedence. The group-key cache is used
                    // only as a fallback.
                    DynamicObject rptInfo = rptCacheMap.get(calrptid);
                    if (rptInfo == null) {
                        rptInfo = rptMap.get(key);
                    }

                    if (rptInfo != null) {
                        if (isEmptyRange) {
                            if (rptInfo.getString("dividebasisvalue").indexOf(divideBasisValue) < 0) {
                                rptInfo.set("dividebasisvalue", rptInfo.get("dividebasisvalue") + outSplit + divideBasisValue);
                            }
                        }
                        if (rptInfo.getString("caldimensionvalue").indexOf(caldimensionValue) < 0) {
                            rptInfo.set("caldimensionvalue", rptInfo.get("caldimensionvalue") + outSplit + caldimensionValue);
                        }
                        rptInfo.set("caltime", TimeServiceHelper.now());
                        rptInfo.set("operationuser", RequestContext.get().getUserId());
                        rptMap.put(key, rptInfo);
                    }
                }
            }while(++index < limit);
        }
    }

    private String getGroupKey(Row row,String[] onFields,boolean hasCostElement){
        StringBuilder key = new StringBuilder();
        long material = row.getLong("material");
        key.append(material).append(',');
        for (String field : onFields) {
            Object value = row.get(field);
            // An empty value is stored as a single space. Otherwise a trailing empty part of the
            // key would be dropped when the key is split on ",", and the indexes in cacheRpt would
            // shift.
            if ("".equals(value)) {
                value = " ";
            }
            // Cost element fields go into the key only when hasCostElement is true.
            if (!"costelement".equals(field) && !"costsubelement".equals(field)) {
                key.append(value).append(',');
            } else if (hasCostElement) {
                key.append(value).append(',');
            }
        }
        //去掉末尾的逗号
        return key.substring(0, key.length() - 1);
    }

    //按成本账簿和期间获取成组关系成本
    private void cacheBillGroup(DataSet dataSet){
        // Group relation cost is gathered only for cost records. For other entities billGroupMap
        // stays as it is.
        if("cal_costrecord".equals(entityName)){
            Map<String,Set<Long>> costAccount_calEntryIdMap = new HashMap<>();
            for(Row row : dataSet){
                long costAccount = row.getLong("costaccount");
                long calentryId = row.getLong("calentryid");
                long period = row.getLong("period");
                //记录一下成本账簿
                if(costAccount_calEntryIdMap.containsKey(costAccount + "|" + period)){
                    costAccount_calEntryIdMap.get(costAccount + "|" + period).add(calentryId);
                }else{
                    Set<Long> set = new HashSet<>();
                    set.add(calentryId);
                    costAccount_calEntryIdMap.put(costAccount + "|" + period,set);
                }
            }
            for(Map.Entry<String,Set<Long>> entry : costAccount_calEntryIdMap.entrySet()){
                String key = entry.getKey();
                // The composite key is split again on "|". The first part is the cost account and
                // the second part is parsed as the period id.
                Map<String,BigDecimal> map = GroupRelationCostCalculator.calculateCost(key.split("\\|")[0],Long.parseLong(key.split("\\|")[1]),entry.getValue());
                // The results for all accounts and periods share one map. A key that comes back
                // twice keeps the last value.
                billGroupMap.putAll(map);
                logger.info("成组关系获取：" + billGroupMap);
            }
        }
    }
}
