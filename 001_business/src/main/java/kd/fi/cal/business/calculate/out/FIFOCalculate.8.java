package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.model.CostPriceResultInfo;

public class FIFOCalculate {
	private static final Log logger = LogFactory.getLog(FIFOCalculate.class);


    private String entityName;

    private Long[] billIds;

    private Long[] billEntryIds = null;

    private String opType;


    /**
     * Group costs by key; putGroupCost merges into this map and overwrites any key already
     * present.
     */
    private Map<String, BigDecimal> billGroupMap = new HashMap<>(16);

    /**
     * Cached cost prices keyed by bill entry id, filled by cacheCostPrice.
     */
    private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>(16);


    private long costAccountId = 0;
    private Long calOrgId = 0L;


    private Map<Long, String> costAcctIdNameMap = new HashMap<>(16);


    /**
     * Fills billCostPriceMap only when the entity is cal_costrecord; any other entity leaves the
     * map untouched. The data set is read once, and its rows must carry "eid" and
     * "bizentityobject".
     */
    private void cacheCostPrice(DataSet dataSet) {
        if ("cal_costrecord".equals(entityName)) {
            // Groups entry ids by business entity object, so the price lookup runs once per object
            // rather than once per row. An entry id repeated within one object is kept only once.
            Map<String, List<Long>> entityObject_entryIdMap = new HashMap<>();
            for (Row row : dataSet) {
                long entryId = row.getLong("eid");
                String bizEntityObject = row.getString("bizentityobject");
                List<Long> list = entityObject_entryIdMap.get(bizEntityObject);
                if (list != null) {
                    if (!list.contains(entryId))
                        list.add(entryId);
                } else {
                    list = new ArrayList<>();
                    list.add(entryId);
                    entityObject_entryIdMap.put(bizEntityObject, list);
                }
            }

            for (Map.Entry<String, List<Long>> entry : entityObject_entryIdMap.entrySet()) {
                CostPrice4Others priceHelper = new CostPrice4Others();
                String bizEntityObject = entry.getKey();
                // Asks for prices whose price object is "C", limited to the current business
                // entity object. The bill ids narrow the lookup further.
                QFilter qFilter = new QFilter("priceobject", "=", "C");
                qFilter.and("entityobject", "=", bizEntityObject);

                CostPriceResultInfo[] resultList = priceHelper.getPrice4MoveAddAverage(entry.getValue(), qFilter, this.billIds);
                // A null result array skips this object; its entries then get no cached price.
                if (resultList != null)

                    for (CostPriceResultInfo result : resultList) {
                        // Only results that are both detail-level and successful are cached. If
                        // two objects return the same entry id, the later one overwrites the
                        // earlier.
                        if (result.isDetail() && result.isSuccess()) {


                            billCostPriceMap.put(result.getEntryId(), result);
                        }
                    }
            }

            logger.info("取价获取："+ billCostPriceMap);
        }
    }


    /**
     * Keys already present are replaced by the incoming values; keys absent from groupCost are
     * kept.
     */
    public void putGroupCost(Map<String, BigDecimal> groupCost) {
        billGroupMap.putAll(groupCost);
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through here.
     */
    public void setBillEntryIds(Long[] billEntryIds) {
        this.billEntryIds = billEntryIds;
    }


    /**
     * Keeps the caller's map as the live instance. cacheCostAcctIdNameMap writes into it, so those
     * additions are visible to the caller.
     */
    public void setCostAcctIdNameMap(Map<Long, String> costAcctIdNameMap) {
        this.costAcctIdNameMap = costAcctIdNameMap;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Long, String> getCostAcctIdNameMap() {
        return costAcctIdNameMap;
    }


    /**
     * One balance row: ending quantity, cost and unit cost, with the bill date, audit date, bill
     * number and entry sequence.
     */
    private static class BalInfo {
        private long balId;
        private long billEntryId;
        private Date bizDate;
        private Date auditDate;
        private String billNo;
        private int entrySeq;
        private BigDecimal qty;
        private BigDecimal cost;
        private BigDecimal price;

        public long getBalId() {
            return balId;
        }

        public void setBalId(long balId) {
            this.balId = balId;
        }

        public long getBillEntryId() {
            return billEntryId;
        }

        public void setBillEntryId(long billEntryId) {
            this.billEntryId = billEntryId;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public void setBizDate(Date bizDate) {
            this.bizDate = bizDate;
        }

        public Date getAuditDate() {
            return auditDate;
        }

        public void setAuditDate(Date auditDate) {
            this.auditDate = auditDate;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public int getEntrySeq() {
            return entrySeq;
        }

        public void setEntrySeq(int entrySeq) {
            this.entrySeq = entrySeq;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public BigDecimal getCost() {
            return cost;
        }

        public void setCost(BigDecimal cost) {
            this.cost = cost;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }
    }

    /**
     * Working state for one bill entry. Quantity, cost and price start at zero; materialCost, fee,
     * processCost, manufactureCost and resource start null until set.
     */
    private static class BillInfo {
        private long billId;
        private long billEntryId;
        private Date bizDate;
        private Date auditDate;
        private String billNo;
        private long calOrgId;
        private int entrySeq;
        private BigDecimal qty = BigDecimal.ZERO;
        private BigDecimal cost = BigDecimal.ZERO;
        private BigDecimal price = BigDecimal.ZERO;
        private String queueType;
        private BigDecimal signnum;
        private BigDecimal opType;
        private int qtyPrecision;
        private int amtPrecision;
        private int pricePrecision;
        private long currencyId;
        private long baseUnitId;
        private long materialId;
        private String materialName;
        private String materialNum;
        private int displayPricePrecision;

        private String billTypeNum;
        private String billTypeName;

        private long costRecordEntryId;
        private long calEntryId;
        private long detailId;
        private long costElementId;
        private long costSubElementId;

        private boolean present;


        private boolean inventoryTx_ZeroCost;


		private BigDecimal materialCost;


		private BigDecimal fee;


		private BigDecimal processCost;


		private BigDecimal manufactureCost;


		private BigDecimal resource;

		/**
		 * Both price-type sets are created here, so the add methods never meet a null set.
		 */
		private Set<String> priceTypeNames = new HashSet<>(16);


		private Set<String> priceTypes = new HashSet<>(16);


		private String bizEntityObject;


		private String key;


		private Long bizBillId;


		private long biztypeId;


		private long costAccountId;

        private boolean ignoreZeroCost;
        private boolean hasRecentCost;

        private String costpricesource;

        private String createType;

        public long getBiztypeId() {
            return biztypeId;
        }

        public void setBiztypeId(long biztypeId){
           this.biztypeId = biztypeId;
        }




        public String getQueueType() {
            return queueType;
        }

        public void setQueueType(String queueType) {
            this.queueType = queueType;
        }

        public BigDecimal getSignnum() {
            return signnum;
        }

        public void setSignnum(BigDecimal signnum) {
            this.signnum = signnum;
        }

        public BigDecimal getOpType() {
            return opType;
        }

        public void setOpType(BigDecimal opType) {
            this.opType = opType;
        }

        public int getQtyPrecision() {
            return qtyPrecision;
        }

        public void setQtyPrecision(int qtyPrecision) {
            this.qtyPrecision = qtyPrecision;
        }

        public int getAmtPrecision() {
            return amtPrecision;
        }

        public void setAmtPrecision(int amtPrecision) {
            this.amtPrecision = amtPrecision;
        }

        public long getBillId() {
            return billId;
        }

        public void setBillId(long billId) {
            this.billId = billId;
        }

        public long getBillEntryId() {
            return billEntryId;
        }

        public void setBillEntryId(long billEntryId) {
            this.billEntryId = billEntryId;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public void setBizDate(Date bizDate) {
            this.bizDate = bizDate;
        }

        public Date getAuditDate() {
            return auditDate;
        }

        public void setAuditDate(Date auditDate) {
            this.auditDate = auditDate;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public int getEntrySeq() {
            return entrySeq;
        }

        public void setEntrySeq(int entrySeq) {
            this.entrySeq = entrySeq;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public BigDecimal getCost() {
            return cost;
        }

        public void setCost(BigDecimal cost) {
            this.cost = cost;
        }

        public long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(long currencyId) {
            this.currencyId = currencyId;
        }

        public long getBaseUnitId() {
            return baseUnitId;
        }

        public void setBaseUnitId(long baseUnitId) {
            this.baseUnitId = baseUnitId;
        }

        public long getMaterialId() {
            return materialId;
        }

        public void setMaterialId(long materialId) {
            this.materialId = materialId;
        }

        public int getDisplayPricePrecision() {
            return displayPricePrecision;
        }

        public void setDisplayPricePrecision(int displayPricePrecision) {
            this.displayPricePrecision = displayPricePrecision;
        }

        public int getPricePrecision() {
            return pricePrecision;
        }

        public void setPricePrecision(int pricePrecision) {
            this.pricePrecision = pricePrecision;
        }

        public String getBillTypeNum() {
            return billTypeNum;
        }

        public void setBillTypeNum(String billTypeNum) {
            this.billTypeNum = billTypeNum;
        }

        public String getBillTypeName() {
            return billTypeName;
        }

        public void setBillTypeName(String billTypeName) {
            this.billTypeName = billTypeName;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public long getCostRecordEntryId() {
            return costRecordEntryId;
        }

        public void setCostRecordEntryId(long costRecordEntryId) {
            this.costRecordEntryId = costRecordEntryId;
        }

        public long getCalEntryId() {
            return calEntryId;
        }

        public void setCalEntryId(long calEntryId) {
            this.calEntryId = calEntryId;
        }

        public long getDetailId() {
            return detailId;
        }

        public void setDetailId(long detailId) {
            this.detailId = detailId;
        }

        public long getCostElementId() {
            return costElementId;
        }

        public void setCostElementId(long costElementId) {
            this.costElementId = costElementId;
        }

        public long getCostSubElementId() {
            return costSubElementId;
        }

        public void setCostSubElementId(long costSubElementId) {
            this.costSubElementId = costSubElementId;
        }

        public boolean isInvTxZeroCost(){
            return this.inventoryTx_ZeroCost;
        }

        public void setInvTxZeroCost(boolean zeroCost){
            this.inventoryTx_ZeroCost = zeroCost;
        }

        public boolean isHasRecentCost() {
            return hasRecentCost;
        }

        public void setHasRecentCost(boolean hasRecentCost) {
            this.hasRecentCost = hasRecentCost;
        }

        public long getCalOrgId() {
            return calOrgId;
        }

        public void setCalOrgId(long calOrgId) {
            this.calOrgId = calOrgId;
        }

        public String getCostpricesource() {
            return costpricesource;
        }

        public void setCostpricesource(String costpricesource) {
            this.costpricesource = costpricesource;
        }

        /**
         * Equality and hash use detailId alone. Two entries with the same detailId count as one in
         * a set or map key, even if all other fields differ.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            return detailId == ((BillInfo) obj).getDetailId();
        }

        @Override
        public int hashCode() {
            return Long.valueOf(detailId).hashCode();
        }

        public boolean isPresent() {
            return present;
        }

        public void setPresent(boolean present) {
            this.present = present;
        }

        public String getMaterialName() {
            return materialName;
        }

        public void setMaterialName(String materialName) {
            this.materialName = materialName;
        }

        public String getMaterialNum() {
            return materialNum;
        }

        public void setMaterialNum(String materialNum) {
            this.materialNum = materialNum;
        }


		public BigDecimal getMaterialCost() {
			return materialCost;
		}


		public void setMaterialCost(BigDecimal materialCost) {
			this.materialCost = materialCost;
		}


		public BigDecimal getFee() {
			return fee;
		}


		public void setFee(BigDecimal fee) {
			this.fee = fee;
		}


		public BigDecimal getProcessCost() {
			return processCost;
		}


		public void setProcessCost(BigDecimal processCost) {
			this.processCost = processCost;
		}


		public BigDecimal getManufactureCost() {
			return manufactureCost;
		}


		public void setManufactureCost(BigDecimal manufactureCost) {
			this.manufactureCost = manufactureCost;
		}


		public BigDecimal getResource() {
			return resource;
		}


		public void setResource(BigDecimal resource) {
			this.resource = resource;
		}


		public String getKey() {
			return key;
		}


		public void setKey(String key) {
			this.key = key;
		}


		public Long getBizBillId() {
			return bizBillId;
		}


		public void setBizBillId(Long bizBillId) {
			this.bizBillId = bizBillId;
		}


		public String getBizEntityObject() {
			return bizEntityObject;
		}


		public void setBizEntityObject(String bizEntityObject) {
			this.bizEntityObject = bizEntityObject;
		}


		public Set<String> getPriceTypes() {
			return priceTypes;
		}


		public void addAllPriceTypes(Set<String> priceTypes) {
			this.priceTypes.addAll(priceTypes);
		}


		public void addPriceType(String priceType) {
			priceTypes.add(priceType);
		}


		public boolean isIgnoreZeroCost() {
			return ignoreZeroCost;
		}


		public void setIgnoreZeroCost(boolean ignoreZeroCost) {
			this.ignoreZeroCost = ignoreZeroCost;
		}


		public Set<String> getPriceTypeNames() {
			return priceTypeNames;
		}


		public void addAllPriceTypeNames(Set<String> priceTypeNames) {
			this.priceTypeNames.addAll(priceTypeNames);
		}


		public void addPriceTypeName(String priceTypeName) {
			priceTypeNames.add(priceTypeName);
		}


		public long getCostAccountId() {
			return costAccountId;
		}


		public void setCostAccountId(long costAccountId) {
			this.costAccountId = costAccountId;
		}


		public String getCreateType() {
			return createType;
		}


		public void setCreateType(String createType) {
			this.createType = createType;
		}
	}


    // Negative values are shown in parentheses
    protected String toBigDecimalString(BigDecimal bigdecimal) {
        String bgStr = bigdecimal.toPlainString();
        if (bigdecimal.signum() < 0) {
            bgStr = "(" + bgStr + ")";
        }
        return bgStr;
    }

    /**
     * A null or empty list counts as zero. Otherwise the list is zero only if every cost compares
     * equal to zero.
     */
    private boolean isBalListZero(List<BalInfo> list) {
        if (list == null || list.isEmpty()) {
            return true;
        }

	    for (BalInfo info : list) {
            // compareTo ignores scale, so a cost of 0.00 counts as zero.
            if (info.getCost().compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the id-to-name pairs for the given cost accounts, overwriting names already cached for
     * the same id. The try block closes the data set even if reading a row throws.
     */
    private void cacheCostAcctIdNameMap(Set<Long> costAcctIds) {
        QFilter costAcctIdFilter = new QFilter("id", "in", costAcctIds);
        try (DataSet costAcctDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,name", costAcctIdFilter.toArray(), null)) {
	        for (Row row : costAcctDs) {
                costAcctIdNameMap.put(row.getLong("id"), row.getString("name"));
            }
        }
    }

    /**
     * Null or empty input gives a new empty list. Otherwise the output keeps the input order and
     * has one element per input row.
     */
    private List<BalInfo> transferBalInfo(List<SelfBalInfo> selfBalInfos) {
        if (selfBalInfos == null || selfBalInfos.isEmpty()) {
            return new ArrayList<>();
        } else {
            List<BalInfo> result = new ArrayList<>(selfBalInfos.size());
            for (SelfBalInfo selfBalInfo : selfBalInfos) {
                // buildBalInfoNew returns null for a row without balid, and that null is added as
                // it is. The result list can therefore hold null elements.
                result.add(buildBalInfoNew(selfBalInfo));
            }
            return result;
        }
    }

    /**
     * Returns null when balid is null. balentryid is unboxed into a long, so it must be non-null
     * whenever balid is set.
     */
    private BalInfo buildBalInfoNew(SelfBalInfo row) {
        if (row.getBalid() == null) {
            return null;
        }
        BalInfo info = new BalInfo();
        info.setBalId(row.getBalid());
        info.setBillEntryId(row.getBalentryid());
        info.setAuditDate(row.getBalauditdate());
        info.setBillNo(row.getBalbillno());

        info.setBizDate(row.getBalbizdate());
        info.setEntrySeq(row.getBalentryseq());
        info.setCost(row.getEndcost());
        info.setQty(row.getEndqty());
        info.setPrice(row.getEndunitcost());
        return info;
    }

    /**
     * Joins the row's values in list order, putting "#" after each one; a null value prints as
     * "null". Example: values 1, 2, 3 give "1#2#3#". Every key built for matching must use the
     * same field order.
     */
    private String getJoinKey(List<String> allKeysSet, Row calBalRow) {
        StringBuilder sb = new StringBuilder();
	    for (String onField : allKeysSet) {
            Object o = calBalRow.get(onField);
            sb.append(o).append("#");
        }
        return sb.toString();
    }

    /**
     * Copies onFields, so the caller's array is left unchanged. costaccount and material are then
     * appended last, in that order. Example: {"org"} gives [org, costaccount, material]. A field
     * that is already present appears twice.
     */
    private List<String> getAllKeys(String[] onFields) {
        List<String> allKeys = new ArrayList<>(Arrays.asList(onFields));
        allKeys.add("costaccount");
        allKeys.add("material");
        return allKeys;
    }

    /**
     * Raw balance row before conversion to BalInfo. Its fields are boxed, so balid and the other
     * ids may be null.
     */
    private static class SelfBalInfo {
        Long balid;
        BigDecimal endqty;
        BigDecimal endcost;
        BigDecimal endunitcost;
        Long calrptid;
        Date balbizdate;
        Date balauditdate;
        String balbillno;
        int balentryseq;
        Long balentryid;
        Long costsubelement;

        public Long getBalid() {
            return balid;
        }

        public void setBalid(Long balid) {
            this.balid = balid;
        }

        public BigDecimal getEndqty() {
            return endqty;
        }

        public void setEndqty(BigDecimal endqty) {
            this.endqty = endqty;
        }

        public BigDecimal getEndcost() {
            return endcost;
        }

        public void setEndcost(BigDecimal endcost) {
            this.endcost = endcost;
        }

        public BigDecimal getEndunitcost() {
            return endunitcost;
        }

        public void setEndunitcost(BigDecimal endunitcost) {
            this.endunitcost = endunitcost;
        }

        public Long getCalrptid() {
            return calrptid;
        }

        public void setCalrptid(Long calrptid) {
            this.calrptid = calrptid;
        }

        public Date getBalbizdate() {
            return balbizdate;
        }

        public void setBalbizdate(Date balbizdate) {
            this.balbizdate = balbizdate;
        }

        public Date getBalauditdate() {
            return balauditdate;
        }

        public void setBalauditdate(Date balauditdate) {
            this.balauditdate = balauditdate;
        }

        public String getBalbillno() {
            return balbillno;
        }

        public void setBalbillno(String balbillno) {
            this.balbillno = balbillno;
        }

        public int getBalentryseq() {
            return balentryseq;
        }

        public void setBalentryseq(int balentryseq) {
            this.balentryseq = balentryseq;
        }

        public Long getBalentryid() {
            return balentryid;
        }

        public void setBalentryid(Long balentryid) {
            this.balentryid = balentryid;
        }

        public Long getCostsubelement() {
            return costsubelement;
        }

        public void setCostsubelement(Long costsubelement) {
            this.costsubelement = costsubelement;
        }
    }
}
