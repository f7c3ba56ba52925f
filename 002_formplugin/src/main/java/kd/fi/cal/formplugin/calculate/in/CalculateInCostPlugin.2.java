package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {

    private String UNITACTUALCOST = "unitactualcost";
    private String ACTUALCOST = "actualcost";
    private String BASEQTY = "baseqty";
    private String AMT_PRECISION = "amtPrecision";
    private String CALORG="calorgfilter";//核算组织过滤条件
    private String COSTACCOUNT="costaccountfilter";//成本账簿过滤条件
    private String LOCATUINFILTER = "locationfilter";//货位过滤条件
    private String WAREHOUSE = "warehousefilter";//仓库过滤条件
    private String MATERIALFROM = "materialfrom";//物料来源
    private String BIZTYPE = "biztypefilter";
    private String YEAR = "year";
    private String PERIOD_NUM = "periodnum";
    private String STORAGEORGUNITFILTER = "storageorgunitfilter"; //库存组织过滤条件
    private String BILLTYPE = "billtypefilter"; //单据类型
    private String BDBIZTYPE = "bdbiztypefilter";
    private String INVSCHEME = "invschemefilter";

    private String[] FIX_COL = new String[]{"material", "baseunit"};
    private String[] OWNER_RELATION = new String[]{"owner", "ownertype"};
    private String[] STORAGE_ORG_RELATION = new String[]{"storageorgunit"};
    private String[] WAREHOUSE_RELATION = new String[]{"storageorgunit", "warehouse"};
    private String[] LOCATION_RELATION = new String[]{"storageorgunit", "warehouse", "location"};
    private String[] STORAGE_ORG_REMOVE = new String[]{"storageorgunit", "warehouse", "location"};
    private String[] WAREHOUSE_REMOVE = new String[]{"warehouse", "location"};
    private String[] LOCATION_REMOVE = new String[]{"location"};

    private static String GROUP_COL_ALL = "group_key_all";
    private static String CACHE_DIFF_COL = "cache_diff_col";

    private void doImportData(String costPriceNumber) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        int[] indexs = this.getSelectIndexs("entryentity");
        List<Map<String, Object>> parms = null;
        // With rows selected, only those rows are priced; with none selected, every row is sent.
        if (indexs != null && indexs.length != 0) {
            parms = this.getMapSelectFromDyObCo(entryRows);
        } else {
            parms = this.getMapFromDyObCo(entryRows);
        }

        QFilter q = new QFilter("priceobject", "=", "A");
        q.and("entityobject", "=", "cal_in_calculate");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue(this.COSTACCOUNT);

        CostPrice4Others commIO = new CostPrice4Others();
        // The result is keyed by the "rowIndex" put into each parameter map, so that key must be
        // the row's real position in the entry grid.
        Map<Integer, Map<String, BigDecimal>> maps = commIO.getPriceFromEntryParmsMap(parms, q, costPriceNumber);
        if (maps != null && !maps.isEmpty()) {
            // Precision must already be in the page cache as a numeric string; if it is missing or
            // not a number, parsing throws before any row is written.
            int precision = Integer.parseInt((String)this.getPageCache().get(this.AMT_PRECISION));
            // Rows are written between beginInit and endInit so these setValue calls do not fire
            // propertyChanged, which would otherwise recompute one cost field from the other for
            // each row.
            this.getModel().beginInit();
            Iterator mapIterator = maps.entrySet().iterator();

            while(mapIterator.hasNext()) {
                Map.Entry<Integer, Map<String, BigDecimal>> map = (Map.Entry)mapIterator.next();
                Iterator entryIterator = ((Map)map.getValue()).entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, BigDecimal> entry = (Map.Entry)entryIterator.next();
                    // The row index comes from the outer key; every price in the inner map goes to
                    // the same row, so when there are several, the last one iterated is the one
                    // that stays.
                    int rowIndex = (Integer)map.getKey();
                    BigDecimal unitCost = (BigDecimal)entry.getValue();
                    // Quantity is read back through its string form, so a null base quantity on a
                    // row fails here instead of being treated as zero.
                    BigDecimal qty = new BigDecimal(this.getModel().getValue(this.BASEQTY, rowIndex).toString());
                    // Line cost is rounded HALF_UP to the cached amount precision; e.g. unit cost
                    // 3.3333 × qty 3 = 9.9999, which at precision 2 becomes 10.00.
                    BigDecimal cost = unitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
                    this.getModel().setValue(this.UNITACTUALCOST, unitCost, rowIndex);
                    this.getModel().setValue(this.ACTUALCOST, cost, rowIndex);
                }
            }

            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }

    }

    //构建入参
    private List<Map<String, Object>> getMapFromDyObCo(DynamicObjectCollection entryRows) {
        List<Map<String, Object>> parms = new ArrayList(16);
        String serialVal = (String)this.getPageCache().get(GROUP_COL_ALL);
        Set<String> allGroupKeysSet = new HashSet();
        if (!StringUtils.isEmpty(serialVal)) {
            String[] allGroupKeys = (String[])SerializationUtils.fromJsonString(serialVal, String[].class);
            allGroupKeysSet = new HashSet(Arrays.asList(allGroupKeys));
        }

        Map<String, Set<String>> diffCols = new HashMap();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        int i = 0;

        Object exFieldValue;
        for(Iterator rowIterator = entryRows.iterator(); rowIterator.hasNext(); ) {
            DynamicObject dynamicObject = (DynamicObject)rowIterator.next();
            Map<String, Object> map = new HashMap();
            // rowIndex counts rows in grid order starting at 0, which matches the index that
            // doImportData writes the results back to.
            map.put("rowIndex", i++);
            // Accounting org and cost account come from the header filter, so both must be set
            // before import or this dereference throws.
            map.put("calorg", ((DynamicObject)this.getModel().getValue(this.CALORG)).getPkValue());
            map.put("costaccount", ((DynamicObject)this.getModel().getValue(this.COSTACCOUNT)).getPkValue());
            map.put("material", ((DynamicObject)dynamicObject.get("material")).getPkValue());
            // A missing reference is sent as 0L instead of null, which keeps the key shape fixed
            // for matching; lot alone is sent as is and can be null.
            map.put("materialGroup", dynamicObject.get("material.group") == null ? 0L : ((DynamicObject)dynamicObject.get("material.group")).getPkValue());
            map.put("owner", dynamicObject.get("owner") == null ? 0L : ((DynamicObject)dynamicObject.get("owner")).getPkValue());
            map.put("storageorgunit", dynamicObject.get("storageorgunit") == null ? 0L : ((DynamicObject)dynamicObject.get("storageorgunit")).getPkValue());
            map.put("warehouse", dynamicObject.get("warehouse") == null ? 0L : ((DynamicObject)dynamicObject.get("warehouse")).getPkValue());
            map.put("location", dynamicObject.get("location") == null ? 0L : ((DynamicObject)dynamicObject.get("location")).getPkValue());
            map.put("assist", dynamicObject.get("assist") == null ? 0L : ((DynamicObject)dynamicObject.get("assist")).getPkValue());
            map.put("lot", dynamicObject.get("lot"));
            map.put("project", dynamicObject.get("project") == null ? 0L : ((DynamicObject)dynamicObject.get("project")).getPkValue());
            // The extra grouping columns are worked out only once per call, from the first row:
            // every cached group key minus the keys already filled in above.
            if (!diffCols.containsKey(CACHE_DIFF_COL)) {
                Set<String> fixCols = new HashSet(map.keySet());
                // The removal is done on allGroupKeysSet itself, and that same set is stored, so
                // later rows reuse the reduced set.
                allGroupKeysSet.removeAll(fixCols);
                diffCols.put(CACHE_DIFF_COL, allGroupKeysSet);
            }

            // The extra columns are merged into the set returned by the helper, so any change made
            // here also lands in whatever that set is shared with.
            exFieldSet.addAll((Collection)diffCols.get(CACHE_DIFF_COL));
            if (!exFieldSet.isEmpty()) {
                Iterator exFieldIterator = exFieldSet.iterator();

                while(exFieldIterator.hasNext()) {
                    String exField = (String)exFieldIterator.next();
                    exFieldValue = null;
                    // A reference field is sent as its primary key and any other field as its raw
                    // value, so both kinds of value compare the same way in the price lookup.
                    if (dynamicObject.get(exField) instanceof DynamicObject) {
                        exFieldValue = dynamicObject.getDynamicObject(exField).getPkValue();
                    } else {
                        exFieldValue = dynamicObject.get(exField);
                    }

                    map.put(exField, exFieldValue);
                }
            }

            parms.add(map);
        }

        return parms;
    }

    /**
     * Same parameters as getMapFromDyObCo, but only for the selected rows, and rowIndex is the
     * grid index of each selected row rather than a running counter.
     */
    private List<Map<String, Object>> getMapSelectFromDyObCo(DynamicObjectCollection entryRows) {
        List<Map<String, Object>> parms = new ArrayList(16);
        int[] indexs = this.getSelectIndexs("entryentity");
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
        String serialVal = (String)this.getPageCache().get(GROUP_COL_ALL);
        Set<String> allGroupKeysSet = new HashSet();
        if (!StringUtils.isEmpty(serialVal)) {
            String[] allGroupKeys = (String[])SerializationUtils.fromJsonString(serialVal, String[].class);
            allGroupKeysSet = new HashSet(Arrays.asList(allGroupKeys));
        }

        Map<String, Set<String>> diffCols = new HashMap();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        int[] selectedIndexs = indexs;
        int selectedCount = indexs.length;

        for(int k = 0; k < selectedCount; ++k) {
            int index = selectedIndexs[k];
            DynamicObject dynamicObject = (DynamicObject)entityColl.get(index);
            Map<String, Object> map = new HashMap(16);
            map.put("rowIndex", index);
            map.put("calorg", ((DynamicObject)this.getModel().getValue(this.CALORG)).getPkValue());
            map.put("costaccount", ((DynamicObject)this.getModel().getValue(this.COSTACCOUNT)).getPkValue());
            map.put("material", ((DynamicObject)dynamicObject.get("material")).getPkValue());
            map.put("materialGroup", dynamicObject.get("material.group") == null ? 0L : ((DynamicObject)dynamicObject.get("material.group")).getPkValue());
            map.put("owner", dynamicObject.get("owner") == null ? 0L : ((DynamicObject)dynamicObject.get("owner")).getPkValue());
            map.put("storageorgunit", dynamicObject.get("storageorgunit") == null ? 0L : ((DynamicObject)dynamicObject.get("storageorgunit")).getPkValue());
            map.put("warehouse", dynamicObject.get("warehouse") == null ? 0L : ((DynamicObject)dynamicObject.get("warehouse")).getPkValue());
            map.put("location", dynamicObject.get("location") == null ? 0L : ((DynamicObject)dynamicObject.get("location")).getPkValue());
            map.put("assist", dynamicObject.get("assist") == null ? 0L : ((DynamicObject)dynamicObject.get("assist")).getPkValue());
            map.put("lot", dynamicObject.get("lot"));
            map.put("project", dynamicObject.get("project") == null ? 0L : ((DynamicObject)dynamicObject.get("project")).getPkValue());
            if (!diffCols.containsKey(CACHE_DIFF_COL)) {
                Set<String> fixCols = new HashSet(map.keySet());
                allGroupKeysSet.removeAll(fixCols);
                diffCols.put(CACHE_DIFF_COL, allGroupKeysSet);
            }

            exFieldSet.addAll((Collection)diffCols.get(CACHE_DIFF_COL));
            if (!exFieldSet.isEmpty()) {
                Iterator exFieldIterator = exFieldSet.iterator();

                while(exFieldIterator.hasNext()) {
                    String exField = (String)exFieldIterator.next();
                    Object exFieldValue = null;
                    if (dynamicObject.get(exField) instanceof DynamicObject) {
                        exFieldValue = dynamicObject.getDynamicObject(exField).getPkValue();
                    } else {
                        exFieldValue = dynamicObject.get(exField);
                    }

                    map.put(exField, exFieldValue);
                }
            }

            parms.add(map);
        }

        return parms;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // Only the first change in the change set is handled; its row index is also used for
        // header fields, where it does not apply.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // beginInit here keeps the reverse calculation below from calling propertyChanged again,
        // which would loop between actual cost and unit cost.
        this.getModel().beginInit();
        int precision;
        if (this.ACTUALCOST.equals(propertyName)) {
            //核算数量
            BigDecimal qty = new BigDecimal(this.getModel().getValue(this.BASEQTY, rowIndex).toString());
            //实际入库金额
            BigDecimal cost = new BigDecimal(this.getModel().getValue(this.ACTUALCOST, rowIndex).toString());
            // Editing the amount works out the unit cost again from the amount and quantity.
            this.getModel().setValue(this.UNITACTUALCOST, this.calUnitCostByAct(qty, cost), rowIndex);
            this.getModel().endInit();
            this.getView().updateView(this.UNITACTUALCOST, rowIndex);
        } else if (this.UNITACTUALCOST.equals(propertyName)) {
            BigDecimal qty = new BigDecimal(this.getModel().getValue(this.BASEQTY, rowIndex).toString());
            BigDecimal unitCost = new BigDecimal(this.getModel().getValue(this.UNITACTUALCOST, rowIndex).toString());
            // Unlike unit cost, the amount is rounded to the cached amount precision.
            precision = Integer.parseInt((String)this.getPageCache().get(this.AMT_PRECISION));
            BigDecimal cost = unitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
            this.getModel().setValue(this.ACTUALCOST, cost, rowIndex);
            this.getModel().endInit();
            this.getView().updateView(this.ACTUALCOST, rowIndex);
        } else {
            if (this.COSTACCOUNT.equals(propertyName)) {
                this.costAccountChange();
            } else if (this.BIZTYPE.equals(propertyName)) {
                this.bizTypeChange();
            } else if (!this.YEAR.equals(propertyName) && !this.PERIOD_NUM.equals(propertyName)) {
                if (this.MATERIALFROM.equals(propertyName)) {
                    this.materialFromChange();
                } else if (this.CALORG.equals(propertyName)) {
                    this.calorgChange();
                } else if (this.WAREHOUSE.equals(propertyName)) {
                    // Clearing a parent filter also clears the filters that depend on it: location
                    // depends on warehouse, warehouse on storage org, and business type and
                    // inventory scheme on bill type.
                    this.getModel().setValue(this.LOCATUINFILTER, (Object)null);
                } else if (this.BILLTYPE.equals(propertyName)) { // 单据类型
                    this.getModel().setValue(this.BDBIZTYPE, (Object)null);
                    this.getModel().setValue(this.INVSCHEME, (Object)null);
                } else if (this.BDBIZTYPE.equals(propertyName)) { // 单据业务类型
                    this.getModel().setValue(this.INVSCHEME, (Object)null);
                } else if (this.STORAGEORGUNITFILTER.equals(propertyName)) { // 库存组织过滤条件
                    this.getModel().setValue(this.WAREHOUSE, (Object)null);
                }
            } else {
                this.periodChange();
            }

            this.getModel().endInit();
            this.getView().updateView("filtersplit");

            // Grouping columns are updated after endInit, so the setValue calls inside
            // changeGroupCol are not made in init mode.
            if("mulsumtype".equals(propertyName)){
                changeGroupCol(e);
            }
        }
    }

    /**
     * Keeps the comma-joined "mulsumtype" selection consistent. An empty selection resets it to
     * cal_material only. Otherwise it drops unknown columns, applies the storage and owner
     * dependency rules, always adds cal_material back, and caches the result.
     */
    private void changeGroupCol(PropertyChangedArgs e) {
        Object groupCol = this.getModel().getValue("mulsumtype");
        String groupColValue = groupCol == null ? "" : String.valueOf(groupCol);
        if (StringUtils.isEmpty(groupColValue)) {
            List<String> groupChooseValueList = new ArrayList();
            groupChooseValueList.add("cal_material");
            String chosenGroupCol = this.getGroupColJson(groupChooseValueList);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
        } else {
            Set<String> groupChooseValueList = new HashSet(16);
            String[] split = groupColValue.split(",");
            String[] parts = split;
            int partCount = split.length;

            for(int k = 0; k < partCount; ++k) {
                String s = parts[k];
                if (!StringUtils.isEmpty(s)) {
                    groupChooseValueList.add(s);
                }
            }
            List<String> comboItemCols = new ArrayList();
            // 配置处维护的字段集合
            String[] settingGroupCols = CommonSettingHelper.getGroupCol();
            List<String> allCols = new ArrayList(Arrays.asList(settingGroupCols));

            // 主实体分总
            MainEntityType entitytype = (MainEntityType) EntityMetadataCache.getDataEntityType("cal_costrecord");
            Collection<IDataEntityProperty> entityprops = entitytype.getProperties();
            Iterator propIterator = entityprops.iterator();

            Collection<IDataEntityProperty> entryprops;
            String proName;
            while(propIterator.hasNext()) {
                IDataEntityProperty pro = (IDataEntityProperty)propIterator.next();
                // Header fields can only group when they are reference or text fields that are
                // also listed in the group column setting.
                if (pro instanceof BasedataProp || pro instanceof TextProp) {
                    proName = pro.getName();
                    if (allCols.contains(proName)) {
                        comboItemCols.add(proName);
                    }
                }
            }

            EntityType entryentity = (EntityType)entitytype.getAllEntities().get("entry");
            entryprops = entryentity.getProperties();
            propIterator = entryprops.iterator();

            while(propIterator.hasNext()) {
                IDataEntityProperty pro = (IDataEntityProperty)propIterator.next();
                // Entry fields also accept combo fields, besides reference and text fields.
                if (!(pro instanceof BasedataProp) && !(pro instanceof TextProp)) {
                    if (pro instanceof ComboProp) {
                        proName = pro.getName();
                        if (allCols.contains(proName)) {
                            comboItemCols.add(proName);
                        }
                    }
                } else {
                    proName = pro.getName();
                    if (allCols.contains(proName)) {
                        comboItemCols.add(proName);
                    }
                }
            }

            this.checkAndRefreshGroupCol(groupChooseValueList, comboItemCols);
            // Material and base unit are always shown, so they are taken out of the selection
            // rather than treated as grouping choices.
            groupChooseValueList.removeAll(new ArrayList(Arrays.asList(this.FIX_COL)));
            List<String> currentRemove = this.removeInfo(e);
            // Adding comes before removing, so a column the user just cleared is not added back
            // through a dependency before the removal rules run.
            this.addStorageInfo(groupChooseValueList);
            if (!currentRemove.isEmpty()) {
                this.removeStorageInfo(currentRemove, groupChooseValueList);
            }

            // Owner and owner type are selected together: picking either one adds both.
            this.addOwnerInfo(groupChooseValueList);
            if (!currentRemove.isEmpty()) {
                List<String> finalCurrentRemove = currentRemove;
                this.removeOwnerInfo(finalCurrentRemove, groupChooseValueList);
            }

            groupChooseValueList.add("cal_material");
            String chosenGroupCol = this.getGroupColJson(groupChooseValueList);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
            this.getPageCache().put("mulsumtype", chosenGroupCol);
        }

    }

    /**
     * Drops every chosen column that is neither cal_material, cal_group, nor an allowed field of
     * the cost record, and writes the value back only if something was dropped.
     */
    private void checkAndRefreshGroupCol(Collection<String> chosenGroupCols, Collection<String> comboItemCols) {
        Set<String> tmp = new HashSet(chosenGroupCols);
        tmp.remove("cal_material");
        tmp.remove("cal_group");
        tmp.removeAll(comboItemCols);
        if (!tmp.isEmpty()) {
            chosenGroupCols.removeAll(tmp);
            String chosenGroupCol = this.getGroupColJson(chosenGroupCols);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
        }

    }

    /**
     * Joins the values with commas and no trailing comma; the order follows the collection's
     * iteration, which for a HashSet is not the order the user picked.
     */
    private String getGroupColJson(Collection<String> groupChooseValueList) {
        StringBuilder sb = new StringBuilder();
        List<String> groupChooseTmp = new ArrayList(groupChooseValueList);

        for(int i = 0; i < groupChooseTmp.size(); ++i) {
            if (i == groupChooseTmp.size() - 1) {
                sb.append((String)groupChooseTmp.get(i));
            } else {
                sb.append((String)groupChooseTmp.get(i)).append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the columns that were in the old value but not the new one, i.e. the ones the user
     * just cleared; if either value is null, nothing counts as removed.
     */
    private List<String> removeInfo(PropertyChangedArgs e) {
        ChangeData data = e.getChangeSet()[0];
        String oldvalue = (String)data.getOldValue();
        String newvalue = (String)data.getNewValue();
        if (oldvalue != null && newvalue != null) {
            String[] oldValue = oldvalue.split(",");
            String[] newValue = newvalue.split(",");
            List<String> oldList = new ArrayList(Arrays.asList(oldValue));
            List<String> newList = new ArrayList(Arrays.asList(newValue));
            newList.retainAll(oldList);
            oldList.removeAll(newList);
            return oldList;
        } else {
            return new ArrayList(1);
        }
    }

    /**
     * Removing a storage level also removes the levels below it, but only if no lower level is
     * still chosen; e.g. clearing warehouse while location stays chosen keeps warehouse.
     */
    private void removeStorageInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        List storage;
        if (currentRemove.contains("storageorgunit") && !groupChooseValueList.contains("warehouse") && !groupChooseValueList.contains("location")) {
            storage = (List)Stream.of(this.STORAGE_ORG_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, storage);
        }

        List warehouse;
        if (currentRemove.contains("warehouse") && !groupChooseValueList.contains("location")) {
            warehouse = (List)Stream.of(this.WAREHOUSE_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, warehouse);
        }

        if (currentRemove.contains("location")) {
            List<String> location = (List)Stream.of(this.LOCATION_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, location);
        }

    }

    /**
     * Choosing a lower storage level pulls in its parents: location adds warehouse and storage
     * org, and warehouse adds storage org.
     */
    private void addStorageInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList != null && !groupChooseValueList.isEmpty()) {
            List storage;
            if (groupChooseValueList.contains("storageorgunit")) {
                storage = (List)Stream.of(this.STORAGE_ORG_RELATION).collect(Collectors.toList());
                this.addChoose(groupChooseValueList, storage);
            }

            List warehouse;
            if (groupChooseValueList.contains("warehouse")) {
                warehouse = (List)Stream.of(this.WAREHOUSE_RELATION).collect(Collectors.toList());
                this.addChoose(groupChooseValueList, warehouse);
            }

            if (groupChooseValueList.contains("location")) {
                List<String> location = (List)Stream.of(this.LOCATION_RELATION).collect(Collectors.toList());
                this.addChoose(groupChooseValueList, location);
            }

        }
    }

    private void addOwnerInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList != null && !groupChooseValueList.isEmpty()) {
            List<String> owner;
            if (groupChooseValueList.contains("owner") || groupChooseValueList.contains("ownertype")) {
                owner = (List)Stream.of(this.OWNER_RELATION).collect(Collectors.toList());
                this.addChoose(groupChooseValueList, owner);
            }

        }
    }

    /**
     * Clearing either owner or owner type removes both, so the pair stays together.
     */
    private void removeOwnerInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        if (groupChooseValueList != null && !groupChooseValueList.isEmpty()) {
            List owner;
            if (currentRemove.contains("owner") || currentRemove.contains("ownertype")) {
                owner = (List)Stream.of(this.OWNER_RELATION).collect(Collectors.toList());
                this.removeChoose(groupChooseValueList, owner);
            }

        }
    }

    private void addChoose(Set<String> groupChooseValueList, List<String> waitAddColList) {
        if (waitAddColList != null && !waitAddColList.isEmpty()) {
            groupChooseValueList.addAll(waitAddColList);
        }
    }

    private void removeChoose(Set<String> groupChooseValueList, List<String> waitDeleteColList) {
        if (!waitDeleteColList.isEmpty()) {
            groupChooseValueList.removeAll(waitDeleteColList);
        }
    }
}
