/*
 * Pairs a fee bill entry, fixed at construction, with the cost record entry currently being
 * shared, which the caller replaces for each entry. The parent getters reach the bills that own
 * those entries.
 */
package kd.fi.cal.formplugin.calculate.in;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用单据分录与成本记录分录的匹配：主单为费用单据（应付单）分录，辅单为当前分摊到的核算成本记录分录。
 */
public class FeeShareRelation {

    private final DynamicObject mainBill;
    private DynamicObject asstBill;

    /**
     * @param mainBill 费用单据分录（父对象为费用单据）
     */
    public FeeShareRelation(DynamicObject mainBill) {
        this.mainBill = mainBill;
    }

    public DynamicObject getMainBill() {
        return mainBill;
    }

    public DynamicObject getMainParentObj() {
        return (DynamicObject) mainBill.getParent();
    }

    /**
     * @param asstBill 核算成本记录分录（父对象为成本记录）
     */
    public void setAsstBill(DynamicObject asstBill) {
        this.asstBill = asstBill;
    }

    public DynamicObject getAsstBill() {
        return asstBill;
    }

    public DynamicObject getAsstParentObj() {
        // Returns null until a cost record entry has been set.
        return asstBill == null ? null : (DynamicObject) asstBill.getParent();
    }
}
