package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;

public class FIFOCalculate {
    private String entityName;
    private String opType;
    /**
     * 报表表头
     */
    private Map<String, DynamicObject> rptMap = new HashMap<>();
    private Set<DynamicObject> insertBalSet = new HashSet<>();
    private Map<Long,Object[]> updateBalMap = new HashMap<>();

    private Map<Long,Long> updateRptMap = new HashMap<>(32);

    /**
     * 按队列计算出库的实际成本和单位成本
     * @param billInfo
     * @param balList
     * @return 实际成本、单位成本
     */
    private List<BigDecimal> getFIFOPrice(BillInfo billInfo, List<BalInfo> balList){
        BigDecimal actualCost = null;
        BigDecimal unitCost = null;
        String queueType = billInfo.getQueueType();
        int pricePrecision = 10;
        int amtPrecision = billInfo.getAmtPrecision();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal billQty = billInfo.getQty();
        BigDecimal sign = BigDecimal.ONE;

        if("1".equals(queueType)){
            sign = new BigDecimal("-1");
        }
        // Outbound rows must end up negative here so that adding positive layer quantities shows
        // when the queue covers the bill. With queue type "1" and op type 1, bill qty 8 becomes
        // -8.
        BigDecimal newCalQty = billQty.multiply(opType).multiply(sign);
        // Queue type "0" skips the layer walk and prices at the weighted average of every layer.
        if(!"0".equals(queueType)){
            boolean isAddPrice = false;
            // This first pass only checks whether any layer up to and including the covering one
            // has a negative price. That choice picks between the two walks below.
            for(BalInfo balInfo : balList){
                BigDecimal qty = balInfo.getQty();
                BigDecimal newQty = newCalQty.add(qty);
                if(balInfo.getPrice().signum() < 0){
                    isAddPrice = true;
                }
                if(newQty.signum() >= 0){
                    break;
                }
                newCalQty = newQty;
            }
            BigDecimal calQty = billQty.multiply(opType).multiply(sign);
            if(!isAddPrice){
                int i=0;
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                for(BalInfo balInfo : balList){
                    BigDecimal qty = balInfo.getQty();
                    BigDecimal cost = balInfo.getCost();
                    BigDecimal newQty = calQty.add(qty);
                    // Example: layers 5 at 2 (cost 10) and 10 at 3 (cost 30), bill 8. The first
                    // layer leaves -3, so it is absorbed. The second covers it: 10 + (8 - 5) * 3 =
                    // 19, and the unit cost is 19 / 8 = 2.3750000000.
                    if(newQty.signum() >= 0){
                        actualCost = sumCost.add(billQty.subtract(sumQty).multiply(balInfo.getPrice()).setScale(amtPrecision,BigDecimal.ROUND_HALF_UP));
                        // An exact match takes the layer's stored cost instead of qty times price,
                        // so no rounding difference is left in the balance.
                        if(newQty.signum() == 0){
                            actualCost = sumCost.add(cost);
                        }
                        // A result whose sign disagrees with the bill quantity is not accepted.
                        // The loop then moves on with the running totals unchanged.
                        if(actualCost.signum() * billQty.signum() >= 0){
                            // When only the first layer is touched, its own price is kept rather
                            // than being recomputed from a rounded amount.
                            if(i == 0){
                                unitCost = balInfo.getPrice();
                            }else {
                                unitCost = actualCost.divide(billQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                            }
                            break;
                        }
                    }else {
                        calQty = newQty;
                        sumQty = sumQty.add(qty);
                        sumCost = sumCost.add(cost);
                    }
                    i++;
                }
                // This fallback also covers an empty or exhausted queue. It averages what was
                // absorbed, and a zero quantity or zero cost gives price 0.
                if(unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0){
                    unitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 || sumCost.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    // When the whole absorbed quantity goes out, the exact summed cost is used, so
                    // rounding cannot leave a remainder behind.
                    if(billQty.compareTo(sumQty) == 0){
                        actualCost = sumCost;
                    }else {
                        actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }else{
                int i = 0;
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumCost = BigDecimal.ZERO;
                for(BalInfo balInfo : balList){
                    BigDecimal qty = balInfo.getQty();
                    BigDecimal cost = balInfo.getCost();
                    BigDecimal newQty = calQty.add(qty);
                    // With negative prices present, totals are accumulated before the test. The
                    // walk stops only at a layer that covers the bill and whose running cost and
                    // quantity do not have opposite signs.
                    sumCost = sumCost.add(cost);
                    sumQty = sumQty.add(qty);

                    if(newQty.signum() < 0 || sumCost.signum()*sumQty.signum() < 0){
                        calQty = newQty;
                    }else {
                        if(i==0){
                            unitCost = balInfo.getPrice();
                        }else {
                            // Unit cost is the running average of the absorbed layers, and the
                            // amount is derived from it. This differs from the layer-by-layer sum
                            // used above.
                            unitCost = sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                        }
                        if(newQty.signum() == 0){
                            actualCost = sumCost;
                        }else {
                            actualCost = unitCost.multiply(billQty).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                        }
                        break;
                    }
                    i++;
                }
                if(unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0){
                    unitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 || sumCost.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
                    if(billQty.compareTo(sumQty) == 0){
                        actualCost = sumCost;
                    }else {
                        actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }

        }else {
            BigDecimal sumQty = BigDecimal.ZERO;
            BigDecimal sumCost = BigDecimal.ZERO;
            for(BalInfo balInfo : balList){
                BigDecimal qty = balInfo.getQty();
                BigDecimal cost = balInfo.getCost();
                sumCost = sumCost.add(cost);
                sumQty = sumQty.add(qty);
            }
            // Example: layers totalling 15 units at cost 40 give 2.6666666667. A bill of 8 with
            // amount precision 2 costs 21.33.
            unitCost = sumQty.compareTo(BigDecimal.ZERO) == 0 || sumCost.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : sumCost.divide(sumQty, pricePrecision, BigDecimal.ROUND_HALF_UP);
            // A non-positive average falls back to the newest layer with a positive price,
            // scanning from the end of the queue.
            if(unitCost.signum() <= 0){
                for(int i=balList.size()-1; i>=0; i--){
                    BalInfo balInfo = balList.get(i);
                    if(balInfo.getPrice().signum() > 0){
                        unitCost = balInfo.getPrice();
                        break;
                    }
                }
            }

            actualCost = billQty.multiply(unitCost).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
        }
        if(unitCost == null && actualCost== null){
            billInfo.setHasRecentCost(false);
        }else {
            billInfo.setHasRecentCost(true);
        }
        // Callers read index 0 as the actual cost and index 1 as the unit cost.
        List<BigDecimal> list = new ArrayList<>();
        list.add(actualCost);
        list.add(unitCost);
        return list;
    }


    /**
     * Drops the last two comma-separated segments, so "a,b,c,d" becomes "a,b". The key needs at
     * least two commas, or substring throws.
     */
    private String getRptKey(String key) {
        String rptkey = key.substring(0, key.lastIndexOf(','));
        rptkey = rptkey.substring(0, rptkey.lastIndexOf(','));
        return rptkey;
    }


    private BalInfo createBalInfo(BillInfo billInfo) {
        BalInfo balInfo = new BalInfo();
        BigDecimal opType = billInfo.getOpType();
        BigDecimal qty = billInfo.getQty();
        BigDecimal cost = billInfo.getCost();
        BigDecimal sign = BigDecimal.ONE;
        String queueType = billInfo.getQueueType();
        if("1".equals(queueType)){
            sign = new BigDecimal("-1");
        }

        // Quantity and cost use the same sign rule as getFIFOPrice, so a new layer sums
        // consistently with existing ones. The price is stored unsigned.
        balInfo.setQty(qty.multiply(opType).multiply(sign));
        balInfo.setCost(cost.multiply(opType).multiply(sign));
        balInfo.setBillEntryId(billInfo.getBillEntryId());
        balInfo.setAuditDate(billInfo.getAuditDate());
        balInfo.setBillNo(billInfo.getBillNo());
        balInfo.setBizDate(billInfo.getBizDate());
        balInfo.setEntrySeq(billInfo.getEntrySeq());
        balInfo.setPrice(billInfo.getPrice());
        // Each new layer gets a fresh id from the fifo balance table's sequence.
        long balId = DB.genLongId("t_cal_balance_fifo");
        balInfo.setBalId(balId);
        return balInfo;
    }

    private BalInfo buildBalInfo(Row row) {
        // A row with no balance layer yields null, and the caller must handle that.
        if(row.getLong("balid") == null){
            return null;
        }else {
            BalInfo info = new BalInfo();
            info.setBalId(row.getLong("balid"));
            info.setBillEntryId(row.getLong("balentryid"));
            info.setAuditDate(row.getDate("balauditdate"));
            info.setBillNo(row.getString("balbillno"));
            info.setBizDate(row.getDate("balbizdate"));
            info.setEntrySeq(row.getInteger("balentryseq"));
            info.setCost(row.getBigDecimal("endcost"));
            info.setQty(row.getBigDecimal("endqty"));
            info.setPrice(row.getBigDecimal("endunitcost"));
            return info;
        }
    }

    private BillInfo buildBillInfo(Row row, String key){
        BillInfo info = new BillInfo();
        // Quantities and amounts are multiplied by signnum, but the unit cost is not. A null
        // amount column throws here.
        BigDecimal signNum = row.getBigDecimal("signnum");
        info.setBillId(row.getLong("billid"));
        info.setBillEntryId(row.getLong("eid"));
        info.setAmtPrecision(row.getInteger("amtprecision"));
        info.setAuditDate(row.getDate("auditdate"));
        info.setKey(key);
        if("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)){
            info.setBizBillId(row.getLong("bizbillid"));
        }
        if("cal_costrecord".equals(entityName)){
            info.setBiztypeId(row.getLong("biztype"));
        }
        info.setBaseUnitId(row.getLong("baseunit"));
        info.setBillNo(row.getString("billno"));
        info.setBizDate(row.getDate("bizdate"));
        info.setCost(row.getBigDecimal("billcost").multiply(signNum));
        info.setCurrencyId(row.getLong("currency"));
        info.setEntrySeq(row.getInteger("entryseq"));
        // Any op type other than "1" maps to -1, and "0" is also shown as unaudit in the report.
        info.setOpType("1".equals(opType)?BigDecimal.ONE:new BigDecimal("-1"));
        info.setQty(row.getBigDecimal("billqty").multiply(signNum));
        info.setQtyPrecision(row.getInteger("qtyprecision"));
        info.setPrice(row.getBigDecimal("unitactualcost"));
        info.setQueueType(row.getString("queuetype"));
        info.setSignnum(row.getBigDecimal("signnum"));
        info.setMaterialId(row.getLong("material"));
        info.setDisplayPricePrecision(row.getInteger("displaypricepc"));
        // Fixed at 10 to match the division scale in getFIFOPrice.
        info.setPricePrecision(10);
        String billTypeName = row.getString("billtypename");
        String invbillnum = row.getString("invbillnum");
        if(StringUtils.isNotEmpty(invbillnum)){
            billTypeName = String.format(ResManager.loadKDString("%1$s(对应库存单据号：%2$s)","MoveAddAverageCalculate_13","fi-cal-business",new Object[0]),billTypeName,invbillnum);
        }

        if("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)){
            String createType = CostAdjustBilCreateTypeEnum.getEnumDesc(row.getString("createtype"));
            if(!StringUtils.isEmpty(createType)){
                info.setCostpricesource(createType);
            }
            info.setCreateType(row.getString("createtype"));
        }else if("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName)){
            info.setCostpricesource(row.getString("costpricesource"));
        }

        info.setBillTypeName(billTypeName);
        info.setBillTypeNum(row.getString("billtypenumber"));
        info.setBizEntityObject(row.getString("bizentityobject"));
        info.setCostRecordEntryId(row.getLong("costrecordentryid"));
        info.setCalEntryId(row.getLong("calentryid"));
        info.setDetailId(row.getLong("entryid"));
        info.setCostElementId(row.getLong("costelement"));
        info.setCostSubElementId(row.getLong("costsubelement"));
        info.setPresent(row.getBoolean("ispresent"));
        info.setMaterialName(row.getString("materialname"));
        info.setMaterialNum(row.getString("materialnum"));
        info.setFee(row.getBigDecimal("fee").multiply(signNum));
        info.setProcessCost(row.getBigDecimal("processcost").multiply(signNum));
        info.setManufactureCost(row.getBigDecimal("manufacturecost").multiply(signNum));
        info.setResource(row.getBigDecimal("resource").multiply(signNum));
        info.setMaterialCost(row.getBigDecimal("materialcost").multiply(signNum));
        info.setCostAccountId(row.getLong("costaccount"));
        info.setInvTxZeroCost(row.getBoolean("zerocost"));

        return info;
    }

    /**
     * The last key segment is the cost sub element id, and "-1" marks the parent (non-detail) row.
     */
    private boolean isDetail(String key){
        String[] keys = key.split(",");
        String subElementId = keys[keys.length-1];
        return !"-1".equals(subElementId);
    }

    /**
     * @param key
     * @param billInfo
     * @param onFields
     * @param balList
     * @param isDetail
     */
    private void addBalList(String key, BillInfo billInfo, String[] onFields, List<BalInfo> balList, boolean isDetail) {
        // The new layer is appended and then re-sorted, so queue order comes from sortBalList, not
        // insertion order.
        BalInfo balInfo = createBalInfo(billInfo);
        balList.add(balInfo);
        sortBalList(balList);
        // Only detail keys queue the layer for insert.
        if(isDetail){
            insertBalSet(key, billInfo, onFields, balInfo.getBalId());
        }
    }

    /**
     * 添加报表分录
     * @param key
     * @param billInfo
     * @param balList
     */
    private void addRptEntry(String key, BillInfo billInfo, List<BalInfo> balList){
        String[] keys = key.split(",");
        // rptMap must already hold a header for this key, or the calls below throw on null.
        String rptKey = getRptKey(key);
        DynamicObject rptInfo = rptMap.get(rptKey);
        for(BalInfo balInfo : balList){
            // Every layer in the queue is linked to this report header, not only the layer just
            // added.
            updateRptMap.put(balInfo.getBalId(), rptInfo.getLong("id"));
        }
        long costSubElement = Long.parseLong(keys[keys.length-1]);
        boolean isSubEntry = costSubElement != -1L;
        // A sub element row is omitted when the bill cost is zero and every layer is zero. Parent
        // rows are always written.
        if(!isSubEntry || !(billInfo.getCost().compareTo(BigDecimal.ZERO) == 0 && isBalListZero(balList))) {
            DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
            int displaypricepc = billInfo.getDisplayPricePrecision();
            String billno = billInfo.getBillNo();
            String billtypenumber = billInfo.getBillTypeNum();
            String billtypename = billInfo.getBillTypeName();
            long billId = billInfo.getBillId();
            long billEntryId = billInfo.getBillEntryId();
            long eid = billInfo.getBillEntryId();
            long parentId = 0L;

            if(isSubEntry){
                // One query per sub element row. A missing sub element makes getString throw on a
                // null result.
                billno = QueryServiceHelper.queryOne("cad_subelement","id,name,number",new QFilter("id","=",costSubElement).toArray()).getString("name");
                parentId = eid;
                billtypename = ResManager.loadKDString("子要素","MoveAddAverageCalculate_0","fi-cal-business",new Object[0]);
            }

            Set<String> priceTypes = billInfo.getPriceTypeNames();
            StringBuilder billTypeSb = new StringBuilder();
            if(!priceTypes.isEmpty()){
                billTypeSb.append('（');
                for(String priceType : priceTypes){
                    billTypeSb.append(priceType).append(',');
                }
                // Removes the trailing comma before closing the full-width parenthesis.
                billTypeSb = new StringBuilder(billTypeSb.substring(0, billTypeSb.length() - 1));
                billTypeSb.append('）');
                billtypename = billtypename + billTypeSb;
            }
            if("0".equals(opType)){
                String msg = String.format(ResManager.loadKDString("%1$s（反审核）","FIFOCalculate_13","fi-cal-business",new Object[0]),billtypename);
                billtypename = msg;
            }
            int  seq = rptInfo.getInt("nextSeq");

            // A header starts with nextSeq unset (0), so numbering begins at 1.
            if(seq == 0){
                seq = 1;
            }

            rptEntry.set("seq", seq);
            rptInfo.set("nextSeq", seq+1);

            rptEntry.set("bizbillid", billId);
            rptEntry.set("bizbillentryid", billEntryId);
            rptEntry.set("billnumber", billno);
            rptEntry.set("billtypenum", billtypenumber);
            rptEntry.set("billtype", billtypename);
            rptEntry.set("bizdate", billInfo.getBizDate());
            rptEntry.set("auditdate", billInfo.getAuditDate());

            handlePrecision(billInfo, balList);

            rptEntry.set("instr", getInStr(billInfo, isSubEntry));
            rptEntry.set("outstr", getOutStr(billInfo, isSubEntry));
            rptEntry.set("balancestr", getBalanceStr(balList, displaypricepc, billInfo));

            rptEntry.set("parententryid", parentId);
            String costpricesource = billInfo.getCostpricesource();
            if("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)){
                if(!isSubEntry) {
                    rptEntry.set("describe", costpricesource);
                }
            }else if(!isSubEntry && ("cal_costrecord_subentity".equals(entityName) || "cal_costrecord".equals(entityName))){
                String costPriceSourceStr = CostPriceSourceTypeEnum.getAllNameByCostPriceSources(costpricesource);
                if(StringUtils.isNotEmpty(costPriceSourceStr)){
                    rptEntry.set("describe", costPriceSourceStr);
                }
            }
        }
    }

    /**
     * 添加成本调整单的报表分录及子要素分录
     * @param key
     * @param billInfo
     * @param parentBalInfo
     * @param detailBalMap
     * @param costAdjustbill
     * @param costAdjustEntry
     */
    private void addRptEntry4CostAdjust(String key, BillInfo billInfo, BalInfo parentBalInfo, Map<Long, BalInfo> detailBalMap, DynamicObject costAdjustbill, DynamicObject costAdjustEntry) {
        // Same precondition: the report header for this key must exist in rptMap.
        String rptKey = getRptKey(key);
        DynamicObject rptInfo = rptMap.get(rptKey);
        DynamicObject rptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
        int displaypricepc = billInfo.getDisplayPricePrecision();
        int amtPrecision = billInfo.getAmtPrecision();
        int qtyPrecision = billInfo.getQtyPrecision();

        int  seq = rptInfo.getInt("nextSeq");
        if(seq == 0){
            seq = 1;
        }
        rptEntry.set("seq", seq);
        rptInfo.set("nextSeq", seq+1);

        rptEntry.set("bizbillid", costAdjustbill.get("id"));
        rptEntry.set("bizbillentryid", costAdjustEntry.get("id"));
        rptEntry.set("billnumber", costAdjustbill.getString("billno"));
        rptEntry.set("billtypenum", "cal_costadjustbill");
        rptEntry.set("bizdate", costAdjustbill.getDate("bookdate"));
        rptEntry.set("auditdate", costAdjustbill.getDate("auditdate"));
        String msg = ResManager.loadKDString("成本调整单","MoveAddAverageCalculate_1","fi-cal-business",new Object[0]);

        String invbillnum = costAdjustEntry.getString("invbillnum");
        if(StringUtils.isNotEmpty(invbillnum)){
            msg = String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)","MoveAddAverageCalculate_13","fi-cal-business",new Object[0]),invbillnum);
        }
        rptEntry.set("describe", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc());

        rptEntry.set("billtype", msg);

        /**
         * 成本调整表头做out行，数量和单价为0，金额为调整金额。
         */
        StringBuilder str = new StringBuilder();

        // The scale mode 4 is ROUND_HALF_UP. The header row shows zero quantity and price, with
        // the adjustment as the amount.
        str.append(BigDecimal.ZERO.setScale(qtyPrecision, 4).toPlainString());
        str.append(" * ").append(BigDecimal.ZERO.setScale(displaypricepc, 4).toPlainString()).append(" = ").append(costAdjustEntry.getBigDecimal("adjustamt").setScale(amtPrecision,4).toPlainString());
        rptEntry.set("outstr", str.toString());

        /**
         * 根据调整后的金额重新计算结存；
         */
        parentBalInfo.setCost(parentBalInfo.getCost().add(costAdjustEntry.getBigDecimal("adjustamt").negate()));

        str.setLength(0);
        str.append(toBigDecimalString(parentBalInfo.getQty().setScale(qtyPrecision, 4))).append(" * ").append(toBigDecimalString(getPriceStr(parentBalInfo, displaypricepc).setScale(displaypricepc, 4))).append(" = ").append(toBigDecimalString(parentBalInfo.getCost().setScale(amtPrecision,4)));
        rptEntry.set("balancestr", str.toString());
        rptEntry.set("parententryid", 0L);

        for( DynamicObject detail : costAdjustEntry.getDynamicObjectCollection("subentryentity")){

            // Sub elements with no adjustment get neither a report row nor a balance update.
            if(detail.getBigDecimal("sub_adjustamt").compareTo(BigDecimal.ZERO) == 0){
                continue;
            }

            DynamicObject subRptEntry = rptInfo.getDynamicObjectCollection("entryentity").addNew();
            long costSubElement = detail.getLong("costsubelement");

            /**
             * 记录添加子要素行
             */
            BalInfo detailBalInfo  = detailBalMap.get(detail.getLong("id"));

            detailBalInfo.setCost(detailBalInfo.getCost().add(detail.getBigDecimal("sub_adjustamt").negate()));
            // The price is recomputed from the adjusted cost at the full price precision, before
            // it is recorded for the balance update.
            detailBalInfo.setPrice(getPriceStr(detailBalInfo, billInfo.getPricePrecision()));
            // The recorded array is quantity, cost, price, in that order.
            updateBalMap.put(detailBalInfo.getBalId(), new Object[]{detailBalInfo.getQty(), detailBalInfo.getCost(), detailBalInfo.getPrice()});

            // There is no zero check here because the header row has already set nextSeq to at
            // least 2.
            seq = rptInfo.getInt("nextSeq");
            subRptEntry.set("seq", seq);
            rptInfo.set("nextSeq", seq+1);

            subRptEntry.set("bizbillid", costAdjustbill.get("id"));
            subRptEntry.set("bizbillentryid", detail.get("id"));
            subRptEntry.set("billnumber", QueryServiceHelper.queryOne("cad_subelement","id,name,number",new QFilter("id","=",costSubElement).toArray()).getString("name"));
            subRptEntry.set("billtypenum", "cal_costadjustbill");
            String msg1 = ResManager.loadKDString("子要素","MoveAddAverageCalculate_10","fi-cal-business",new Object[0]);
            subRptEntry.set("billtype", msg1);
            subRptEntry.set("bizdate", costAdjustbill.getDate("bookdate"));
            subRptEntry.set("auditdate", costAdjustbill.getDate("auditdate"));

            str.setLength(0);
            str.append(BigDecimal.ZERO.setScale(qtyPrecision, 4).toPlainString());
            str.append(" * ").append(BigDecimal.ZERO.setScale(displaypricepc, 4).toPlainString()).append(" = ").append(toBigDecimalString(detail.getBigDecimal("sub_adjustamt").setScale(amtPrecision,4)));
            subRptEntry.set("outstr", str.toString());

            str.setLength(0);
            str.append(toBigDecimalString(detailBalInfo.getQty().setScale(qtyPrecision, 4))).append(" * ").append(toBigDecimalString(getPriceStr(detailBalInfo, displaypricepc).setScale(displaypricepc, 4))).append(" = ").append(toBigDecimalString(detailBalInfo.getCost().setScale(amtPrecision,4)));
            subRptEntry.set("balancestr", str.toString());

            // Sub rows point at the adjustment entry id, while the header row above uses 0.
            subRptEntry.set("parententryid", costAdjustEntry.getLong("id"));

        }
    }
}
