/*
 * Runs the entry form of a cost adjustment bill. It fills in defaults on new, copied and imported
 * bills, limits what each base-data picker offers, and keeps each entry row's cost element
 * sub-entries in step with that row's adjust amount. Whether adjustamt, lot, assist, location and
 * difftype can be edited is worked out again from the cost account's calpolicy.calbycostelement
 * flag, the difftype, the billstatus and the first row's invbillnum, both when data binds and
 * after unaudit or unsubmit. The difftype passes to the next new bill through the page cache:
 * beforeDoOperation stores it on "new" and afterCreateNewData reads it back. Toolbar clicks open
 * lists of linked records such as charge-off bills, fee share records, AP verify records and cost
 * estimate records.
 */
package kd.fi.cal.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BatchFillEntryHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.helper.WriteOffServerHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * Registers itself as the F7 listener for the base-data fields in registerListener, and as the
 * bind listener of the entry grid in initialize, so picker filtering and per-bind enablement both
 * come back into this class.
 */
public class CostAdjustBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {
    /**
     * Field keys used with getModel and getView. ENTRY is the main entry grid, and each of its
     * rows owns its own subentryentity collection of cost element rows.
     */
    private String COSTACCOUNT = "costaccount";
    private String BILLTYPE = "billtype";
    private String WAREHOUSE = "warehouse";
    private String LOCATION = "location";
    private String MATERIAL = "material";
    private String BIZTYPE = "biztype";
    private String BIZDATE = "bizdate";
    private String BOOKDATE = "bookdate";
    private String LOT = "lot";
    private String ENTRY = "entryentity";
    private String BASEUNIT = "baseunit";
    private String STORAGEORGUNIT = "storageorgunit";

    /**
     * Sets the header and entry defaults of a new bill. The steps run in order: the owner, then
     * biztype, billtype and cstype from the org's app parameters, then difftype, createtype, cost
     * account and currency, then the dates, and last the department. A missing calorg or missing
     * parameters stop it part way.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //新增时设置差异类型必录
        ((ComboEdit) this.getView().getControl("difftype")).setMustInput(true);
        // Makes difftype required on every new bill, whichever branch below is taken later.
        this.getView().updateView(ENTRY);
        // With no calorg nothing below runs, so owner, biztype, cost account, dates and department
        // all stay empty.
        DynamicObject calOrg = (DynamicObject) this.getModel().getValue("calorg");
        if (calOrg == null) {
            return;
        }
        long orgId = calOrg.getLong("id");
        // Only entry row 0 gets the owner here. Rows added later receive it from afterAddRow.
        this.getModel().setValue("owner", orgId, 0);
        //默认单据类型、业务类型
        String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "handcostadjustbiztype");
        DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "handcostadjustbilltype");
        // Both app parameters must be set for the org. If either one is missing, a message is
        // shown and the method returns. This leaves difftype, createtype, cost account, currency,
        // dates and department as the form supplied them.
        if (biztype == null || billtype == null) {
            this.getView().showMessage(ResManager.loadKDString("当前用户所属组织未维护成本调整单参数，请进入系统云--配置工具--系统参数--存货核算下,选择当前用户组织后,对手工新增成本调整单进行相应配置", "CostAdjustBillPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        } else {
            // Counterpart type follows biztype: "A" selects the supplier entity and any other
            // value selects the customer entity. initImportData and setBillType use the same
            // mapping.
            this.getModel().setValue("biztype", biztype);
            this.getModel().setValue("billtype", billtype.get("id"));
            //往来单位类型取决于业务类型
            if ("A".equals(biztype)) {
                this.getModel().setValue("cstype", "bd_supplier");
            } else {
                this.getModel().setValue("cstype", "bd_customer");
            }
            this.getModel().setValue("srcsys", "A");
        }

        // The accounting org comes from OrgHelper, using the current user and the header org for
        // the cal_costadjustbill entity. Both the cost account and the default department below
        // are based on it, not on the header org directly.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, orgId, "cal_costadjustbill");
        // The difftype is taken first from this view's page cache and then from the parent view's
        // cache. beforeDoOperation writes it there when "new" runs, so a new bill opened from an
        // actual cost bill stays actual cost.
        String difftype = (String)this.getView().getPageCache().get("difftype");
        if (StringUtils.isEmpty(difftype)) {
            IFormView view = this.getView().getParentView();
            if (view != null) {
                difftype = view.getPageCache().get("difftype");
            }
        }

        // Any value other than the actual cost type, null included, leaves difftype empty so the
        // user must choose one. Both branches mark the bill as hand created.
        if (!this.isActDiffType(difftype)) {
            this.getModel().setValue("difftype", null);
            this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());
        } else {
            this.getModel().setValue("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
            this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());
        }

        // Also sets the header currency from the account's calpolicy, or clears only the account
        // when the org has none.
        this.setCostAccountByCalOrg(calOrgId);
        //设置业务日期为成本账簿的最新会计期间开始日期与系统日期 取后者
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject currentPeriod = null;
        if (costaccount != null) {
            currentPeriod = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
        }

        // The date is the later of today and the start of the cost account's current period, cut
        // to the start of the day. If the period begins five days from now, both dates take that
        // begin date. If it began last week, today is used. With no account or no period,
        // firstDate equals today.
        Date sysDate = new Date();
        Date firstDate = currentPeriod != null ? currentPeriod.getDate("begindate") : sysDate;
        sysDate = sysDate.before(firstDate) ? firstDate : sysDate;
        sysDate = DateUtils.getDayStartTime(sysDate);
        this.getModel().setValue(this.BIZDATE, sysDate);
        this.getModel().setValue(this.BOOKDATE, sysDate);
        // invbizdate is written straight onto the row objects rather than through setValue, so no
        // propertyChanged event fires for these rows.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRY);

        for (DynamicObject entry : entrys) {
            entry.set("invbizdate", sysDate);
        }
        // Runs last and uses the same accounting org as the cost account lookup.
        initDept(calOrgId);
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    /**
     * Attaches this plugin to the entry grid so entryGridBindData runs each time the grid binds.
     * The null check covers forms whose layout has no entryentity control.
     */
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

    }

    /**
     * Reapplies the adjustamt lock to all rows (row -1) on every grid bind, only while billstatus
     * is "A". Bills in other statuses keep whatever the form itself sets. getCalByCostElement
     * queries the cost account on each call, so each bind costs one query when an account is set.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        boolean calByCostelement = this.getCalByCostElement();
        String billstatus = (String) this.getModel().getValue("billstatus");
        boolean handAddCostDiffBill = judgeHandAddCostDiffBill();
        if (!"A".equals(billstatus)) {
            return;
        } else {
            // adjustamt is locked only when the bill is hand added and the account calculates by
            // cost element. In that case the row amount is the sum of its sub-entry amounts. Hand
            // added with account not by cost element gives true; not hand added gives true
            // whatever the account.
            boolean enable = !handAddCostDiffBill || !calByCostelement;
            this.getView().setEnable(Boolean.valueOf(enable), -1, new String[]{"adjustamt"});
        }
    }

    /**
     * Picks the bill's administrative department. It fetches the administrative orgs reachable
     * from the accounting org and uses the first of the user's departments found in that list. If
     * the org has no such departments, the user's first department is used without a check.
     */
    private void initDept(Long calOrgId) {
        long userId = UserServiceHelper.getCurrentUserId();
        List<Long> deptids = OrgUnitServiceHelper.getAllToOrg(OrgViewTypeEnum.IS_ORGUNIT.getViewType(), OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType(), calOrgId, true);
        // A null or empty list means the accounting org maps to no administrative unit, so any
        // department of the user is accepted.
        if (deptids == null || deptids.size() <= 0) {
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
            if (userdeptIds != null && userdeptIds.size() > 0) {
                this.getModel().setValue("adminorg", userdeptIds.get(0));
            }

        } else {
            List<Long> userdeptIds = UserServiceHelper.getUserDepartment(userId, false);
            if (userdeptIds != null && userdeptIds.size() > 0) {
                // Walks the user's departments in order and stops at the first one that also
                // belongs to the accounting org. When none match, the method returns and adminorg
                // keeps its current value.
                Iterator<Long> iterator = userdeptIds.iterator();
                Long deptId;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }
                    deptId = iterator.next();
                } while (!deptids.contains(deptId));
                this.getModel().setValue("adminorg", deptId);
            }
        }
    }

    /**
     * Each imported row has these header values forced, overriding whatever the file supplies.
     * Status is "A", createtype is HAND_IMPORT, and difftype is always actual cost. period is
     * cleared and bizdate is copied from bookdate, the same as an interactive bookdate change in
     * propertyChanged.
     */
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            sourceData.put("billstatus", "A");
            sourceData.put("createtype", CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue());
            sourceData.put("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
            sourceData.put("billcretype", "import");
            String biztype = (String) sourceData.get("biztype");
            if ("A".equals(biztype)) {
                sourceData.put("cstype", "bd_supplier");
            } else {
                sourceData.put("cstype", "bd_customer");
            }
            sourceData.put("period", null);
            sourceData.put("bizdate", sourceData.get("bookdate"));
        }
    }
    //设置成本账簿和币别
    private void setCostAccountByCalOrg(Long calOrg) {
        // The currency is not on the cost account itself. It is read from the account's calpolicy
        // record, which is queried by the id stored in costAccount.calpolicy.
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(calOrg);
        if (costAccount != null) {
            DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", (new QFilter("id", "=", costAccount.getLong("calpolicy"))).toArray());
            this.getModel().setValue("costaccount", costAccount.getLong("id"));
            this.getModel().setValue("currency", ((DynamicObject) coll.get(0)).get("currency"));
        } else {
            // Only the account is cleared here. The currency keeps any earlier value.
            this.getModel().setValue("costaccount", (Object) null);
        }
    }
    //新增行时设置所有者和库存组织
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The storage org is read once, from the entry's current row, before the loop. Every row
        // in this add event gets that same org and the header calorg as its owner. If the current
        // row has no storage org, the new rows get only the owner.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        DynamicObject storageOrg = (DynamicObject) this.getModel().getValue(STORAGEORGUNIT, rowIndex);
        RowDataEntity[] entity = e.getRowDataEntities();
        RowDataEntity[] rows = entity;
        int length = entity.length;

        for (int i = 0; i < length; ++i) {
            RowDataEntity obj = rows[i];
            int currentRowIndex = obj.getRowIndex();
            this.getModel().setValue("owner", ((DynamicObject) this.getModel().getValue("calorg")).get("id"), currentRowIndex);
            if (storageOrg != null) {
                this.getModel().setValue(STORAGEORGUNIT, storageOrg.getPkValue(), currentRowIndex);
            }
        }
    }
    //绑定数据后设置行字段、成本项目子分录及差异类型的状态
    @Override
    public void afterBindData(EventObject e) {
        // Sets up the loaded bill in a fixed order: row field enablement, sub-entry visibility,
        // the adjustamt lock, removal of zero sub rows, difftype state, and the whole-bill lock.
        // setDataChanged(false) at the end keeps these display adjustments, such as removing sub
        // rows, from leaving the bill flagged as modified.
        this.setRowEnable();
        boolean calByCostelement = this.getCalByCostElement();
        String diffType = (String) this.getModel().getValue("difftype");
        String billstatus = (String) this.getModel().getValue("billstatus");
        ((ComboEdit) this.getView().getControl("difftype")).setMustInput(true);
        // Sub-entry visibility is recalculated only when this parameter is "0". Any other value,
        // or null, leaves the grid as the form layout defines it.
        String showSubElement = CalDbParamServiceHelper.getString(CalDbParamConstant.BILL_SHOW_SUBELEMENTENTRY, null);
        //按参数控制成本项目子分录的可见性
        if ("0".equals(showSubElement)) {
            this.setSubEntryVisible(calByCostelement, diffType);
        }
        String billStatus = (String) this.getModel().getValue("billstatus");
        boolean handAddCostDiffBill = this.judgeHandAddCostDiffBill();
        this.setRowAdjustAmtEnable(calByCostelement, handAddCostDiffBill, billstatus);
        //已审核单据中金额为0的成本项目子分录不进行展示
        if (!handAddCostDiffBill && calByCostelement && "C".equals(billStatus) && "0".equals(showSubElement)) {
            // Removing rows through the iterator keeps the sub collection valid while it is
            // walked. For example, a row with sub amounts 50, 0 and 0 keeps only its first sub
            // row.
            DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
            Iterator entryIt = coll.iterator();

            while (entryIt.hasNext()) {
                DynamicObject entry = (DynamicObject) entryIt.next();
                DynamicObjectCollection subColl = entry.getDynamicObjectCollection("subentryentity");
                Iterator<DynamicObject> it = subColl.iterator();

                while (it.hasNext()) {
                    DynamicObject subEntry = it.next();
                    BigDecimal sub_adjustamt = subEntry.getBigDecimal("sub_adjustamt");
                    if (sub_adjustamt.compareTo(BigDecimal.ZERO) == 0) {
                        it.remove();
                    }
                }
            }
        }

        // Refreshes the sub grid after any removal so the view matches the pruned model.
        this.getView().updateView("subentryentity");
        // Runs after the adjustamt lock, so a bill that qualifies as a standard change can still
        // have its header fields rewritten by createStandChangeBill here.
        this.setDiffTypeEnable(diffType, billstatus);
        this.lockBill4EntryStatus(diffType, billStatus);
        // Must stay last, because every setValue above would otherwise mark the freshly loaded
        // bill as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * Locks the whole content panel of an actual cost bill in status "A" as soon as one entry row
     * has entrystatus "D" or "E". The loop stops at the first such row. Other difftypes and
     * statuses are never locked here.
     */
    private void lockBill4EntryStatus(String diffType, String billStatus) {
        boolean lockBill = false;
        DynamicObjectCollection coll;
        if (this.isActDiffType(diffType) && "A".equals(billStatus)) {
            coll = this.getModel().getEntryEntity("entryentity");
            Iterator entryIt = coll.iterator();

            while (entryIt.hasNext()) {
                DynamicObject entry = (DynamicObject) entryIt.next();
                String entryStatus = entry.getString("entrystatus");
                if ("D".equals(entryStatus) || "E".equals(entryStatus)) {
                    lockBill = true;
                    break;
                }
            }
        }

        if (lockBill) {
            this.getView().setEnable(false, new String[]{"contentpanel"});
        }

    }

    /**
     * createtype is always read-only. There are three cases. A status "A" bill with biztype "A",
     * createtype STAND_CHANGE and difftype STAND_CHANGE_DIFF is reset through
     * createStandChangeBill. Any other non-actual bill in status "A" gets an editable difftype.
     * Everything else has difftype locked.
     */
    private void setDiffTypeEnable(String diffType, String billstatus) {
        boolean actDiffType = this.isActDiffType(diffType);
        this.getView().setEnable(false, new String[]{"createtype"});
        String createType = (String) this.getModel().getValue("createtype");
        String biztype = (String) this.getModel().getValue("biztype");
        if ("A".equals(billstatus) && "A".equals(biztype) && CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue().equals(createType) && CostAdjustBillDiffTypeEnum.STAND_CHANGE_DIFF.getValue().equals(diffType)) {
            this.createStandChangeBill();
        } else if (!actDiffType && "A".equals(billstatus)) {
            // The combo is rebuilt from the property's own items minus the actual cost value. A
            // non-actual bill can switch between the other difftypes but can never be turned into
            // actual cost.
            this.getView().setEnable(true, new String[]{"difftype"});
            List<ComboItem> items = new ArrayList(16);
            ComboEdit diffTypeComboEdit = (ComboEdit) this.getView().getControl("difftype");
            List<ValueMapItem> diffTypes = ((ComboProp) diffTypeComboEdit.getProperty()).getComboItems();
            Iterator diffTypeIt = diffTypes.iterator();

            while (diffTypeIt.hasNext()) {
                ValueMapItem diffItem = (ValueMapItem) diffTypeIt.next();
                if (!this.isActDiffType(diffItem.getValue())) {
                    items.add(new ComboItem(diffItem.getName(), diffItem.getValue()));
                }
            }

            diffTypeComboEdit.setComboItems(items);
            this.getView().updateView("difftype");
        } else {
            // Actual cost bills, and bills past status "A", keep their difftype fixed.
            this.getView().setEnable(false, new String[]{"difftype"});
            this.getView().updateView("difftype");
        }

    }
    //手工新增且按成本项目核算时调整金额不可编辑，其他情况都可编辑
    private void setRowAdjustAmtEnable(boolean calByCostelement, boolean handAddCostDiffBill, String billstatus) {
        // Bills outside status "A" are left as they are. Unlike entryGridBindData, this enables or
        // disables each row one by one and refreshes that cell.
        if (!"A".equals(billstatus)) {
            return;
        }
        boolean enable = !handAddCostDiffBill || !calByCostelement;
        DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");

        for(int i = 0; i < coll.size(); ++i) {
            this.getView().setEnable(enable, i, new String[]{"adjustamt"});
            this.getView().updateView("adjustamt", i);
        }
    }
    //判断成本账簿中是否启用成本项目核算
    private boolean getCalByCostElement() {
        // Returns false when no cost account is set. Otherwise it returns the account's
        // calpolicy.calbycostelement flag, fetched with one query per call.
        boolean calByCostelement = false;
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement", (new QFilter("id", "=", costAccount.getPkValue())).toArray());
            calByCostelement = costAccountDy.getBoolean("calpolicy.calbycostelement");
        }

        return calByCostelement;
    }
    //非实际成本差异且首行无核算单编号时，视为手动添加的成本调整单
    private boolean judgeHandAddCostDiffBill() {
        // A bill counts as hand added only when it is not actual cost, has at least one row, and
        // row 0 has an empty invbillnum. Later rows are not checked. An empty entry or an actual
        // cost bill gives false.
        boolean handAddCostDiffBill = false;
        String difftype = (String) this.getModel().getValue("difftype");
        if (!this.isActDiffType(difftype)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            if (entry != null && entry.size() > 0) {
                String invBillnoRow0 = ((DynamicObject) entry.get(0)).getString("invbillnum");
                if (StringUtils.isEmpty(invBillnoRow0)) {
                    handAddCostDiffBill = true;
                }
            }
        }

        return handAddCostDiffBill;
    }
    //按物料库存信息和仓库设置批号、辅助属性、仓位的可编辑状态
    private void setRowEnable() {
        // Sets lot, assist and location editability for every row with few queries. One query
        // covers all warehouses, and one base-data query runs per storage org for that org's
        // materials. The rows are then walked once to apply the flags.
        DynamicObject costAdjustBill = this.getModel().getDataEntity();
        DynamicObjectCollection entryColl = costAdjustBill.getDynamicObjectCollection(this.ENTRY);
        Map<Long, Set<Long>> storMaterialsMap = new HashMap(16);
        Set<Long> warehouseIdSet = new HashSet(16);
        Iterator entryIt = entryColl.iterator();

        while (entryIt.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) entryIt.next();
            Long storageOrgId = dynamicObject.getLong("storageorgunit.id");
            Long materialId = dynamicObject.getLong("material.id");
            Long warehouseId = dynamicObject.getLong("warehouse.id");
            // Groups material ids by storage org so each org needs only one inventory info query.
            // For example, three rows on org 100 with materials 1, 2 and 1 give 100 -> {1, 2}.
            Set<Long> materialIds = (Set) storMaterialsMap.get(storageOrgId);
            if (materialIds == null) {
                materialIds = new HashSet(16);
                storMaterialsMap.put(storageOrgId, materialIds);
            }

            ((Set) materialIds).add(materialId);
            warehouseIdSet.add(warehouseId);
        }

        // Only warehouses that are enabled and in status "C" are returned. Rows whose warehouse is
        // filtered out, or is empty, keep their current location state.
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        warehouseFilter.and("enable", "=", "1");
        warehouseFilter.and("status", "=", "C");
        Map<Long, Boolean> warehouseEnableLocationMap = new HashMap(16);
        DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-warehous", "bd_warehouse", "id,isopenlocation", warehouseFilter.toArray(), (String) null);

        // Closes the DataSet whether reading succeeds or fails. If closing fails after a read
        // error, that close failure is attached as suppressed to the first error.
        Throwable e = null;
        try {
            for (Row row : warehouseDataSet) {
                Long warehouseId = row.getLong("id");
                Boolean isopenlocation = row.getBoolean("isopenlocation");
                warehouseEnableLocationMap.put(warehouseId, isopenlocation);
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (warehouseDataSet != null) {
                if (e != null) {
                    try {
                        warehouseDataSet.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    warehouseDataSet.close();
                }
            }

        }

        // Lot flags keyed by "storageOrgId_materialId", for example "100_200". A record created by
        // the storage org itself goes into the private map and is preferred over one from another
        // org, which goes into the public map.
        Map<String, Boolean> privateEnableLotMap = new HashMap(16);
        Map<String, Boolean> publiceEnableLotMap = new HashMap(16);
        Map<Long, Boolean> enableAssistMap = new HashMap(16);
        Iterator storMaterialsIt = storMaterialsMap.entrySet().iterator();

        while (storMaterialsIt.hasNext()) {
            Map.Entry<Long, Set<Long>> entry = (Map.Entry) storMaterialsIt.next();
            Long stoId = (Long) entry.getKey();
            Set<Long> matIds = (Set) entry.getValue();
            QFilter qFilter = new QFilter("masterid", "in", matIds);
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stoId, qFilter, "id,masterid,createorg,enablelot,masterid.isuseauxpty");
            Iterator stockInfoIt = stockMaterialInfos.iterator();

            while (stockInfoIt.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject) stockInfoIt.next();
                Object material = dynamicObject.get("masterid");
                // masterid and createorg can come back either as an object or as a plain id. Both
                // are reduced to the id so the key and the org comparison use numbers.
                if (material instanceof DynamicObject) {
                    material = ((DynamicObject) material).get("id");
                }

                boolean enableAssist = dynamicObject.getBoolean("masterid.isuseauxpty");
                Object createOrg = dynamicObject.get("createorg");
                if (createOrg instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrg).get("id");
                }

                String key = stoId + "_" + material;
                boolean enableLot = dynamicObject.getBoolean("enablelot");
                if (stoId.equals(createOrg)) {
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    publiceEnableLotMap.put(key, enableLot);
                }

                // Assist usage comes from the master material, not from the org record, so this
                // map is keyed by material id alone.
                enableAssistMap.put((Long) material, enableAssist);
            }
        }

        int size = entryColl.size();

        for (int i = 0; i < size; ++i) {
            DynamicObject entryRow = (DynamicObject) entryColl.get(i);
            Long storageOrgId = entryRow.getLong("storageorgunit.id");
            Long materialId = entryRow.getLong("material.id");
            Long warehouseId = entryRow.getLong("warehouse.id");
            // Lot and assist states change only for rows that have both a storage org and a
            // material, and only when a flag was found. Rows without a matching inventory record
            // keep their current state.
            if (storageOrgId != null && materialId != null) {
                String key = storageOrgId + "_" + materialId;
                Boolean enablelot = (Boolean) privateEnableLotMap.get(key);
                if (enablelot == null) {
                    enablelot = (Boolean) publiceEnableLotMap.get(key);
                }

                Boolean isuseauxpty = (Boolean) enableAssistMap.get(materialId);
                if (enablelot != null) {
                    this.getView().setEnable(enablelot, i, new String[]{this.LOT});
                }

                if (isuseauxpty != null) {
                    this.getView().setEnable(isuseauxpty, i, new String[]{"assist"});
                }
            }

            // Location follows the warehouse's isopenlocation flag from the query above.
            Boolean isopenlocation = (Boolean) warehouseEnableLocationMap.get(warehouseId);
            if (isopenlocation != null) {
                this.getView().setEnable(isopenlocation, i, new String[]{this.LOCATION});
            }
        }

    }

    /**
     * Sets billtype and cstype from biztype inside beginInit/endInit, so these setValue calls do
     * not trigger propertyChanged again. The views are then refreshed by hand. When isChange is
     * true, custsupplier is cleared only for biztype "A".
     */
    private void setBillType(boolean isChange) {
        Object biztype = this.getModel().getValue(this.BIZTYPE);
        this.getModel().beginInit();
        if ("A".equals(biztype)) {
            this.getModel().setValue(this.BILLTYPE, "366348248593474560");
            if (isChange) {
                this.getModel().setValue("custsupplier", (Object) null);
            }

            this.getModel().setValue("cstype", "bd_supplier");
        } else {
            this.getModel().setValue(this.BILLTYPE, "452682831861140480");
            this.getModel().setValue("cstype", "bd_customer");
        }

        this.getModel().endInit();
        this.getView().updateView(this.BILLTYPE);
        this.getView().updateView("cstype");
        this.getView().updateView("custsupplier");
    }

    /**
     * A successful unaudit or unsubmit returns the bill to an editable state, so difftype, row
     * fields and adjustamt enablement are worked out again here. A successful audit, unaudit,
     * submit or unsubmit then reloads the form through refresh.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // This test calls isSuccess without a null check, unlike the one below.
        if (("unaudit".equals(key) || "unsubmit".equals(key)) && e.getOperationResult().isSuccess()) {
            boolean handAddCostDiffBill = this.judgeHandAddCostDiffBill();
            boolean calByCostelement = this.getCalByCostElement();
            String billStatus = (String) this.getModel().getValue("billstatus");
            String diffType = (String) this.getModel().getValue("difftype");
            this.setDiffTypeEnable(diffType, billStatus);
            this.setRowEnable();
            this.setRowAdjustAmtEnable(calByCostelement, handAddCostDiffBill, billStatus);
        }

        if (e.getOperationResult() != null && e.getOperationResult().isSuccess() && ("unaudit".equals(key) || "unsubmit".equals(key) || "audit".equals(key) || "submit".equals(key))) {
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Attaches beforeF7Select to ten base-data fields and routes clicks on the two toolbars to
     * beforeItemClick. Each field key must exist on the form as a BasedataEdit.
     */
    public void registerListener(EventObject e) {
        BasedataEdit costaccount = (BasedataEdit) this.getControl(this.COSTACCOUNT);
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit billtype = (BasedataEdit) this.getControl(this.BILLTYPE);
        billtype.addBeforeF7SelectListener(this);
        BasedataEdit material = (BasedataEdit) this.getControl(this.MATERIAL);
        material.addBeforeF7SelectListener(this);
        BasedataEdit warehouseEdit = (BasedataEdit) this.getControl(this.WAREHOUSE);
        warehouseEdit.addBeforeF7SelectListener(this);
        BasedataEdit locationEdit = (BasedataEdit) this.getControl(this.LOCATION);
        locationEdit.addBeforeF7SelectListener(this);
        BasedataEdit storageorgUnit = (BasedataEdit) this.getControl(this.STORAGEORGUNIT);
        storageorgUnit.addBeforeF7SelectListener(this);
        BasedataEdit invType = (BasedataEdit) this.getControl("invtype");
        invType.addBeforeF7SelectListener(this);
        BasedataEdit ownerEdit = (BasedataEdit) this.getControl("owner");
        ownerEdit.addBeforeF7SelectListener(this);
        BasedataEdit mversionEdit = (BasedataEdit) this.getControl("mversion");
        mversionEdit.addBeforeF7SelectListener(this);
        BasedataEdit configuredCodeEdit = (BasedataEdit) this.getControl("configuredcode");
        configuredCodeEdit.addBeforeF7SelectListener(this);
        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Handles each picker by field name. It either narrows the list through a QFilter or throws
     * KDBizException, which stops the picker opening until a field it depends on is filled.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Cost accounts are limited to those of the header calorg. With no calorg the list is not
        // filtered.
        if (this.COSTACCOUNT.equals(sourceID)) {
            DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("calorg");
            if (orgInfo != null) {
                QFilter qf = new QFilter("calorg.id", "=", orgInfo.getPkValue());
                showParameter.getListFilterParameter().setFilter(qf);
            }
        } else {
            Object qf;
            if (this.BILLTYPE.equals(sourceID)) {
                Object biztype = this.getModel().getValue(this.BIZTYPE);
                // Allowed bill types come from the common settings. biztype "A" uses the
                // calinbilltypes collection and any other value uses caloutbilltypes. The filter
                // matches on the bill type number, and an empty collection throws.
                DynamicObject setting = CommonSettingHelper.getSettingObj();
                Set<String> calBillTypeIds = new HashSet();
                if ("A".equals(biztype)) {
                    DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
                    if (calInBillTypes.size() < 1) {
                        throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据", "CostAdjustBillPlugin_1", "fi-cal-formplugin", new Object[0]));
                    }

                    Iterator calInBillTypeIt = calInBillTypes.iterator();

                    while (calInBillTypeIt.hasNext()) {
                        DynamicObject calInBillType = (DynamicObject) calInBillTypeIt.next();
                        // Setting rows with no fbasedataid are skipped in this branch.
                        if (calInBillType.getDynamicObject("fbasedataid") != null) {
                            calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
                        }
                    }
                } else {
                    DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
                    if (calOutBillTypes.size() < 1) {
                        throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据", "CostAdjustBillPlugin_2", "fi-cal-formplugin", new Object[0]));
                    }

                    Iterator calOutBillTypeIt = calOutBillTypes.iterator();

                    while (calOutBillTypeIt.hasNext()) {
                        DynamicObject calOutBillType = (DynamicObject) calOutBillTypeIt.next();
                        calBillTypeIds.add(calOutBillType.getDynamicObject("fbasedataid").getString("number"));
                    }
                }

                qf = new QFilter("number", "in", calBillTypeIds);
                showParameter.getListFilterParameter().setFilter((QFilter) qf);
            } else if (this.WAREHOUSE.equals(sourceID)) {
                // Warehouses come from SCMHelper, looked up by the number of the row's storage
                // org. The picker refuses to open when the row has no storage org.
                int rowIndex = event.getRow();
                DynamicObject org = (DynamicObject) this.getModel().getValue(this.STORAGEORGUNIT, rowIndex);
                if (org == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入库存组织。", "CostAdjustBillPlugin_3", "fi-cal-formplugin", new Object[0]));
                }

                Long[] allWhs = new Long[]{688888L};
                if (org != null) {
                    allWhs = SCMHelper.getAllWarehouseIDs(org.getString("number"));
                }

                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allWhs));
            } else if (this.LOCATION.equals(sourceID)) {
                // Locations are the location.id values in the selected warehouse's entryentity
                // collection. With no warehouse selected, the list keeps only the single id added
                // first.
                int rowIndex = event.getRow();
                DynamicObject warehouse = (DynamicObject) this.getModel().getValue(this.WAREHOUSE, rowIndex);
                List<Long> ids = new ArrayList();
                ids.add(688888L);
                if (warehouse != null) {
                    DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection(this.ENTRY);
                    ids = this.getLoactionIds(locationCol);
                }

                qf = new QFilter("id", "in", ids);
                showParameter.getListFilterParameter().setFilter((QFilter) qf);
            } else if (this.STORAGEORGUNIT.equals(sourceID)) {
                // Storage orgs are limited to those linked to the header calorg. With no calorg,
                // the filter gets an empty list.
                DynamicObject orgInfo = (DynamicObject) this.getModel().getValue("calorg");
                List<Long> storageOrgIdList = new ArrayList();
                if (orgInfo != null) {
                    storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(orgInfo.getLong("id"));
                }

                qf = new QFilter("id", "in", storageOrgIdList);
                showParameter.getListFilterParameter().setFilter((QFilter) qf);
            } else if (this.MATERIAL.equals(sourceID)) {
                // The storage org is read without a row index. Before the picker opens,
                // createProductionLine fills productline for every row that has a material but no
                // product line.
                DynamicObject storageorgunit = (DynamicObject) this.getModel().getValue(this.STORAGEORGUNIT);
                if (storageorgunit == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入库存组织。", "CostAdjustBillPlugin_3", "fi-cal-formplugin", new Object[0]));
                }

                this.createProductionLine();
            } else if ("owner".equals(sourceID)) {
                // Owner choices come from AccountingSysHelper for the selected cost account, so a
                // cost account is required first.
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
                if (costAccount == null) {
                    throw new KDBizException(ResManager.loadKDString("请录入成本账簿。", "CostAdjustBillPlugin_4", "fi-cal-formplugin", new Object[0]));
                }

                Long costAccountId = costAccount.getLong("id");
                Long[] ownerIds = AccountingSysHelper.getOwners(costAccountId);
                qf = new QFilter("id", "in", ownerIds);
                showParameter.getListFilterParameter().setFilter((QFilter) qf);
            } else if ("invtype".equals(sourceID)) {
                // Only inventory types that have isforwardamount set and are enabled can be
                // chosen.
                qf = new QFilter("isforwardamount", "=", true);
                ((QFilter) qf).and("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter((QFilter) qf);
            } else if ("mversion".equals(sourceID)) {
                // The mversion picker takes the material from the entry's current row. The
                // configuredcode picker below uses the event row instead.
                int rowIndex = this.getModel().getEntryCurrentRowIndex(this.ENTRY);
                DynamicObject material = (DynamicObject) this.getModel().getValue(this.MATERIAL, rowIndex);
                if (material == null) {
                    throw new KDBizException(ResManager.loadKDString("请先录入物料。", "CostAdjustBillPlugin_5", "fi-cal-formplugin", new Object[0]));
                }

                Long materialId = material.getLong("id");
                QFilter mversionFilter = new QFilter("material", "=", materialId);
                mversionFilter.and("enable", "=", "1");
                showParameter.getListFilterParameter().setFilter(mversionFilter);
            } else if ("configuredcode".equals(sourceID)) {
                DynamicObject material = (DynamicObject) this.getModel().getValue(this.MATERIAL, event.getRow());
                if (material == null) {
                    throw new KDBizException(ResManager.loadKDString("请先录入物料。", "CostAdjustBillPlugin_5", "fi-cal-formplugin", new Object[0]));
                }

                Long materialId = material.getLong("id");
                QFilter matFilter = new QFilter("material", "=", materialId);
                showParameter.getListFilterParameter().setFilter(matFilter);
            } else if ("productline".equals(sourceID)) {
                // A row without a material is looked up as material id 0, and the result is
                // written to that row's productline.
                Set<Long> materialIds = new HashSet();
                int rowIndex = event.getRow();
                DynamicObject material = (DynamicObject) this.getModel().getValue(this.MATERIAL, rowIndex);
                long materialId = material == null ? 0L : material.getLong("id");
                materialIds.add(materialId);
                Map<Integer, Long> indexAndMaterialId = new HashMap();
                indexAndMaterialId.put(rowIndex, materialId);
                this.getProductionLineByMaterial(indexAndMaterialId, materialIds);
            }

        }
    }

    private void createProductionLine() {
        // First pass collects the distinct materials of rows that have a material but no product
        // line. These are looked up together in one query later.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        Set<Long> materialIds = new HashSet();
        Iterator entryIt = entrys.iterator();

        while (entryIt.hasNext()) {
            DynamicObject entry = (DynamicObject) entryIt.next();
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject productline = entry.getDynamicObject("productline");
            if (productline == null && material != null) {
                materialIds.add(material.getLong("id"));
            }
        }

        // Second pass records the rows with no material, whose product line is cleared, and the
        // row index to material id pairs that need a lookup.
        Set<Integer> emptyMaterialRow = new HashSet();
        Map<Integer, Long> indexAndMaterialId = new HashMap();

        for (int i = 0; i < entrys.size(); ++i) {
            DynamicObject entry = (DynamicObject) entrys.get(i);
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject productline = entry.getDynamicObject("productline");
            if (material == null) {
                emptyMaterialRow.add(i);
            }

            if (productline == null && material != null) {
                indexAndMaterialId.put(i, material.getLong("id"));
            }
        }

        if (!emptyMaterialRow.isEmpty()) {
            Iterator emptyRowIt = emptyMaterialRow.iterator();

            while (emptyRowIt.hasNext()) {
                Integer index = (Integer) emptyRowIt.next();
                this.getModel().setValue("productline", (Object) null, index);
            }
        }

        // When every row already has a product line, or no row has a material, no query is run.
        if (!materialIds.isEmpty()) {
            this.getProductionLineByMaterial(indexAndMaterialId, materialIds);
        }
    }

    private void getProductionLineByMaterial(Map<Integer, Long> indexAndMaterialId, Set<Long> materialIds) {
        // One query loads the productline id of every requested material. The second loop then
        // writes the line onto each row.
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,productline", new QFilter[]{new QFilter("id", "in", materialIds)}, (String) null);
        Map<Long, Long> materialIdAndProductionLine = new HashMap();
        if (materials != null && materials.size() != 0) {
            Iterator materialIt = materials.iterator();

            while (materialIt.hasNext()) {
                DynamicObject material = (DynamicObject) materialIt.next();
                long productionLine = material == null ? 0L : material.getLong("productline");
                if (material != null) {
                    materialIdAndProductionLine.put(material.getLong("id"), productionLine);
                }
            }
        }

        // A material the query did not return maps to null, so its row's productline is cleared.
        // For example, rows {0 -> 11, 2 -> 12} with only 11 -> 500 returned set row 0 to 500 and
        // row 2 to null.
        Iterator indexIt = indexAndMaterialId.entrySet().iterator();

        while (indexIt.hasNext()) {
            Map.Entry<Integer, Long> entry = (Map.Entry) indexIt.next();
            Integer rowIndex = (Integer) entry.getKey();
            long materialId = (Long) entry.getValue();
            this.getModel().setValue("productline", materialIdAndProductionLine.get(materialId), rowIndex);
        }

    }

    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        // Returns an empty list for a null or empty collection. Otherwise it returns one
        // location.id per row, duplicates included.
        List<Long> ids = new ArrayList();
        if (locationCol != null && locationCol.size() != 0) {
            Iterator locationIt = locationCol.iterator();

            while (locationIt.hasNext()) {
                DynamicObject locDym = (DynamicObject) locationIt.next();
                ids.add(locDym.getLong("location.id"));
            }

            return ids;
        } else {
            return ids;
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch covers one field. Several branches call setValue on other fields, and those
        // calls can raise this event again. beginInit/endInit is used where that would loop or
        // recalculate amounts.
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // A cost account change rebuilds the sub rows of every row with a material. The currency
        // is set again after the block, so clearing the account also clears the currency. The sub
        // grid is hidden when the account is cleared, because calByCostelement stays false.
        if (this.COSTACCOUNT.equals(propertyName)) {
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue(this.COSTACCOUNT);
            String diffType = (String) this.getModel().getValue("difftype");
            Object currecy = null;
            boolean calByCostelement = false;
            if (costaccount != null) {
                Object accountID = costaccount.getPkValue();
                DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,calpolicy.currency.id,calpolicy.calbycostelement,costtype", new QFilter[]{new QFilter("id", "=", accountID)});
                currecy = rs.get("calpolicy.currency.id");
                calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
                Long costType = rs.getLong("costtype");
                long calOrgId = rs.getLong("calorg");
                // The sub-entry rows rebuilt below take the new account's currency.
                this.getModel().setValue("currency", currecy);
                // Rebuilding inside beginInit/endInit stops the sub-row setValue calls from firing
                // sub_adjustamt and adjustamt handling in this method.
                this.getModel().beginInit();
                this.setSubEntryEditEnable(calByCostelement, diffType, costType, calOrgId);
                this.getModel().endInit();
                this.getView().updateView("subentryentity");
            }

            this.getModel().setValue("currency", currecy);
            this.setSubEntryVisible(calByCostelement, diffType);
        } else if (this.BIZTYPE.equals(propertyName)) {
            // Only interactive biztype changes reach here with isChange true, which clears
            // custsupplier for biztype "A".
            this.setBillType(true);
        } else if (this.MATERIAL.equals(propertyName)) {
            // Material change order: first check the inventory info and set assist and lot (this
            // may throw and clear the material). Then, for non-actual bills, rebuild the row's sub
            // rows and clear its adjustamt quietly. Last, fill product lines for all rows.
            this.setAssAndLotEnable4MaterialChanged(e);
            String diffType = (String) this.getModel().getValue("difftype");
            if (!this.isActDiffType(diffType)) {
                this.buildSubEntry4MaterialChanged(e);
                this.getModel().beginInit();
                this.getModel().setValue("adjustamt", (Object) null, this.getModel().getEntryCurrentRowIndex(this.ENTRY));
                this.getModel().endInit();
                this.getView().updateView("adjustamt", this.getModel().getEntryCurrentRowIndex(this.ENTRY));
            }

            this.createProductionLine();
        } else if (this.WAREHOUSE.equals(propertyName)) {
            // Uses the row of the first change only.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject warehouseInfo = (DynamicObject) this.getModel().getValue(this.WAREHOUSE, rowIndex);
            if (warehouseInfo == null) {
                this.getModel().setValue(this.LOCATION, (Object) null, rowIndex);
                this.getView().updateView(this.LOCATION, rowIndex);
                return;
            }

            // Any warehouse change empties the location. Location can then be edited only when the
            // new warehouse has isopenlocation set.
            this.getModel().setValue(this.LOCATION, (Object) null, rowIndex);
            boolean isopenlocation = warehouseInfo.getBoolean("isopenlocation");
            this.getView().setEnable(isopenlocation, rowIndex, new String[]{this.LOCATION});
            this.getView().updateView(this.LOCATION, rowIndex);
        } else if ("sub_adjustamt".equals(propertyName)) {
            // Sub amount edits add up into the row's adjustamt, while adjustamt edits are copied
            // into sub row 0. The sum writes adjustamt inside beginInit, so it does not come back
            // into writeSubEntryAdjustAmt.
            this.sumSubEntryAdjustAmt();
        } else if ("adjustamt".equals(propertyName)) {
            this.writeSubEntryAdjustAmt(e);
        } else if ("bookdate".equals(propertyName)) {
            // Clearing period and copying bookdate into bizdate keep both dates equal, as
            // afterCreateNewData and initImportData also set them.
            this.getModel().setValue("period", (Object) null);
            this.getModel().setValue("bizdate", this.getModel().getValue("bookdate"));
        } else if ("productline".equals(propertyName)) {
            //产品线变更无需处理
        } else if (this.STORAGEORGUNIT.equals(propertyName)) {
            // Material, warehouse and location all depend on the storage org, so all three are
            // cleared on the changed row. The material setValue also goes through the material
            // branch.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(this.MATERIAL, (Object) null, rowIndex);
            this.getModel().setValue(this.WAREHOUSE, (Object) null, rowIndex);
            this.getModel().setValue(this.LOCATION, (Object) null, rowIndex);
            this.getView().updateView(this.MATERIAL, rowIndex);
            this.getView().updateView(this.WAREHOUSE, rowIndex);
            this.getView().updateView(this.LOCATION, rowIndex);
        }
    }
    //按差异类型和是否按成本项目核算重建成本项目子分录，并设置调整金额可编辑状态
    private void setSubEntryEditEnable(boolean calByCostelement, String diffType, Long costType, long calOrgId) {
        // Rebuilds the sub rows of every entry row that has a material, using the header
        // currency_id, which the caller has already set for the new account. Actual cost rows get
        // no sub rows. By-cost-element rows get one sub row per element pair. Other rows get one
        // default row. Example: 3 element pairs and 2 material rows give 3 sub rows on each row.
        IDataModel model = this.getModel();
        Long currencyId = (Long) this.getModel().getValue("currency_id");
        DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY);

        for (int i = 0; i < entry.size(); ++i) {
            DynamicObject material = (DynamicObject) model.getValue("material", i);
            if (material == null) {
                continue;
            }

            Long materialId = material.getLong("id");
            // Making row i current is required, because getEntryEntity and createNewEntryRow on
            // subentryentity work on the current parent row's sub rows.
            model.setEntryCurrentRowIndex("entryentity", i);
            this.getModel().getEntryEntity("subentryentity").clear();
            if (this.isActDiffType(diffType)) {
                this.getView().setEnable(true, i, new String[]{"adjustamt"});
            } else if (calByCostelement) {
                // Under by-cost-element calculation the row amount comes only from its sub rows,
                // so adjustamt is emptied and locked.
                this.getView().setEnable(false, i, new String[]{"adjustamt"});
                this.getModel().setValue("adjustamt", (Object) null, i);
                this.getView().updateView("adjustamt", i);
                List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
                Iterator elementIt = elements.iterator();

                while (elementIt.hasNext()) {
                    Long[] longs = (Long[]) elementIt.next();
                    // Each pair holds the subelement at index 0 and the cost element at index 1.
                    // The same layout is used in buildSubEntry4MaterialChanged.
                    int subRowIndex = model.createNewEntryRow("subentryentity");
                    model.setValue("costelement", longs[1], subRowIndex);
                    model.setValue("costsubelement", longs[0], subRowIndex);
                    model.setValue("sub_material", materialId, subRowIndex);
                    model.setValue("sub_currency", currencyId, subRowIndex);
                }
            } else {
                this.getModel().setValue("adjustamt", (Object) null, i);
                this.getView().setEnable(true, i, new String[]{"adjustamt"});
                this.getView().updateView("adjustamt", i);
                // A single default material element row gets the whole adjust amount through
                // writeSubEntryAdjustAmt.
                Long[] element = CostElementHelper.getDefaultMaterialElements();
                int subRowIndex = model.createNewEntryRow("subentryentity");
                model.setValue("costelement", element[1], subRowIndex);
                model.setValue("costsubelement", element[0], subRowIndex);
                model.setValue("sub_material", materialId, subRowIndex);
                model.setValue("sub_currency", currencyId, subRowIndex);
            }
        }

        // After the loop, actual cost bills, and accounts that do not calculate by cost element,
        // open adjustamt on every row, including rows without a material, which the loop skips.
        if (this.isActDiffType(diffType) || !calByCostelement) {
            this.getView().setEnable(true, -1, new String[]{"adjustamt"});
        }

    }
    //回写子分录调整金额
    private void writeSubEntryAdjustAmt(PropertyChangedArgs e) {
        // Copies the row's adjustamt into sub row 0, only for non-actual bills whose account does
        // not calculate by cost element. These rows have exactly one default sub row.
        // By-cost-element rows are locked and summed the other way instead.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String difftype = (String) this.getModel().getValue("difftype");
        BigDecimal adjustAmt = (BigDecimal) this.getModel().getValue("adjustamt", rowIndex);
        if (!this.isActDiffType(difftype)) {
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue(this.COSTACCOUNT);
            if (costaccount != null) {
                Object accountID = costaccount.getPkValue();
                DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", accountID)});
                boolean calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
                if (!calByCostelement) {
                    // The sub-row setValue works on the current parent row, so the changed row has
                    // to be made current first.
                    this.getModel().setEntryCurrentRowIndex(this.ENTRY, rowIndex);
                    this.getModel().setValue("sub_adjustamt", adjustAmt, 0);
                }
            }
        }

    }
    //成本项目按行汇总至调整金额
    private void sumSubEntryAdjustAmt() {
        // Adds up the current row's non-null sub amounts into adjustamt. For example, 100, null
        // and 25.5 give 125.5. A row with no sub rows gives zero.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(this.ENTRY);
        DynamicObject entryRow = this.getModel().getEntryRowEntity(this.ENTRY, rowIndex);
        DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
        BigDecimal adjustAmt = BigDecimal.ZERO;

        Iterator subEntryIt = subEntryColl.iterator();
        while (subEntryIt.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) subEntryIt.next();
            BigDecimal sub_adjustamt = dynamicObject.getBigDecimal("sub_adjustamt");
            if (sub_adjustamt != null) {
                adjustAmt = adjustAmt.add(sub_adjustamt);
            }
        }

        // beginInit keeps this write from firing the adjustamt branch, which would copy the sum
        // back into sub row 0.
        this.getModel().beginInit();
        this.getModel().setValue("adjustamt", adjustAmt, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("adjustamt", rowIndex);
    }
    //物料变更时重建成本项目子分录
    private void buildSubEntry4MaterialChanged(PropertyChangedArgs e) {
        // Rebuilds the sub rows of one changed row, using the same rules as setSubEntryEditEnable.
        // With no cost account, calByCostelement stays false, so the row gets the single default
        // sub row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        DynamicObject costaccount = (DynamicObject) model.getValue(this.COSTACCOUNT);
        boolean calByCostelement = false;
        Long costTypeId = 0L;
        long calOrgId = 0L;
        if (costaccount != null) {
            Object accountID = costaccount.getPkValue();
            DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,costtype,calpolicy.currency.id,calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", accountID)});
            calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
            costTypeId = rs.getLong("costtype");
            calOrgId = rs.getLong("calorg");
        }

        DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
        DynamicObject entryRow = (DynamicObject) model.getEntryRowEntity("entryentity", rowIndex);
        DynamicObjectCollection subEntryColl = entryRow.getDynamicObjectCollection("subentryentity");
        // Old sub rows are dropped before anything is checked, so a cleared material leaves the
        // row with none.
        subEntryColl.clear();
        this.getView().updateView("subentryentity");
        if (material == null) {
            return;
        } else {
            Long materialId = material.getLong("id");
            Long currencyId = (Long) this.getModel().getValue("currency_id");
            if (calByCostelement) {
                this.getView().setEnable(false, rowIndex, new String[]{"adjustamt"});
                this.getView().updateView("adjustamt", rowIndex);
                List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
                this.getModel().beginInit();
                // Sub rows are created under the current parent row, so the changed row has to be
                // made current before createNewEntryRow.
                model.setEntryCurrentRowIndex("entryentity", rowIndex);
                Iterator elementIt = elements.iterator();

                while(elementIt.hasNext()) {
                    Long[] longs = (Long[])elementIt.next();
                    int subRowIndex = model.createNewEntryRow("subentryentity");
                    model.setValue("costelement", longs[1], subRowIndex);
                    model.setValue("costsubelement", longs[0], subRowIndex);
                    model.setValue("sub_material", materialId, subRowIndex);
                    model.setValue("sub_currency", currencyId, subRowIndex);
                }

                this.getModel().endInit();
                this.getView().updateView("subentryentity");
            } else {
                this.getView().setEnable(true, rowIndex, new String[]{"adjustamt"});
                this.getView().updateView("adjustamt", rowIndex);
                // Not by cost element: adjustamt stays editable and one default element row is
                // created, which writeSubEntryAdjustAmt keeps equal to the row amount.
                Long[] element = CostElementHelper.getDefaultMaterialElements();
                this.getModel().beginInit();
                model.setEntryCurrentRowIndex("entryentity", rowIndex);
                int subRowIndex = model.createNewEntryRow("subentryentity");
                model.setValue("costelement", element[1], subRowIndex);
                model.setValue("costsubelement", element[0], subRowIndex);
                model.setValue("sub_material", materialId, subRowIndex);
                model.setValue("sub_currency", currencyId, subRowIndex);
                this.getModel().endInit();
                this.getView().updateView("subentryentity");
            }

        }
    }
    //通过物料设置辅助属性和批次号可编辑
    private void setAssAndLotEnable4MaterialChanged(PropertyChangedArgs e) {
        // A new material always clears mversion and configuredcode, since both pickers filter by
        // material. A cleared material clears only baseunit.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.getModel().setValue("mversion", (Object)null, rowIndex);
        this.getModel().setValue("configuredcode", (Object)null, rowIndex);
        DynamicObject materialInfo = (DynamicObject)this.getModel().getValue(this.MATERIAL, rowIndex);
        if (materialInfo == null) {
            this.getModel().beginInit();
            this.getModel().setValue(this.BASEUNIT, (Object)null, rowIndex);
            this.getView().updateView(this.BASEUNIT, rowIndex);
            this.getModel().endInit();
        } else {
            // A material needs a storage org, because lot usage comes from the material's
            // inventory info for that org.
            DynamicObject storageorgunit = (DynamicObject)this.getModel().getValue(this.STORAGEORGUNIT, rowIndex);
            if (storageorgunit == null) {
                throw new KDBizException(ResManager.loadKDString("请录入库存组织。", "CostAdjustBillPlugin_3", "fi-cal-formplugin", new Object[0]));
            } else {
                QFilter qFilter = new QFilter("masterid", "=", materialInfo.getPkValue());
                DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", storageorgunit.getLong("id"), qFilter, "id,enablelot");
                boolean isuseauxpty = materialInfo.getBoolean("isuseauxpty");
                boolean enablelot = false;
                // Only the first inventory info record's enablelot is used. baseunit is copied
                // from the material, and assist and lot are enabled from the flags and emptied
                // when disabled.
                if (stockMaterialInfos != null && stockMaterialInfos.size() > 0) {
                    enablelot = ((DynamicObject)stockMaterialInfos.get(0)).getBoolean("enablelot");
                    DynamicObject baseunit = materialInfo.getDynamicObject(this.BASEUNIT);
                    this.getModel().beginInit();
                    this.getModel().setValue(this.BASEUNIT, baseunit.get("id"), rowIndex);
                    this.getView().setEnable(isuseauxpty, rowIndex, new String[]{"assist"});
                    this.getView().setEnable(enablelot, rowIndex, new String[]{this.LOT});
                    if (!isuseauxpty) {
                        this.getModel().setValue("assist", (Object)null, rowIndex);
                    }

                    if (!enablelot) {
                        this.getModel().setValue(this.LOT, (Object)null, rowIndex);
                    }

                    this.getView().updateView(this.LOT, rowIndex);
                    this.getView().updateView("assist", rowIndex);
                    this.getView().updateView(this.BASEUNIT, rowIndex);
                    this.getModel().endInit();
                } else {
                    // With no inventory info for this org, the material is cleared before the
                    // exception, so the rejected material does not stay on the row.
                    this.getModel().setValue(this.MATERIAL, (Object)null, rowIndex);
                    this.getView().updateView(this.MATERIAL, rowIndex);
                    throw new KDBizException(ResManager.loadKDString("请先维护该物料在相应库存组织下的物料库存信息", "CostAdjustBillPlugin_6", "fi-cal-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * A copy starts as a hand-created bill with checkstrikeaccount off. Actual cost copies lose
     * all sub rows. Other copies keep their sub rows, but adjustamt is locked per row when the
     * account calculates by cost element.
     */
    public void afterCopyData(EventObject e) {
        String difftype = (String) this.getModel().getValue("difftype");
        this.getModel().setValue("checkstrikeaccount", Boolean.FALSE);
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.HAND.getValue());
        if (this.isActDiffType(difftype)) {
            Iterator entryIt = this.getModel().getEntryEntity("entryentity").iterator();

            while (entryIt.hasNext()) {
                DynamicObject entry = (DynamicObject) entryIt.next();
                entry.getDynamicObjectCollection("subentryentity").clear();
            }
        } else {
            IDataModel model = this.getModel();
            DynamicObject costaccount = (DynamicObject) model.getValue(this.COSTACCOUNT);
            boolean calByCostelement = false;
            if (costaccount != null) {
                Object accountID = costaccount.getPkValue();
                DynamicObject rs = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement", new QFilter[]{new QFilter("id", "=", accountID)});
                calByCostelement = rs.getBoolean("calpolicy.calbycostelement");
            }

            DynamicObjectCollection entry = model.getEntryEntity(this.ENTRY);
            if (calByCostelement && entry != null && entry.size() > 0) {
                for (int i = 0; i < entry.size(); ++i) {
                    this.getView().setEnable(false, i, new String[]{"adjustamt"});
                }
            }
        }

    }

    /**
     * Two independent checks. Track up and track down respond first, then the remaining keys are
     * matched. id is null or 0 on a bill that has not been saved, which the track-up and record
     * views treat as having nothing to show.
     */
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String key = e.getItemKey();
        Long id = (Long)this.getModel().getValue("id");
        String billstatus = (String)this.getModel().getValue("billstatus");
        if ("btntrackup".equals(key)) {
            if (id == null || id == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillListPlugin_0", "fi-cal-formplugin", new Object[0]));
                return;
            }

            this.queryPrevBill(id);
        } else if ("btntrackdown".equals(key)) {
            // Track down always answers with a "no downstream bill" tip and returns.
            this.getView().showTipNotification(ResManager.loadKDString("没有找到相应下游单据。", "CostAdjustListPlugin_3", "fi-cal-formplugin", new Object[0]));
            return;
        }

        if ("batchfill".equals(key)) {
            (new BatchFillEntryHelper()).batchFill(this.getView(), "entryentity");
        } else if ("view_feesharerecord".equals(key)) {
            this.showFeeShareRecord(id);
        } else if ("view_apverifyrecord".equals(key)) {
            this.showApVerifyRecord(id);
        } else if ("view_costestimaterecord".equals(key)) {
            this.showCostEstimateRecords();
        } else if ("createstandchange".equals(key) && "A".equals(billstatus)) {
            // The standard change layout can be applied only while the bill is in status "A".
            this.createStandChangeBill();
        } else if ("view_chargeoffbill".equals(key)) {
            this.showChargeoffBill(id, true);
        } else if ("view_chargeoffedbill".equals(key)) {
            this.showChargeoffBill(id, false);
        }

    }

    /**
     * Finds bills linked through charge-off. With isShowChargeOff true, it takes this bill's rows
     * when ischargeoffed is set, then the bills with ischargeoff set that share an invbillentryid.
     * With false, the two flags swap roles. Example: this bill marked ischargeoffed on entry 7
     * opens every ischargeoff bill that has entry 7.
     */
    private void showChargeoffBill(Long id, boolean isShowChargeOff) {
        if (id != null && id != 0L) {
            String chargeoffedField = "ischargeoffed";
            String chargeoffField = "ischargeoff";
            if (!isShowChargeOff) {
                chargeoffedField = "ischargeoff";
                chargeoffField = "ischargeoffed";
            }

            Set<Long> recordEntryIds = new HashSet(16);
            QFilter q = new QFilter("id", "=", id);
            q.and(chargeoffedField, "=", true);
            // The flag filter is on the header, so either all of this bill's invbillentryids are
            // collected or none are.
            DynamicObjectCollection costAdjustColl = QueryServiceHelper.query("cal_costadjustbill", "entryentity.invbillentryid", q.toArray());
            Iterator costAdjustIt = costAdjustColl.iterator();

            while (costAdjustIt.hasNext()) {
                DynamicObject dynamic = (DynamicObject) costAdjustIt.next();
                recordEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
            }

            if (recordEntryIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            } else {
                Set<Long> costAdjustIds = new HashSet();
                q = new QFilter("entryentity.invbillentryid", "in", recordEntryIds);
                q.and(chargeoffField, "=", true);
                DynamicObjectCollection chargeoffCostAdjustColl = QueryServiceHelper.query("cal_costadjustbill", "id", q.toArray());
                Iterator chargeoffIt = chargeoffCostAdjustColl.iterator();

                while (chargeoffIt.hasNext()) {
                    DynamicObject dynamic = (DynamicObject) chargeoffIt.next();
                    costAdjustIds.add(dynamic.getLong("id"));
                }

                // The ids are used both as the list filter and as link-query keys, in a new main
                // tab with the filter panels hidden.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("cal_costadjust_subentity");
                List<QFilter> qFilters = new ArrayList();
                qFilters.add(new QFilter("id", "in", costAdjustIds));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                Iterator billIdIt = costAdjustIds.iterator();

                while (billIdIt.hasNext()) {
                    long billId = (Long) billIdIt.next();
                    showParameter.addLinkQueryPkId(billId);
                }

                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                this.getView().showForm(showParameter);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "CostAdjustListPlugin_0", "fi-cal-formplugin", new Object[0]));
        }

    }

    /**
     * Puts the bill into the standard change layout and locks the four header fields. billtype is
     * cleared after biztype is set, so it ends empty whatever the biztype change handler writes.
     */
    private void createStandChangeBill() {
        this.getModel().setValue("biztype", "A");
        this.getModel().setValue("billtype", (Object) null);
        this.getModel().setValue("createtype", CostAdjustBilCreateTypeEnum.STAND_CHANGE.getValue());
        this.getModel().setValue("difftype", CostAdjustBillDiffTypeEnum.STAND_CHANGE_DIFF.getValue());
        this.getView().setEnable(false, new String[]{"biztype", "billtype", "createtype", "difftype"});
        this.getView().updateView("biztype");
        this.getView().updateView("billtype");
        this.getView().updateView("createtype");
        this.getView().updateView("difftype");
    }

    /**
     * On "new" the current difftype is stored for afterCreateNewData to read. audit, unaudit and
     * submit carry insertsubentry as "true" only for actual cost bills, and unaudit also carries
     * isdeletebill "false" as operation option variables.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        if ("new".equals(key)) {
            this.getView().getPageCache().put("difftype", (String) this.getModel().getValue("difftype"));
        } else if ("audit".equals(key) || "unaudit".equals(key) || "submit".equals(key)) {
            String diffType = (String) this.getModel().getValue("difftype");
            if (!this.isActDiffType(diffType)) {
                op.getOption().setVariableValue("insertsubentry", "false");
            } else {
                op.getOption().setVariableValue("insertsubentry", "true");
            }
        }

        if ("unaudit".equals(key)) {
            op.getOption().setVariableValue("isdeletebill", "false");
        }

    }

    /**
     * Takes the srcbillentryid of rows whose srcbizentityobject is cal_costestimatebill, skipping
     * null and 0. These ids filter the cost estimate record list by id.
     */
    private void showCostEstimateRecords() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        Set<Long> costEstimateBillEntryIds = new HashSet(16);

        Iterator entryIt = entry.iterator();
        while (entryIt.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) entryIt.next();
            Long costEstimateBillEntryId = dynamicObject.getLong("srcbillentryid");
            String srcbizentityobject = dynamicObject.getString("srcbizentityobject");
            if (costEstimateBillEntryId != null && costEstimateBillEntryId != 0L && "cal_costestimatebill".equals(srcbizentityobject)) {
                costEstimateBillEntryIds.add(costEstimateBillEntryId);
            }
        }

        if (costEstimateBillEntryIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
        } else {
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_list");
            param.setBillFormId("cal_costestimaterecord");
            param.getListFilterParameter().setFilter(new QFilter("id", "in", costEstimateBillEntryIds));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }

    }

    /**
     * The bill's feeshareflag, when not 0, is used as the id of a fee share record. Loading by a
     * single id returns at most one bill, so at most one record opens.
     */
    private void showFeeShareRecord(Long id) {
        if (id != null && id != 0L) {
            DynamicObject[] costAdjustBills = BusinessDataServiceHelper.load("cal_costadjustbill", "feeshareflag", (new QFilter("id", "=", id)).toArray());
            Set<Long> feeShareRecordIdSet = new HashSet(costAdjustBills.length);
            DynamicObject[] bills = costAdjustBills;
            int length = costAdjustBills.length;

            for (int i = 0; i < length; ++i) {
                DynamicObject dynamic = bills[i];
                long feeshareflag = dynamic.getLong("feeshareflag");
                if (feeshareflag != 0L) {
                    feeShareRecordIdSet.add(feeshareflag);
                }
            }

            if (feeShareRecordIdSet != null && !feeShareRecordIdSet.isEmpty()) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("cal_feeshare_newrecord");
                List<QFilter> qFilters = new ArrayList();
                qFilters.add(new QFilter("id", "in", feeShareRecordIdSet));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                Iterator recordIdIt = feeShareRecordIdSet.iterator();

                while (recordIdIt.hasNext()) {
                    Long feeShareRecordId = (Long) recordIdIt.next();
                    showParameter.addLinkQueryPkId(feeShareRecordId);
                }

                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Goes from this bill's invbillentryid values to cal_costrecord entries with the same id and
     * collects their nonzero writeoffid values. It then lists them in the verify record entity
     * that WriteOffServerHelper chooses for the accounting org, starting from ap_verifyrecord.
     */
    private void showApVerifyRecord(Long id) {
        if (id != null && id != 0L) {
            Set<Long> invBillEntryIds = new HashSet();
            DynamicObjectCollection writeOffDynamics = QueryServiceHelper.query("cal_costadjustbill", "entryentity.invbillentryid", (new QFilter("id", "=", id)).toArray());
            Iterator writeOffIt = writeOffDynamics.iterator();

            while (writeOffIt.hasNext()) {
                DynamicObject dynamic = (DynamicObject) writeOffIt.next();
                invBillEntryIds.add(dynamic.getLong("entryentity.invbillentryid"));
            }

            DynamicObjectCollection costRecordDynamics = QueryServiceHelper.query("cal_costrecord", "entry.writeoffid", (new QFilter("entry.id", "in", invBillEntryIds)).toArray());
            Set<Long> writeOffIds = new HashSet();
            Iterator costRecordIt = costRecordDynamics.iterator();

            while (costRecordIt.hasNext()) {
                DynamicObject dynamic = (DynamicObject) costRecordIt.next();
                if (dynamic.getLong("entry.writeoffid") != 0L) {
                    writeOffIds.add(dynamic.getLong("entry.writeoffid"));
                }
            }

            if (writeOffIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
            } else {
                String entityNum = "ap_verifyrecord";
                Long calorgId = ((DynamicObject) this.getModel().getValue("calorg")).getLong("id");
                entityNum = WriteOffServerHelper.getNewRecordEntityNum(calorgId, entityNum);
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(entityNum);
                List<QFilter> qFilters = new ArrayList();
                qFilters.add(new QFilter("id", "in", writeOffIds));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                Iterator writeOffIdIt = writeOffIds.iterator();

                while (writeOffIdIt.hasNext()) {
                    long writeOffId = (Long) writeOffIdIt.next();
                    showParameter.addLinkQueryPkId(writeOffId);
                }

                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                this.getView().showForm(showParameter);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有对应的记录", "CostRecordEditPlugin_1", "fi-cal-formplugin", new Object[0]));
        }
    }

    /**
     * Opens one bill of the given entity by primary key in a new main tab.
     */
    private void showBill4ApplyBill(String billentity, Object id) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(id);
        showParameter.setFormId(billentity);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Only row 0's source matters, and only a cal_costupdateapplybill source with a nonzero id
     * opens. Every other case falls through to the "no source bill" tip.
     */
    private void queryPrevBill(Object id) {
        DynamicObject costadjustbill = BusinessDataServiceHelper.loadSingle(id, "cal_costadjust_subentity", "id,invbizentityobject,invbillid");
        if (costadjustbill != null) {
            DynamicObjectCollection entry = costadjustbill.getDynamicObjectCollection("entryentity");
            if (entry == null) {
                return;
            }

            DynamicObject entryRow = (DynamicObject) entry.get(0);
            String srcbillentity = entryRow.getString("invbizentityobject");
            Long srcbillid = entryRow.getLong("invbillid");
            if (StringUtils.isNotEmpty(srcbillentity) && "cal_costupdateapplybill".equals(srcbillentity) && srcbillid != null && srcbillid != 0L) {
                this.showBill4ApplyBill(srcbillentity, srcbillid);
                return;
            }
        }

        this.getView().showTipNotification(ResManager.loadKDString("没有找到相应来源单据。", "CostUpdateApplyBillListPlugin_0", "fi-cal-formplugin", new Object[0]));
    }

    /**
     * Sub rows are shown only when the account calculates by cost element, and either the bill is
     * not actual cost or it is in status "C". An actual cost bill in status "A" therefore hides
     * them even under by-cost-element calculation.
     */
    private void setSubEntryVisible(boolean calByCostelement, String diffType) {
        String billStatus = (String) this.getModel().getValue("billstatus");
        boolean actDiffType = this.isActDiffType(diffType);
        if (calByCostelement && (!actDiffType || "C".equals(billStatus))) {
            this.getView().setVisible(true, new String[]{"subentryentity"});
        } else {
            this.getView().setVisible(false, new String[]{"subentryentity"});
        }

    }

    /**
     * Calls equals on the enum value, so a null or empty difftype gives false rather than an
     * exception.
     */
    private boolean isActDiffType(String diffType) {
        return CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(diffType);
    }
}
