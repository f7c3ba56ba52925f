package kd.fi.cal.business.fallprice;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.DateUtils;

/**
 * @Description 按库龄分摊计提跌价
 */
public class FallPriceAgeProvCal extends AbstractFallPriceProvCal {

    /**
     * 不更新余额的业务类型
     */
    private Set<Long> notUpdBalBizType = CommonSettingHelper.getNotUpdBalBizType();

    public FallPriceAgeProvCal(FallPriceSettingParam fallPriceParam, FallPriceExtractParam fallPriceExtractParam) {
        super(fallPriceParam, fallPriceExtractParam);
    }

    /**
     * 按照匹配类型和单据维度等构造相关的结构
     * @return
     */
    @Override
    public DataSet getExtractDataSet(){
        DataSet settingDs = getSettingDs();
        // 匹配类型关联的字段
        String[] settingDsFields = settingDs.getRowMeta().getFieldNames();
        Set<String> settingBalGroupDims = getSetAndBalGroupDims(settingDsFields);// 结余关联的字段
        DataSet balDs = getPeriodBalDs();
        Set<String> calDimensionSet = StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr());
        Map<String,List<Map<String,Object>>> paramsMap = new HashMap<>(16);
        for (Row row : balDs.copy()) {
            Map<String,Object> param = new HashMap(16);
            Long calorgId = row.getLong("calorg");
            Long costAccountId = row.getLong("costaccount");
            Long storageorgId = row.getLong("storageorgunit");
            String paramKey = calorgId + "_" + costAccountId;
            param.put("uniqueID",ID.genLongId());
            param.put("invorg",storageorgId);
            param.put("date", fallPriceExtractParam.getCurPeriodLastDay());
            param.put("material",row.getLong("material"));
            // 核算维度
            if(calDimensionSet != null && calDimensionSet.size() > 0){
                for (String calDimension : calDimensionSet){
                    Object value = row.get(calDimension);
                    if(value != null){
                        if(value instanceof DynamicObject){
                            param.put(calDimension, ((DynamicObject)value).getPkValue());
                        }else{
                            param.put(calDimension, value);
                        }
                    }else {
                        param.put(calDimension, 0L); // 没有维度信息的数据按0处理
                    }
                }
            }

            List<Map<String, Object>> params = paramsMap.get(paramKey);
            if (null == params || params.size() == 0){
                params = new ArrayList<>(16);
                params.add(param);
                paramsMap.put(paramKey, params);
            }else {
                params.add(param);
            }
        }

        // 按计算域单价重算期末实际成本
        balDs = getDomainBalDs(balDs);
        // 结构性关联，保证字段齐全
        DataSet matBalDs = settingJoinBalDs(settingDs,settingBalGroupDims, balDs);
        // 本期计提记录
        DataSet curProvRevDs = getCurPeriodProvRecMatDs();
        //关联期间内计提记录,结构性关联，保证字段齐全
        matBalDs = setBalJoinCurProvRevDs(matBalDs, curProvRevDs);


        DataSet matBalAccDs = getAgeDs(matBalDs);
        String[] fieldNames = matBalDs.getRowMeta().getFieldNames();
        matBalAccDs = matBalAccDs.groupBy(fieldNames).sum("baseqty").sum("actualamount").sum("standardamount").finish();
        // 匹配标准成本
        matBalAccDs = getStdMatCost(matBalAccDs, settingBalGroupDims, paramsMap);
        // 提供计提单的来源单据
        matBalAccDs = matBalAccJoinProvBillDs(matBalAccDs);
        return matBalAccDs;
    }

    private DataSet getDomainBalDs(DataSet balDs) {

        Set<Long> emptyEntryRangeIds = getEmptyENtryRangeIds();
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(fallPriceExtractParam.getCostAccountId(),
                "cal_bd_costaccount");
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        String[]  divRangeDims = (String[]) ArrayUtils.concatAll(getDivRangeDims(divStr, calDimensionStr), new String[][]{{"material"}});

        //结余数据处理计算域
        DealCalRangeFunction srcBalCalRangeFun = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimensionStr,balDs.getRowMeta());
        //备份划分依据和核算维度字段，用于关联计算域
        srcBalCalRangeFun.setBakDivDimField(true);
        balDs = balDs.map(srcBalCalRangeFun);

        DataSet  periodBalDs = getBalDomainPriceDs(emptyEntryRangeIds, divStr, calDimensionStr, divRangeDims);

        JoinDataSet balJoinDomainDs = balDs.join(periodBalDs);
        joinOnDims(divRangeDims, balJoinDomainDs);

        String[] balFields = balDs.getRowMeta().getFieldNames();
        //去除期末实际成本字段
        balFields = (String[]) kd.bos.dataentity.utils.ArrayUtils.removeElement(balFields, "periodendactualcost");
        int amtPrecision = fallPriceParam.getCurrencyAmtPrecision();
        //按域单价乘以期末数量重算期末实际成本
        balDs = balJoinDomainDs.select(balFields, new String[]{"Round(domainactprice * periodendqty,"+amtPrecision+") as periodendactualcost"}).finish();
        return  balDs;
    }

    @Override
    public  String createProvBill(DataSet matBalAccDs) {
        String provBillNo = "";
        DynamicObject provDyc = new DynamicObject(EntityMetadataCache.getDataEntityType("cal_price_provbill"));
        String number =  CodeRuleServiceHelper.getNumber("cal_price_provbill", provDyc, null);
        if(number == null){
            throw new KDBizException(ResManager.loadKDString("请设置跌价计提单的编码规则", "FallPriceExtractor_4", "fi-cal-business", new Object[0]));
        }
        //计提单分录
        DynamicObjectCollection entryDycs = provDyc.getDynamicObjectCollection("entry");

        //上期计提分录，用于更新最后计提期间
        List<Object[]> entryIds = new ArrayList<>(16);
        int seq = 1;
        List<String> orders = new ArrayList<>();
        orders.add("warehousegroup");
        //当前维度和计提维度
        String[] dimDists = (String[])ArrayUtils.concatAll(fallPriceParam.getCurDims(), new String[][]{fallPriceParam.getProvDims()});
        //去重
        Set<String> dimDistSet = new HashSet<>(Arrays.asList(dimDists));
        dimDists = dimDistSet.toArray(new String[0]);
        for (String curDim : dimDists){
            if(StringUtils.isBlank(curDim)){
                continue;
            }
            orders.add(curDim);
        }
        orders.add("balmaterial");
        //同一维度下按库龄上限排序
        orders.add("invageto");
        matBalAccDs = matBalAccDs.orderBy(orders.toArray(new String[0]));
        //剩余分摊数量
        HashMap<String, BigDecimal> hasQtyRecord = new HashMap<>();
        //剩余分摊标准金额
        HashMap<String, BigDecimal> hasStandardRecord = new HashMap<>();
        //剩余分摊实际金额
        HashMap<String, BigDecimal> hasActualRecord = new HashMap<>();


        for (Row row : matBalAccDs) {
            String hasKey = getHasKeyByDims(orders, row);
            DynamicObject entryDyc = new DynamicObject(entryDycs.getDynamicObjectType());
            //设置跌价计提单分录固定的属性
            setFixEntryInfo(seq, row,  entryDyc);
            BigDecimal endQty = row.getBigDecimal("periodendqty");
            if ( endQty == null){
              endQty = BigDecimal.ZERO;
            }
            BigDecimal ageQty = row.getBigDecimal("baseqty");
            BigDecimal actualAmount = row.getBigDecimal("actualamount") == null ? BigDecimal.ZERO : row.getBigDecimal("actualamount");
            BigDecimal standardAmount = row.getBigDecimal("standardamount") == null ? BigDecimal.ZERO : row.getBigDecimal("standardamount");
            BigDecimal ageAmount = actualAmount.add(standardAmount);

            if (ageQty == null){
               ageQty = BigDecimal.ZERO;
               ageAmount = BigDecimal.ZERO;
            }
            BigDecimal periodActualCost = row.getBigDecimal("periodendactualcost") == null ? BigDecimal.ZERO :   row.getBigDecimal("periodendactualcost");
            BigDecimal periodEndStandardCost =  row.getBigDecimal("periodendstandardcost") == null ? BigDecimal.ZERO : row.getBigDecimal("periodendstandardcost");
            BigDecimal periodEndCost = periodActualCost.add(periodEndStandardCost);

            BigDecimal baseQty = BigDecimal.ZERO;
            BigDecimal endAmount = BigDecimal.ZERO;

            Integer  invAgeFrom = row.getInteger("invagefrom");
            Integer invAgeTo = row.getInteger("invageto");

            //初始化剩余分摊数量和金额
            hasQtyRecord.putIfAbsent(hasKey, endQty);
            hasActualRecord.putIfAbsent(hasKey, periodActualCost);
            hasStandardRecord.putIfAbsent(hasKey, periodEndStandardCost);

            if (invAgeTo.intValue() == 999999 && invAgeFrom.intValue() == 0){
                baseQty = endQty;
                endAmount = periodEndCost;
            }else if(invAgeTo.intValue() == 999999 &&  invAgeFrom.intValue() != 0){
                if(endQty.compareTo(ageQty) > 0 ){
                    baseQty = endQty.subtract(ageQty);
                    if(periodEndCost.compareTo(ageAmount)  > 0){
                        endAmount = periodEndCost.subtract(ageAmount);
                    }
                }
            }else {
                BigDecimal hasQty = hasQtyRecord.get(hasKey);
                BigDecimal hasActual = hasActualRecord.get(hasKey);
                BigDecimal hasStandard = hasStandardRecord.get(hasKey);

                if (ageQty.compareTo(hasQty) <= 0){
                    baseQty = ageQty;
                    hasQty = hasQty.subtract(ageQty);
                }else {
                    baseQty = hasQty;
                    hasQty = BigDecimal.ZERO;
                }
                hasQtyRecord.put(hasKey, hasQty);
                if(actualAmount.compareTo(hasActual) <= 0){
                    hasActual = hasActual.subtract(actualAmount);
                }else {
                    actualAmount = hasActual;
                    hasActual = BigDecimal.ZERO;
                }

                hasActualRecord.put(hasKey, hasActual);

                if(standardAmount.compareTo(hasStandard) <= 0){
                    hasStandard = hasStandard.subtract(standardAmount);
                }else {
                    standardAmount = hasStandard;
                    hasStandard = BigDecimal.ZERO;
                }
                hasStandardRecord.put(hasKey, hasStandard);
                endAmount = actualAmount.add(standardAmount);
            }

            boolean qtyLessEqualZero = baseQty.compareTo(BigDecimal.ZERO) <= 0;
            boolean endAmountLessEqualZero = endAmount.compareTo(BigDecimal.ZERO) <= 0;
            BigDecimal price = BigDecimal.ZERO;
            if (!(qtyLessEqualZero || endAmountLessEqualZero ) ){
                //保留10位小数
                price = endAmount.divide(baseQty, 10, BigDecimal.ROUND_HALF_UP);
            }
            entryDyc.set("amount", endAmount);
            entryDyc.set("baseQty", baseQty);
            entryDyc.set("baseprice", price);
            calRealAmt(row, entryDyc);

            Long preEntryId = row.getLong("entryid");
            // 是否存在上期计提分录
            boolean exitPreEntry = preEntryId != null && !preEntryId.equals(0L);

            BigDecimal reqAmount = entryDyc.getBigDecimal("requireamount");
            BigDecimal hasAmount = entryDyc.getBigDecimal("hasamount");
            if (reqAmount.compareTo(BigDecimal.ZERO) == 0 && hasAmount.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            if (exitPreEntry){
                entryIds.add(new Object[]{fallPriceExtractParam.getCurrentPeriodNum(), preEntryId});
            }
            seq++;
            entryDycs.add(entryDyc);
        }

        if (entryDycs.size() > 0){
            provBillNo = number;
            setBillHeadInfo(provDyc,  provBillNo);
            SaveServiceHelper.save(new DynamicObject[]{provDyc});
        }
        if (entryIds.size() > 0){
            updateLastProvEndPeriod(entryIds);
        }
        return provBillNo;
    }

    private DataSet getAgeDs(DataSet matBalDs) {
        int maxAge = fallPriceParam.getMaxAge();
        // 未设置库龄时库龄相关字段置空或为0
        if(maxAge <= 0){
            matBalDs = matBalDs.addNullField("bookdate")
                    .addField("0","baseqty")
                    .addField("0", "actualamount")
                    .addField("0", "standardamount");
            return matBalDs;
        }

        String[]  joinDims = getSetAndProvDims();
        DataSet calBillDs = getCalBillDs(fallPriceParam);
        DataSet matBalZeroSet = matBalDs.copy();
        //1.跟成本记录表进行关联
        JoinDataSet matBalDsJoinAcctRecordDs = matBalDs.leftJoin(calBillDs);
        matBalDsJoinAcctRecordDs.on("accounttype", "accounttype");
        // 只找存货相等的
        matBalDsJoinAcctRecordDs.on("balmaterial", "material");

        //按逻辑仓组提取需要单独关联
        if("warehousegroup".equals(fallPriceParam.getExtractWay())){
            matBalDsJoinAcctRecordDs.on("warehousegroup", "warehousegroup");
        }

        Set<String> joinDimDists = new HashSet(Arrays.asList(joinDims));
        //其他维度要一致才关联
        joinOnDims(joinDimDists.toArray(new String[0]),matBalDsJoinAcctRecordDs);
        //2.结余和 成本 关联后，再结合计提设置对库龄进行过滤
        DataSet matBalAccDs = filterAgeDs( matBalDs, matBalDsJoinAcctRecordDs);
        //结余数据按库龄数量和金额为0补回
        matBalZeroSet = matBalZeroSet.addNullField("bookdate")
                .addField("0","baseqty")
                .addField("0", "actualamount")
                .addField("0", "standardamount");
        matBalAccDs = matBalAccDs.union(matBalZeroSet);
        return  matBalAccDs;
    }

    private DataSet calAgeCostByDomainPrice(DataSet calBillDs, Set<Long> emptyEntryRangeIds, String divStr, String calDimStr, String[] divRangeDims) {
       //计算域单价
        DataSet  periodBalDs =getBalDomainPriceDs(emptyEntryRangeIds, divStr, calDimStr, divRangeDims);
        String[] calBillFields = calBillDs.getRowMeta().getFieldNames();
        DealCalRangeFunction billCalRangeFun = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimStr,calBillDs.getRowMeta());
        //备份划分依据和核算维度字段，用于关联计算域
        billCalRangeFun.setBakDivDimField(true);
        calBillDs = calBillDs.map(billCalRangeFun);

        JoinDataSet calBillJoinBalDs = calBillDs.join(periodBalDs);
        joinOnDims(divRangeDims, calBillJoinBalDs);
        //去除实际金额和标准金额字段
        calBillFields = (String[]) kd.bos.dataentity.utils.ArrayUtils.removeElement(calBillFields,"actualamount");
        calBillFields = (String[]) kd.bos.dataentity.utils.ArrayUtils.removeElement(calBillFields, "standardamount");
        int amtPrecision = fallPriceParam.getCurrencyAmtPrecision();
        //按照域价乘以数量重算实际金额
        calBillDs = calBillJoinBalDs.select(calBillFields, new String[]{"Round(domainactprice * baseqty,"+amtPrecision+") as actualamount",
        "standardamount"}).finish();
        return calBillDs;
    }

    private DataSet getBalDomainPriceDs(Set<Long> emptyEntryRangeIds, String divStr,
                                               String calDimensionStr, String[] divRangeDims) {
        //按计算域汇总期末结余
        DataSet  periodBalDs = getPeriodBalDs();
        DealCalRangeFunction  balCalRangeFun = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimensionStr,periodBalDs.getRowMeta());
        balCalRangeFun.setBakDivDimField(true);
        periodBalDs = periodBalDs.map(balCalRangeFun);
        periodBalDs = periodBalDs.groupBy(divRangeDims).
                sum("periodendqty", "domainendqty").
                sum("periodendstandardcost", "domainstdcost").
                sum("periodendactualcost", "domainactcost").finish();
        //域价 =  域内金额 / 域内数量
        String[] domainPriceSel = {"case when domainendqty <> 0 then Round(domainactcost/domainendqty, 10)  else 0 end as domainactprice",
                "case when domainendqty <> 0 then Round(domainstdcost/domainendqty, 10)  else 0 end as domainstdprice"};
        periodBalDs = periodBalDs.select((String[]) ArrayUtils.concatAll(periodBalDs.getRowMeta().getFieldNames(),
                new String[][]{domainPriceSel}));
        return  periodBalDs;
    }

    private Set<Long> getEmptyENtryRangeIds() {
        QFilter filter = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Set<Long> emptyEntryRangeIds = new HashSet<>(16);
        Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
        for(DynamicObject rangDyc : calRangeMap.values()){
            DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
            if(entryDycs.isEmpty()){
                emptyEntryRangeIds.add(rangDyc.getLong("id"));
            }
        }

        return emptyEntryRangeIds;
    }


    /**
     * 查询最大库龄范围内的成本记录、期初单据以及调整单据
     * @param fallPriceSettingParam
     * @return
     */
    protected  DataSet getCalBillDs(FallPriceSettingParam fallPriceSettingParam) {

        int maxAge = fallPriceSettingParam.getMaxAge();
        //成本记录
        List<QFilter> calRecordf = getCostRecordBillFilter(maxAge, curPeriodLastDay);
        //成本调整单
        List<QFilter> calAdjf = getCostAdjBillFilter(maxAge, curPeriodLastDay);

        String costRecordSelects = getCostRecordFields();
        String costAdjBillSelects = getCostAdjustFields(isContainDiffer);//成本调整单
        String costDiffSelects = getCostDiffFields();//标准成本差异单
        String noCalAgeBillFilterStr = getNoCalAgeBillFilterStr(fallPriceSettingParam);
        if(StringUtils.isNotEmpty(noCalAgeBillFilterStr)){
            QFilter noCalAgeBillFilter = QFilter.of(noCalAgeBillFilterStr);
            calRecordf.add(noCalAgeBillFilter);
        }

        //避免出现直接cast float 出现数据精度丢失问题
        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord", costRecordSelects);
        rowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("actualamount").setDataType(DataType.BigDecimalType);
        rowMeta.getField("standardamount").setDataType(DataType.BigDecimalType);
        DataSet calRecordDs = queryDataSetSplitMatConc("cal_costrecord", costRecordSelects, calRecordf, "entry.material", rowMeta);

        RowMeta adjRowMeta = ORM.create().createRowMeta("cal_costadjustbill", costAdjBillSelects);
        adjRowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        adjRowMeta.getField("actualamount").setDataType(DataType.BigDecimalType);
        adjRowMeta.getField("standardamount").setDataType(DataType.BigDecimalType);

        RowMeta diffRowMeta = ORM.create().createRowMeta("cal_stdcostdiffbill", costDiffSelects);
        diffRowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        diffRowMeta.getField("actualamount").setDataType(DataType.BigDecimalType);
        diffRowMeta.getField("standardamount").setDataType(DataType.BigDecimalType);

        //关联调拨单的调入调出信息
        DataSet transdBillSet = getTransBillDataSet(calRecordDs.copy());
        String transFields = "transtype,ingroup,outgroup,inwarehouse,outwarehouse,inlocation,outlocation,inowner,outowner,outcostaccountnumber";
        String[] finalFields = calRecordDs.getRowMeta().getFieldNames();
        calRecordDs = calRecordDs.leftJoin(transdBillSet)
                .on("bizbillentryid", "bizbillentryid")
                .on("material", "materialid")
                .select(finalFields, transFields.split(",")).finish();
        // 根据仓库/地点/货主等维度过滤掉维度内部的调拨
        boolean wareGroupFlag = "warehousegroup".equals(fallPriceSettingParam.getExtractWay());
        String[] selectDims = (String[])ArrayUtils.concatAll(fallPriceSettingParam.getCurDims(), new String[][]{fallPriceSettingParam.getProvDims()});
        //去重
        Set<String> dimDists = new HashSet(Arrays.asList(selectDims));
        String selectDimsStr = Arrays.toString(dimDists.toArray(new String[0]));
        if(selectDimsStr.contains("location")){//按仓库和地点
            String locationFilter = "(inlocation = null and outlocation <> null) or (inlocation <> null and outlocation = null) or (inlocation = null and outlocation = null and (inwarehouse = null or outwarehouse = null" +
                    " or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse))) or (inlocation <> null and outlocation <> null and inlocation <> outlocation)";
            locationFilter = locationFilter + " or (inlocation = 0 and outlocation = 0 and (inwarehouse = null or outwarehouse = null" +
                    " or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse))) " ;
            calRecordDs = calRecordDs.filter(locationFilter);
        }else if(selectDimsStr.contains("warehouse")){//仅按仓库
            calRecordDs = calRecordDs.filter("inwarehouse = null or outwarehouse = null"
                    + " or (inwarehouse <> null and outwarehouse <> null and inwarehouse <> outwarehouse)");
        }else if(wareGroupFlag){//按逻辑仓组
            calRecordDs = calRecordDs.filter("ingroup = null or outgroup = null"
                    + " or (ingroup <> null and outgroup <> null and ingroup <> outgroup)");
        }else if(selectDimsStr.contains("storageorgunit")){
            if(!isAddStorOrg){
                calRecordDs = calRecordDs.filter("transtype <> 'A'");
            }
        }else if(selectDimsStr.contains("owner")){
            calRecordDs = calRecordDs.filter("inowner = null or outowner = null"
                    + " or (inowner <> null and outowner <> null and inowner <> outowner)");
        }
        if(!selectDimsStr.contains("location")){// 不按地点时过滤掉该单据类型
            calRecordDs = calRecordDs.filter("billtype.id <> 757727698490869760");
        }

        if(selectDimsStr.contains("[]")){
            calRecordDs = calRecordDs.filter("costaccountnumber = null or outcostaccountnumber = null " +
                    "or  (costaccountnumber <> outcostaccountnumber)");
        }

        calRecordDs = calRecordDs.select(finalFields).removeFields(new String[]{"bizbillentryid", "billtype.id", "bizbillid"});

        //计算域相关信息
        Set<Long> emptyEntryRangeIds = getEmptyENtryRangeIds();
        DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(fallPriceExtractParam.getCostAccountId(),
                "cal_bd_costaccount");
        String divStr = accountDyc.getString("dividebasis.dividebasis");
        String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
        String[]  divRangeDims = (String[]) ArrayUtils.concatAll(getDivRangeDims(divStr, calDimensionStr), new String[][]{{"material"}});

        // 成本记录，库龄范围内的期初单据也要进来
        DataSet unionDs = calRecordDs;
        String[] calBillSels = calRecordDs.getRowMeta().getFieldNames();
        DataSet initCalBillDs = getInitCalBillDs(maxAge);
        if(initCalBillDs != null){
            initCalBillDs = doSameField(calBillSels, initCalBillDs);
            unionDs = unionDs.union(initCalBillDs);
        }
        //按计算域单价重新计算金额
        unionDs = calAgeCostByDomainPrice(unionDs, emptyEntryRangeIds, divStr, calDimensionStr, divRangeDims);

        if(isContainDiffer){
            //成本调整单
            DataSet adjDs = queryDataSetSplitMatConc("cal_costadjustbill", costAdjBillSelects, calAdjf, "entryentity.material", adjRowMeta);
            adjDs = doSameField(calBillSels, adjDs);
            //标准成本差异单
            DataSet diffDs = queryDataSetSplitMatConc("cal_stdcostdiffbill", costDiffSelects, calAdjf, "entryentity.material", diffRowMeta);
            diffDs = doSameField(calBillSels, diffDs);
            unionDs = unionDs.union(new DataSet[]{adjDs, diffDs});
        }
        return unionDs;
    }

    private DataSet doSameField(String[] baseBillSels, DataSet curCalBillDs) {
        String[] intBillSels = curCalBillDs.getRowMeta().getFieldNames();
        boolean isFieldEqual = Arrays.equals(baseBillSels, intBillSels);
        if(!isFieldEqual){
            curCalBillDs = curCalBillDs.select(baseBillSels);
        }
        return curCalBillDs;
    }

    private String[] getDivRangeDims(String divStr, String calDimensionStr) {
        String[]  divFields = divStr.split(",");
        String[]  bakDivFields = divStr.split(",");
        String[]  calDims = calDimensionStr.split(",");
        String[]  bakCalDims = calDimensionStr.split(",");
        for (int i = 0; i < divFields.length; i++){
            bakDivFields[i] = divFields[i] + "bak";
        }

        for (int i = 0; i < bakCalDims.length; i++){
            bakCalDims[i] = calDims[i] + "bak";
        }

        String[]  divRangeDims = (String[]) ArrayUtils.concatAll(bakDivFields, new String[][]{{"calrange"}, bakCalDims});
        return  divRangeDims;
    }

    /**
     * 查询最大库龄范围内的期初单据，最早库龄日期晚于起始期间首日时不取期初
     * @param maxAge
     * @return
     */
    private DataSet getInitCalBillDs(int maxAge) {
        if(maxAge <= 0){
            return null;
        }
        Date startDate = DateUtils.addDateTime(curPeriodLastDay, 5, -maxAge);
        Date startPeriodFirstDate = fallPriceExtractParam.getStartPeriodFirstDate();
        if(startDate.compareTo(startPeriodFirstDate) > 0){
            return null;
        }
        String initSelects = getInitSelFields();
        List<QFilter> initFilters = getInitFilters(maxAge);
        RowMeta rowMeta = ORM.create().createRowMeta("cal_initbill", initSelects);
        rowMeta.getField("baseqty").setDataType(DataType.BigDecimalType);
        rowMeta.getField("actualamount").setDataType(DataType.BigDecimalType);
        rowMeta.getField("standardamount").setDataType(DataType.BigDecimalType);
        DataSet initBillDs = queryDataSetSplitMatConc("cal_initbill", initSelects, initFilters, "entryentity.material", rowMeta);

        return initBillDs;
    }

    private List<QFilter> getInitFilters(int maxAge){
        List<QFilter> billFilters = new ArrayList<>(16);
        if(maxAge <= 0){
            billFilters.add(QFilter.of("1!=1"));
        }else {
            //入库日期 <= 期间终止日期
            QFilter endDateFilter = new QFilter("entryentity.stockindate", "<=", curPeriodLastDay);
            Date startDate = DateUtils.addDateTime(curPeriodLastDay, 5, -maxAge);
            String ageField = fallPriceExtractParam.getEntityAgeFieldMap().get("cal_initbill");
            ageField = StringUtils.isEmpty(ageField) ? "entryentity.stockindate": ageField;
            //库龄日期 > 最大库龄起始日期
            QFilter startDateFilter = new QFilter(ageField, ">", startDate);
            QFilter acctf = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
            QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatus.C);
            QFilter ownerTypeFilter = new QFilter("entryentity.ownertype", "=", "bos_org");
            billFilters.add(acctf);
            billFilters.add(endDateFilter);
            billFilters.add(startDateFilter);
            billFilters.add(billStatusFilter);
            billFilters.add(ownerTypeFilter);
        }
        return billFilters;
    }

    private String getInitSelFields() {
        StringBuilder select = new StringBuilder();
        BalanceDimFieldParser balDimParser = new BalanceDimFieldParser();
        String intSelects =  balDimParser.getDetailDimFieldsAndBaseName("cal_initbill", "entryentity");
        //维度不包含核算组织时补上
        if(!intSelects.contains("calorg")){
            select.append("calorg,");
        }
        select.append(intSelects);
        //计算域、核算维度、库龄日期
        String  ageField = fallPriceExtractParam.getEntityAgeFieldMap().get("cal_initbill");
        ageField = StringUtils.isEmpty(ageField) ? "entryentity.stockindate": ageField;
        select.append(String.format("entryentity.calrange calrange,entryentity.caldimension.caldimension as caldimensionstr,%s bookdate,entryentity.warehouse.group as warehousegroup," , ageField));
        select.append("entryentity.baseqty baseqty,");
        select.append("entryentity.accounttype as accounttype,");
        select.append("case when entryentity.accounttype <> 'D' then entryentity.amount ");
        select.append(" else 0 end as actualamount,");

        if(isContainDiffer){
            //标准金额 = 金额 + 成本差异
            select.append("case when entryentity.accounttype = 'D' then entryentity.amount + entryentity.costdiff");
            select.append(" else 0 end as standardamount");
        }else {
            //标准金额 = 金额
            select.append("case when entryentity.accounttype = 'D' then entryentity.amount ");
            select.append(" else 0 end as standardamount");
        }
        return select.toString();
    }

    private String getNoCalAgeBillFilterStr(FallPriceSettingParam fallPriceSettingParam) {
        String noCalAgeBills = fallPriceSettingParam.getNoCalAgeBills();
        StringBuilder  filterStr = new StringBuilder();
        if(noCalAgeBills == null || noCalAgeBills.isEmpty()){
            return  filterStr.toString();
        }
        String[] nostatisticalArray = noCalAgeBills.split(",");
        for(int i = 0; i < nostatisticalArray.length; i++){
            String tmp = nostatisticalArray[i];
            String[] tmps = tmp.split(":");
            if(tmps.length > 0){
                String billTypeId = tmps[0];
                if(filterStr.length() > 0){
                    filterStr.append(" and ");
                }
                filterStr.append("( billtype.id <> ").append(billTypeId);
                if(tmps.length > 1){
                    long biztypeId = Long.parseLong(tmps[1]);
                    filterStr.append(" or biztype <> ").append(biztypeId);
                    if(tmps.length > 2){
                        long invschemeId = Long.parseLong(tmps[2]);
                        filterStr.append(" or invscheme <> ").append(invschemeId);
                    }
                }
                filterStr.append(')');
            }
        }
        return  filterStr.toString();
    }

    private List<QFilter> getCostRecordBillFilter(int maxAge, Date currentSystemDate) {
        String ageField = fallPriceExtractParam.getEntityAgeFieldMap().get("cal_costrecord_subentity");
        ageField = StringUtils.isEmpty(ageField) ? "bookdate" : ageField;
        List<QFilter> billf = new ArrayList<>(16);

        if(maxAge <= 0){
            billf.add(QFilter.of("1!=1"));
        }else {
            //记录日期 <= 期间的最后一天
            QFilter endDatef = new QFilter(ageField, "<=", currentSystemDate);
            Date startDate = DateUtils.addDateTime(currentSystemDate, 5, -maxAge);
            //记录日期 > 最大配置的库龄日期
            QFilter startDatef = new QFilter(ageField, ">", startDate);
            QFilter notSplitf = new QFilter("issplitcreate", "=", false);
            // 入库 基本数量大于0 -OR- 出库 基本数量小于0
            QFilter recf = new QFilter("calbilltype", "=", "IN");
            recf.and(new QFilter("entry.baseqty", ">", BigDecimal.ZERO) );
            QFilter sedf = new QFilter("calbilltype", "=", "OUT");
            sedf.and(new QFilter("entry.baseqty", "<", BigDecimal.ZERO) );
            recf.or(sedf);

            QFilter acctf = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
            QFilter ownerTypef = new QFilter("entry.ownertype", "=", "bos_org");
            QFilter bizf = new QFilter("biztype", "not in", notUpdBalBizType);
            billf.add(acctf);
            billf.add(endDatef);
            billf.add(startDatef);
            billf.add(recf);
            billf.add(notSplitf);
            billf.add(ownerTypef);
            billf.add(bizf);
        }

        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        billf.add(billStatusf);
        return billf;
    }

    private List<QFilter> getCostAdjBillFilter(int maxAge, Date currentSystemDate) {
        List<QFilter> billf = new ArrayList<>(16);
        if(maxAge <= 0){
            billf.add(QFilter.of("1!=1"));
        }else {
            //记录日期 <= 期间的最后一天
            QFilter endDatef = new QFilter("bookdate", "<=", currentSystemDate);
            Date startDate = DateUtils.addDateTime(currentSystemDate, 5, -maxAge);
            //记录日期 > 最大配置的库龄日期
            QFilter startDatef = new QFilter("bookdate", ">", startDate);
            QFilter recf = new QFilter("biztype", "=", "A");
            QFilter acctf = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
            QFilter billStatusf = new QFilter("billstatus", "=", BillStatus.C);
            QFilter ownerTypef = new QFilter("entryentity.ownertype", "=", "bos_org");
            QFilter accountTypef = new QFilter("entryentity.accounttype", "=", AccountTypeEnum.STANDARDCOST.getValue());
            QFilter updatecostf = new QFilter("isupdatecost", "=", "1");
            billf.add(acctf);
            billf.add(endDatef);
            billf.add(startDatef);
            billf.add(recf);
            billf.add(billStatusf);
            billf.add(ownerTypef);
            billf.add(accountTypef);
            billf.add(updatecostf);
        }

        return billf;
    }

    private String getCostRecordFields(){
        StringBuilder select = new StringBuilder();
        // 维度和基本数量
        BalanceDimFieldParser balDimParser = new BalanceDimFieldParser();
        String costRecordSelects =  balDimParser.getDetailDimFieldsAndBaseName("cal_costrecord", "entry");
        //维度不包含核算组织时补上
        if(!costRecordSelects.contains("calorg")){
            select.append("calorg,");
        }
        select.append(costRecordSelects);

        //计算域、核算维度、库龄日期、逻辑仓组、单据类型
        String ageField = fallPriceExtractParam.getEntityAgeFieldMap().get("cal_costrecord_subentity");
        ageField = StringUtils.isEmpty(ageField) ? "bookdate" : ageField;
        select.append(String.format("entry.calrange calrange,entry.caldimension.caldimension as caldimensionstr,%s as bookdate,entry.warehouse.group as warehousegroup,", ageField));
        select.append("billtype.id,");

        // 基本数量-出库的取负数
        select.append("case when calbilltype = 'IN' then entry.baseqty else 0 - entry.baseqty end as baseqty,");
        select.append("entry.accounttype as accounttype,");
        // 实际成本 入库加 , 出库减
        select.append("case when calbilltype = 'IN' and entry.accounttype <> 'D' then entry.actualcost ");
        select.append("when calbilltype = 'OUT' and entry.accounttype <> 'D' then 0 - entry.actualcost ");
        select.append(" else 0 end as actualamount,");
        // 标准成本 入库加 , 出库减
        select.append("case when calbilltype = 'IN' and entry.accounttype = 'D' then entry.standardcost ");
        select.append("when calbilltype = 'OUT' and entry.accounttype = 'D'  then 0 - entry.standardcost ");
        select.append(" else 0 end as standardamount,");
        //业务单据分录id，用于关联调拨单
        select.append(" entry.bizbillentryid as bizbillentryid,bizbillid");
        return select.toString();
    };

    private String getCostAdjustFields(Boolean isContainDiffer){
        StringBuilder select = new StringBuilder();
        // 维度和基本数量
        BalanceDimFieldParser balDimParser = new BalanceDimFieldParser();
        String costAdjBillSelects =  balDimParser.getDetailDimFieldsAndBaseName("cal_costadjustbill", "entryentity");
        //维度不包含核算组织时补上
        if(!costAdjBillSelects.contains("calorg")){
            select.append("calorg,");
        }
        select.append(costAdjBillSelects);

        select.append("entryentity.calrange calrange,entryentity.caldimension.caldimension as caldimensionstr,bookdate,entryentity.warehouse.group as warehousegroup,0 as baseqty,");
        select.append("entryentity.accounttype as accounttype,");
        // 实际金额
        select.append(" case when biztype = 'A' and difftype = 'B' and createtype <> 'C1' and entryentity.accounttype <> 'D' then entryentity.adjustamt ");
        select.append(" when biztype = 'B' and difftype = 'B' and createtype <>  'C1' and entryentity.accounttype <> 'D'  then 0 - entryentity.adjustamt else 0 end as actualamount, ");
        // 标准金额
        if(isContainDiffer){
            select.append("case when biztype = 'A' and difftype <> 'B' and createtype <> 'C1' and entryentity.accounttype = 'D' then entryentity.adjustamt ");
            select.append(" when biztype = 'A' and difftype = 'M' and entryentity.accounttype = 'D' and createtype = 'W' then entryentity.adjustamt ");
            select.append(" when biztype = 'B' and difftype <> 'B' and createtype <> 'C1' and entryentity.accounttype = 'D' then 0 - entryentity.adjustamt ");
            select.append(" when biztype = 'B' and difftype = 'M' and entryentity.accounttype = 'D' and createtype = 'W' then 0 - entryentity.adjustamt else 0 end as standardamount ");
        }else {
            select.append("case when biztype = 'A' and createtype = 'C1' and entryentity.accounttype = 'D' then 0 - entryentity.adjustamt ");
            select.append(" when biztype = 'B' and createtype = 'C1' and entryentity.accounttype = 'D' then entryentity.adjustamt else 0 end as standardamount ");
        }
        return select.toString();
    };

    private String getCostDiffFields(){
        StringBuilder select = new StringBuilder();
        // 维度和基本数量
        BalanceDimFieldParser balDimParser = new BalanceDimFieldParser();
        String costAdjBillSelects =  balDimParser.getDetailDimFieldsAndBaseName("cal_stdcostdiffbill", "entryentity");
        //维度不包含核算组织时补上
        if(!costAdjBillSelects.contains("calorg")){
            select.append("calorg,");
        }
        select.append(costAdjBillSelects);
        select.append("entryentity.calrange calrange,entryentity.caldimension.caldimension as caldimensionstr,bookdate,entryentity.warehouse.group as warehousegroup,0 as baseqty,");
        select.append("entryentity.accounttype as accounttype,");
        //不含实际金额
        select.append("0 as actualamount,");
        // 标准金额 A 加 , B 减
        select.append("case when biztype = 'A' and createtype <> 'C1' and entryentity.accounttype = 'D' then entryentity.adjustamt ");
        select.append(" when biztype = 'B' and createtype <> 'C1' and entryentity.accounttype = 'D' then 0 - entryentity.adjustamt else 0 end as standardamount");
        return select.toString();
    };


    /**
     * 查询成本记录对应调拨单的调入调出信息及调出方核算账簿
     * @return
     */
    private DataSet getTransBillDataSet(DataSet costRecordSet){
        List<Object> bizBillEntryIdList = new ArrayList<>(16);
        Set<Long> bizbillids = new HashSet<>(16);
        for (Row row : costRecordSet) {
            Object bizbillentryid = row.get("bizbillentryid");
            bizBillEntryIdList.add(bizbillentryid);
            Long bizbillid = row.getLong("bizbillid");
            bizbillids.add(bizbillid);
        }
        String fields = "transtype,billentry.id as bizbillentryid,billentry.material.masterid as materialid,"
                + "billentry.warehouse.group as ingroup,billentry.outwarehouse.group as outgroup,"
                + "billentry.warehouse as inwarehouse,billentry.outwarehouse as outwarehouse,"
                + "billentry.location as inlocation,billentry.outlocation as outlocation,"
                + "billentry.owner as inowner,billentry.outowner as outowner";
        QFilter q = new QFilter("billentry.id" ,"in", bizBillEntryIdList);
        q.and("id" ,"in", bizbillids);
        DataSet transdirBillSet = QueryServiceHelper.queryDataSet(getClass().getName(), "im_transdirbill", fields, q.toArray(), null);
        String inFields = "billentry.material.masterid as materialid,billentry.warehouse as inwarehouse,billentry.warehouse.group as ingroup,"
                + " billentry.location as inlocation,billentry.owner as inowner,billentry.srcbillentryid as srcbillentryid,billentry.id as bizbillentryid";
        DataSet transInBillSet = QueryServiceHelper.queryDataSet(getClass().getName(), "im_transinbill", inFields, q.toArray(), null);

        Set<Object> outEntryIds = new HashSet<>();
        for (Row row : transInBillSet.copy()) {
           Object entryId = row.get("srcbillentryid");
            outEntryIds.add(entryId);
        }

        QFilter outFilter = new QFilter("billentry.id" ,"in", outEntryIds);
        String outFields = "transtype,billentry.warehouse as outwarehouse,billentry.warehouse.group as outgroup,"
                + " billentry.location as outlocation,billentry.outowner as outowner,billentry.id as entryid";
        DataSet transOutBillSet = QueryServiceHelper.queryDataSet(getClass().getName(), "im_transoutbill", outFields, outFilter.toArray(), null);

        String[] inOutFields = transdirBillSet.getRowMeta().getFieldNames();
        transInBillSet = transInBillSet.leftJoin(transOutBillSet).on("srcbillentryid", "entryid").select(inOutFields).finish();
        DataSet transBillSet = transdirBillSet.union(transInBillSet);

        //调出方成本记录的核算账簿
        QFilter outBillFilter = new QFilter("entry.bizbillentryid" ,"in", bizBillEntryIdList);
        outBillFilter.and("bizbillid" ,"in", bizbillids);
        outBillFilter.and("calbilltype", "=", "OUT");
        QFilter billStatusf = new QFilter("billstatus", "=", "C");
        outBillFilter.and(billStatusf);
        QFilter acctf = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
        outBillFilter.and(acctf);
        DataSet dirCostRecordSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity",
                "entry.bizbillentryid as bizbillentryid,costaccount.number as outcostaccountnumber ", outBillFilter.toArray(), null);
        transBillSet = transBillSet.leftJoin(dirCostRecordSet).on("bizbillentryid", "bizbillentryid")
                .select(transBillSet.getRowMeta().getFieldNames(), new String[]{"outcostaccountnumber"}).finish();
        return  transBillSet;
    }

    /**
     * 结余匹配过后，将在库龄区间范围内的数据过滤出来
     *
     * @param matBalDs
     * @param matBalDsJoinAcctRecordDs
     * @return
     */
    private DataSet filterAgeDs(DataSet matBalDs, JoinDataSet matBalDsJoinAcctRecordDs) {
        //库龄日期在 [期末-库龄to, 期末-库龄from] 之间
        String ageFromTo ="(bookdate is null or invageto <> 999999 and date(year(bookdate),month(bookdate),day(bookdate)) >= date(year(DATEADD('Day',-invageto,%1$s)),month(DATEADD('Day',-invageto,%1$s)),day(DATEADD('Day',-invageto,%1$s)))"

                +"  and date(year(bookdate),month(bookdate),day(bookdate)) <=  date(year(DATEADD('Day',-invagefrom,%1$s)),month(DATEADD('Day',-invagefrom,%1$s)),day(DATEADD('Day',-invagefrom,%1$s)))) ";

        //库龄to 为999999的，库龄日期在 期末-库龄from 之后
        String ageCurToFrom =" (bookdate is null or invagefrom <> 0 and invageto = 999999 and date(year(bookdate),month(bookdate),day(bookdate)) >=  date(year(DATEADD('Day',-invagefrom,%1$s)),month(DATEADD('Day',-invagefrom,%1$s)),day(DATEADD('Day',-invagefrom,%1$s))))";
        DataSet matBalAccDs = matBalDsJoinAcctRecordDs.select(matBalDs.getRowMeta().getFieldNames(),
                new String[]{"bookdate", "baseqty", "actualamount", "standardamount"}).finish()
                .filter(String.format(ageFromTo+" or " + ageCurToFrom   , getStrToDate(curPeriodLastDay)) );
        return matBalAccDs;
    }

    private String getStrToDate(Date date)
    {
        String sqlStr = "to_date('@1','yyyy-MM-dd')";
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
        sqlStr = sqlStr.replace("@1", dateStr);

        return sqlStr;
    }
    /**
     * 根据dims的顺序和联合值构造Key
     * @param orders
     * @param row
     * @return
     */
    private String getHasKeyByDims(List<String> orders, Row row) {

        StringBuilder sb = new StringBuilder();
        char interval = ':';

        for (String dim : orders){
            if("invageto".equals(dim) || StringUtils.isBlank(dim)){
                continue;
            }
            sb.append(row.getString(dim)).append(interval);
        }
        return sb.toString();
    }
}
