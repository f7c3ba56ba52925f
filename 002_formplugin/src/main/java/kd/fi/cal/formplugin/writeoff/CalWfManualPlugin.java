/*
 * Runs a manual write-off form. On creation it fills the org, base currency and current-month date
 * range. After binding it shows the supplier or customer field and the entry columns of the two
 * participant bill types set on the write-off type. It also supplies bill query filters, maps
 * materials to master ids, normalises queried rows, keeps quantity fields in step on edit, and
 * validates the selection before write-off. Shared state lives in the page cache:
 * loadEntryFieldVisiable stores mainBillEntityNum and assistBillEntityNum, and addBillFilter
 * stores asstactNum. Handlers that read those keys depend on the methods that store them having
 * run first.
 */
package kd.fi.cal.formplugin.writeoff;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.BillUnitAndQtytHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.util.DateUtils;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;

/**
 * 手工核销表单插件
 */
public class CalWfManualPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {
    @Override
    public void registerListener(EventObject e) {
        // Routes F7 opening of both the org and material fields to beforeF7Select; the casts
        // require both controls to be basedata edits.
        super.registerListener(e);
        //注册组织、物料的F7选择监听
        BasedataEdit orgControl = (BasedataEdit) this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
        BasedataEdit materialControl = (BasedataEdit) this.getControl("material");
        materialControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setCalOrg must run before setCurrencyByOrg, because the currency is looked up from the
        // org value and is cleared when no org is set.
        super.afterCreateNewData(e);
        //设置创建组织
        setCalOrg();
        //设置本位币
        setCurrencyByOrg();
        //设置日期范围
        setDateRange();
    }

    @Override
    public void afterBindData(EventObject e) {
        // loadEntryFieldVisiable also stores the main and assistant bill entity numbers in the
        // page cache, which later edit, query and write-off handlers read.
        super.afterBindData(e);
        //加载主表字段可见性
        loadAsstactFieldVisiable();
        //加载分录字段可见性
        loadEntryFieldVisiable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // Both checks throw KDBizException, which aborts the operation. The selection check runs
        // first so the counterparty and currency check only queries bills when each grid has a
        // selected row.
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "wfmanual"://核销
                //判断参与核销的所有主方和辅方是否选中各一个
                checkSelectRows();
                //判断参与核销的所有主方和辅方往来户、币别相同
                checkAsstactAndCur();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // Only after a "query" are the rows of both sides post-processed, once per entry with the
        // same routine.
        String key = event.getOperateKey();
        if ("query".equals(key)) {
            //处理主方、辅方的参与方单据分录
            dealEntryData("entry_a");
            dealEntryData("entry_b");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Edits are dispatched by field name. The contains test matches names such as
        // curwfdata_cur_a or unverifybaseqty_cur_b, which unverifybaseqtyChange then handles by
        // exact name.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("writeofftype".equals(name)) {
            //核销类型改变
            writeOffTypeChange();
        } else if ("org".equals(name)) {
            //业务组织改变时，重置本位币
            setCurrencyByOrg();
        } else if (name.contains("curwfdata_cur") || name.contains("unverifybaseqty_cur")) {
            //【本次核销数量(主)】、【本次核销数量(辅)】编辑后都自动计算相关核销数量
            unverifybaseqtyChange(name, e);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Properties other than org and material are left to the default F7 behaviour.
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org"://业务组织
                beforeF7Org(e);
                break;
            case "material"://商品
                //通用处理物料的过滤逻辑
                ReportF7Helper.beforeF7Select4Material(e);
                break;
        }
    }

    /**
     * 业务组织跟随当前用户
     * 根据配置的核销类型的取“账款期初”的业务组织
     *
     * @param e
     */
    private void beforeF7Org(BeforeF7SelectEvent e) {
        // Limits the org list to orgs the user has permission for and that also have a finished
        // initialisation record. ap_init is used when wfGroupNum is CGHX001 and ar_init for any
        // other value. When the permission lookup returns null, no filter is set at all.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //获取当前用户所有的业务组织权限结果列表
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, "cal_wfmanual", "47150e89000000ac");
        if (list != null) {
            String wfType = (String) this.getView().getFormShowParameter().getCustomParam("wfGroupNum");
            //获取结果列表中，在账款期初单据的业务组织
            String entityNum;
            if ("CGHX001".equals(wfType)) {
                //采购核销
                entityNum = "ap_init";
            } else {
                //销售核销
                entityNum = "ar_init";
            }
            // Only init records flagged isfinishinit and whose org is in the permitted list are
            // read, so orgs without a completed init drop out.
            DynamicObjectCollection ApInitColl = QueryServiceHelper.query(entityNum, "id,org", new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE), new QFilter("org", "in", list)});
            // The permission list is reused as the result list. If no init record matches, the
            // filter becomes "id in" an empty list.
            list.clear();
            for (DynamicObject org : ApInitColl) {
                list.add(org.getLong("org"));
            }
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    /**
     * 当核销类型改变
     * 显示相关的前段字段
     */
    private void writeOffTypeChange() {
        //清空主方、辅方的参与方单据分录
        getModel().deleteEntryData("entry_a");
        // Both entries are emptied first, because their rows and columns belong to the bill types
        // of the previous write-off type.
        getModel().deleteEntryData("entry_b");
        //获取核销类型对应的参与核销的单据
        MainEntityType entity = MetadataServiceHelper.getDataEntityType("cal_wfmanual");
        // Reads the form's own metadata. getAllFields also includes fields of the entries, keyed
        // by field name.
        Map<String, IDataEntityProperty> allFields = entity.getAllFields();
        //要隐藏的分录字段
        Set<String> proNames = new HashSet<>(16);
        for (Map.Entry<String, IDataEntityProperty> filed : allFields.entrySet()) {
            IDataEntityProperty fieldProperty = filed.getValue();
            //只隐藏分录字段，特殊显示的主表字段不隐藏
            if ((fieldProperty.getParent()) instanceof EntryType) {
                proNames.add(filed.getKey());
            }
        }
        //将所有分录字段隐藏，主表特殊字段也要隐藏，然后根据配置打开
        this.getView().setVisible(false, proNames.toArray(new String[0]));
        // These header and shared fields are hidden as well, so loadEntryFieldVisiable can show
        // them again only when the new bill type lists them.
        this.getView().setVisible(false, new String[]{"e_materialname_a", "materialname_a", "e_model_a", "model_a", "e_materialname_b", "materialname_b", "e_model_b", "model_b", "arbaseunit_a", "arbaseunit_b"});
        // Reveals the columns of the new bill types and refreshes the cached bill entity numbers.
        loadEntryFieldVisiable();
    }

    /**
     * 设置分录字段可见性
     */
    private void setEntryFiledsVisiable(String[] fields) {
        // A null array is skipped. getEntryFieldsByEntityNum returns null only for a side code
        // other than A or B.
        if (fields != null) {
            this.getView().setVisible(true, fields);
        }
    }

    /**
     * 加载前端分录字段可见性
     * 1.根据核销类型获取核销参与单据
     * 2.根据参与核销单据，匹配字段集合
     */
    private void loadEntryFieldVisiable() {
        // Precondition: writeofftype is filled, or the getLong call fails. The type is reloaded by
        // id from msmod_writeofftype to read its writeoffbillentry rows.
        DynamicObject wfType = (DynamicObject) getModel().getValue("writeofftype");
        Long wfTypeId = wfType.getLong("id");
        wfType = BusinessDataServiceHelper.loadSingle(wfTypeId, "msmod_writeofftype");
        DynamicObjectCollection wfTypeEntrys = wfType.getDynamicObjectCollection("writeoffbillentry");
        // Row 0 of writeoffbillentry is taken as the main side and row 1 as the assistant side, so
        // the type needs at least two rows.
        String mainBillEntityNum = wfTypeEntrys.get(0).getDynamicObject("writeoffbilltype").getString("number");
        String assistBillEntityNum = wfTypeEntrys.get(1).getDynamicObject("writeoffbilltype").getString("number");
        // These keys are read by unverifybaseqtyChange, getArApMatName and getAsstactAndCurByType.
        // Those methods depend on this method having run first.
        getPageCache().put("mainBillEntityNum", mainBillEntityNum);
        getPageCache().put("assistBillEntityNum", assistBillEntityNum);
        //获取相关字段
        String[] mainFields = getEntryFieldsByEntityNum(mainBillEntityNum, "A");
        String[] assistFields = getEntryFieldsByEntityNum(assistBillEntityNum, "B");
        //设置字段可见性
        setEntryFiledsVisiable(mainFields);
        setEntryFiledsVisiable(assistFields);
    }

    /**
     * 加载主表字段可见性
     * 按照供应商、客户分类显示
     */
    private void loadAsstactFieldVisiable() {
        // Both counterparty fields are hidden first, so exactly one is shown afterwards, chosen by
        // getAsstactTypeByView.
        this.getView().setVisible(false, new String[]{"supplier", "customer"});
        String asstacTtype = getAsstactTypeByView(this.getView());
        if ("supplier".equals(asstacTtype)) {
            this.getView().setVisible(true, new String[]{"supplier"});
        } else {
            this.getView().setVisible(true, new String[]{"customer"});
        }
    }

    /**
     * 根据视图，获取往来户的类型，分别返回供应商和客户类型
     *
     * @param view 视图
     * @return 往来户的类型
     */
    private String getAsstactTypeByView(IFormView view) {
        // Only wfGroupNum CGHX001 maps to supplier. Any other value, or a missing parameter, maps
        // to customer.
        String wfType = (String) view.getFormShowParameter().getCustomParam("wfGroupNum");
        if ("CGHX001".equals(wfType)) {
            return "supplier";
        } else {
            return "customer";
        }
    }

    /**
     * 根据参与方单据编码- 获取其分录上的待显示字段
     * todo 根据参与方的特性去获取，而非直接写死单据和字段
     *
     * @param entityNum 参与方单据编码
     * @return 待显示待编辑的字段
     */
    private String[] getEntryFieldsByEntityNum(String entityNum, String type) {
        String[] filednames = null;
        // The counterparty column depends on the bill: asstact for ap_finapbill and ar_revcfmbill,
        // settlecustomer for im_saloutbill, and invoicesupplier for every other entity.
        String asstactName = "";
        if ("ap_finapbill".equals(entityNum) || "ar_revcfmbill".equals(entityNum)) {
            asstactName = "asstact";
        } else {
            if ("im_saloutbill".equals(entityNum)) {
                asstactName = "settlecustomer";
            } else {
                asstactName = "invoicesupplier";
            }
        }
        //如果是主方，所有字段都带上_a后缀
        if ("A".equals(type)) {
            // Example: a main side of im_saloutbill gives "settlecustomer_a", appended as the last
            // entry of the returned array.
            asstactName = asstactName + "_a";
            // There are three column layouts: ap_finapbill, ar_revcfmbill, and a third used for
            // any other bill. The third uses settlecurrency, qty/baseqty and unverifybaseqty names
            // instead of the ap/ar quantity and amount fields.
            if ("ap_finapbill".equals(entityNum)) {
                filednames = new String[]{"billno_a", "bookdate_a",
                        "currency_a_x", "exchangerate_a", "basecurrency_a",
                        "material_a", "materialname_a", "model_a", "e_assistantattr_a", "measureunit_a", "e_baseunit_a", "quantity_a", "e_baseunitqty_a", "price_a_x",
                        "unverifyquantity_a", "curwfdata_a", "e_unverifyamount_a",
                        "e_unverifyamount_cur_a", "unverifyquantity_cur_a", "curwfdata_cur_a",
                        asstactName};
            } else if ("ar_revcfmbill".equals(entityNum)) {
                filednames = new String[]{"billno_a", "bookdate_a",
                        "currency_a_x", "exchangerate_a", "basecurrency_a",
                        "e_material_a", "e_materialname_a", "e_model_a", "e_assistantattr_a", "e_measureunit_a", "arbaseunit_a",
                        "e_quantity_a", "e_baseunitqty_a", "e_unitprice_a",
                        "e_unverifyqty_a", "curwfdata_a", "e_unverifyamt_a",
                        "e_unverifyamt_cur_a", "e_unverifyqty_cur_a", "curwfdata_cur_a",
                        asstactName};
            } else {
                filednames = new String[]{"billno_a", "bookdate_a",
                        "settlecurrency_a", "exchangerate_a", "currency_a",
                        "material_a", "materialname_a", "model_a", "auxpty_a", "configuredcode_a", "tracknumber_a", "unit_a", "baseunit_a", "qty_a",
                        "baseqty_a", "price_a", "unverifyqty_a",
                        "unverifybaseqty_a", "unverifyqty_cur_a", "unverifybaseqty_cur_a",
                        asstactName};
            }
        } else if ("B".equals(type)) {
            asstactName = asstactName + "_b";
            // Mirrors the main-side layouts with the _b suffix.
            if ("ap_finapbill".equals(entityNum)) {
                filednames = new String[]{"billno_b", "bookdate_b",
                        "currency_b_x", "exchangerate_b", "basecurrency_b",
                        "material_b", "materialname_b", "model_b", "e_assistantattr_b", "measureunit_b", "e_baseunit_b", "quantity_b",
                        "e_baseunitqty_b", "price_b_x", "unverifyquantity_b", "curwfdata_b",
                        "e_unverifyamount_b", "e_unverifyamount_cur_b", "unverifyquantity_cur_b",
                        "curwfdata_cur_b",
                        asstactName};
            } else if ("ar_revcfmbill".equals(entityNum)) {
                filednames = new String[]{"billno_b", "bookdate_b",
                        "currency_b_x", "exchangerate_b", "basecurrency_b",
                        "e_material_b", "e_materialname_b", "e_model_b", "e_assistantattr_b", "e_measureunit_b", "arbaseunit_b",
                        "e_quantity_b", "e_baseunitqty_b", "e_unitprice_b",
                        "e_unverifyqty_b", "curwfdata_b", "e_unverifyamt_b",
                        "e_unverifyamt_cur_b", "e_unverifyqty_cur_b", "curwfdata_cur_b",
                        asstactName};
            } else {
                filednames = new String[]{"billno_b", "bookdate_b",
                        "settlecurrency_b", "exchangerate_b", "currency_b",
                        "material_b", "materialname_b", "model_b", "auxpty_b", "configuredcode_b", "tracknumber_b", "unit_b", "baseunit_b", "qty_b",
                        "baseqty_b", "price_b", "unverifyqty_b",
                        "unverifybaseqty_b", "unverifyqty_cur_b", "unverifybaseqty_cur_b",
                        asstactName};
            }
        }
        // Stays null when type is neither "A" nor "B".
        return filednames;
    }

    /**
     * 基础资料key赋值、获取等问题
     *
     * @param entryName 待处理的分录
     */
    private void dealEntryData(String entryName) {
        // For every queried row, each entry property is visited. Mapped ap/ar quantities and
        // amounts are copied into their _cur fields. Base-quantity fields are rounded to the
        // material's base-unit precision. Each field ending in _x is synchronised with its
        // counterpart without the suffix.
        IDataModel model = getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        // The row index is counted by hand and advanced once per row, matching the order of
        // getEntryEntity.
        int rowIndex = 0;
        //获取物料的key名字
        String arapMatName = getArApMatName(entryName);
        //核销量字段与核销量(主)字段的映射
        Map<String, String> arApWFQtyMap = getArApWFQtyMap();
        for (DynamicObject entry : entryEntity) {
            // Every row has the same entry type, so this returns the same property set on each
            // pass.
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            for (IDataEntityProperty field : properties) {
                String fieldName = field.getName();
                //【核销量】、[核销金额]核销量(主)、核销金额(主)赋值
                if (arApWFQtyMap.containsKey(fieldName)) {
                    // Example: unverifyquantity_a of 5 on row 0 sets unverifyquantity_cur_a to 5
                    // on row 0.
                    getModel().setValue(arApWFQtyMap.get(fieldName), entry.getBigDecimal(fieldName), rowIndex);
                }
                //【本次核销数量(主辅)】，显示参与方的基本单位的精度显示
                Set<String> baseQtyFieldSet = getBaseQtyFields();
                if (baseQtyFieldSet.contains(fieldName)) {
                    //获取参与方的基本单位精度
                    Integer precision = entry.getInt(arapMatName + ".baseunit.precision");
                    getModel().setValue(fieldName, entry.getBigDecimal(fieldName).setScale((int) precision, BigDecimal.ROUND_HALF_UP), rowIndex);
                }
                // Only fields whose names end in "_x" take part in the synchronisation below.
                if (!fieldName.endsWith("_x")) {
                    continue;
                }
                //同名字段
                String sameFieldName = fieldName.substring(0, fieldName.lastIndexOf("_x"));
                Object fieldValue = entry.get(fieldName);
                Object sameFieldValue = entry.get(sameFieldName);
                //基础资料
                if (field instanceof BasedataProp) {
                    // For basedata, a filled _x field wins and its id is written to the
                    // counterpart. Otherwise a filled counterpart's id is written back into the _x
                    // field. When both are empty, nothing changes.
                    if (fieldValue != null) {
                        //基础资料赋值时，若动态属性有值，则赋值给被赋值属性，否则从被赋值属性上取值赋值给动态属性
                        getModel().setValue(sameFieldName, ((DynamicObject) getModel().getValue(fieldName, rowIndex)).getLong("id"), rowIndex);
                        continue;
                    }
                    //被赋值属性上获取的值不为空，赋值给动态属性
                    if (sameFieldValue != null) {
                        getModel().setValue(fieldName, ((DynamicObject) getModel().getValue(sameFieldName, rowIndex)).getLong("id"), rowIndex);
                    }
                } else if (field instanceof DecimalProp) {
                    //数量
                    if (((BigDecimal) fieldValue).compareTo(BigDecimal.ZERO) != 0) {
                        //数量赋值规则，不为0
                        getModel().setValue(sameFieldName, fieldValue, rowIndex);
                        continue;
                    }
                    //被赋值属性不为0并且动态属性为0，赋值给动态属性
                    if (((BigDecimal) sameFieldValue).compareTo(BigDecimal.ZERO) != 0) {
                        getModel().setValue(fieldName, sameFieldValue, rowIndex);
                    }
                }
            }
            // Advanced after all properties of the row, so every setValue above targets the row
            // being iterated.
            rowIndex++;
        }
    }

    @Override
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String entryKey) {
        // entry_a uses material_a. Any other entry key, not just entry_b, uses material_b.
        String matName = "";
        if ("entry_a".equals(entryKey)) {
            matName = "material_a";
        }else {
            matName = "material_b";
        }
        // First pass collects the distinct material ids of every row, so one query covers the
        // whole table.
        int count = tableValueSetter.getCount();
        Set<Long> masterIdSet = new HashSet<>(16);
        for (int i = 0; i < count; i++) {
            //物料
            Long matId = (Long) tableValueSetter.get(matName, i);
            masterIdSet.add(matId);
        }
        // With no rows, no lookup is made.
        if (masterIdSet.isEmpty()){
            return;
        }
        Map<Long, Long> matInfoAndMasterIdMap = new HashMap<>(16);
        // The collected values are looked up as ids of bd_materialinventoryinfo, and each id's
        // masterid is taken.
        DynamicObjectCollection matInfo = QueryServiceHelper.query("bd_materialinventoryinfo", "id,masterid",
                new QFilter("id", "in", masterIdSet).toArray());
        for (DynamicObject mat : matInfo) {
            matInfoAndMasterIdMap.put(mat.getLong("id"), mat.getLong("masterid"));
        }
        // When none of the ids is found, all rows keep their values.
        if (matInfoAndMasterIdMap.isEmpty()){
            return;
        }
        // Second pass replaces each row's material with its master id. Example: a row holding 101
        // whose record has masterid 55 ends up holding 55. Rows without a match are left
        // unchanged.
        for (int i = 0; i < count; i++) {
            //物料
            Long matId = (Long) tableValueSetter.get(matName, i);
            Long masterId = matInfoAndMasterIdMap.get(matId);
            if (masterId != null) {
                tableValueSetter.set(matName, masterId, i);
            }
        }
    }

    /**
     * 执行核销时，需要判断参与方的所有核销往来户是否相同，币别是否相同
     */
    private void checkAsstactAndCur() {
        // Collects, for the selected rows of each side, the set of counterparty master ids and the
        // set of currency ids, then compares both sets between the sides.
        Map<String, Set<Long>> mainAsstactAndCurMap = getAsstactAndCurByType("A");
        Map<String, Set<Long>> assistAsstactAndCurMap = getAsstactAndCurByType("B");
        //判断主、辅方往来户是否相同
        boolean isDiffAsstact = getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "asstact");
        //判断主、辅方币别是否相同
        boolean isDiffCurrency = getIsDiffValue(mainAsstactAndCurMap, assistAsstactAndCurMap, "currency");
        if (isDiffAsstact || isDiffCurrency) {
            // A single message covers both a counterparty mismatch and a currency mismatch, so the
            // user is not told which one failed.
            throw new KDBizException(ResManager.loadKDString(
                    "参与核销的主辅方单据往来户不同/参与核销的主辅方单据币别不同，不允许执行核销！",
                    "CalWfManualPlugin_2",
                    "fi-cal-formplugin",
                    new Object[0]));
        }
    }

    /**
     * 进行各自选中行的判断
     */
    private void checkSelectRows() {
        // Write-off needs at least one selected row in each grid; one empty side throws before
        // anything is queried.
        EntryGrid entryGridA = this.getControl("entry_a");
        EntryGrid entryGridB = this.getControl("entry_b");
        if (!(entryGridA.getSelectRows().length > 0 && entryGridB.getSelectRows().length > 0)) {
            throw new KDBizException(ResManager.loadKDString(
                    "所有参与方单据至少各选择一条数据，请选择单据。",
                    "CalWfManualPlugin_1",
                    "fi-cal-formplugin",
                    new Object[0]));
        }
    }

    /**
     * 比较主、辅方往来户或币别是否相同
     *
     * @param mainAsstactAndCurMap   主方币别和往来户
     * @param assistAsstactAndCurMap 辅方币别和往来户
     * @return true：不相同，false：相同
     */
    private boolean getIsDiffValue(Map<String, Set<Long>> mainAsstactAndCurMap, Map<String, Set<Long>> assistAsstactAndCurMap, String fieldName) {
        // Returns true unless both sets hold exactly the same ids. Example: main {1,2} and
        // assistant {2,3} have equal sizes, but 1 is missing from the assistant set, so the result
        // is true. Precondition: both maps contain fieldName, otherwise size() fails on null.
        boolean isDiffValue = false;
        Set<Long> mainbillSet = mainAsstactAndCurMap.get(fieldName);
        Set<Long> assistbillSet = assistAsstactAndCurMap.get(fieldName);
        if (mainbillSet.size() != assistbillSet.size()) {
            isDiffValue = true;
        } else {
            //主方往来户不在辅方往来户集合中
            for (Long mainBillId : mainbillSet) {
                // The loops keep going after a mismatch is found; the result is only ever switched
                // to true.
                if (!assistbillSet.contains(mainBillId)) {
                    isDiffValue = true;
                }
            }
            //辅方往来户不在主方往来户集合中
            for (Long assistBillId : assistbillSet) {
                if (!mainbillSet.contains(assistBillId)) {
                    isDiffValue = true;
                }
            }
        }
        return isDiffValue;
    }

    /**
     * 根据分录类型，返回相应分录的币别和往来户的集合
     *
     * @param type 分录类型
     * @return 当前分录下的币别和往来户的集合
     */

    private Map<String, Set<Long>> getAsstactAndCurByType(String type) {
        // Builds a map with keys "asstact" and "currency" from the bills behind the selected rows
        // of one side. "A" selects entry_a and the main bill entity; any other code selects
        // entry_b and the assistant one. If the bill query returns no rows, the map stays empty.
        Map<String, Set<Long>> asstactAndCurrencyMap = new HashMap<>(16);
        IDataModel model = getModel();

        String entryName = null;
        String billIdFieldName = null;
        String entityNum = null;
        String asstactName = null;
        String currencyName = null;
        //主方/辅方
        if ("A".equals(type)) {
            entryName = "entry_a";
            billIdFieldName = "billid_a";
            entityNum = getPageCache().get("mainBillEntityNum");
        } else {
            entryName = "entry_b";
            billIdFieldName = "billid_b";
            entityNum = getPageCache().get("assistBillEntityNum");
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
        int[] selectedRowIndexs = entryGrid.getSelectRows();
        Set<Long> billIdSet = new HashSet<>(16);
        // The bill ids go into a set, so several selected rows of the same bill produce a single
        // id.
        for (int index : selectedRowIndexs) {
            //获取到选中行的单据id
            Long billId = (Long) model.getValue(billIdFieldName, index);
            billIdSet.add(billId);
        }
        // Field paths follow the bill type. ap/ar bills carry asstact and currency on the header.
        // im_saloutbill and other bills read the counterparty from billentry and the currency from
        // settlecurrency.
        if ("ap_finapbill".equals(entityNum) || "ar_revcfmbill".equals(entityNum)) {
            asstactName = "asstact";
            currencyName = "currency";
        } else {
            if ("im_saloutbill".equals(entityNum)) {
                // Because the counterparty path goes through billentry, one bill can yield a row
                // per entry; the sets below collapse repeated ids.
                asstactName = "billentry.settlecustomer";
                currencyName = "settlecurrency";
            } else {
                asstactName = "billentry.invoicesupplier";
                currencyName = "settlecurrency";
            }
        }
        String selectFiled = asstactName + "," + currencyName;
        DataSet scmBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityNum, selectFiled,
                new QFilter("id", "in", billIdSet).toArray(), null);
        billIdSet.clear();
        for (Row bill : scmBillDataSet) {
            Long asstactId = bill.getLong(asstactName);
            Long currencyId = bill.getLong(currencyName);

            // Get-or-create: the sets are created on the first row and put back each time, so
            // later rows add to the same sets.
            Set<Long> asstactIdSet = asstactAndCurrencyMap.get("asstact");
            Set<Long> currencyIdSet = asstactAndCurrencyMap.get("currency");
            if (asstactIdSet == null) {
                asstactIdSet = new HashSet<>(16);
            }
            if (currencyIdSet == null) {
                currencyIdSet = new HashSet<>(16);
            }
            asstactIdSet.add(asstactId);
            currencyIdSet.add(currencyId);

            asstactAndCurrencyMap.put("asstact", asstactIdSet);
            asstactAndCurrencyMap.put("currency", currencyIdSet);
        }
        //往来户换成主资料id
        Set<Long> asstactIdSet = asstactAndCurrencyMap.get("asstact");
        if (asstactIdSet != null) {
            // The counterparty entity comes from the page cache key asstactNum, which
            // addBillFilter stores (bd_supplier or bd_customer). Counterparty ids are replaced by
            // their masterid so both sides compare on master data.
            DataSet asstactDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.getView().getPageCache().get("asstactNum"), "masterid",
                    new QFilter("id", "in", asstactIdSet).toArray(), null);
            //重新放值
            asstactIdSet.clear();
            for (Row row : asstactDataSet) {
                asstactIdSet.add(row.getLong("masterid"));
            }
            // The same set object is cleared and refilled, so the map already points at it; the
            // put leaves the entry unchanged.
            asstactAndCurrencyMap.put("asstact", asstactIdSet);
        }
        return asstactAndCurrencyMap;
    }

    /**
     * 设置创建组织，默认值应为用户当前所在的一个组织。
     */
    private void setCalOrg() {
        //当前用户
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //当前用户业务组织
        Long userOrgId = RequestContext.get().getOrgId();
        //创建组织
        Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_wfmanual");
        // Uses the org the helper resolves from the current user and the request's org. A null or
        // 0 result leaves the org field unset, and setCurrencyByOrg then clears the currency.
        if (calOrgId != null && calOrgId != 0L) {
            getModel().setValue("org", calOrgId);
        }
    }

    /**
     * 设置当月的月初、月末日期
     * 精确到日期
     *
     */
    private void setDateRange() {
        // Sets startdate to day 1 and enddate to the last day of the current month, formatted as
        // yyyy-MM-dd strings. getActualMaximum gives 30 for a 30-day month and 31 for a 31-day
        // one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        getModel().setValue("startdate", sdf.format(startDate.getTime()));
        getModel().setValue("enddate", sdf.format(endDate.getTime()));
    }

    /**
     * 根据业务组织设置本位币
     */
    private void setCurrencyByOrg() {

        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no org, the currency is cleared and no query is made.
        if (org == null) {
            model.setValue("currency", null);
            return;
        }
        Long orgId = org.getLong("id");
        // ar_init is the default; only wfGroupNum CGHX001 switches the lookup to ap_init, as in
        // beforeF7Org.
        String entityNum = "ar_init";
        String wfType = (String) this.getView().getFormShowParameter().getCustomParam("wfGroupNum");
        if ("CGHX001".equals(wfType)) {
            entityNum = "ap_init";
        }
        DynamicObjectCollection orgAndCurrencyObj = QueryServiceHelper.query(entityNum, "standardcurrency", new QFilter("org", "=", orgId).toArray());
        // When the org has no init record, the current currency value is kept.
        if (orgAndCurrencyObj.isEmpty()) {
            return;
        }
        // The first matching init row supplies the base currency, even if the query returns more
        // than one row.
        Long currencyId = ((DynamicObject) orgAndCurrencyObj.get(0)).getLong("standardcurrency");
        model.setValue("currency", currencyId);
    }

    /**
     * 当【本次核销数量(主)】、【本次核销数量(辅)】编辑后都自动计算相关核销数量
     * 具体字段可参考单据体
     *
     * @param name 字段名称
     * @param e    事件源
     */
    private void unverifybaseqtyChange(String name, PropertyChangedArgs e) {
        //修改的行号
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // Only the first entry of the change set is used. The edited base quantity is divided by a
        // conversion rate, at scale 10 with HALF_UP, and written to the paired quantity field.
        // Example: base quantity 12 with rate 4 writes 3.0000000000.
        IDataModel model = getModel();
        //本次核销数量(主)、本次核销数量(辅)
        BigDecimal unverifybaseqty = (BigDecimal) e.getChangeSet()[0].getNewValue();
        //换算率
        BigDecimal convertrate = null;
        //调用方法的字段
        String unverifyqtyName = null;
        //物料
        Long matId = null;
        //单位
        Long unitId = null;
        //基本单位
        Long baseUnitId = null;

        // Cached by loadEntryFieldVisiable; the curwfdata cases call equals on them, so they must
        // be set.
        String mainBillEntityNum = getPageCache().get("mainBillEntityNum");
        String assistBillEntityNum = getPageCache().get("assistBillEntityNum");
        String matName = null;
        DynamicObject entryRow = null;
        Integer precision = null;
        // Each case fixes the rate and the target field; the default leaves both null.
        switch (name) {
            // An ap_finapbill main side reads its rate from e_unitconvertrate_a and targets
            // unverifyquantity_cur_a. Any other bill reads e_unitcoefficient_a and targets
            // e_unverifyqty_cur_a.
            case "curwfdata_cur_a":
                //根据参与方编码获取[核销量(主)]的字段
                if (mainBillEntityNum.equals("ap_finapbill")) {
                    //参与方单据为财务应付单
                    convertrate = (BigDecimal) model.getValue("e_unitconvertrate_a", rowIndex);
                    unverifyqtyName = "unverifyquantity_cur_a";
                    matName = "material_a";
                } else {
                    //其它参与方单据
                    convertrate = (BigDecimal) model.getValue("e_unitcoefficient_a", rowIndex);
                    unverifyqtyName = "e_unverifyqty_cur_a";
                    matName = "e_material_a";
                }
                //获取待处理行对象
                entryRow = (DynamicObject) getModel().getEntryEntity("entry_a").get(rowIndex);
                //获取基本单位精度
                precision = entryRow.getInt(matName + ".baseunit.precision");
                // The edited value is rounded to the base-unit precision inside beginInit/endInit,
                // a write made in init mode rather than as a normal edit. The rounded value is
                // reread and used for the division, and updateView refreshes the cell.
                if (precision != null) {
                    model.beginInit();
                    model.setValue(name, entryRow.getBigDecimal(name).setScale(precision, BigDecimal.ROUND_HALF_UP), rowIndex);
                    model.endInit();
                    // Example: precision 2 and an edit of 1.236 divides 1.24, not the raw input.
                    unverifybaseqty = entryRow.getBigDecimal(name);
                    getView().updateView(name, rowIndex);
                }
                break;
            // Same as the main-side case, using the _b fields of the assistant entry.
            case "curwfdata_cur_b":
                //根据参与方编码获取[核销量(主)]的字段
                if (assistBillEntityNum.equals("ap_finapbill")) {
                    //参与方单据为财务应付单
                    convertrate = (BigDecimal) model.getValue("e_unitconvertrate_b", rowIndex);
                    unverifyqtyName = "unverifyquantity_cur_b";
                    matName = "material_b";
                } else {
                    //其它参与方单据
                    convertrate = (BigDecimal) model.getValue("e_unitcoefficient_b", rowIndex);
                    unverifyqtyName = "e_unverifyqty_cur_b";
                    matName = "e_material_b";
                }
                //更新界面精度
                entryRow = (DynamicObject) getModel().getEntryEntity("entry_b").get(rowIndex);
                //获取基本单位精度
                precision = entryRow.getInt(matName + ".baseunit.precision");
                if (precision != null) {
                    model.beginInit();
                    model.setValue(name, entryRow.getBigDecimal(name).setScale(precision, BigDecimal.ROUND_HALF_UP), rowIndex);
                    model.endInit();
                    unverifybaseqty = entryRow.getBigDecimal(name);
                    getView().updateView(name, rowIndex);
                }
                break;
            // For the supply-chain layout, the rate comes from the helper, converting from the
            // row's unit to the material's base unit. The result is written to unverifyqty_cur_a.
            case "unverifybaseqty_cur_a":
                //获取物料id
                matId = ((DynamicObject) model.getValue("material_a", rowIndex)).getLong("id");
                //获取判断待转换量的单位的id
                unitId = ((DynamicObject) model.getValue("unit_a", rowIndex)).getLong("id");
                //获取基本单位id
                baseUnitId = ((DynamicObject) model.getValue("material_a", rowIndex)).getDynamicObject("baseunit").getLong("id");
                //获取该物料从待转化单位到基本单位的换算率
                convertrate = BillUnitAndQtytHelper.getUnitRateConv(matId, unitId, baseUnitId);
                unverifyqtyName = "unverifyqty_cur_a";
                break;
            // Same as above for the assistant side, writing unverifyqty_cur_b.
            case "unverifybaseqty_cur_b":
                //获取物料id
                matId = ((DynamicObject) model.getValue("material_b", rowIndex)).getLong("id");
                //获取判断待转换量的单位的id
                unitId = ((DynamicObject) model.getValue("unit_b", rowIndex)).getLong("id");
                //获取基本单位id
                baseUnitId = ((DynamicObject) model.getValue("material_b", rowIndex)).getDynamicObject("baseunit").getLong("id");
                //获取该物料从待转化单位到基本单位的换算率
                convertrate = BillUnitAndQtytHelper.getUnitRateConv(matId, unitId, baseUnitId);
                unverifyqtyName = "unverifyqty_cur_b";
                break;
            default:
                break;
        }
        //按换算率设置对应的核销数量
        model.setValue(unverifyqtyName, unverifybaseqty.divide(convertrate, 10, BigDecimal.ROUND_HALF_UP), rowIndex);
    }

    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        // The model and view come from pageDataMap under the keys "model" and "view". Besides
        // adding one filter, this method stores asstactNum in the view's page cache, which
        // getAsstactAndCurByType later reads.
        IDataModel model = (IDataModel) pageDataMap.get("model");
        IFormView view = (IFormView) pageDataMap.get("view");

        DynamicObject org = (DynamicObject) model.getValue("org");
        Date startDate = (Date) model.getValue("startdate");
        Date endDate = (Date) model.getValue("enddate");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject material = (DynamicObject) model.getValue("material");
        //主表的往来户属性
        DynamicObject asstact = null;
        // The counterparty follows getAsstactTypeByView: supplier maps to bd_supplier, otherwise
        // customer maps to bd_customer.
        if ("supplier".equals(getAsstactTypeByView(view))) {
            asstact = (DynamicObject) model.getValue("supplier");
            view.getPageCache().put("asstactNum", "bd_supplier");
        } else {
            asstact = (DynamicObject) model.getValue("customer");
            view.getPageCache().put("asstactNum", "bd_customer");
        }

        String orgName = "";
        String currencyName = "";
        String asstactName = "";
        String materialName = "";
        // Field paths per bill. ap_finapbill and ar_revcfmbill filter on org, currency and
        // asstact. Their material paths differ: detailentry.material for ap_finapbill and
        // entry.e_material for ar_revcfmbill. Other bills filter on entry settlement org,
        // settlecurrency and the entry material's masterid.
        if ("ap_finapbill".equals(entityNumber) || "ar_revcfmbill".equals(entityNumber)) {
            orgName = "org";
            currencyName = "currency";
            materialName = "entry.e_material";
            asstactName = "asstact";
            if ("ap_finapbill".equals(entityNumber)) {
                materialName = "detailentry.material";
            }
        } else {
            orgName = "billentry.entrysettleorg";
            currencyName = "settlecurrency";
            materialName = "billentry.material.masterid";
            if ("im_saloutbill".equals(entityNumber)) {
                asstactName = "billentry.settlecustomer";
            } else {
                asstactName = "billentry.invoicesupplier";
            }
        }

        // Preconditions: org, currency and both dates are filled, because their values are read
        // without null checks. Only bills with billstatus C are kept.
        QFilter billQ = new QFilter(orgName, "=", org.getLong("id"));
        billQ.and("billstatus", "=", "C");
        billQ.and("bookdate", ">=", startDate);
        // The upper bound is DateUtils.getDayEndTime of endDate with a strict less-than; startdate
        // is inclusive.
        billQ.and("bookdate", "<", DateUtils.getDayEndTime(endDate));
        billQ.and(currencyName, "=", currency.getLong("id"));
        if (asstact != null) {
            // A single counterparty id is matched with "in"; when no counterparty is chosen, bills
            // of every counterparty pass.
            billQ.and(asstactName, "in", asstact.getLong("id"));
        }
        if (material != null) {
            // The header material is optional; when it is empty, no material condition is added.
            billQ.and(materialName, "=", material.getLong("id"));
        }

        // One combined filter is appended to the caller's list, whose existing filters are kept.
        billFilters.add(billQ);

    }

    /**
     * 获取需要进行精度处理的本次核销数量字段
     *
     * @return 返回本次核销数量字段的名字
     */
    private Set<String> getBaseQtyFields() {
        // Base-quantity fields of the ap/ar layouts that dealEntryData rounds to base-unit
        // precision. A fresh set is built on each call.
        Set<String> baseQtyFieldSet = new HashSet<>(16);
        baseQtyFieldSet.add("e_baseunitqty_a");
        baseQtyFieldSet.add("curwfdata_a");
        baseQtyFieldSet.add("curwfdata_cur_a");
        baseQtyFieldSet.add("e_baseunitqty_b");
        baseQtyFieldSet.add("curwfdata_b");
        baseQtyFieldSet.add("curwfdata_cur_b");
        return baseQtyFieldSet;
    }

    /**
     * 根据待处理分录编号，获取其对应的参与方物料的字段名称
     *
     * @param entryName 待处理分录的分录编号
     * @return 参与方物料的字段名称
     */
    private String getArApMatName(String entryName) {
        // Requires the cached entity numbers. An ap_finapbill side uses material_a/material_b; any
        // other bill uses e_material_a/e_material_b.
        String mainBillEntityNum = getPageCache().get("mainBillEntityNum");
        String assistBillEntityNum = getPageCache().get("assistBillEntityNum");
        String arapMatName = null;
        if ("entry_a".equals(entryName)) {
            if (mainBillEntityNum.equals("ap_finapbill")) {
                arapMatName = "material_a";
            } else {
                arapMatName = "e_material_a";
            }
        } else {
            if (assistBillEntityNum.equals("ap_finapbill")) {
                arapMatName = "material_b";
            } else {
                arapMatName = "e_material_b";
            }
        }
        return arapMatName;
    }

    /**
     * 获取应收应付核销数量、核销金额与主核销量、主核销金额的映射
     *
     * @return 返回主核销量、主核销金额字段的映射
     */
    private Map<String, String> getArApWFQtyMap() {
        // Maps each queried quantity or amount field to the _cur field that dealEntryData fills
        // from it. The ap names (unverifyquantity, e_unverifyamount) and the ar names
        // (e_unverifyqty, e_unverifyamt) are listed for both sides.
        Map<String, String> arApWFQtyMap = new HashMap<>(16);
        arApWFQtyMap.put("unverifyquantity_a", "unverifyquantity_cur_a");
        arApWFQtyMap.put("e_unverifyamount_a", "e_unverifyamount_cur_a");
        arApWFQtyMap.put("e_unverifyqty_a", "e_unverifyqty_cur_a");
        arApWFQtyMap.put("e_unverifyamt_a", "e_unverifyamt_cur_a");

        arApWFQtyMap.put("unverifyquantity_b", "unverifyquantity_cur_b");
        arApWFQtyMap.put("e_unverifyamount_b", "e_unverifyamount_cur_b");
        arApWFQtyMap.put("e_unverifyqty_b", "e_unverifyqty_cur_b");
        arApWFQtyMap.put("e_unverifyamt_b", "e_unverifyamt_cur_b");
        return arApWFQtyMap;
    }
}
