/*
 * Runs cost handling on freshly built, unsaved cost records. handle first finds records with at
 * least one standard-cost entry whose cost account has no cost type, and records their business
 * bills in a separate error map. Then, only when synchronous pricing is on and an enabled price
 * scheme exists for the business entity, it saves the records, fetches prices for entries without
 * a unit cost, writes prices and price sources to the database, and reloads the records. Callers
 * set the entity name and entry key before handle and read both error maps afterwards.
 */
package kd.fi.cal.business.process.inner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.costprice.CostPrice4SyncBillHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.model.SynBillErrInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 新生成的核算成本记录的成本处理。
 * <ul>
 * <li>有标准成本计价分录、但成本账簿没有设置成本类型的业务单据记为错误（成本记录照常保存）；</li>
 * <li>同步取价时，对没有单位成本、且成本价格来源不由异常成本处理保留的分录，按业务单据匹配的取价方案取价：
 * 先保存成本记录，取价结果写回后重新加载，返回重新加载的成本记录。取价出错的业务单据记为错误。</li>
 * </ul>
 */
public class CostRecordCostHandle {

    private static final Log logger = LogFactory.getLog(CostRecordCostHandle.class);

    private static final String ERR_TYPE = "3";

    /**
     * Not final, because syncPrice replaces the array with freshly loaded records; handle returns
     * whichever array is current.
     */
    private DynamicObject[] costRecords;

    private final String type;

    private String bizBillEntityName;

    private String bizBillEntryKey;

    /**
     * Defaults to false. A null passed to the setter also disables pricing, since handle compares
     * the value with Boolean.TRUE.
     */
    private Boolean syncPrice = Boolean.FALSE;

    private final Map<Long, SynBillErrInfo> errMap = new HashMap<>(16);

    private final Map<Long, SynBillErrInfo> noCostTypeErrMap = new HashMap<>(16);

    /**
     * @param costRecords 未保存的核算成本记录
     * @param type        业务链参数 type（余额来源），用于判断分录原有的成本价格来源是否保留
     */
    public CostRecordCostHandle(DynamicObject[] costRecords, String type) {
        this.costRecords = costRecords;
        this.type = type;
    }

    public void setBizBillEntityName(String bizBillEntityName) {
        this.bizBillEntityName = bizBillEntityName;
    }

    public void setBizBillEntryKey(String bizBillEntryKey) {
        this.bizBillEntryKey = bizBillEntryKey;
    }

    public void setSyncPrice(Boolean syncPrice) {
        this.syncPrice = syncPrice;
    }

    /**
     * @return 处理后的成本记录（同步取价时为重新加载的成本记录）
     */
    public DynamicObject[] handle() {
        // Null or empty input is returned unchanged, and neither error map is filled.
        if (costRecords == null || costRecords.length == 0) {
            return costRecords;
        }
        checkCostType();
        if (Boolean.TRUE.equals(syncPrice)) {
            syncPrice();
        }
        return costRecords;
    }

    /**
     * 标准成本计价的分录要求成本账簿有成本类型
     */
    private void checkCostType() {
        String standardCost = AccountTypeEnum.STANDARDCOST.getValue();
        Map<Long, Set<Long>> accountBizBillIds = new HashMap<>(16);
        for (DynamicObject costRecord : costRecords) {
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                if (standardCost.equals(entry.getString("accounttype"))) {
                    accountBizBillIds.computeIfAbsent(costRecord.getLong("costaccount_id"), k -> new HashSet<>(16))
                            .add(costRecord.getLong("bizbillid"));
                    // One standard-cost entry is enough to link the record's business bill to its
                    // cost account, so the inner loop stops at the first match.
                    break;
                }
            }
        }
        if (accountBizBillIds.isEmpty()) {
            return;
        }
        String format = ResManager.loadKDString("成本账簿【%1$s】没有设置成本类型，不能按标准成本核算", "CostRecordCostHandle_0",
                "fi-cal-business", new Object[0]);
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id,number,name,costtype",
                new QFilter("id", "in", accountBizBillIds.keySet()).toArray())) {
            // A costtype of 0 is treated as no cost type set; accounts that have a type are
            // skipped.
            if (account.getLong("costtype") != 0L) {
                continue;
            }
            // Example: an account numbered 01 and named Main puts "01（Main）" into the message.
            // Every bill linked to that account gets the same message.
            String msg = String.format(format, account.getString("number") + "（" + account.getString("name") + "）");
            for (Long bizBillId : accountBizBillIds.get(account.getLong("id"))) {
                noCostTypeErrMap.put(bizBillId, new SynBillErrInfo(ERR_TYPE, msg));
            }
        }
    }

    /**
     * 按取价方案给没有单位成本的分录取价
     */
    private void syncPrice() {
        QFilter schemeFilter = new QFilter("entityobject", "=", bizBillEntityName);
        schemeFilter.and("priceobject", "=", "C");
        schemeFilter.and("enable", "=", "1");
        // Without an enabled scheme for this entity with price object C, pricing is skipped
        // entirely, and the records are neither saved nor reloaded here.
        if (!QueryServiceHelper.exists("cal_pricescheme", schemeFilter.toArray())) {
            return;
        }

        // 要取价的分录：没有单位成本，且原有成本价格来源不需保留
        Map<DynamicObject, List<DynamicObject>> needPriceEntries = new HashMap<>(16);
        for (DynamicObject costRecord : costRecords) {
            for (DynamicObject entry : costRecord.getDynamicObjectCollection("entry")) {
                BigDecimal unitCost = entry.getBigDecimal("unitactualcost");
                // Example: a unit cost of null or 0.00 (signum 0) makes the entry a candidate,
                // while 12.50 excludes it. Entries whose existing price source the enum says to
                // keep for this type are also excluded.
                if ((unitCost != null && unitCost.signum() != 0)
                        || CostPriceSourceTypeEnum.isUpdateFromExpCalcute(type, entry.getString("costpricesource"))) {
                    continue;
                }
                needPriceEntries.computeIfAbsent(costRecord, k -> new ArrayList<>(16)).add(entry);
            }
        }
        if (needPriceEntries.isEmpty()) {
            return;
        }

        // 取价按库中的成本记录进行，先保存（保存后分录才有id）
        SaveServiceHelper.save(costRecords);
        Set<Long> bizBillIds = new HashSet<>(16);
        Set<Long> calOrgIds = new HashSet<>(16);
        Map<Long, BigDecimal> entryBaseQtyMap = new HashMap<>(16);
        Map<Long, Integer> entryAmtPrecision = new HashMap<>(16);
        Map<Long, String> entryPriceSource = new HashMap<>(16);
        Date maxBookDate = null;
        for (Map.Entry<DynamicObject, List<DynamicObject>> item : needPriceEntries.entrySet()) {
            DynamicObject costRecord = item.getKey();
            DynamicObject currency = costRecord.getDynamicObject("localcurrency");
            // Amount precision comes from the record's local currency and falls back to 2 decimals
            // when no currency is set. Every candidate entry of that record shares this precision.
            int amtPrecision = currency == null ? 2 : currency.getInt("amtprecision");
            for (DynamicObject entry : item.getValue()) {
                long entryId = entry.getLong("id");
                entryBaseQtyMap.put(entryId, entry.getBigDecimal("baseqty"));
                entryAmtPrecision.put(entryId, amtPrecision);
                entryPriceSource.put(entryId, entry.getString("costpricesource"));
            }
            bizBillIds.add(costRecord.getLong("bizbillid"));
            calOrgIds.add(costRecord.getLong("calorg_id"));
            Date bookDate = costRecord.getDate("bookdate");
            // The latest book date among the records needing prices is passed to the price helper.
            // Records without a book date do not affect it.
            if (bookDate != null && (maxBookDate == null || bookDate.after(maxBookDate))) {
                maxBookDate = bookDate;
            }
        }
        try {
            CostPrice4SyncBillHelper priceHelper = new CostPrice4SyncBillHelper(bizBillEntityName, bizBillEntryKey,
                    bizBillIds, calOrgIds, maxBookDate);
            List<CostPriceResultInfo> results = priceHelper.getCostPrice();
            List<CostPriceResultInfo> needResults = new ArrayList<>(16);
            List<Object[]> priceSourceParams = new ArrayList<>(16);
            if (results != null) {
                for (CostPriceResultInfo result : results) {
                    Long entryId = result.getEntryId();
                    // A result is kept only when it succeeded and belongs to one of the candidate
                    // entries collected above. Results with a null entry id, or for entries that
                    // did not need a price, are dropped.
                    if (entryId == null || !entryBaseQtyMap.containsKey(entryId) || !result.isSuccess()) {
                        continue;
                    }
                    needResults.add(result);
                    String source = CostPriceSourceTypeEnum.getCostPriceSourceValue(entryPriceSource.get(entryId),
                            CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                    // Builds one parameter row per priced entry: the combined price source, the
                    // designated flag and the entry id.
                    priceSourceParams.add(new Object[]{source, CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getDesignated(), entryId});
                }
            }
            // Nothing is written when no result applies, so unmatched or failed entries keep their
            // saved values.
            if (!needResults.isEmpty()) {
                priceHelper.updateCostRecordCost(bizBillIds, entryBaseQtyMap, entryAmtPrecision, needResults);
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), priceSourceParams);
            }
        } catch (Exception e) {
            logger.error("CostRecordCostHandle-取价失败", e);
            String msg = String.format(ResManager.loadKDString("核算成本记录取价失败：%1$s", "CostRecordCostHandle_1",
                    "fi-cal-business", new Object[0]), e.getMessage());
            for (Long bizBillId : bizBillIds) {
                errMap.put(bizBillId, new SynBillErrInfo(ERR_TYPE, msg));
            }
        }

        // The reload runs after success or failure, so the caller sees the prices and price
        // sources written straight to the database. costRecords[0] exists because handle returned
        // early on an empty array.
        Object[] ids = new Object[costRecords.length];
        for (int i = 0; i < costRecords.length; i++) {
            ids[i] = costRecords[i].getPkValue();
        }
        costRecords = BusinessDataServiceHelper.load(ids, costRecords[0].getDataEntityType());
    }

    /**
     * @return 成本处理出错的业务单据id -> 错误信息
     */
    public Map<Long, SynBillErrInfo> getErrMap() {
        return errMap;
    }

    /**
     * @return 成本账簿缺少成本类型的业务单据id -> 错误信息
     */
    public Map<Long, SynBillErrInfo> getNoCostTypeErrMap() {
        return noCostTypeErrMap;
    }
}
