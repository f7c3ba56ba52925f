package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {
    /**
     * excel导入数据页面缓存标识
     */
    private String GATHERDATAMAP = "gatherDataMap";
    /**
     * 基本数量字段
     */
    private String BASEQTY = "baseqty";


    private Map<String, String> ownerIdMap = new HashMap<>();

    /**
     * 成本账簿字段
     */
    private String COSTACCOUNT = "costaccountfilter";

    private static String CALRANGE = "calrange";

    private List<String> extendFields = new ArrayList<>(16);

    private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);
    /**
     * 构造产品要素值key
     */
    private String buildExcelFiledKey(Map cellIndex, List xssfRowValue, String[] traceFieldNameContainer) {
        StringBuilder traceFieldBuilder = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        // 扩展要素字段(可配置)
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        List gatherFieldsNew = getGatherFieldsNew();
        // UNION操作：getGatherFieldsNew + exFieldSet
        gatherFieldsNew.addAll(exFieldSet);
        // The TreeSet sorts the merged gather and extension field names and drops duplicates.
        // extendFields is then used only for membership tests, so this ordering does not change
        // the order of the key.
        TreeSet<String> orderExt = new TreeSet<>(gatherFieldsNew);
        extendFields = new ArrayList<>(orderExt);
        // 获取的基础字段名
        List<String> groupField = getGatherFieldsNew();
        MainEntityType calCulateEntityType = MetadataServiceHelper.getDataEntityType("cal_in_calculate");
        // 存放表名：存放字段名&number字段名
        Map<String, List<String>> tableAndNameNumber = new HashMap<>(16);
        // 存放表名和表名：字段名对应的pk值。
        Map<String, Long> tableNameAndPk = new HashMap<>(16);
        for (int i = 0; i < groupField.size(); i++) {
            if (extendFields.contains(groupField.get(i)) && calCulateEntityType.findProperty(groupField.get(i)) != null) {
                IDataEntityProperty property = calCulateEntityType.findProperty(groupField.get(i));
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    String name = ((BasedataProp) property).getName();
                    getInfo(groupField, tableAndNameNumber, i, baseEntityId, name);
                }
            }
        }
        // The lookups are gathered first and run as a single batch. The loop below then only reads
        // the resulting ids from tableNameAndPk.
        getExtPk(cellIndex, xssfRowValue, tableAndNameNumber, tableNameAndPk);
        for (int i = 0; i < groupField.size(); i++) {
            String field = groupField.get(i);
            // The sheet holds owners by number, so the cell is looked up under "ownernumber" and
            // resolved to an org id further down.
            if (field.equals("ownerid")) {
                field = "ownernumber";
            }
            //填充基础信息值
            String traceFieldName = field;
            Object value = null;
            Object cellValue = cellIndex.get(field);
            Long assistId = 0L;
            Long calRangeId = 0L;
            if ("assist".equals(field)) {
                // The auxiliary property id is taken from the first '_'-separated part of the
                // comment column, e.g. "88_7" gives 88. A part that is not numeric throws
                // NumberFormatException.
                cellValue = cellIndex.get("commentzh_CN");
                if (cellValue != null) {
                    Integer commentIndex = Integer.valueOf(cellValue.toString());
                    Object comment = xssfRowValue.get(commentIndex);
                    if (comment != null) {
                        String commentValue = (String) comment;
                        if (!StringUtils.isEmpty(commentValue)) {
                            String[] split = commentValue.split("_");
                            if (split != null && split.length != 0) {
                                assistId = Long.parseLong(split[0]);
                            }
                        }
                    }
                }
            }
            if (CALRANGE.equals(field)) {
                // The calculation range id is taken from the second '_'-separated part of the
                // comment column, e.g. "88_7" gives 7. A comment without '_' throws
                // ArrayIndexOutOfBoundsException.
                cellValue = cellIndex.get("commentzh_CN");
                if (cellValue != null) {
                    Integer commentIndex = Integer.valueOf(cellValue.toString());
                    Object comment = xssfRowValue.get(commentIndex);
                    if (comment != null) {
                        String commentValue = (String) comment;
                        if (!StringUtils.isEmpty(commentValue)) {
                            String[] split = commentValue.split("_");
                            if (split != null && split.length != 0) {
                                calRangeId = Long.parseLong(split[1]);
                            }
                        }
                    }
                }
            }
            if (cellValue != null) {
                int index = Integer.parseInt(cellValue.toString());
                value = xssfRowValue.get(index);
                // A projectnumber cell holding a single space is treated as empty, so it yields
                // the same key as a blank cell.
                if ("projectnumber".equals(field) && " ".equals(value)) {
                    value = "";
                }
                if ("ownernumber".equals(field)) {
                    String key = value.toString();
                    // ownerIdMap caches owner numbers already resolved and lives as long as the
                    // plugin, so bos_org is queried at most once per owner number. A blank number
                    // maps to "0".
                    String mapValue = ownerIdMap.get(key);
                    if (StringUtils.isNotBlank(mapValue)) {
                        value = mapValue;
                    } else {
                        if (kd.bos.util.StringUtils.isEmpty(key)) {
                            ownerIdMap.put(key, "0");
                            value = "0";
                        } else {
                            // queryOne on an owner number with no match would make .get("id")
                            // fail. The row is never skipped here.
                            Object id = QueryServiceHelper.queryOne("bos_org", "id,number", new QFilter("number", "=", value).toArray()).get("id");
                            ownerIdMap.put(key, id.toString());
                            value = id;
                        }
                    }
                }
            }
            if (extendFields.contains(groupField.get(i)) && calCulateEntityType.findProperty(groupField.get(i)) != null) {
                IDataEntityProperty property = calCulateEntityType.findProperty(groupField.get(i));
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    String fieldName = ((BasedataProp) property).getName();
                    traceFieldName = fieldName;
                    if ("assist".equals(fieldName)) {
                        value = assistId;
                    } else if (CALRANGE.equals(field)) {
                        value = calRangeId;
                    } else {
                        // A base data field whose lookup found nothing contributes 0 to the key
                        // instead of null.
                        value = tableNameAndPk.get(baseEntityId + "#" + fieldName) == null ? (Object) Integer.valueOf(0) : tableNameAndPk.get(baseEntityId + "#" + fieldName);
                    }

                }
            }
            sb.append(value).append('#');
            traceFieldBuilder.append(traceFieldName).append("#");
        }
        // Both strings drop their trailing '#'. groupField must not be empty, or substring(0, -1)
        // throws.
        traceFieldNameContainer[0] = traceFieldBuilder.toString().substring(0, traceFieldBuilder.length() - 1);  // 去除最后一个#
        return sb.toString().substring(0, sb.length() - 1);  // 去除最后一个#

    }

    /**
     * Groups the name and number column keys under "baseEntityId#fieldName". Two fields on the
     * same base entity and property name would add a second pair to the same list, but getExtPk
     * reads only the first pair.
     */
    private void getInfo(List<String> groupField, Map<String, List<String>> tableAndNameNumber, int i, String baseEntityId, String name) {
        // 收集基础资料对应的名称、编码字段
        String markKey = baseEntityId + "#" + name;
        String nameField = groupField.get(i).concat("name");
        String numberField = groupField.get(i).concat("number");
        List<String> fields = tableAndNameNumber.get(markKey);
        if (fields == null) {
            fields = new ArrayList<>();
            fields.add(nameField);
            fields.add(numberField);
            tableAndNameNumber.put(markKey, fields);
        } else {
            fields.add(nameField);
            fields.add(numberField);
        }
    }

    /**
     * 通过扩展要素和name以及number获取对应的pk值
     */
    private void getExtPk(Map cellIndex, List xssfRowValue, Map<String, List<String>> tableNameAndCondition, Map<String, Long> tableNameAndPk) {
        List<OrmInput> orm = new ArrayList<>(16);
        for (Map.Entry<String, List<String>> entry : tableNameAndCondition.entrySet()) {
            // 表名及基础字段内码
            String markKey = entry.getKey();
            String tableName = null;
            String field = null;
            if (!StringUtils.isEmpty(markKey)) {
                String[] split = markKey.split("#");
                tableName = split[0];
                field = split[1];
            }
            List<String> values = entry.getValue();
            String nameField = values.get(0);
            String numberField = values.get(1);
            // 要素是辅助属性，注释中取，免得每次都查询
            if (!"assist".equals(field) && !CALRANGE.equals(field)) {
                QFilter nameFilter = null;
                QFilter numberFilter = null;
                if (cellIndex.get(nameField) != null) {
                    Object nameValue = xssfRowValue.get(Integer.parseInt(cellIndex.get(nameField).toString()));
                    nameFilter = new QFilter("name", "=", nameValue);
                }
                if (cellIndex.get(numberField) != null) {
                    Object numberValue = xssfRowValue.get(Integer.parseInt(cellIndex.get(numberField).toString()));
                    numberFilter = new QFilter("number", "=", numberValue);
                }
                // A field is skipped when neither its name nor its number column is in the sheet.
                // It then has no entry in tableNameAndPk and counts as 0 in the key. Only one of
                // the two filters may be non-null.
                if ((nameFilter == null && numberFilter == null) || StringUtils.isEmpty(tableName) || StringUtils.isEmpty(field)) {
                    continue;
                }

                // Each query tags its rows with constant tableName and markField columns, so the
                // merged DataSet can be grouped back to the key "tableName#field".
                orm.add(new OrmInput(
                        this.getClass().getName(),
                        tableName,
                        "id," + "'" + tableName + "'" + " as tableName " + "," + "'" + field + "'" + " as markField",
                        new QFilter[]{nameFilter, numberFilter}
                ));
            }

        }
        if (orm.size() != 0) {
            DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(orm.toArray(new OrmInput[orm.size()]));
            //分组取最大的pk
            DataSet tableAndIds = dataSet.groupBy(new String[]{"tableName", "markField"}).max("id").finish();
            for (Row tableAndId : tableAndIds) {
                String tableName = tableAndId.getString("tableName");
                String field = tableAndId.getString("markField");
                String markKey = tableName + "#" + field;
                Long id = tableAndId.getLong("id");
                tableNameAndPk.put(markKey, id);
            }
        }
        // There is no {} placeholder, so the map itself is not written into the message.
        logger.info("calculateInCostPlugin-outPutExcel-TableNameAndPk: ", tableNameAndPk);
    }

    private void loadXLSXFile(String fileUrl) throws IOException {
        InputStream inStream = null;
        Map<String, Integer> cellIndex = new HashMap<>(16);
        try {
            Date curDate = TimeServiceHelper.now();
            FileService service = FileServiceFactory.getAttachmentFileService();
            inStream = service.getInputStream(fileUrl);
            long time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile读取文件-耗时：" + time);
            CalImportSheetHandler sheetHandler = new CalImportSheetHandler();

            TraceSpan readSpan = Tracer.create(this.getClass().getName(), "loadXLSXFile");
            Throwable readError = null;
            try {
                ExcelReader reader = new ExcelReader();
                reader.read(inStream, sheetHandler);
            } catch (Throwable readThrowable) {
                readError = readThrowable;
                throw readThrowable;
            } finally {
                if (readSpan != null) {
                    if (readError != null) {
                        try {
                            readSpan.close();
                        } catch (Throwable closeError) {
                            readError.addSuppressed(closeError);
                        }
                    } else {
                        readSpan.close();
                    }
                }
            }

            // curDate is reset to the current time just before the difference is taken, so this
            // parse time is always close to 0.
            curDate = new Date();
            time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile解析-耗时：" + time);

            Map<Integer, Map<Integer, String>> rowsMap = sheetHandler.getRows();
            // Row index 2 holds the field key of each column. Dots are removed from the keys so
            // they match names like "commentzh_CN". When that row is missing, the import does
            // nothing.
            Map<Integer, String> colIndexFieldNameMap = rowsMap.get(2);
            if (colIndexFieldNameMap == null) {
                return;
            }
            for (Map.Entry<Integer, String> colIndexFieldNameEntry : colIndexFieldNameMap.entrySet()) {
                cellIndex.put(colIndexFieldNameEntry.getValue().replace(".", ""), colIndexFieldNameEntry.getKey());
            }
            // This assumes rowsMap keys run without gaps from 0. Data rows start at index 4, and a
            // missing row index gives a null curRow.
            int lastRowIndex = rowsMap.size() - 1;
            StringBuilder msg = new StringBuilder();
            // Cells are read only up to the number of header columns. An empty or missing cell
            // becomes "", which keeps every column index valid for buildExcelFiledKey.
            int lastColIndex = colIndexFieldNameMap.size();
            // gatherMap maps each row key to its index in entryentity. Without it, nothing can be
            // matched and the import stops.
            HashMap gatherMap = SerializationUtils.fromJsonString(getPageCache().get(GATHERDATAMAP), HashMap.class);
            if (gatherMap == null) {
                return;
            }

            TraceSpan updateSpan = Tracer.create(this.getClass().getName(), "updateViewValue");
            Throwable updateError = null;
            try {
                // beginInit/endInit wrap the batch of setValue calls, and the grid is refreshed
                // once at the end with updateView.
                getModel().beginInit();
                for (int k = 4; k <= lastRowIndex; k++) {
                    List valueList = new ArrayList<>(16);
                    if (lastRowIndex > 0) {
                        Map<Integer, String> curRow = rowsMap.get(k);
                        for (int i = 0; i < lastColIndex; i++) {
                            String curRowColValue = curRow.get(i);
                            if (!(curRowColValue == null) && !curRowColValue.equals("")) {
                                valueList.add(curRowColValue);
                            } else {
                                valueList.add("");
                            }
                        }
                        String[] traceContainer = new String[1];
                        String gatherKey = buildExcelFiledKey(cellIndex, valueList, traceContainer);
                        // Rows that match nothing are collected and reported together without
                        // stopping. A row that matches but fails validation throws and aborts the
                        // whole import.
                        if (!(gatherMap.get(gatherKey) == null)) {
                            verificateAssign(gatherMap, gatherKey, k, cellIndex, valueList);
                        } else {
                            // k + 1 turns the 0-based row index into the 1-based row number the
                            // user sees.
                            String content = String.format(ResManager.loadKDString("第%1$s行导入数据不匹配，不能引入；", "CalculateInCostPlugin_34", "fi-cal-formplugin", new Object[0]), k + 1);
                            msg.append(content);
                            logger.info("CalculateInCostPlugin import match map : {}"
                                    , gatherMap.keySet());
                            logger.info("CalculateInCostPlugin import match error : key : " + traceContainer[0]
                                    + " value : " + gatherKey);
                        }
                    }
                }
                getModel().endInit();
                getView().updateView("entryentity");
                if (msg.length() > 0) {
                    getView().showMessage(msg.toString());
                }
            } catch (Throwable updateThrowable) {
                updateError = updateThrowable;
                throw updateThrowable;
            } finally {
                if (updateSpan != null) {
                    if (updateError != null) {
                        try {
                            updateSpan.close();
                        } catch (Throwable closeError) {
                            updateError.addSuppressed(closeError);
                        }
                    } else {
                        updateSpan.close();
                    }
                }
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error(this.getClass().getName() + "文件读取错误", e);
            throw new KDBizException(ResManager.loadKDString("文件读取错误", "CalculateInCostPlugin_14", "fi-cal-formplugin", new Object[0]));
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    private void verificateAssign(HashMap gatherMap, String gatherKey, int k, Map<String, Integer> cellIndex, List valueList) {
        // The quantity in the sheet must equal the grid's baseqty exactly. compareTo ignores
        // scale, so 5 and 5.00 count as equal.
        int rowIndex = (int) gatherMap.get(gatherKey);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        BigDecimal qty = ((DynamicObject) entryEntity.get(rowIndex)).getBigDecimal(BASEQTY);
        if (qty.compareTo(getRowCostAmt(BASEQTY, ResManager.loadKDString("基本数量", "CalculateInCostPlugin_15", "fi-cal-formplugin", new Object[0]), cellIndex, valueList, k)) != 0) {
            String content = String.format(ResManager.loadKDString("第%1$s行导入数据基本数量不匹配,不能引入", "CalculateInCostPlugin_35", "fi-cal-formplugin", new Object[0]), k + 1);
            throw new KDBizException(content);
        }

        BigDecimal actualcost = getRowCostAmt("actualcost", ResManager.loadKDString("实际成本", "CalculateInCostPlugin_19", "fi-cal-formplugin", new Object[0]), cellIndex, valueList, k);

        BigDecimal unitactualcost = BigDecimal.ZERO;
        // Rule: actualcost and quantity must not have opposite signs, e.g. qty 10 with cost -50 is
        // rejected.
        if (actualcost.multiply(qty).compareTo(BigDecimal.ZERO) < 0) {
            String content = String.format(ResManager.loadKDString("第%1$s行数据不能引入,请保证数量与实际成本正负方向一致", "CalculateInCostPlugin_36", "fi-cal-formplugin", new Object[0]), k + 1);
            throw new KDBizException(content);
        } else if (actualcost.multiply(qty).compareTo(BigDecimal.ZERO) == 0) {
            unitactualcost = getRowCostAmt("unitactualcost", ResManager.loadKDString("单位实际成本", "CalculateInCostPlugin_17", "fi-cal-formplugin", new Object[0]), cellIndex, valueList, k);
            if (unitactualcost.compareTo(BigDecimal.ZERO) < 0) {
                String content = String.format(ResManager.loadKDString("第%1$s行数据不能引入,单位实际成本必须大于等于0", "CalculateInCostPlugin_37", "fi-cal-formplugin", new Object[0]), k + 1);
                throw new KDBizException(content);
            }
            actualcost = unitactualcost.multiply(qty);
        } else {
            // Quantity and cost are both non-zero with the same sign, so the unit cost is derived
            // from the total.
            unitactualcost = calUnitCostByAct(qty, actualcost);
        }

        getModel().setValue("unitactualcost", unitactualcost, rowIndex);
        getModel().setValue("actualcost", actualcost, rowIndex);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initUIData();
        initCalorgAndCostAccount();
        initGroupCol();
        // Keeps the filter panel expanded on a new form.
        Container container = (Container) getControl("filterpanel");
        container.setCollapse(Boolean.FALSE);
    }

    /**
     * 根据所选物料数量动态设置计价物料是否可编辑
     */
    private void materialFromChange() {
        DynamicObjectCollection materialFrom = getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        int size = materialFrom.size();
        getModel().beginInit();
        // Several source materials leave no single target material, so materialto is cleared and
        // locked. With exactly one, it is filled with that material and stays editable.
        if (size > 1) {
            getModel().setValue("materialto", null);
            this.getView().setEnable(false, new String[]{"materialto"});
        } else {
            if (materialFrom.size() == 1) {
                getModel().setValue("materialto", ((DynamicObject) materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue());
            } else {
                getModel().setValue("materialto", null);
            }
            this.getView().setEnable(true, new String[]{"materialto"});
        }
        getModel().endInit();
        this.getView().updateView("materialto");
    }

    /**
     * 期间变更：设置计算按钮是否可用，并带出期间起止日期
     */
    private void periodChange() {
        DynamicObject entity = getModel().getDataEntity();
        DynamicObject info = entity.getDynamicObject(COSTACCOUNT);
        if (info == null) {
            return;
        }
        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        if (period != null) {
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");
            // A period is encoded as year*100+number, e.g. 2023 period 5 gives 202305, so it
            // orders numerically across years.
            int periodNumBefore = year * 100 + number;
            int periodNumAfter = getAfterPeriod(periodNumBefore);
            // The calculate buttons are disabled when the form's period comes before the cost
            // account's current period.
            if (periodNumAfter < periodNumBefore) {
                this.getView().setEnable(false, new String[]{"btncal"});
                this.getView().setEnable(false, new String[]{"btncalall"});
            } else {
                this.getView().setEnable(true, new String[]{"btncal"});
                this.getView().setEnable(true, new String[]{"btncalall"});
            }
        }
        int yearNum = entity.getInt("year");
        int periodNum = entity.getInt("periodnum");
        // policyInfo is loaded without a null check. A cost account without a calculation policy
        // would fail here.
        String policyID = info.getString("calpolicy.id");
        DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
        DynamicObject value = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
        getModel().beginInit();
        // The dates are cleared first, so an unknown period leaves them empty rather than showing
        // stale values.
        getModel().setValue("starttime", null);
        getModel().setValue("endtime", null);
        if (value != null) {
            getModel().setValue("starttime", value.getDate("beginDate"));
            getModel().setValue("endtime", value.getDate("enddate"));
        }
        getModel().endInit();
        getView().updateView("starttime");
        getView().updateView("endtime");
    }
}
