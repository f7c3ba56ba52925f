package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.util.CommonUtils;

/**
 * FIFO先进先出算法
 */
public class FIFOCalculate {

    private String entityName;
    private String opType;

    private Set<Long> costRecordEntrySet = new HashSet<>(16); //写入了明细成本的核算成本记录分录ID

    private Set<Long> omInCostRecordEntrys = new HashSet<>(16); //业务单据属于omInBills的分录ID
    private Set<Long> notOmInCostRecordEntrys = new HashSet<>(16); //业务单据不属于omInBills的分录ID
    private Set<String> omInBills = new HashSet<>(16);


    private Map<String, BigDecimal[]> recordCostMap = new HashMap<>(); //分录ID|成本子要素ID -> {实际成本, 单位成本}


    private Set<Long> deleteBalSet = new HashSet<>(16); //需要删除的期初余额ID

    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>(32); //单据ID -> 调价单
    private Map<Long, DynamicObject> costAdjustEntryMap = new HashMap<>(32); //单据分录ID -> 调价单分录
    /**
     * Source bill and entry by id, used to build new adjustment heads and entries.
     */
    private Map<Long, DynamicObject> loadBillMap = new HashMap<>(32);
    private Map<Long, DynamicObject> loadEntryMap = new HashMap<>(32);

    /**
     * Price type whose details skip recordCostMap.
     */
    private static String BILL_PRICE = "bill_price";
    /**
     * When true, bill errors are collected in errorMsgMap instead of stopping the calculation.
     */
    private boolean isSync = false;

    /**
     * Bill key -> {bizBillId, message, billNo, materialNum, costAccountId, billId, billEntryId,
     * materialId}.
     */
    private Map<String, Object[]> errorMsgMap;

    /**
     * 处理明细信息
     */
    private void handleDivideDataSet(DataSet finalDataSet, DataSet divideDataSet,  DataSet balDataSet){
        // Grouping and then selecting yields one row per distinct combination of basis and
        // dimension. Each pass of the loop below handles one such slice.
        finalDataSet = finalDataSet.groupBy(new String[]{"dividebasis", "dividebasisstr","caldimension", "caldimensionstr"}).finish().
                select(new String[]{"dividebasis", "dividebasisstr", "caldimension", "caldimensionstr"});//核算维度

        for (Row row : finalDataSet) {
            //按照维度字段拆分数据集
            DataSet copyDivideDataSet = divideDataSet.copy();
            long dividebasisid = row.getLong("dividebasis");//维度id
            long caldimensionid = row.getLong("caldimension");//核算维度id
            String dividebasis = row.getString("dividebasisstr");
            copyDivideDataSet = copyDivideDataSet.filter("dividebasis = " + dividebasisid
                    + " and caldimension = "  + caldimensionid);
            // Sorting costsubelement descending puts the lowest sub-element of each entry last.
            // Further down, the last BillInfo of every bill entry is treated as the parent that
            // carries the summed cost.
            copyDivideDataSet = copyDivideDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno",
                    "entryseq", "costsubelement desc" });
            String calKey = "";
            String caldimension = row.getString("caldimensionstr");//核算维度
            // A calculation dimension id of 0 adds no dimension fields to the key. costelement and
            // costsubelement are always appended last, and the result is split on commas into the
            // match fields.
            if (caldimensionid !=0){
                calKey = CommonUtils.trimComma(dividebasis) + "," + CommonUtils.trimComma(caldimension);
            }else {
                calKey = CommonUtils.trimComma(dividebasis);
            }
            calKey = calKey + ",costelement,costsubelement";
            String[] onFields = calKey.split(",");

            // Work on copies so that balDataSet and divideDataSet can be read again for the next
            // dimension row.
            DataSet copyBalDataSet = balDataSet.copy();

            //单据按照 BIZDATE auditdate billno entryseq排序
            copyBalDataSet = copyBalDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno",
                    "entryseq"});
            //按照 BIZDATE auditdate billno entryseq costsubelement排序
            copyDivideDataSet = copyDivideDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno",
                    "entryseq", "costsubelement desc"});
            copyDivideDataSet = copyDivideDataSet.select(getAliasSelects().split(","));
            List<String> allKeysSet = getAllKeys(onFields);
            Map<String, List<SelfBalInfo>> balDataMap = new HashMap<>(16);
            //将期初单据按每个明细单的唯一条件，分组排序
            for (Row calBalRow : copyBalDataSet) {
                String joinKey = getJoinKey(allKeysSet, calBalRow);
                SelfBalInfo selfBalInfo = new SelfBalInfo();
                selfBalInfo.setBalid((Long) calBalRow.get("id"));
                selfBalInfo.setEndqty((BigDecimal) calBalRow.get("endqty"));
                selfBalInfo.setEndcost((BigDecimal) calBalRow.get("endcost"));
                selfBalInfo.setEndunitcost((BigDecimal) calBalRow.get("endunitcost"));
                selfBalInfo.setCalrptid((Long) calBalRow.get("calrptid"));
                selfBalInfo.setBalbizdate((Date) calBalRow.get("bizdate"));
                selfBalInfo.setBalauditdate((Date) calBalRow.get("auditdate"));
                selfBalInfo.setBalbillno((String) calBalRow.get("billno"));
                selfBalInfo.setBalentryseq((Integer) calBalRow.get("entryseq"));
                selfBalInfo.setBalentryid((Long) calBalRow.get("entryid"));
                List<SelfBalInfo> balData = balDataMap.get(joinKey);
                if (balData == null) {
                    balData = new ArrayList<>(16);
                    balData.add(selfBalInfo);
                    balDataMap.put(joinKey, balData);
                } else {
                    balData.add(selfBalInfo);
                }
            }
            // cacheRpt receives a copy because handleDetailDataSet iterates copyDivideDataSet
            // itself. cacheRpt must run first.
            cacheRpt(copyDivideDataSet.copy(), balDataMap, onFields, true);
            handleDetailDataSet(copyDivideDataSet, balDataMap, onFields);
        }

    }

    /**
     * 处理按照唯一条件分组好的单据
     */
    private void handleDetailDataSet(DataSet detailDataSet, Map<String, List<SelfBalInfo>> balData, String[] onFields){
        Map<String, List<BalInfo>> cacheBalMap = new HashMap<>();
        Map<Long, List<BalInfo>> balMap = new HashMap<>();
        List<BillInfo> billList =  new ArrayList<>();
        Map<Long, String> detailKeyMap = new HashMap<>();
        long lastDetailId = 0;
        String lastKey = "";
        Map<Long, BillInfo> cacheBillMap = new HashMap<>();
        for (Row row : detailDataSet) {
            String key = getGroupKey(row, onFields, true);
            String parentKey = getGroupKey(row, onFields, false);
            BillInfo billInfo = cacheBillMap.get(row.getLong("entryid"));
            if (billInfo == null) {
                billInfo = buildBillInfo(row, parentKey);
                cacheBillMap.put(row.getLong("entryid"), billInfo);
            }
            if (!detailKeyMap.containsKey(billInfo.getDetailId())) {
                billList.add(billInfo);
                detailKeyMap.put(billInfo.getDetailId(), key);
            }
            // Details with an equal key share one list object. Quantity consumed by an earlier
            // detail is then already gone for later ones, which is what makes the queue first-in
            // first-out.
            List<BalInfo> list = cacheBalMap.get(key);
            if (list != null) {
                balMap.put(billInfo.getDetailId(), list);
            } else {
                //获取该明细单对应的期初单
                List<String> allKeys = getAllKeys(onFields);
                String joinKey = getJoinKey(allKeys, row);
                List<SelfBalInfo> selfBalInfos = balData.get(joinKey);

                // A detail reached again through a row with a different key gets that key's
                // balances appended to its existing list.
                list = balMap.get(billInfo.getDetailId());
                if (list != null) {//该明细已有期初时，追加对应的期初
                    if (selfBalInfos != null && !selfBalInfos.isEmpty()) {
                        List<BalInfo> transfer = transferBalInfo(selfBalInfos);
                        if (transfer != null && !transfer.isEmpty()) {
                            list.addAll(transfer);
                        }
                    }
                } else {
                    list = new ArrayList<>();
                    if (selfBalInfos != null && !selfBalInfos.isEmpty()) {
                        //设置明细单子的期初BalInfo
                        List<BalInfo> transfer = transferBalInfo(selfBalInfos);
                        if (transfer != null && !transfer.isEmpty()) {
                            list.addAll(transfer);
                        }
                    }
                    balMap.put(billInfo.getDetailId(), list);
                }
            }

            // The previous detail's balance list is cached under its key only when the detail
            // changes. The lookup above therefore misses for a second detail with the same key.
            // That is why the fresh list built above is replaced here with the previous detail's
            // list, so both consume one shared FIFO queue.
            if (lastDetailId != 0 && lastDetailId != billInfo.getDetailId()) {
                cacheBalMap.put(lastKey, balMap.get(lastDetailId));
                if (lastKey.equals(key)) {
                    balMap.put(billInfo.getDetailId(), balMap.get(lastDetailId));
                }
            }

            lastKey = key;
            lastDetailId = billInfo.getDetailId();
        }
        if (!billList.isEmpty()) {
            Map<Long, List<BillInfo>> map = new HashMap<>();
            // entryIdList keeps the first-seen order of bill entries, so results are built in
            // dataset order, not HashMap order.
            List<Long> entryIdList = new ArrayList<>();
            for (BillInfo billInfo : billList) {
                long entryId = billInfo.getBillEntryId();
                if (!entryIdList.contains(entryId)) {
                    entryIdList.add(entryId);
                }
                List<BillInfo> list = map.get(entryId);
                if (list != null) {
                    list.add(billInfo);
                } else {
                    list = new ArrayList<>();
                    list.add(billInfo);
                    map.put(entryId, list);
                }
            }
            //构建核算结果
            if ("cal_costrecord".equals(entityName)) {
                for (Long entryId : entryIdList) {
                    List<BillInfo> list = map.get(entryId);
                    // The last element is the parent because of the costsubelement-descending
                    // order of the detail set. The list is never empty here, since it was created
                    // with its first element.
                    BillInfo parentBillInfo = list.get(list.size() - 1);
                    //如果存在错误信息,就不执行核算
                    if (isSync && errorMsgMap.containsKey(parentBillInfo.getKey())){
                        continue;
                    }
                    String queueType = parentBillInfo.getQueueType();
                    // Queue type "0" takes the inbound price path and is allowed zero cost only as
                    // a present. Every other queue type is checked against the balances it would
                    // consume.
                    if(!"0".equals(queueType)) {
                        BigDecimal baseQty = parentBillInfo.getQty();
                        List<BalInfo> balList = balMap.get(parentBillInfo.getDetailId());
                        parentBillInfo.setIgnoreZeroCost(false);
                        BigDecimal sumQty = BigDecimal.ZERO;
                        BigDecimal sumCost = BigDecimal.ZERO;
                        // Balances are summed only until their running quantity reaches the
                        // outgoing quantity. With baseQty 5 and balances of qty 3 and qty 4, both
                        // at cost 0, the loop stops at sumQty 7 with sumCost 0, so zero cost is
                        // allowed.
                        for(BalInfo balInfo : balList) {
                            sumQty = sumQty.add(balInfo.getQty());
                            sumCost = sumCost.add(balInfo.getCost());
                            if(baseQty.compareTo(sumQty)<=0) {
                                //基本数量已经相等，就不再往后面遍历
                                break;
                            }
                        }
                        //被消耗的期初数量不为0而成本为0时，允许成本为0
                        if(sumQty.compareTo(BigDecimal.ZERO) != 0 && sumCost.compareTo(BigDecimal.ZERO) == 0) {
                            parentBillInfo.setIgnoreZeroCost(true);
                        }
                    }else{
                        //赠品允许成本为0
                        parentBillInfo.setIgnoreZeroCost(parentBillInfo.isPresent());
                    }
                    if ("1".equals(opType)) {//对于正常核算，取最新的价格来核算
                        if ("0".equals(queueType)) {
                            inBillFetchPrice(list, detailKeyMap, balMap);
                        } else {
                            outBillFetchPrice(list, detailKeyMap, balMap);
                        }
                    }
                    BigDecimal sumCost = BigDecimal.ZERO;
                    BigDecimal sumPrice = BigDecimal.ZERO;
                    //汇总父单据的金额
                    for (BillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        if (isDetail(key)) {
                            BigDecimal billQty = billInfo.getQty();
                            long subElementId = billInfo.getCostSubElementId();


                            BigDecimal queueSign = billInfo.getSignnum();//队列影响因子
                            // sign is signum(qty) times queueSign, and actualCost multiplies by
                            // queueSign again. With queueSign -1, qty -2 and cost 10: sign = 1,
                            // stored cost = 10*1*(-1) = -10. recordCostMap keeps |cost|*sign = 10.
                            BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);
                            BigDecimal actualCost = billInfo.getCost();
                            BigDecimal unitCost = billInfo.getPrice();
                            if (actualCost == null) {
                                actualCost = BigDecimal.ZERO;
                            }
                            if (unitCost == null) {
                                unitCost = BigDecimal.ZERO;
                            }
                            actualCost = actualCost.abs().multiply(sign).multiply(queueSign);
                            billInfo.setCost(actualCost);
                            billInfo.setPrice(unitCost);
                            parentBillInfo.addAllPriceTypeNames(billInfo.getPriceTypeNames());
                            parentBillInfo.addAllPriceTypes(billInfo.getPriceTypes());
                            sumCost = sumCost.add(actualCost);
                            sumPrice = sumPrice.add(unitCost);
                            //取单据价的明细不记录明细成本
                            if (!billInfo.getPriceTypes().contains(BILL_PRICE)) {
                                // Key "entryId|subElementId", value {signed actual cost, unit
                                // cost}.
                                recordCostMap.put(entryId + "|" + subElementId, new BigDecimal[]{actualCost.abs().multiply(sign), unitCost});
                                costRecordEntrySet.add(entryId);
                                if (omInBills.contains(billInfo.getBizEntityObject())) {
                                    omInCostRecordEntrys.add(entryId);
                                } else {
                                    notOmInCostRecordEntrys.add(entryId);
                                }
                            }
                        }
                    }
                    // The parent carries the sum of its details. Its price is the sum of the
                    // sub-element unit costs.
                    parentBillInfo.setCost(sumCost);
                    parentBillInfo.setPrice(sumPrice);
                    Map<Long, BalInfo> detailBalMap = new HashMap<>();
                    for (BillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        if (isDetail(key)) {
                            // checkBalList must follow the calculation because it inspects the
                            // balance list's last element as calculated.
                            calculate4CostRecordDetail(key, onFields, billInfo, balList);
                            checkBalList(billInfo, balList, detailBalMap);
                        }
                    }
                    //计算父单据信息
                    String errorMsg = checkBillInfo(parentBillInfo);
                    //批量情况下如果有错误信息,则记录错误信息,不执行calculate4CostRecord
                    if (isSync && !StringUtils.isEmpty(errorMsg)) {
                        errorMsgMap.put(parentBillInfo.getKey(), new Object[]{parentBillInfo.getBizBillId(),
                                errorMsg, parentBillInfo.getBillNo(), parentBillInfo.getMaterialNum(),
                                parentBillInfo.getCostAccountId(), parentBillInfo.getBillId(),
                                parentBillInfo.getBillEntryId(), parentBillInfo.getMaterialId()});
                    } else {
                        calculate4CostRecord(detailKeyMap.get(parentBillInfo.getDetailId()), parentBillInfo,
                                balMap.get(parentBillInfo.getDetailId()));
                        List<BalInfo> parentBalList = balMap.get(parentBillInfo.getDetailId());
                        String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
                        // The parent's balance list must be non-empty after calculate4CostRecord.
                        // Its last balance is taken as the state after this bill and is handed to
                        // the adjustment step.
                        BalInfo parentBalInfo = parentBalList.get(parentBalList.size() - 1);
                        // The parent row is added first, and the loop below stops before the last
                        // index so that the parent is not added twice.
                        addRptEntry(parentKey, parentBillInfo, parentBalList);
                        for (int j = 0; j < list.size() - 1; j++) {
                            BillInfo billInfo = list.get(j);
                            String key = detailKeyMap.get(billInfo.getDetailId());
                            List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                            addRptEntry(key, billInfo, balList);
                        }
                        //处理调价信息
                        DynamicObject costAdjustbill = costAdjustMap.get(parentBillInfo.getBillId());
                        DynamicObject costAdjustEntry = costAdjustEntryMap.get(parentBillInfo.getBillEntryId());
                        if (costAdjustbill != null && costAdjustEntry != null) {
                            addRptEntry4CostAdjust(parentKey, parentBillInfo, parentBalInfo, detailBalMap, costAdjustbill, costAdjustEntry);
                        }
                    }
                }
            } else if ("cal_costadjustbill".equals(entityName)
                    || "cal_costadjust_subentity".equals(entityName)) {
                for (Long entryId : entryIdList) {
                    List<BillInfo> list = map.get(entryId);
                    Map<Long, BalInfo> detailBalMap = new HashMap<>();
                    for (BillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        // With a linked cost record entry, the calculation runs on a reordered
                        // copy. checkBalList still reads the original list.
                        if (billInfo.getCostRecordEntryId() != 0 && !balList.isEmpty()) {
                            List<BalInfo> copyBalList = createSortList4CostAdjust(billInfo.getCostRecordEntryId(), balList);
                            calculate4CostAdjust(key, onFields, billInfo, copyBalList);
                        } else {
                            calculate4CostAdjust(key, onFields, billInfo, balList);
                        }

                        if (isDetail(key)) {
                            checkBalList(billInfo, balList, detailBalMap);
                        }
                    }
                    BillInfo parentBillInfo = list.get(list.size() - 1);
                    List<BalInfo> parentBalList = balMap.get(parentBillInfo.getDetailId());
                    String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
                    BalInfo parentBalInfo = parentBalList.get(parentBalList.size() - 1);
                    addRptEntry(parentKey, parentBillInfo, parentBalList);
                    for (int j = 0; j < list.size() - 1; j++) {
                        BillInfo billInfo = list.get(j);
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        addRptEntry(key, billInfo, balList);
                    }
                    DynamicObject costAdjustbill = costAdjustMap.get(parentBillInfo.getBillId());
                    DynamicObject costAdjustEntry = costAdjustEntryMap.get(parentBillInfo.getBillEntryId());
                    if (costAdjustbill != null && costAdjustEntry != null) {
                        addRptEntry4CostAdjust(parentKey, parentBillInfo, parentBalInfo, detailBalMap, costAdjustbill, costAdjustEntry);
                    }
                }
            } else if ("cal_initbill".equals(entityName)) {
                // Initialization bills only add or remove balances. They produce no cost
                // adjustment.
                for (Long entryId : entryIdList) {
                    List<BillInfo> list = map.get(entryId);
                    for (BillInfo billInfo : list) {
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        calculate4InitBill(key, onFields, billInfo, balList);
                    }
                    BillInfo parentBillInfo = list.get(list.size() - 1);
                    List<BalInfo> parentBalList = balMap.get(parentBillInfo.getDetailId());
                    String parentKey = detailKeyMap.get(parentBillInfo.getDetailId());
                    addRptEntry(parentKey, parentBillInfo, parentBalList);
                    for (int j = 0; j < list.size() - 1; j++) {
                        BillInfo billInfo = list.get(j);
                        String key = detailKeyMap.get(billInfo.getDetailId());
                        List<BalInfo> balList = balMap.get(billInfo.getDetailId());
                        addRptEntry(key, billInfo, balList);
                    }
                }
            }
        }
    }

    /**
     * 初始化单核算：opType为1时追加期初，否则删除期初
     * @param key 核算唯一key
     * @param onFields 核算唯一条件
     * @param billInfo 单据对象
     * @param balList 期初余额
     */
    private void calculate4InitBill(String key, String[] onFields, BillInfo billInfo, List<BalInfo> balList) {
        // opType "1" appends the bill as a balance, and any other value removes it.
        boolean isDetail = isDetail(key);
        if ("1".equals(opType)) {
            addBalList(key, billInfo, onFields, balList, isDetail);
        } else {
            delBalList4InitBill(key, billInfo, onFields, balList, isDetail);
        }
    }

    private void delBalList4InitBill(String key, BillInfo billInfo, String[] onFields, List<BalInfo> balList, boolean isDetail) {
        long entryId = billInfo.getBillEntryId();
        BigDecimal cost = billInfo.getCost();
        BigDecimal qty = billInfo.getQty();
        int removeIndex = -1;
        for (int i = 0; i < balList.size(); i++) {
            BalInfo balInfo = balList.get(i);
            // The match requires the same entry id, cost and quantity. compareTo ignores scale, so
            // 10.0 matches 10.00. Only the first match is removed.
            if (balInfo.getBillEntryId() == entryId
                    && cost.compareTo(balInfo.getCost()) == 0
                    && qty.compareTo(balInfo.getQty()) == 0) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex != -1) {
            // Only detail-level balances are queued for deletion of their stored row.
            if (isDetail) {
                long balId = balList.get(removeIndex).getBalId();
                deleteBalSet.add(balId);
            }
            balList.remove(removeIndex);
        } else {
            // No matching balance means the opening quantity has already been consumed, so
            // reversing the audit is refused.
            throw new KDBizException(ResManager.loadKDString("初始化数据已出库，不允许反审核", "FIFOCalculate_5", "fi-cal-business", new Object[0]));
        }
    }

    private void sortBalList(List<BalInfo> balList){
        //期初单据层次期初排序
        Collections.sort(balList, new Comparator<BalInfo>(){
            @Override
            public int compare(BalInfo o1, BalInfo o2) {
                Date bizDate1 = o1.getBizDate();
                Date auditDate1 = o1.getAuditDate();
                String billNo1 = o1.getBillNo();
                int entrySeq1 = o1.getEntrySeq();


                Date bizDate2 = o2.getBizDate();
                Date auditDate2 = o2.getAuditDate();
                String billNo2 = o2.getBillNo();
                int entrySeq2 = o2.getEntrySeq();

                if (bizDate1.compareTo(bizDate2) > 0) {
                    return 1;
                }else if (bizDate1.compareTo(bizDate2) < 0){
                    return -1;
                }else if (auditDate1.compareTo(auditDate2) > 0) {
                    return 1;
                }else if (auditDate1.compareTo(auditDate2) < 0){
                    return -1;
                }else if(billNo1.compareTo(billNo2) > 0){
                    return 1;
                }else if(billNo1.compareTo(billNo2) < 0){
                    return -1;
                }else if(entrySeq1 > entrySeq2){
                    return 1;
                }else if(entrySeq1 < entrySeq2){
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * 期末数量为0而成本不为0时，生成调价明细冲掉剩余成本
     */
    private void checkBalList(BillInfo billInfo, List<BalInfo> balList, Map<Long, BalInfo> detailBalMap) {
        // balList must be non-empty.
        BalInfo lastBalInfo = balList.get(balList.size() - 1);
        BigDecimal balQty = lastBalInfo.getQty();
        BigDecimal balCost = lastBalInfo.getCost();
        BigDecimal newCost = null;
        // Only a zero-quantity balance with leftover cost is written off. adjustAmt = -(0 -
        // balCost) = balCost, so a residual of 0.03 gives an adjustment of 0.03.
        if (balQty.signum() == 0 && balCost.signum() != 0) {
            newCost = BigDecimal.ZERO;
        }
        if (("cal_costadjustbill".equals(entityName)
                || "cal_costadjust_subentity".equals(entityName))
                && (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billInfo.getCreateType()))) {
            //手工调价单不生成调价明细
        } else if ("cal_initbill".equals(entityName)) {
            //初始化单不生成调价明细
        } else {
            if (newCost != null) {
                BigDecimal adjustAmt = newCost.subtract(balCost).negate();
                DynamicObject costAdjustInfo = costAdjustMap.get(billInfo.getBillId());
                DynamicObject costAdjustEntry = costAdjustEntryMap.get(billInfo.getBillEntryId());
                DynamicObject loadBill = loadBillMap.get(billInfo.getBillId());
                DynamicObject loadEntry = loadEntryMap.get(billInfo.getBillEntryId());
                // Existing head and entry are reused. New ones are cached so that later details of
                // the same bill land on one adjustment head.
                if (costAdjustInfo != null) {
                    if (costAdjustEntry == null) {
                        costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);
                        costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
                    }
                } else {
                    costAdjustInfo = createCostAdjustHead(loadBill);
                    costAdjustEntry = createCostAdjustEntry(loadBill, loadEntry, costAdjustInfo);
                    costAdjustMap.put(billInfo.getBillId(), costAdjustInfo);
                    costAdjustEntryMap.put(billInfo.getBillEntryId(), costAdjustEntry);
                }
                DynamicObject detail = createCostAdjustDetail(costAdjustEntry, billInfo, adjustAmt);
                // The adjustment detail id is mapped to the balance it closes, for
                // addRptEntry4CostAdjust.
                detailBalMap.put(detail.getLong("id"), lastBalInfo);
            }
        }
    }
}
