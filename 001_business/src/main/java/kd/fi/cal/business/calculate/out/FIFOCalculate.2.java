package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.util.CommonUtils;

public class FIFOCalculate {

    private Long[] billIds;
    /**
     * A null value means no entry filter is applied.
     */
    private Long[] billEntryIds = null;
    private String opType;

    /**
     * 需要回写成本的成本记录分录
     */
    private Set<Long> costRecordEntrySet = new HashSet<>(16);
    /**
     * Entries in this set go to the process cost helper; entries in the next set go to the
     * material cost helper.
     */
    private Set<Long> omInCostRecordEntrys = new HashSet<>(16);
    private Set<Long> notOmInCostRecordEntrys = new HashSet<>(16);

    private long costAccountId = 0;

    private Map<String, DynamicObject> rptMap = new HashMap<>();
    /**
     * Keys have the form "entryId|subElementId"; values hold actual cost at [0] and unit cost at
     * [1].
     */
    private Map<String, BigDecimal[]> recordCostMap = new HashMap<>();
    private Set<DynamicObject> insertBalSet = new HashSet<>();
    private Map<Long, Object[]> updateBalMap = new HashMap<>();
    private Set<Long> deleteBalSet = new HashSet<>(16);
    /**
     * This maps a balance id to the report id written into fcalrptid.
     */
    private Map<Long, Long> updateRptMap = new HashMap<>(32);

    /**
     * 当前核算范围成本调整单
     */
    private Map<Long, DynamicObject> costAdjustMap = new HashMap<>(32);
    /**
     * 当前核算范围计算类型，是否按成本要素独立批量计算，默认不是
     */
    private boolean isCalByCostElement = false;

    /**
     * These maps are keyed by cost record entry id, with the amount at [0] and the unit amount at
     * [1].
     */
    private Map<Long, BigDecimal[]> materialCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> feeMap = new HashMap<>();
    private Map<Long, BigDecimal[]> processCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> manufactureCostMap = new HashMap<>();
    private Map<Long, BigDecimal[]> resourceMap = new HashMap<>();

    /**
     * 是否启用新取数模型
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    private List<Object[]> updateCostPricesParams = new ArrayList<>(16);


    /**
     * 获取单据数据集
     *
     * @param billIds
     * @param entityName
     * @return
     */
    private DataSet getBillDataSet(Long[] billIds, String entityName) {

        if ("cal_costrecord".equals(entityName)) {

            //表头过滤条件
            QFilter q = new QFilter("id", "in", billIds);
            //分录层过滤条件
            q.and("entry.accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
            q.and("isinitbill", "=", false);
            //非拆单子单
            q.and("issplitcreate", "=", Boolean.FALSE);
            // When billEntryIds is null, every matching entry of the bills is taken.
            if (null != billEntryIds) {
                //传入分录id时仅计算这些分录
                q.and("entry.id", "in", billEntryIds);
            }
            //分录拆分实时计算时只取已计算的分录
            if ("0".equals(opType) && CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
                q.and("entry.iscalculated", "=", true);
            }

            // costAccountId must be set before this runs. At its default of 0, only rows whose
            // costaccount is 0 match.
            q.and("costaccount", "=", costAccountId);
            q.and("invscheme.isforwardamount", "=", Boolean.TRUE);
            q.and("entry.invtype.isforwardamount", "=", Boolean.TRUE);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                    getCostRecordSelects(false), q.toArray(), null);

            //成本子要素明细数据
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_costrecord_subentity",
                    getCostRecordSelects(true), q.toArray(), null);

            // The union needs the two select lists to line up column for column, so
            // getCostRecordSelects(false) and getCostRecordSelects(true) must change together. The
            // same holds for the adjustment and initial bill branches.
            return dataSet.union(detailDataSet);

        } else if ("cal_costadjustbill".equals(entityName) || "cal_costadjust_subentity".equals(entityName)) {

            QFilter q = new QFilter("id", "in", billIds);
            q.and("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                    getCostAdjustSelects(false), q.toArray(), null);

            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity",
                    getCostAdjustSelects(true), q.toArray(), null);

            return dataSet.union(detailDataSet);
        } else if ("cal_initbill".equals(entityName)) {

            QFilter q = new QFilter("id", "in", billIds);
            q.and("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT.getValue());
            // Initial bill rows whose quantity and amount are both zero are left out.
            QFilter q1 = new QFilter("entryentity.baseqty", "!=", 0);
            q1.or("entryentity.amount", "!=", 0);
            q.and(q1);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                    getInitBillSelects(false), q.toArray(), null);

            // Unlike the other branches, the detail rows here come from the same entity as the
            // header rows.
            DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
                    getInitBillSelects(true), q.toArray(), null);

            return dataSet.union(detailDataSet);
        }
        // Any other entity name yields null, not an empty set.
        return null;
    }

    /**
     * 按核算维度逐个处理核算范围数据
     *
     * @param finalDataSet
     * @param calRangeDataSet
     * @param balDataSet
     */
    private void handleCalRangeDataSet(DataSet finalDataSet, DataSet calRangeDataSet, DataSet balDataSet) {

        // This reduces the data to one row per distinct dimension id and string pair.
        finalDataSet = finalDataSet.groupBy(new String[]{"caldimension", "caldimensionstr"}).finish().select(new String[]{"caldimension", "caldimensionstr"});

        //按核算维度分别处理
        for (Row row : finalDataSet) {
            // Each dimension works on its own copy, so calRangeDataSet can still be read for the
            // next dimension.
            DataSet copyCalRangeDataSet = calRangeDataSet.copy();

            long caldimensionid = row.getLong("caldimension");

            //获取当前核算维度下的数据
            copyCalRangeDataSet = copyCalRangeDataSet.filter("caldimension = " + caldimensionid);

            // This is the FIFO sequence: business date, then audit date, bill number and entry
            // sequence. Within one entry, sub-elements run in descending order.
            copyCalRangeDataSet = copyCalRangeDataSet.orderBy(
                    new String[]{"bizdate", "auditdate", "billno", "entryseq", "costsubelement desc"});

            String fifoKey = ("");

            String caldimension = row.getString("caldimensionstr");

            if (caldimensionid != 0) {
                fifoKey = "calrange" + "," + CommonUtils.trimComma(caldimension);
            } else {
                // With caldimension 0 the key becomes "calrange,costelement,costsubelement", so
                // all rows are joined on those three fields only.
                fifoKey = "calrange";
            }

            fifoKey += "," + "costelement";
            fifoKey += "," + "costsubelement";
            // These field names are both the join fields for balance rows and the input to
            // getAllKeys.
            String[] onFields = fifoKey.split(",");

            // Copied for the same reason: balDataSet must still be readable on the next dimension
            // pass.
            DataSet copyRCDataSet = balDataSet.copy();

            // Balance layers are sorted in the same order as the range rows, without the
            // sub-element, so each list in balDataMap holds its layers oldest first.
            copyRCDataSet = copyRCDataSet.orderBy(new String[]{"bizdate", "auditdate", "billno", "entryseq"});
            copyCalRangeDataSet = copyCalRangeDataSet.orderBy(
                    new String[]{"bizdate", "auditdate", "billno", "entryseq", "costsubelement desc"});
            copyCalRangeDataSet = copyCalRangeDataSet.select(this.getAliasSelects().split(","));

            List<String> allKeysSet = this.getAllKeys(onFields);

            //按关联键分组结存数据
            Map<String, List<SelfBalInfo>> balDataMap = new HashMap<>(16);
            for (Row calBalRow : copyRCDataSet) {
                String joinKey = this.getJoinKey(allKeysSet, calBalRow);
                SelfBalInfo selfBalInfo = new SelfBalInfo();
                // These casts need the balance columns to have exactly these types; a null value
                // stays null.
                selfBalInfo.setBalid((Long) calBalRow.get("id"));
                selfBalInfo.setEndqty((BigDecimal) calBalRow.get("endqty"));
                selfBalInfo.setEndcost((BigDecimal) calBalRow.get("endcost"));
                selfBalInfo.setEndunitcost((BigDecimal) calBalRow.get("endunitcost"));
                selfBalInfo.setCalrptid((Long) calBalRow.get("calrptid"));
                selfBalInfo.setBalbizdate((Date) calBalRow.get("bizdate"));
                selfBalInfo.setBalauditdate((Date) calBalRow.get("auditdate"));
                selfBalInfo.setBalbillno((String) calBalRow.get("billno"));
                selfBalInfo.setBalentryseq((Integer) calBalRow.get("entryseq"));
                selfBalInfo.setBalentryid((Long) calBalRow.get("entryid"));

                List<SelfBalInfo> balData = balDataMap.get(joinKey);

                if (balData == null) {
                    balData = new ArrayList<>(16);
                    balData.add(selfBalInfo);
                    balDataMap.put(joinKey, balData);
                } else {
                    balData.add(selfBalInfo);
                }
            }
            // The report cache gets a copy because handleDetailDataSet reads copyCalRangeDataSet
            // itself right after. Reports are therefore cached before details are handled.
            this.cacheRpt(copyCalRangeDataSet.copy(), balDataMap, onFields, false);
            this.handleDetailDataSet(copyCalRangeDataSet, balDataMap, onFields);
        }
    }


    /**
     * 将核算范围内计算数据写入成本调整单
     */
    private void writeCostAdjust() {
        if (!costAdjustMap.isEmpty()) {
            Set<Long> costAdjustEntryIdSet = new HashSet<>(16);
            Set<Long> costAdjustBillIdSet = new HashSet<>(16);
            // Saving first means the bill and entry ids read below come from the saved objects.
            SaveServiceHelper.save(costAdjustMap.values().toArray(new DynamicObject[0]));
            for (Entry<Long, DynamicObject> entry : costAdjustMap.entrySet()) {
                DynamicObject info = entry.getValue();
                costAdjustBillIdSet.add(info.getLong("id"));
                for (DynamicObject entryInfo : info.getDynamicObjectCollection("entryentity")) {
                    costAdjustEntryIdSet.add(entryInfo.getLong("id"));
                }
            }
            //审核成本调整单

            DynamicObject[] costAdjusts = BusinessDataServiceHelper.load(costAdjustBillIdSet.toArray(),
                    MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
            OperateOption option = OperateOption.create();
            // Together with the next option, this skips operation and permission checks for the
            // audit.
            option.setVariableValue("ignoreop", "true");     //跳过操作校验
            option.setVariableValue("ishasright",
                    "true");//跳过权限校验
            OperationResult result = OperationServiceHelper.executeOperate("audit",
                    "cal_costadjust_subentity", costAdjusts, option);
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            // Any error or validation info aborts the run with all messages joined, one per line.
            // The save above has already run when this throws.
            if (!errors.isEmpty()) {

                StringBuilder msg = new StringBuilder();
                for (IOperateInfo error : errors) {
                    OperateInfo operror = (OperateInfo) error;
                    msg.append(operror.getMessage()).append('\n');
                }
                throw new KDBizException(msg.toString());
            }
            //旧取数模型下更新成本调整对结存的影响
            if (!isNewBalance) {
                new BalanceCalculator().updateBalance4CostAdjust(costAdjustEntryIdSet.toArray());
            }
        }
    }

    /**
     * 将核算范围内计算数据写入成本记录
     */
    private void writeCostRecord() {
        if (!recordCostMap.isEmpty()) {
            // Keys of recordCostMap have the form "entryId|subElementId", for example "1001|2002"
            // gives entry 1001 and sub-element 2002. A key without both parts, or with non-numeric
            // parts, throws here.
            String recordUpateSql = "update t_cal_costrecord_detail set factualcost = ?,funitactualcost = ? where fentryid = ? and fcostsubelementid = ?";
            List<Object[]> recordList = new ArrayList<>(recordCostMap.size());
            for (Entry<String, BigDecimal[]> entry : recordCostMap.entrySet()) {
                String key = entry.getKey();
                String[] keys = key.split("\\|");
                BigDecimal[] costs = entry.getValue();
                Long entryId = Long.valueOf(keys[0]);
                Long subElementId = Long.valueOf(keys[1]);

                // Each value in recordCostMap holds the actual cost at [0] and the unit actual
                // cost at [1].
                BigDecimal actualCost = costs[0];
                BigDecimal unitCost = costs[1];
                Object[] param = new Object[]{
                        actualCost,
                        unitCost,
                        entryId,
                        subElementId
                };
                recordList.add(param);
            }
            //如果批量的集合不为空，则进行批量更新
            if (!recordList.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), recordUpateSql, recordList);
            }
        }
        if (!costRecordEntrySet.isEmpty()) {
            //按成本要素独立批量计算
            if (isCalByCostElement) {
                // In this mode the helper derives the entry totals, so the per-element maps below
                // are not written.
                CostElementHelper.calCostRecordAllCost(costRecordEntrySet.toArray(new Long[0]));
            } else {
                //更新成本记录分录的成本合计和单位成本合计
                if (!recordCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set factualcost = ? ,funitactualcost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(recordCostMap.size());
                    for (Entry<String, BigDecimal[]> entry : recordCostMap.entrySet()) {
                        String key = entry.getKey();
                        String[] keys = key.split("\\|");
                        Long entryId = Long.valueOf(keys[0]);
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新原材料
                if (!materialCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmaterialcost = ? ,funitmaterialcost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(materialCostMap.size());
                    for (Entry<Long, BigDecimal[]> entry : materialCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新费用
                if (!feeMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set ffee = ? ,funitfee = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(feeMap.size());
                    for (Entry<Long, BigDecimal[]> entry : feeMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新加工费
                if (!processCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fprocesscost = ? ,funitprocesscost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(processCostMap.size());
                    for (Entry<Long, BigDecimal[]> entry : processCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新制造费用
                if (!manufactureCostMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fmanufacturecost = ? ,funitmanufacturecost = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(manufactureCostMap.size());
                    for (Entry<Long, BigDecimal[]> entry : manufactureCostMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }

                //更新资源
                if (!resourceMap.isEmpty()) {
                    String sql = "update t_cal_calcostrecordentry set fresource = ? ,funitresource = ? where fentryid = ?";
                    List<Object[]> paramList = new ArrayList<>(resourceMap.size());
                    for (Entry<Long, BigDecimal[]> entry : resourceMap.entrySet()) {
                        long entryId = entry.getKey();
                        BigDecimal[] costs = entry.getValue();
                        Object[] param = new Object[]{
                                costs[0],
                                costs[1],
                                entryId
                        };
                        paramList.add(param);
                    }
                    if (!paramList.isEmpty()) {
                        DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
                    }
                }
                //加工费处理

                CostElementHelper.calCostRecordProcessCost(omInCostRecordEntrys.toArray(new Long[0]));

                //物料成本处理
                CostElementHelper.calCostRecordMaterialCost(notOmInCostRecordEntrys.toArray(new Long[0]));


            }

        }
        // This runs in both calculation modes. Each element of updateCostPricesParams holds
        // source, designated cost and entry id, in the order of the placeholders.
        if (updateCostPricesParams.size() > 0) {
            String updatecostrecordentrysql = " update t_cal_calcostrecordentry set fcostpricesource = ?,fdesignatedcost = ? where fentryid = ?";
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatecostrecordentrysql, updateCostPricesParams);
        }
    }

    /**
     * 保存出库核算报告
     */
    private void writeRpt() {

        if (!rptMap.isEmpty()) {

            Map<Long, DynamicObject> insertMap = new HashMap<>(rptMap.size());
            Map<Long, DynamicObject> updateMap = new HashMap<>(rptMap.size());

            for (Entry<String, DynamicObject> entry : rptMap.entrySet()) {
                // Reports are re-keyed by id, so two keys holding the same id collapse into one
                // save.
                insertMap.put(entry.getValue().getLong("id"), entry.getValue());
            }

            //判断是否是更新
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cal_calculateoutrpt", "id", new QFilter("id", "in", insertMap.keySet()).toArray(), null)) {
                for (Row row : dataSet) {
                    updateMap.put(row.getLong("id"), insertMap.get(row.getLong("id")));
                    //已存在的数据从新增集合中移除
                    insertMap.remove(row.getLong("id"));
                }
            }

            if (!insertMap.isEmpty()) {
                SaveServiceHelper.save(insertMap.values().toArray(new DynamicObject[0]));
            }

            if (!updateMap.isEmpty()) {
                SaveServiceHelper.save(updateMap.values().toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 将核算范围内数据保存入先进先出取数模型表
     */
    private void writeFifoBal() {
        //插入取数模型数据
        if (!insertBalSet.isEmpty()) {
            SaveServiceHelper.save(insertBalSet.toArray(new DynamicObject[0]));
        }

        //更新取数模型数据
        if (!updateBalMap.isEmpty()) {
            String sql = "update t_cal_balance_fifo set fendqty = ?,fendcost = ?,fendunitcost = ? where fid = ?";
            List<Object[]> paramList = new ArrayList<>(updateBalMap.size());
            for (Entry<Long, Object[]> entry : updateBalMap.entrySet()) {
                long id = entry.getKey();
                Object[] o = entry.getValue();
                // Each value in updateBalMap is laid out as end quantity, end cost, end unit cost,
                // followed here by the balance id.
                paramList.add(new Object[]{o[0], o[1], o[2], id});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
        if (!updateRptMap.isEmpty()) {
            String sql = "update t_cal_balance_fifo set fcalrptid = ? where fid = ?";

            List<Object[]> paramList = new ArrayList<>(updateRptMap.size());
            for (Entry<Long, Long> entry : updateRptMap.entrySet()) {
                paramList.add(new Object[]{entry.getValue(), entry.getKey()});
            }
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), sql, paramList);
        }
        // Deletes run after both updates, so an id that is also in updateBalMap is updated and
        // then deleted.
        if (!deleteBalSet.isEmpty()) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("cal_balance_fifo"), deleteBalSet.toArray());
        }
    }
}
