/*
 * Builds one unsaved cost record from a calculation bill for one cost account. copySameFields
 * first copies header and entry fields by name; createCostRecord then overwrites number, status,
 * account, org, currency, bill links and periods, and fails when the book date lies in no period.
 * The CostAccountCache map is shared with the caller, and both the constructor and
 * createCostRecord fill it for this account. Each account's org, currency and period lookups are
 * therefore done once across builders.
 */
package kd.fi.cal.business.builder;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.process.inner.CalBillInfo;

/**
 * 由一张核算单（入库核算单/出库核算单）为一个成本账簿构造核算成本记录（未保存）。
 * 核算单与成本记录同名的字段（表头对表头、分录对分录，含扩展字段）照抄；账簿、核算组织、本位币、期间、
 * 核算单据类型、来源核算单等按账簿和核算单填写，单据状态为暂存。
 * 新记录是未核销的整单：核销状态B、核销期间为记账期间，业务单据编号取核算单编号（规则由业务单据编号映射），
 * 供核销拆单（AbstractWriteOffServiceProcess）查找与编号。
 */
public class CostRecordBuilder {

    private static final String COST_RECORD = "cal_costrecord";

    private static final String RECORD_ENTRY = "entry";

    private final DynamicObject calBill;

    private final DynamicObject costAccount;

    private final Set<String> exFieldSet;

    /**
     * @param calBill          核算单
     * @param costAccount      成本账簿查询行（id、number、name、calorg、calpolicy.currency 等）
     * @param exFieldSet       核算单上的扩展字段名，可以为 null
     * @param costAccountCache 按账簿id缓存的数据，构造时补上本账簿
     */
    public CostRecordBuilder(DynamicObject calBill, DynamicObject costAccount, Set<String> exFieldSet,
                             Map<Long, CostAccountCache> costAccountCache) {
        this.calBill = calBill;
        this.costAccount = costAccount;
        // A null extension set becomes empty, so the per-entry loop needs no null check.
        this.exFieldSet = exFieldSet == null ? Collections.<String>emptySet() : exFieldSet;
        // Seeds the shared cache, so later builders for the same account reuse its period lookups.
        costAccountCache.computeIfAbsent(costAccount.getLong("id"), k -> new CostAccountCache(costAccount));
    }

    /**
     * @param generator        成本记录编号
     * @param costAccountCache 按账簿id缓存的数据
     * @return 成本记录，未保存
     */
    public DynamicObject createCostRecord(IBillNoGenerator generator, Map<Long, CostAccountCache> costAccountCache) {
        // computeIfAbsent runs again, so a map other than the constructor's still gets this
        // account.
        CostAccountCache accountCache = costAccountCache.computeIfAbsent(costAccount.getLong("id"),
                k -> new CostAccountCache(costAccount));
        String calBillEntity = calBill.getDataEntityType().getName();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(COST_RECORD);

        // The copy comes first; the sets below override any copied value of the same name.
        copySameFields(calBill, record);
        record.set("billno", generator.getNumber());
        // copySameFields skips billno and billstatus, so neither value comes from the bill.
        record.set("billstatus", "A");
        record.set("costaccount", accountCache.getCostAccountId());
        record.set("calorg", accountCache.getCalOrgId());
        record.set("localcurrency", accountCache.getCurrencyId());
        record.set("calbillid", calBill.getLong("id"));
        // Any entity other than cal_outcalbill counts as inbound.
        record.set("calbilltype", "cal_outcalbill".equals(calBillEntity) ? "OUT" : "IN");

        // A book date copied from the bill wins; otherwise bizdate is used and stored on the
        // record.
        Date bookDate = record.getDate("bookdate");
        if (bookDate == null) {
            bookDate = calBill.getDate("bizdate");
            record.set("bookdate", bookDate);
        }
        // A missing date is handled like a date without a period: the error below is raised with
        // an empty date text.
        DynamicObject period = bookDate == null ? null : accountCache.getPeriod(bookDate);
        if (period == null) {
            String msg = String.format(ResManager.loadKDString("成本账簿【%1$s】没有找到记账日期%2$s所在的会计期间",
                    "CostRecordBuilder_0", "fi-cal-business", new Object[0]),
                    costAccount.getString("number"),
                    bookDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(bookDate));
            throw new KDBizException(msg);
        }
        record.set("period", period.getLong("id"));
        // The write-off period starts equal to the booking period.
        record.set("writeoffstatus", "B");
        record.set("writeoffperiod", period.getLong("id"));
        // The bill's own number goes to billnumber, while billno holds the generated number.
        record.set("billnumber", calBill.getString("billno"));

        DataEntityPropertyCollection headProps = calBill.getDataEntityType().getProperties();
        // The key of the bill's entry collection depends on the bill entity.
        String calEntryKey = new CalBillInfo(calBillEntity).getEntrykey();
        DynamicObjectCollection recordEntries = record.getDynamicObjectCollection(RECORD_ENTRY);
        for (DynamicObject calEntry : calBill.getDynamicObjectCollection(calEntryKey)) {
            // One record entry per bill entry, in the same order, each linked back through
            // calentryid.
            DynamicObject recordEntry = recordEntries.addNew();
            copySameFields(calEntry, recordEntry);
            recordEntry.set("calentryid", calEntry.getLong("id"));
            // 扩展字段在核算单表头、成本记录分录上时，表头值写到每一行分录
            for (String exField : exFieldSet) {
                // E.g. an extension field on the bill header and the record entry, but not on the
                // bill entry, gives every record entry the header value. If the bill entry has the
                // field, the entry value copied above stays.
                if (headProps.containsKey(exField) && hasField(recordEntry, exField) && !hasField(calEntry, exField)) {
                    recordEntry.set(exField, calBill.get(exField));
                }
            }
        }
        return record;
    }

    /**
     * 把 src 的同名字段抄到 dest，不含 id、编号、状态和分录集合；两边都是基础资料时抄id
     */
    private void copySameFields(DynamicObject src, DynamicObject dest) {
        // Source properties are indexed by name, so each destination property is matched with one
        // lookup.
        Map<String, IDataEntityProperty> srcProps = new HashMap<>(64);
        for (IDataEntityProperty prop : src.getDataEntityType().getProperties()) {
            srcProps.put(prop.getName(), prop);
        }
        for (IDataEntityProperty prop : dest.getDataEntityType().getProperties()) {
            String name = prop.getName();
            IDataEntityProperty srcProp = srcProps.get(name);
            // Only fields present on both sides are copied; keys, seq, numbers and status are left
            // for the caller to set.
            if (srcProp == null || "id".equals(name) || "seq".equals(name) || "billno".equals(name)
                    || "billstatus".equals(name)) {
                continue;
            }
            // When both sides are base data, the _id value is copied instead of the referenced
            // object. If only one side is base data, the plain value is copied further down.
            if (prop instanceof BasedataProp && srcProp instanceof BasedataProp) {
                dest.set(name, src.get(name + "_id"));
                continue;
            }
            Object value = src.get(name);
            // Collection values on either side are skipped; createCostRecord fills the entries
            // itself.
            if (value instanceof DynamicObjectCollection || dest.get(name) instanceof DynamicObjectCollection) {
                continue;
            }
            dest.set(name, value);
        }
    }

    private static boolean hasField(DynamicObject obj, String name) {
        // Checks the entity's declared properties, not whether a value is set.
        return obj.getDataEntityType().getProperties().containsKey(name);
    }
}
