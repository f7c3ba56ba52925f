package kd.fi.cal.formplugin.calculate.in;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.FelxHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Form plugin for the inbound cost calculation page: it narrows each F7 picker by what is already
 * chosen on the form and exports the entry grid as an Excel file shaped like cal_costrecord.
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener,
        ProgresssListener {
    private String CALORG = "calorgfilter";
    private String COSTACCOUNT = "costaccountfilter";

    private String LOCATUINFILTER = "locationfilter";
    private String WAREHOUSE = "warehousefilter";
    private String MATERIALFROM = "materialfrom";
    private String STORAGEORGUNITFILTER = "storageorgunitfilter";
    private String OWNERFILTER = "ownerfilter";
    private String BILLTYPE = "billtypefilter";
    private String BDBIZTYPE = "bdbiztypefilter";
    private String INVSCHEME = "invschemefilter";
    private String[] FIX_COL = new String[] {"material", "baseunit"};
    /**
     * 核算范围
     */
    private static String CALRANGE = "calrange";
    private List<String> extendFields = new ArrayList<>(16);


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        // The cost account picker needs a calculation org. It lists only enabled accounts that
        // have finished their initial period in that org.
        if(COSTACCOUNT.equals(sourceID)){
            //核算组织必录
            DynamicObject calOrg=(DynamicObject )getModel().getDataEntity().getDynamicObject(CALORG);
            if(calOrg==null){
                throw new KDBizException(ResManager.loadKDString("请先录入 \"核算组织\"。","CalculateInCostPlugin_28", "fi-cal-formplugin", new Object[0]));
            }
            Set<Long> endInitCostAccountIds = PeriodHelper.getEndInitCostAccountByCalOrg(calOrg.getLong("id"));
            // With no such account the filter is id = -1, so the picker shows an empty list
            // instead of every account.
            QFilter qf = new QFilter("id", "=", -1L);
            if(endInitCostAccountIds != null && !endInitCostAccountIds.isEmpty()){
                qf = new QFilter("id", "in", endInitCostAccountIds);
                qf.and("enable", "=", "1");
            }
            showParameter.getListFilterParameter().setFilter(qf);
        }else  if(LOCATUINFILTER.equals(sourceID)){
            DynamicObjectCollection warehouses=(DynamicObjectCollection)getModel().getDataEntity().getDynamicObjectCollection(WAREHOUSE);
            List<Long> ids=new ArrayList<Long>();
            // The list always holds this fixed id, so the "in" filter has at least one value even
            // when no warehouse is chosen.
            ids.add(688888L);
            if(warehouses!=null&&warehouses.size()>0){
                for(DynamicObject warehs:warehouses) {
                    // Locations come from each chosen warehouse's entry rows. Ids from several
                    // warehouses may repeat, which the "in" filter allows.
                    DynamicObjectCollection locationCol = warehs.getDynamicObject("fbasedataid").getDynamicObjectCollection("entryentity");
                    List<Long> tid = this.getLoactionIds(locationCol);
                    ids.addAll(tid);
                }
            }
            QFilter qf = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().setFilter(qf);

        }else  if(WAREHOUSE.equals(sourceID)){
            DynamicObjectCollection storageOrgs=(DynamicObjectCollection)getModel().getDataEntity().getDynamicObjectCollection(STORAGEORGUNITFILTER);
            List<Long> ids=new ArrayList<Long>();
            // This fixed first id keeps the filter from being empty when no storage org is chosen.
            ids.add(688888L);
            if(storageOrgs!=null&&storageOrgs.size()>0){
                for(DynamicObject org:storageOrgs){
                    String orgNumber = org.getDynamicObject("fbasedataid").getString("number");
                    Long[] tid =SCMHelper.getAllWarehouseIDs(orgNumber);
                    if(tid!=null&&tid.length>0){
                        for(Long id:tid){
                            ids.add(id);
                        }
                    }
                }
            }
            QFilter qf = new QFilter("id", "in", ids);
            // Org-based filtering is turned off and the existing filters are cleared, so only the
            // warehouses of the chosen storage orgs limit the list.
            showParameter.setUseOrgId(0L);
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.clear();
            qFilters.add(qf);

        }else  if(STORAGEORGUNITFILTER.equals(sourceID)) {
            DynamicObject calOrg = (DynamicObject) getModel().getDataEntity().getDynamicObject(CALORG);
            List<Long> storageOrgIdList = new ArrayList<Long>();
            // Without a calculation org the list stays empty, so the picker is filtered by an
            // empty id set.
            if (null != calOrg) {
                storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            }
            QFilter qf = new QFilter("id", "in", storageOrgIdList);
            showParameter.getListFilterParameter().setFilter(qf);
        }else if(CALORG.equals(sourceID)){
            // Only calculation orgs the user may use for cal_in_calculate are offered. A null list
            // from the helper leaves the picker unfiltered.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_in_calculate", "47150e89000000ac");
            if(calorgList != null){
                QFilter qf = new QFilter("id", "in", calorgList);
                showParameter.getListFilterParameter().setFilter(qf);
            }
        }else if(OWNERFILTER.equals(sourceID)){
            DynamicObject costAccount=(DynamicObject) getModel().getValue(COSTACCOUNT);
            // Without a cost account the owner picker is emptied through id = -1.
            QFilter q=new QFilter("id","=",-1L);
            if(costAccount!=null){
                q=new QFilter("id","in",AccountingSysHelper.getOwners(costAccount.getLong("id")));
            }

            ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }else if (BILLTYPE.equals(sourceID)){
            //匹配单据类型
            List<Long> numList=CostRecordQFilterHelper.getMatchBilltype("billtypematch");
            QFilter qf = new QFilter("id", "in", numList);
            showParameter.getListFilterParameter().setFilter(qf);
        }else if (BDBIZTYPE.equals(sourceID)){
            DynamicObjectCollection billType=(DynamicObjectCollection)getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
            Set<Object> pkSet=getMulDataPK(billType);
            Set<Long>  bizTypeIds = new HashSet<>();
            // Business types are gathered from the settings of every chosen bill type: each one's
            // configured list plus its default.
            for (Object o:pkSet){
                Map<Long, JSONObject> bizTypeMap = getBizTypeByBillTypeparameterId(Long.valueOf(o.toString()));
                for (JSONObject value :bizTypeMap.values()){
                    Map map = value.toJavaObject(Map.class);
                    Set<Long> biztypeids = map.get("biztypeids")==null?new HashSet<>():(Set<Long>)map.get("biztypeids");
                    // A bill type with no valid default adds 0 to the set, which matches no
                    // business type.
                    long defaultbiztypeid = map.get("defaultbiztypeid")==null ? 0L : Long.parseLong((String) map.get("defaultbiztypeid"));
                    bizTypeIds.addAll(biztypeids);
                    bizTypeIds.add(defaultbiztypeid);
                }
            }
            QFilter qFilter =new QFilter("id","in",bizTypeIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        else if (INVSCHEME.equals(sourceID)){
            DynamicObjectCollection billType=(DynamicObjectCollection)getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
            Set<Object> pkSet=getMulDataPK(billType);
           Set<String> bizTypeNumber =getBizTypeBybillType(pkSet);

            DynamicObjectCollection bizType=(DynamicObjectCollection) getModel().getDataEntity().getDynamicObjectCollection(BDBIZTYPE);
            QFilter qFilter = new QFilter("enable","=",Boolean.TRUE);
            // The inventory scheme filter is narrowed by bill form only when bill types are
            // chosen, and by business type only when business types are chosen. Enabled schemes
            // are always required.
            if (!bizTypeNumber.isEmpty() ){
                qFilter.and("billform","in",bizTypeNumber);
            }
            Set bizTypIdSet=getMulDataPK(bizType);
            if (!bizTypIdSet.isEmpty()){
                qFilter.and("bitypeentry.biztype","in",bizTypIdSet);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        else if(MATERIALFROM.equals(sourceID)||"materialto".equals(sourceID)){
            ReportF7Helper.beforeF7Select4Material(event);
        }

    }
    /**
     * 根据单据类型获取单据表单编码
     * @param pkSet
     * @return
     */
    private Set<String> getBizTypeBybillType(Set<Object> pkSet){
        // Maps bill type ids to the number of their bill form. Duplicate numbers collapse in the
        // set.
        DynamicObjectCollection biztypeCollect = QueryServiceHelper.query(
                "bos_billtype",
                "billformid.number",
                new QFilter("id","in",pkSet).toArray());
        Set<String> bizTypeNumber = new HashSet<>();
        for (DynamicObject dynamic:biztypeCollect){
            String number = dynamic.getString("billformid.number");
            bizTypeNumber.add(number);
        }
        return bizTypeNumber;
    }


    /**
     *查询单据类型配置表获取业务类型 fdata 字段中取
     * @param billTypeId
     * @return
     */
    public Map<Long,JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId){
        StringBuilder sql = new StringBuilder();
        // The SQL is built by appending the Long id, so only digits reach the statement.
        sql.append("SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=").append(billTypeId);
        Map<Long, JSONObject> result = new HashMap<>();
        DataSet ds = DB.queryDataSet("getBizTypeByBillTypeparameterId", DBRoute.basedata, sql.toString());
        for (Row row : ds) {
            String fdata = row.getString("FDATA");
            //判断字段为空
            if (StringUtils.isEmpty(fdata)){
                continue;
            }
            Map<String,Object> map = JSON.parseObject(fdata, Map.class);
            //没有配置任何业务类型时,返回一个空对象
            if (map.get("entryentity")==null){
                result.put(billTypeId,new JSONObject());
                return result;
            }
            JSONArray arrays = JSON.parseArray(map.get("entryentity").toString());
            if (map==null || arrays==null || arrays.size()<=0){
                continue;
            }
            JSONObject rs = new JSONObject();
            JSONArray bizTypes = new JSONArray();
            for (Object obj :arrays){
                JSONObject data = JSONObject.parseObject(obj.toString());
                // Rows marked default set the default id. If several are marked, the last one
                // wins.
                if ("true".equals(data.getString("isdefault"))){
                    rs.put("defaultbiztypeid",data.getString("biztypenumber_id"));
                }
                // Ids that are missing or 0 are not treated as business types.
                if (data.getLong("biztypenumber_id")!=null && data.getLong("biztypenumber_id")!=0){
                    bizTypes.add(data.getLong("biztypenumber_id"));
                }
            }
            if (bizTypes.size()>0){
                //判断业务类型是否存在
                Map<Object, DynamicObject> bts = BusinessDataServiceHelper.loadFromCache("bd_biztype",
                        new QFilter[]{
                                new QFilter("enable", "=", '1'),
                                new QFilter("id", "in", bizTypes)
                        });
                if (bts!=null && bts.size()>0){
                    //校验一遍配置的业务类型都是存在的
                    Set<Long> ids = new HashSet<>(bts.size());
                    for(Map.Entry<Object, DynamicObject> m : bts.entrySet()){
                        // Only ids that loadFromCache returned as enabled are kept, so deleted or
                        // disabled types drop out.
                        ids.add(Long.parseLong(m.getKey().toString()));
                    }
                    rs.put("biztypeids",ids);
                    // The default is dropped when it is not among the existing enabled types.
                    if (!StringUtils.isEmpty(rs.getString("defaultbiztypeid")) && !ids.contains(Long.parseLong(rs.getString("defaultbiztypeid")))){
                        rs.remove("defaultbiztypeid");
                    }
                }else {
                    // If none of the configured types exist, the default is dropped too, and
                    // "biztypeids" stays unset.
                    rs.remove("defaultbiztypeid");
                }
            }
            // When every id was 0 or missing, rs may hold only the default id taken from the raw
            // data.
            result.put(billTypeId, rs);
        }
        return result;
    }


    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList<Long>();
        // A null or empty location entry gives an empty list.
        if(locationCol == null || locationCol.size() == 0)return ids;


        for(DynamicObject locDym:locationCol){
            // Each row gives its "location.id". A row with no location is read by getLong and not
            // skipped.
            ids.add(locDym.getLong("location.id"));
        }

        return ids;
    }


    private void exportExcel() {
       // The export always uses the cost record form and this fixed import template id.
       String billFormId = "cal_costrecord";
       Long templateId = Long.valueOf("604970005607568384");
        try {
            FormView formView = (FormView)getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            String url = export(routeAppId, billFormId, templateId);
            // Download only starts when export returned a url.
            if (StringUtils.isNotEmpty(url)) {
                getView().download(url);
                getView().sendFormAction(getView());
            }
        } catch (IOException e) {
            // An IO failure is shown to the user as a business error that carries the stack trace
            // text.
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }



    public String export(String routeAppId, String formId, Long template) throws IOException {
        // At most 50000 rows are kept in memory and older rows are flushed to compressed temp
        // files, which bounds memory on large exports.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(Boolean.TRUE);
        SXSSFSheet sheet = (SXSSFSheet)wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, null);
        // A null format means the template header could not be written. No file is made and
        // exportExcel downloads nothing.
        if (format == null) {
            return null;
        } else {
            //导出单据分录体中的所有取值字段
            int rowIndex = 4;
            Object groupColVal = this.getModel().getValue("mulsumtype");
            String groupCol = groupColVal == null ? "" : (String)groupColVal;
            Set<String> chosenColList = new HashSet();
            boolean isGroup = false;
            if (!StringUtils.isEmpty(groupCol)) {
                String[] split = groupCol.split(",");

                for (String s : split) {
                    if (!StringUtils.isEmpty(s)) {
                        String[] divAndDimensionCols;
                        if ("cal_group".equals(s)) {
                            // Picking "cal_group" adds the division and dimension columns of the
                            // current cost account, and later also the calculation range column.
                            divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                            chosenColList.addAll(new ArrayList(Arrays.asList(divAndDimensionCols)));
                            isGroup = true;
                        }

                        if ("cal_material".equals(s)) {
                            chosenColList.addAll(new ArrayList(Arrays.asList(this.FIX_COL)));
                        }

                        chosenColList.add(s);
                    }
                }

                if (!chosenColList.isEmpty()) {
                    this.removeUnnecessary(chosenColList);
                    // CALRANGE is added after removeUnnecessary, so that step can never drop it
                    // when grouping is on.
                    if (isGroup) {
                        chosenColList.add(CALRANGE);
                    }

                    // The group markers only choose columns. They are removed because they are not
                    // fields of cal_costrecord, and the findProperty lookup below expects real
                    // fields.
                    chosenColList.remove("cal_group");
                    chosenColList.remove("cal_material");
                }
            }

            List<DynamicObject> pageDataList = this.getModel().getEntryEntity("entryentity");
            List<DynamicObject> exportList = new ArrayList(pageDataList.size());
            MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
            int index = 0;

            for (DynamicObject rowData : pageDataList) {
                String commentMark = null;
                TreeMap<String, Object> specialKeyColMap = new TreeMap();
                DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
                DynamicObject entry = exportRow.getDynamicObjectCollection("entry").addNew();
                // Entry ids are the row's position in the export, counting up from 0, so each row
                // gets a different entry id.
                entry.set("id", index++);
                String curField = null;
                Object curValue = null;

                try {
                    for (String chosenCol : chosenColList) {
                        curField = chosenCol;
                        curValue = rowData.get(chosenCol);
                        IDataEntityProperty property = costRecordEntityType.findProperty(chosenCol);
                        DynamicObject baseDynamic;
                        // Fields on the cost record's entry are written to the single "entry" row.
                        // Header fields go on the record itself. The target is chosen from the
                        // cost record metadata, not from the page row.
                        if (property.getParent() instanceof EntryType) {
                            if (property instanceof FlexProp) {
                                entry.set(chosenCol, rowData.get(chosenCol));
                                if ("assist".equals(chosenCol)) {
                                    // A null assist value is keyed as 0, so the comment still
                                    // holds one part per special column.
                                    long assistId = rowData.get(chosenCol) == null ? 0L : ((DynamicObject)rowData.get(chosenCol)).getLong("id");
                                    specialKeyColMap.put("assist", assistId);
                                }
                            } else if (property instanceof BasedataProp) {
                                if (CALRANGE.equals(chosenCol)) {
                                    // A null range is keyed as 0, in the same way as the assist
                                    // id.
                                    long calRangeId = rowData.getDynamicObject(chosenCol) == null ? 0L : ((DynamicObject)rowData.get(chosenCol)).getLong("id");
                                    specialKeyColMap.put(CALRANGE, calRangeId);
                                }

                                baseDynamic = rowData.getDynamicObject(chosenCol);
                                entry.set(chosenCol, baseDynamic);
                            } else {
                                entry.set(chosenCol, rowData.get(chosenCol));
                            }
                        } else if (property instanceof FlexProp) {
                            exportRow.set(chosenCol, rowData.get(chosenCol));
                        } else if (property instanceof BasedataProp) {
                            baseDynamic = rowData.getDynamicObject(chosenCol);
                            exportRow.set(chosenCol, baseDynamic);
                        } else {
                            exportRow.set(chosenCol, rowData.get(chosenCol));
                        }
                    }
                } catch (Exception e) {
                    // Any failure while copying a chosen column is reported with the field and
                    // value that were being copied, so a column that cal_costrecord lacks can be
                    // found.
                    throw new KDBizException("field not found : " + curField + " : " + curValue + " : " + ExceptionUtils.getExceptionStackTraceMessage(e));
                }

                // Quantity and both cost columns are always exported, whatever summary columns
                // were chosen.
                entry.set("baseqty", rowData.get("baseqty"));
                entry.set("unitactualcost", rowData.getBigDecimal("unitactualcost"));
                entry.set("actualcost", rowData.getBigDecimal("actualcost"));
                // Extra fields come as a JSON list from the page cache. If nothing was cached,
                // only the chosen and fixed columns are written.
                String extendFields = (String)this.getPageCache().get("extendFields");
                if (extendFields != null) {
                    List<String> extendFieldsList = (List) SerializationUtils.fromJsonString(extendFields, ArrayList.class);

                    for (String field : extendFieldsList) {
                        IDataEntityProperty property = costRecordEntityType.findProperty(field);
                        BasedataProp prop;
                        String baseEntityId;
                        DynamicObject dynamicObject;
                        DynamicObject baseDynamic;
                        if (!(property.getParent() instanceof EntryType)) {
                            // For base data only number and name are copied into a new object of
                            // the referenced type, so the export shows readable codes instead of
                            // the loaded object. A null reference gives null number and name.
                            if (property instanceof BasedataProp) {
                                prop = (BasedataProp)property;
                                baseEntityId = prop.getBaseEntityId();
                                dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                                baseDynamic = rowData.getDynamicObject(field);
                                dynamicObject.set("number", baseDynamic != null ? baseDynamic.getString("number") : null);
                                dynamicObject.set("name", baseDynamic != null ? baseDynamic.getString("name") : null);
                                exportRow.set(field, dynamicObject);
                            } else {
                                exportRow.set(field, rowData.get(field));
                            }
                        } else if (property instanceof BasedataProp) {
                            prop = (BasedataProp)property;
                            baseEntityId = prop.getBaseEntityId();
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                            baseDynamic = rowData.getDynamicObject(field);
                            dynamicObject.set("number", baseDynamic != null ? baseDynamic.getString("number") : null);
                            dynamicObject.set("name", baseDynamic != null ? baseDynamic.getString("name") : null);
                            entry.set(field, dynamicObject);
                        } else {
                            entry.set(field, rowData.get(field));
                        }
                    }
                }

                StringBuilder sb = new StringBuilder();

                // specialKeyColMap is a TreeMap, so ids are joined in key order, "assist" before
                // "calrange", whatever order the set gave. With assist 12 and calrange 7 the
                // comment is "12_7_". With neither chosen it is empty.
                for (Map.Entry<String, Object> specialEntry : specialKeyColMap.entrySet()) {
                    sb.append(specialEntry.getValue()).append("_");
                }

                commentMark = sb.toString();
                exportRow.set("comment", commentMark);
                exportList.add(exportRow);
            }

            // Rows go through JSON so FelxHelper can expand the "assist" flex values into sheet
            // columns.
            String json = SerializationUtils.toJsonString(exportList);
            JSONArray billArr = JSONArray.parseArray(json);
            LocalDate now = LocalDate.now();
            DynamicObject templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
            String content = String.format(ResManager.loadKDString("预置_%1$s", "CalculateInCostPlugin_38", "fi-cal-formplugin", new Object[0]), templateData.get("name"));
            // The file name ends in month and day with no padding, so 1 March gives "_31.xlsx" and
            // 11 January gives "_111.xlsx".
            String fileName = content + "_" + now.getMonthValue() + now.getDayOfMonth() + ".xlsx";

            String url;
            try {
                FelxHelper.changeFlexDatas(billArr, "assist", wb, sheet, styles, format, fileName);
            } catch (Throwable e) {
                throw e;
            }

            url = this.writeFile(wb, fileName);
            return url;
        }
    }


    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        String url;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The workbook is buffered in memory and saved to the temp file cache, which gives
            // back the download url. The last argument is passed to saveAsUrl as given.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            // Both streams are closed even if writing or saving fails.
            if (outStream != null) {
                outStream.close();
            }

            if (inStream != null) {
                inStream.close();
            }
        }

        return url;
    }
}
