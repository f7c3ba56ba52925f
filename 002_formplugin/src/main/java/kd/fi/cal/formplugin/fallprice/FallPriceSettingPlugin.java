/*
 * Keeps a fall-price provision setting form consistent as the user edits it. The header chain of
 * calculating org, cost account, accounting system, policy and currency is filled from the org and
 * then from the account. Entry columns are shown, hidden, enabled, required or cleared according
 * to the provision way, the chosen set dimensions and the shelf-life switch. F7 lookup lists are
 * narrowed to rows that fit the current header and row. Control enters only through platform
 * events: create, import, bind, property change, add row, operations, F7 opening and confirm
 * callbacks. Model and view are the only state shared between these handlers, and many
 * programmatic writes sit inside beginInit/endInit so that resetting a field does not fire
 * propertyChanged again.
 */
package kd.fi.cal.formplugin.fallprice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.common.enums.ProvisionWayEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.BatchFillEntryHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.SCMHelper;

/**
 * Registers itself as the before-F7 listener for its lookup fields through addF7Listener in
 * registerListener, so beforeF7Select below runs for those fields.
 */
public class FallPriceSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Property keys of the header and the entry; every lookup, visibility and enable call below
     * goes through these names.
     */
    private static final String calorg = "calorg";
    private static final String cost_account = "costaccount";
    private static final String cal_policy = "calpolicy";
    private static final String accsys = "accsys";
    private static final String currency = "currency";
    private static final String warehouse_group = "warehousegroup";
    private static final String material_group = "materialgroup";
    private static final String material = "material";
    private static final String material_name = "materialname";
    private static final String owner = "owner";
    private static final String warehouse = "warehouse";
    private static final String location = "location";
    private static final String storage_orgunit = "storageorgunit";
    private static final String provision_way = "provisionway";
    private static final String set_dimension = "setdimension";
    private static final String entry = "entry";
    private static final String invage_from = "invagefrom";
    private static final String invage_to = "invageto";
    private static final String unit_realizable_amount = "unitrealizableamount";
    private static final String inv_type = "invtype";
    private static final String provision_to_mat = "provisiontomat";
    private static final String FALLPRICESCALE = "fallpricescale";
    private static final String LOT = "lot";
    private static final String ENABLE_SHELFLIFE = "enableshelflife";
    private static final String EXPIRYDATE_FROM = "expirydatefrom";
    private static final String EXPIRYDATE_TO = "expirydateto";
    /**
     * Expiry-date bounds of -DEFALUT_MAX_DAY and DEFALUT_MAX_DAY are treated as an untouched row
     * by changeEnableShelfLife; any other pair counts as maintained data.
     */
    private static final int DEFALUT_MAX_DAY = 999999;
    private static final String MATERIAL_GROUP_STANDARD = "materialgroupstandard";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed property; the row-level branches read only the first entry of
        // the change set.
        String key = e.getProperty().getName();
        if (calorg.equals(key)) {
            calorgChange();
        } else if (cost_account.equals(key)) {
            DynamicObject costAccountPage = (DynamicObject) this.getModel().getValue(cost_account);
            if (costAccountPage == null) {
                return;
            }
            // Reloads the account by id so changeCostAccount can read calsystem, calpolicy and
            // calpolicy.currency from it.
            DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable",
                    new QFilter("id", "=", costAccountPage.getLong("id")).toArray());
            reviewCostAccount(costAccount);
        } else if (provision_way.equals(key)) {
            // The layout for the new way is applied first, then the default material group
            // standard is set or cleared for that way.
            changeProvisionWay();
            setDefaultMGS();
        } else if (set_dimension.equals(key)) {
            changeSetDimension();
        } else if (warehouse.equals(key)) {
            // Locations belong to a warehouse, so the old location is cleared, and the location
            // cell is enabled only if the new warehouse has locations turned on.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(location, null, rowIndex);
            setLocationEnable(rowIndex);
        } else if (invage_from.equals(key)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object oldValueObj = e.getChangeSet()[0].getOldValue();
            // A missing old value is restored as 0.
            int oldValue = 0;
            if (oldValueObj != null) {
                oldValue = Integer.parseInt(oldValueObj.toString());
            }
            int newValue = (int) e.getChangeSet()[0].getNewValue();
            int invageToInfo = Integer.parseInt(this.getModel().getValue(invage_to, rowIndex).toString());
            // A start age above the row's end age is rolled back inside beginInit/endInit so the
            // rollback does not re-enter this handler; for example, with an end age of 45,
            // changing the start from 30 to 60 puts 30 back.
            if (newValue > invageToInfo) {
                this.getModel().beginInit();
                this.getModel().setValue(invage_from, oldValue, rowIndex);
                this.getModel().endInit();
                this.getView().updateView(invage_from, rowIndex);
            }
        } else if (invage_to.equals(key)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object oldValueObj = e.getChangeSet()[0].getOldValue();
            int oldValue = 0;
            if (oldValueObj != null) {
                oldValue = Integer.parseInt(oldValueObj.toString());
            }
            int newValue = (int) e.getChangeSet()[0].getNewValue();
            int invageFromInfo = Integer.parseInt(this.getModel().getValue(invage_from, rowIndex).toString());
            // Mirror check for the end age: with a start of 10, changing the end from 90 to 5
            // restores 90.
            if (newValue < invageFromInfo) {
                this.getModel().beginInit();
                this.getModel().setValue(invage_to, oldValue, rowIndex);
                this.getModel().endInit();
                this.getView().updateView(invage_to, rowIndex);
            }

        } else if (storage_orgunit.equals(key)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Warehouses are filtered by storage org in getWarehouseF7Qf and locations by
            // warehouse, so both become stale and are cleared.
            this.getModel().setValue(warehouse, null, rowIndex);
            this.getModel().setValue(location, null, rowIndex);

        } else if (provision_to_mat.equals(key)) {
            // 提取到物料的变化不做处理
        } else if (material_group.equals(key)) {
            // Re-applies the enable state of the unit realizable amount on all rows, as
            // setRealizableAmountEnable does for the warehouse group branch below.
            setRealizableAmountEnable();
        } else if (warehouse_group.equals(key)) {
            setRealizableAmountEnable();
        } else if (material.equals(key)) {
            // The configured code lookup is filtered by the row's material in beforeF7Select, so a
            // new material makes the old code invalid.
            this.getModel().setValue("configuredcode", null, e.getChangeSet()[0].getRowIndex());
        } else if (ENABLE_SHELFLIFE.equals(key)) {
            // The new value is taken as a Boolean and used to decide whether unchecking must be
            // undone.
            Boolean enableShelfLife = (Boolean) e.getChangeSet()[0].getNewValue();
            changeEnableShelfLife(enableShelfLife);
        } else if (MATERIAL_GROUP_STANDARD.equals(key)) {
            // Asks before switching the standard; the answer is handled in confirmCallBack under
            // the id "change_mgs".
            changeMGS(e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the "change_mgs" callback is handled; its custom value is the JSON built in
        // changeMGS.
        super.confirmCallBack(e);
        String value = e.getResultValue();
        if (e.getCallBackId().equals("change_mgs")) {
            String customVaule = (String) e.getCustomVaule();
            Map<String, String> paramsMap = (Map<String, String>) SerializationUtils.fromJsonString(customVaule, Map.class);
            String newMgsIdStr = paramsMap.get("newmgsid");
            String oldMgsIdStr = paramsMap.get("oldmgsid");
            // On Yes the model keeps the new standard and all entry rows are deleted.
            if (MessageBoxResult.Yes.name().equals(value)) {
                this.getView().getModel().deleteEntryData("entry");
            } else {
                // On any other answer the previous standard is put back, or null when the stored
                // id was an empty string; the write is inside beginInit/endInit so changeMGS is
                // not triggered and the prompt does not appear a second time.
                Object oldMgsId = null;
                if (!StringUtils.isEmpty(oldMgsIdStr)) {
                    oldMgsId = Long.valueOf(oldMgsIdStr);
                }
                this.getModel().beginInit();
                this.getModel().setValue("materialgroupstandard", oldMgsId);
                this.getModel().endInit();
                this.getView().updateView("materialgroupstandard");
            }
        }
    }

    /**
     * Swaps the visible columns first, then stops if the box was checked; unchecking is undone
     * when any row holds expiry bounds other than the defaults. Example: a row with expirydatefrom
     * 0 and expirydateto 30 sets hasSetExpirydate and puts the box back on.
     */
    private void changeEnableShelfLife(Boolean enableShelfLife) {
        setAgeOrShelfLifeEnable();
        //已维护有效期天数时不允许取消勾选
        if (enableShelfLife) {
            return;
        }
        boolean hasSetExpirydate = false;
        int rowCount = this.getModel().getEntryEntity(entry).size();
        for (int i = 0; i < rowCount; i++) {
            // Both expiry fields are cast to int, so each row is expected to hold a value.
            int expiryDateFrom = (int) this.getModel().getValue(EXPIRYDATE_FROM, i);
            int expiryDateTo = (int) this.getModel().getValue(EXPIRYDATE_TO, i);
            if (expiryDateFrom != -DEFALUT_MAX_DAY || expiryDateTo != DEFALUT_MAX_DAY) {
                hasSetExpirydate = true;
                break;
            }
        }
        if (hasSetExpirydate) {
            this.getModel().beginInit();
            this.getModel().setValue("enableshelflife", true);
            this.getModel().endInit();
            this.getView().updateView("enableshelflife");
            // setAgeOrShelfLifeEnable already switched the columns to the age view at the top, so
            // they are switched back together with the restored checkbox.
            this.getView().setVisible(true, EXPIRYDATE_FROM, EXPIRYDATE_TO);
            this.getView().setVisible(false, invage_from, invage_to);
            this.getView().showErrorNotification(ResManager.loadKDString("已有维护有效期天数，不允许取消", "FallPriceSettingPlugin_0", "fi-cal-formplugin"));
        }
    }

    /**
     * The model already holds the new standard when the prompt is shown. The old and new primary
     * keys travel as strings, empty for null, in the message box custom value, so confirmCallBack
     * can restore the old one.
     */
    private void changeMGS(PropertyChangedArgs e) {
        Object newMgsObj = e.getChangeSet()[0].getNewValue();
        Object oldMgsObj = e.getChangeSet()[0].getOldValue();
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_mgs", this);
        JSONObject json = new JSONObject();
        json.put("newmgsid", (newMgsObj == null) ? "" : ((DynamicObject) newMgsObj).getPkValue().toString());
        json.put("oldmgsid", (oldMgsObj == null) ? "" : ((DynamicObject) oldMgsObj).getPkValue().toString());
        String paramStr = SerializationUtils.toJsonString(json);
        String msg = ResManager.loadKDString("物料分类标准切换，清空单据信息，是否切换？", "FallPriceSettingPlugin_1", "fi-cal-formplugin");
        this.getView().showConfirm(msg, null, MessageBoxOptions.YesNo, null, confirmCallBacks, null, paramStr);

    }

    /**
     * Runs inside beginInit/endInit so that setting the standard does not fire propertyChanged and
     * prompt through changeMGS. The material group way gets the same fixed standard id that
     * beforeF7Select uses as its fallback; every other way hides and clears the field.
     */
    private void setDefaultMGS() {
        this.getModel().beginInit();
        String way = (String) this.getModel().getValue(provision_way);
        if (ProvisionWayEnum.MATERIALGROUP.getValue().equals(way)) {
            this.getView().setVisible(true, MATERIAL_GROUP_STANDARD);
            this.getModel().setValue(MATERIAL_GROUP_STANDARD, 730148448254487552L);
        } else {
            this.getView().setVisible(false, MATERIAL_GROUP_STANDARD);
            this.getModel().setValue(MATERIAL_GROUP_STANDARD, null);
        }
        this.getModel().endInit();
        this.getView().updateView(MATERIAL_GROUP_STANDARD);
    }

    /**
     * A row without a warehouse keeps its current location enable state.
     */
    private void setLocationEnable(int rowIndex) {
        DynamicObject warehouseObj = (DynamicObject) this.getModel().getValue(warehouse, rowIndex);
        if (warehouseObj == null) {
            return;
        }
        boolean isopenlocation = warehouseObj.getBoolean("isopenlocation");
        this.getModel().beginInit();
        this.getView().setEnable(isopenlocation, rowIndex, location);
        this.getView().updateView(location, rowIndex);
        this.getModel().endInit();
    }

    /**
     * Only the way value "A" enables the unit realizable amount; every other way disables it on
     * each row.
     */
    private void setRealizableAmountEnable() {
        String way = (String) this.getModel().getValue(provision_way);
        boolean isMaterial = "A".equals(way) ? Boolean.TRUE : Boolean.FALSE;
        int count = this.getModel().getEntryRowCount(entry);
        for (int i = 0; i < count; i++) {
            if (isMaterial) {
                this.getView().setEnable(true, i, unit_realizable_amount);
            } else {
                this.getView().setEnable(false, i, unit_realizable_amount);
            }
        }
    }

    /**
     * Wraps changeCostAccount in beginInit/endInit so its four writes, including the cost account
     * itself, do not re-enter propertyChanged and query the account again; then the four fields
     * are refreshed.
     */
    private void reviewCostAccount(DynamicObject costAccount) {
        this.getModel().beginInit();
        changeCostAccount(costAccount);
        this.getView().updateView(cost_account);
        this.getView().updateView(accsys);
        this.getView().updateView(cal_policy);
        this.getView().updateView(currency);
        this.getModel().endInit();
    }

    /**
     * A cleared org returns early and leaves the previous cost account fields in place.
     */
    private void calorgChange() {
        DynamicObject calorgObj = (DynamicObject) this.getModel().getValue(calorg);
        if (calorgObj == null) {
            return;
        }
        long orgId = calorgObj.getLong("id");
        //有效的成本核算账簿
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(orgId);
        reviewCostAccount(costAccount);
    }

    /**
     * Imported records are skipped here and fixed up in afterImportData instead.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        if (((IBillModel) getView().getModel()).isFromImport()) {
            return;
        }
        DynamicObject calorgInfo = (DynamicObject) this.getModel().getValue(calorg);
        Long orgId;
        // With no org given, the org is derived from the current user and the current org for this
        // form, then written to the model.
        if (calorgInfo == null) {
            orgId = RequestContext.get().getOrgId();
            long userId = Long.parseLong(RequestContext.get().getUserId());
            orgId = OrgHelper.getCalOrgByUserOrg(userId, orgId, "cal_fallprice_setting");
            this.getModel().setValue(calorg, orgId);
        } else {
            orgId = calorgInfo.getLong("id");
        }
        // 有效的成本核算账簿
        DynamicObject costAccount = OrgHelper.getCostAccountByCalOrg(orgId);
        changeCostAccount(costAccount);
    }

    /**
     * Re-queries the imported cost account by id to get its related fields, resets the header
     * chain from it, then clears entry data the setting does not use.
     */
    public void afterImportData(ImportDataEventArgs e) {
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue(cost_account);
        if(costAccount == null){
            return;
        }
        QFilter q = new QFilter("id", "=", costAccount.getLong("id"));
        costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount","id,name,calorg,calsystem,calpolicy,calpolicy.currency,dividebasis,ismainaccount,enable", q.toArray());
        changeCostAccount(costAccount);
        clearNoUseFieldImport();
    }

    /**
     * Builds the list of set-dimension options not chosen in the header, then on each row clears
     * the fields that do not fit the provision way and those unused dimension fields, skipping
     * "x". Example: with options lot, owner and x and a value of "lot", only owner is cleared.
     */
    private void clearNoUseFieldImport(){
        this.getModel().beginInit();
        int rowCount = this.getModel().getEntryEntity(entry).size();
        String way = (String) this.getModel().getValue(provision_way);
        ComboProp prop = (ComboProp) this.getModel().getProperty(set_dimension);
        List<ValueMapItem> propComboItems = prop.getComboItems();

        String setDimension = (String) this.getModel().getValue(set_dimension);
        // The stored multi-select value is split on commas as is, without the FallPriceHelper
        // normalisation used elsewhere.
        String[] setDims = setDimension.split(",");
        List<String> setDimList = new ArrayList<>(Arrays.asList(setDims));
        List<String> noUseDimList = new ArrayList<>();
        for (ValueMapItem propComboItem : propComboItems) {
            if (!setDimList.contains(propComboItem.getValue())) {
                //此维度未被选择
                noUseDimList.add(propComboItem.getValue());
            }
        }

        for (int i = 0; i < rowCount; i++) {
            if (ProvisionWayEnum.MATERIAL.getValue().equals(way)) {
                this.getModel().setValue(material_group, null, i);
                this.getModel().setValue(warehouse_group, null, i);
            } else if (ProvisionWayEnum.MATERIALGROUP.getValue().equals(way)) {
                this.getModel().setValue(material, null, i);
                this.getModel().setValue(warehouse_group, null, i);
                this.getModel().setValue(unit_realizable_amount, null, i);
            } else if (ProvisionWayEnum.WAREHOUSEGROUP.getValue().equals(way)) {
                this.getModel().setValue(material, null, i);
                this.getModel().setValue(material_group, null, i);
                this.getModel().setValue(unit_realizable_amount, null, i);
            }
            for (String curDim : noUseDimList) {
                if ("x".equals(curDim)) {
                    continue;
                }
                this.getModel().setValue(curDim, null, i);
            }
        }
        this.getModel().endInit();
        // All writes above were made inside beginInit/endInit, so the whole view is refreshed at
        // once.
        this.getView().updateView();
    }

    /**
     * New rows get the same unit realizable amount enable rule as setRealizableAmountEnable:
     * enabled only for the way value "A".
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String way = (String) this.getModel().getValue(provision_way);
        boolean isMaterial = "A".equals(way) ? Boolean.TRUE : Boolean.FALSE;
        RowDataEntity[] rows = e.getRowDataEntities();
        for (RowDataEntity row : rows) {
            int rowIndex = row.getRowIndex();
            if (isMaterial) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, unit_realizable_amount);
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, unit_realizable_amount);
            }
        }

    }

    /**
     * The standard batch fill operation is cancelled and replaced by batchFillEntry, which limits
     * the fields that get filled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        if ("batchfillentry".equals(key)) {
            e.setCancel(true);
            batchFillEntry();
        }

    }

    /**
     * After unaudit the reference lock is applied again, so set-dimension columns of a referenced
     * setting stay read-only.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("unaudit".equals(key)) {
            setIsRef();
        }
    }

    /**
     * Order matters: setIsRef locks the columns, changeProvisionWay applies the layout and clears
     * fields that do not fit, and setDataChanged(false) keeps those programmatic resets from
     * marking a freshly opened form as edited. Location enable, set-dimension visibility and the
     * age or shelf-life columns follow.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setIsRef();
        changeProvisionWay();
        getModel().setDataChanged(false);

        int rowCount = this.getModel().getEntryEntity(entry).size();

        for (int i = 0; i < rowCount; i++) {
            setLocationEnable(i);
        }
        changeSetDimension();

        setAgeOrShelfLifeEnable();

    }

    /**
     * Shows the expiry-date columns and hides the age columns when shelf life is on, and the other
     * way round when it is off.
     */
    private void setAgeOrShelfLifeEnable() {
        Boolean enableShelfLife = (Boolean) this.getModel().getValue(ENABLE_SHELFLIFE);
        if (enableShelfLife) {
            this.getView().setVisible(true, EXPIRYDATE_FROM, EXPIRYDATE_TO);
            this.getView().setVisible(false, invage_from, invage_to);
        } else {
            this.getView().setVisible(false, EXPIRYDATE_FROM, EXPIRYDATE_TO);
            this.getView().setVisible(true, invage_from, invage_to);
        }
    }

    /**
     * An unsaved setting, with id null or 0, cannot be referenced and is left alone.
     */
    private void setIsRef() {
        Long settingId = (Long) this.getModel().getValue("id");
        if (settingId == null || settingId == 0) {
            //单据尚未保存，不存在被引用的情况
            return;
        }
        QFilter settingf = new QFilter("accsetting", "=", settingId);
        // A provision bill whose accsetting points to this setting counts as a reference.
        boolean ref = QueryServiceHelper.exists("cal_price_provbill", new QFilter[]{settingf});//是否存在引用
        if (ref) {
            this.getModel().setValue("isref", true);
            String setDimension = (String) this.getModel().getValue(set_dimension);
            // Clears the dirty flag so that setting isref is not seen as a user edit.
            this.getModel().setDataChanged(false);
            if (setDimension != null) {
                String[] dims = FallPriceHelper.getDropdownListStr(setDimension).split(",");
                // A normalised value that is empty splits into a single empty string, and that
                // case locks nothing. Example: "lot,owner" disables the lot and owner cells on
                // every row.
                boolean dimEmpty = dims.length == 1 && dims[0].equals("") ? true : false;
                if (!dimEmpty) {
                    int rowCount = this.getModel().getEntryEntity(entry).size();
                    for (int i = 0; i < rowCount; i++) {
                        this.getView().setEnable(false, i, dims);
                    }
                }
            }
        }
    }

    /**
     * Returns early on an empty entry, so column visibility is left as it was until rows exist.
     */
    private void changeSetDimension() {
        DynamicObjectCollection entryInfo = this.getModel().getEntryEntity(entry);
        if (entryInfo.isEmpty()) {
            return;
        }
        ComboProp prop = (ComboProp) this.getModel().getProperty(set_dimension);
        List<ValueMapItem> propComboItems = prop.getComboItems();
        String way = (String) this.getModel().getValue(set_dimension);//需要填写的维度
        way = FallPriceHelper.getDropdownListStr(way);
        String fieldValue = "";
        // With no dimension chosen, every option except "x" is cleared on all rows and its column
        // is hidden.
        if (StringUtils.isBlank(way)) {
            for (ValueMapItem valueMapItem : propComboItems) {
                fieldValue = valueMapItem.getValue();
                if ("x".equals(fieldValue)) {
                    continue;
                }
                //清空对应数据,隐藏字段
                int rowCount = this.getModel().getEntryEntity(entry).size();
                for (int i = 0; i < rowCount; i++) {
                    this.getModel().setValue(fieldValue, null, i);
                }
                this.getView().setVisible(Boolean.FALSE, fieldValue);
            }
        } else {
            // Chosen dimensions are shown; every other option except "x" is cleared and hidden.
            // Example: options lot, owner, configuredcode and x with "lot" chosen leaves lot shown
            // and clears and hides owner and configuredcode.
            String[] wayArray = way.split(",");
            this.getView().setVisible(Boolean.TRUE, wayArray);
            List<String> wayList = new ArrayList<>(Arrays.asList(wayArray));
            for (ValueMapItem valueMapItem : propComboItems) {
                fieldValue = valueMapItem.getValue();
                if (!wayList.contains(fieldValue)) {
                    if ("x".equals(fieldValue)) {
                        continue;
                    }
                    //清空对应数据,隐藏字段
                    int rowCount = this.getModel().getEntryEntity(entry).size();
                    for (int i = 0; i < rowCount; i++) {
                        this.getModel().setValue(fieldValue, null, i);
                    }
                    this.getView().setVisible(Boolean.FALSE, fieldValue);
                }
            }
        }
    }


    /**
     * Applies the way-specific layout, then rebuilds the set-dimension options from the entity
     * metadata so configured code is offered only for the material way, and shows the material
     * group standard only for the material group way.
     */
    private void changeProvisionWay() {
        String way = (String) this.getModel().getValue(provision_way);
        if (ProvisionWayEnum.MATERIAL.getValue().equals(way)) {
            materialChange();
        } else if (ProvisionWayEnum.MATERIALGROUP.getValue().equals(way)) {
            materialGroupChange();
        } else if (ProvisionWayEnum.WAREHOUSEGROUP.getValue().equals(way)) {
            warehouseGroupChange();
        }

        MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_fallprice_setting");
        ComboProp property = (ComboProp) entitytype.getProperty(set_dimension);
        List<ComboItem> newItems = new ArrayList<>(16);
        for (ValueMapItem item : property.getComboItems()) {
            if (!ProvisionWayEnum.MATERIAL.getValue().equals(way) && ("configuredcode").equals(item.getValue())) {
                continue;
            }
            newItems.add(new ComboItem(item.getName(), item.getValue()));
        }
        // An empty option list returns before the combo and the standard visibility are touched.
        if (newItems.isEmpty()) {
            return;
        }
        String setDimStr = (String) this.getModel().getValue(set_dimension);
        // Removes configured code from the stored selection when the way is not material. Example:
        // "lot,configuredcode,owner" becomes "lot,,owner" and then "lot,owner".
        if (!ProvisionWayEnum.MATERIAL.getValue().equals(way) && setDimStr != null && setDimStr.contains("configuredcode")) {
            setDimStr = setDimStr.replace("configuredcode", "").replace(",,", ",");
            this.getModel().setValue(set_dimension, setDimStr);
        }
        ComboEdit co = (ComboEdit) this.getView().getControl(set_dimension);
        co.setComboItems(newItems);

        if (ProvisionWayEnum.MATERIALGROUP.getValue().equals(way)) {
            this.getView().setVisible(true, MATERIAL_GROUP_STANDARD);
        } else {
            this.getView().setVisible(false, MATERIAL_GROUP_STANDARD);
        }
    }

    /**
     * Warehouse group mode: provisiontomat is set true, and material, material group and unit
     * realizable amount are cleared and the amount locked on each row; only warehouse group stays
     * visible and required.
     */
    private void warehouseGroupChange() {
        this.getModel().setValue(provision_to_mat, Boolean.TRUE);
        int rowCount = this.getModel().getEntryEntity(entry).size();
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue(material, null, i);
            this.getModel().setValue(material_group, null, i);
            this.getModel().setValue(unit_realizable_amount, null, i);
            this.getView().setEnable(Boolean.FALSE, i, unit_realizable_amount);

        }
        AbstractGrid entryGrid = this.getView().getControl(entry);
        entryGrid.setMustInput(material_group, Boolean.FALSE);
        entryGrid.setMustInput(warehouse_group, Boolean.TRUE);
        this.getView().setVisible(Boolean.FALSE, material_group);
        this.getView().setVisible(Boolean.TRUE, warehouse_group);
        entryGrid.setMustInput(material, Boolean.FALSE);
        this.getView().setVisible(Boolean.FALSE, material);
        this.getView().setVisible(Boolean.FALSE, material_name);
    }

    /**
     * Material group mode: provisiontomat is forced false and locked, material, warehouse group
     * and amount are cleared on each row, and material group becomes the visible required column.
     */
    private void materialGroupChange() {
        this.getModel().setValue(provision_to_mat, Boolean.FALSE);
        this.getView().setEnable(Boolean.FALSE, provision_to_mat);
        int rowCount = this.getModel().getEntryEntity(entry).size();
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue(material, null, i);
            this.getModel().setValue(warehouse_group, null, i);
            this.getModel().setValue(unit_realizable_amount, null, i);
            this.getView().setEnable(Boolean.FALSE, i, unit_realizable_amount);
        }
        AbstractGrid entryGrid = this.getView().getControl(entry);
        entryGrid.setMustInput(material, Boolean.FALSE);
        entryGrid.setMustInput(material_group, Boolean.TRUE);
        this.getView().setVisible(Boolean.FALSE, material);
        this.getView().setVisible(Boolean.FALSE, material_name);
        this.getView().setVisible(Boolean.TRUE, material_group);
        this.getView().setVisible(Boolean.FALSE, warehouse_group);
    }

    /**
     * Material mode keeps the row's material and amount, clears both group fields, enables the
     * amount on each row and makes material required and visible with its name.
     */
    private void materialChange() {
        this.getModel().setValue(provision_to_mat, Boolean.FALSE);
        this.getView().setEnable(Boolean.FALSE, provision_to_mat);
        int rowCount = this.getModel().getEntryEntity(entry).size();
        for (int i = 0; i < rowCount; i++) {
            this.getModel().setValue(material_group, null, i);
            this.getModel().setValue(warehouse_group, null, i);
            this.getView().setEnable(Boolean.TRUE, i, unit_realizable_amount);
        }
        AbstractGrid entryGrid = this.getView().getControl(entry);
        entryGrid.setMustInput(material_group, Boolean.FALSE);
        entryGrid.setMustInput(material, Boolean.TRUE);
        this.getView().setVisible(Boolean.FALSE, material_group);
        this.getView().setVisible(Boolean.TRUE, material);
        this.getView().setVisible(Boolean.TRUE, material_name);
        this.getView().setVisible(Boolean.FALSE, warehouse_group);
    }


    /**
     * With no cost account, the account, system and policy are cleared and the currency falls back
     * to the org's base currency. These writes are not wrapped in beginInit/endInit here; callers
     * decide whether they fire change events.
     */
    private void changeCostAccount(DynamicObject costAccount) {
        Long costAccountId = null;
        Long accsysId = null;
        Long calPolicy = null;
        Long currencyId = null;
        if (costAccount != null) {
            costAccountId = costAccount.getLong("id");
            accsysId = costAccount.getLong("calsystem");
            calPolicy = costAccount.getLong("calpolicy");
            currencyId = costAccount.getLong("calpolicy.currency");
        } else {
            currencyId = getCurrencyByOrg();
        }
        this.getModel().setValue(cost_account, costAccountId);
        this.getModel().setValue(accsys, accsysId);
        this.getModel().setValue(cal_policy, calPolicy);
        this.getModel().setValue(currency, currencyId);
    }

    /**
     * Returns the base currency of the first accounting system row whose baseacctorg is the
     * current org. It returns null with no org or no row, and because the query gives no ordering,
     * several rows leave the choice to the query.
     */
    private Long getCurrencyByOrg() {
        DynamicObject calorgObj = (DynamicObject) this.getModel().getValue(calorg);
        Long currencyId = null;
        if (calorgObj != null) {
            DynamicObjectCollection currencyObj = QueryServiceHelper.query("bd_accountingsys_base", "basecurrrency.id", new QFilter("baseacctorg", "=", calorgObj.getPkValue()).toArray());
            if (!currencyObj.isEmpty()) {
                currencyId = currencyObj.get(0).getLong("basecurrrency.id");
            }
        }
        return currencyId;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Names without a control on the form are skipped by addF7Listener.
        this.addF7Listener(this, calorg, cost_account, accsys, cal_policy, currency, storage_orgunit, material_group, owner,
                warehouse, location, inv_type, "configuredcode",material);//注册f7的事件
    }

    /**
     * Starts from a filter of status 'C' and enabled, and each branch narrows it. The material
     * group branch replaces the filter with one on the standard, and the material branch sets list
     * options and leaves the list filter untouched.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        QFilter qFilter = new QFilter("status", "=", 'C');
        qFilter.and("enable", "=", Boolean.TRUE);
        if (calorg.equals(key)) {
            getCalorgF7Qf(qFilter);
        } else if (cost_account.equals(key)) {
            getCostAccountF7Qf(qFilter);
        } else if (material_group.equals(key)) {
            Object mgs = this.getModel().getValue("materialgroupstandard");
            // With no standard chosen, the same fixed standard id as setDefaultMGS is used, and it
            // is passed to the list as the custom parameter groupStandard.
            mgs = (mgs == null) ? 730148448254487552L : ((DynamicObject) mgs).getPkValue();
            qFilter = new QFilter("standard", "=", mgs);
            showParameter.setCustomParam("groupStandard", mgs);
        } else if (owner.equals(key)) {
            getOwnerF7Qf(qFilter);
        } else if (storage_orgunit.equals(key)) {
            getStorageOrgunitF7Qf(qFilter);
        } else if (warehouse.equals(key)) {
            int rowIndex = event.getRow();
            getWarehouseF7Qf(rowIndex, qFilter);
        } else if (location.equals(key)) {
            int rowIndex = event.getRow();
            getLocationF7Qf(rowIndex, qFilter);
        } else if (inv_type.equals(key)) {
            qFilter.and("isforwardamount", "=", Boolean.TRUE);
        } else if ("configuredcode".equals(key)) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", event.getRow());
            // Opening configured codes on a row without a material raises a business exception,
            // which stops the lookup and shows the message.
            if (material == null) {
                throw new KDBizException(ResManager.loadKDString("请先录入物料。",
                        "CostAdjustBillPlugin_5", "fi-cal-formplugin"));
            }
            Long materialId = material.getLong("id");
            QFilter matFilter = new QFilter("material", "=", materialId);
            // The material condition joins the general filter that is set on the list below.
            qFilter.and(matFilter);
        } else if (material.equals(key)){
            showParameter.setShowApproved(false);
            showParameter.setShowUsed(false);
            showParameter.setF7ClickByFilter(true);
            showParameter.getListFilterParameter();
        }
        // Every branch except material installs the built filter as the list filter.
        if (!material.equals(key)) {
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * Offers only the locations listed in the row's warehouse entryentity; with no warehouse, the
     * id list stays empty.
     */
    private void getLocationF7Qf(int rowIndex, QFilter qFilter) {
        DynamicObject warehouseObj = (DynamicObject) this.getModel().getValue(warehouse, rowIndex);
        List<Long> ids = new ArrayList<>();
        if (warehouseObj != null) {
            DynamicObjectCollection locationCol = warehouseObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject locDym : locationCol) {
                ids.add(locDym.getLong("location.id"));
            }
        }
        qFilter.and("id", "in", ids);
    }

    /**
     * Limits storage orgs to those under the calculating org; with no org, the id list stays
     * empty.
     */
    private void getStorageOrgunitF7Qf(QFilter qFilter) {
        DynamicObject orgInfo = (DynamicObject) this.getModel().getValue(calorg);
        List<Long> storageOrgIdList = new ArrayList<>();
        if (orgInfo != null) {
            storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(orgInfo.getLong("id"));
        }
        qFilter.and("id", "in", storageOrgIdList);
    }

    /**
     * Uses the in-use warehouses of the row's storage org, looked up by its number; otherwise it
     * uses the in-use warehouses of every storage org under the calculating org, which is then
     * read without a null check.
     */
    private void getWarehouseF7Qf(int rowIndex, QFilter qFilter) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(storage_orgunit, rowIndex);
        Long[] allWhs = null;
        if (org != null) {
            allWhs = SCMHelper.getAllInUseWarehouseIDs(org.getString("number"));
        } else {
            //按核算组织下的库存组织过滤仓库
            DynamicObject calOrg = (DynamicObject) this.getModel().getValue(calorg);
            List<Long> list = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            allWhs = SCMHelper.getAllInUseWarehouseIDs(Arrays.asList(list.toArray())).toArray(new Long[] {});
        }
        qFilter.and("id", "in", allWhs);
    }


    /**
     * Owners come from the chosen cost account; without one, an id = null condition is added in
     * their place.
     */
    private void getOwnerF7Qf(QFilter qFilter) {
        DynamicObject costaccountObj = (DynamicObject) this.getModel().getValue("costaccount");
        if (costaccountObj != null) {
            Long[] ownerIsArray = AccountingSysHelper.getOwners(costaccountObj.getLong("id"));
            qFilter.and("id", "in", ownerIsArray);
        } else {
            qFilter.and("id", "=", null);
        }
    }

    /**
     * Reads the org straight from the data entity; with no org, the condition becomes calorg =
     * null.
     */
    private void getCostAccountF7Qf(QFilter qFilter) {
        DynamicObject calOrg = this.getModel().getDataEntity().getDynamicObject("calorg");
        if (calOrg == null) {
            qFilter.and("calorg", "=", null);
        } else {
            qFilter.and("calorg", "=", calOrg.getPkValue());
        }
    }

    private void getCalorgF7Qf(QFilter qFilter) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Limits orgs to those the user holds the given permission item for on this form; a null
        // list adds no org condition.
        List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_fallprice_setting", "47150e89000000ac");
        if (calorgList != null) {
            qFilter.and("id", "in", calorgList);
        }
    }

    /**
     * Adds the listener to each named control found as a basedata edit; names that resolve to null
     * are skipped.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            f7 = this.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    /**
     * Fills the chosen set dimensions plus the fixed columns through BatchFillEntryHelper. Lot is
     * dropped for the way value "A", and location is always dropped. Example: dimensions
     * "lot,owner" with way "A" fill owner and the seven fixed fields.
     */
    private void batchFillEntry() {
        BatchFillEntryHelper batchFillEntryHelper = new BatchFillEntryHelper();
        //需要批量填充的字段
        Set<String> neeFiellNoCheckFields = FallPriceHelper.getDropdownList((String) this.getModel().getValue(set_dimension));
        neeFiellNoCheckFields.add(material);
        neeFiellNoCheckFields.add(material_group);
        neeFiellNoCheckFields.add(warehouse_group);
        neeFiellNoCheckFields.add(invage_from);
        neeFiellNoCheckFields.add(invage_to);
        neeFiellNoCheckFields.add(FALLPRICESCALE);
        neeFiellNoCheckFields.add(unit_realizable_amount);
        String way = (String) this.getModel().getValue(provision_way);
        boolean isMaterial = "A".equals(way) ? Boolean.TRUE : Boolean.FALSE;
        if (isMaterial) {
            neeFiellNoCheckFields.remove(LOT);
        }
        neeFiellNoCheckFields.remove(location);
        batchFillEntryHelper.setNeedFillFields(neeFiellNoCheckFields);
        batchFillEntryHelper.batchFill(this.getView(), entry);
    }
}
