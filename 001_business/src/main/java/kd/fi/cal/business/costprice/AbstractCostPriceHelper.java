/*
 * Looks up cost unit prices for cost record entries from configured sources (earlier cost records,
 * inventory balances or recent costs) and writes them back. The constructor caches the price
 * library, the cost price types, each cost account's current period and the calculation-range
 * filter. prepareSrcDataSet must then run for a scheme row to set the shared current-scheme fields
 * that getSrcDataSet, handlePriceDimension and handleCostPriceResults read. Source rows are joined
 * to destination rows by cost account, material and, depending on the price dimension, further
 * dimensions, and the price expressions fill CostPriceResultInfo objects keyed by destination
 * entry id. updateCostRecordCost then writes those results as batched detail and entry updates.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.process.inner.QueryInvOrgHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.model.CostPriceResultInfo;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * Per-scheme state lives in mutable fields, so one instance handles one scheme row at a time, and
 * each row must pass through prepareSrcDataSet before its data sets are built.
 */
public class AbstractCostPriceHelper {
    private static Log log = LogFactory.getLog(AbstractCostPriceHelper.class);
    /**
     * Id of the single cal_costprice record whose entry rows the constructor loads as cost price
     * types.
     */
    private static final long costPricePageId = 752057291171328000L;
    /**
     * Id of the single cal_pricelib record whose entry rows the constructor loads as price library
     * entries.
     */
    private static final long priceLibPageId = 747819409392815104L;
    /**
     * Extra dimension columns, each prefixed with a comma, appended by selectFields to the
     * balance, recent-cost and base select lists; filled once in the constructor.
     */
    private StringBuilder cal_balance_ex = new StringBuilder();
    /**
     * Same extra dimensions for cost records, written as entry.dim as dim when the field lives on
     * an entry, so the output column keeps the plain name.
     */
    private StringBuilder cal_costrecord_ex = new StringBuilder();
    /**
     * Same extra dimensions for cost adjustment bills, built the same way against that entity's
     * metadata.
     */
    private StringBuilder cal_costadjustbill_ex = new StringBuilder();

    /**
     * Price library rows keyed by price number; each row carries the expression tag, the detail
     * flag and the cost sub-element that prepareSrcDataSet reads.
     */
    protected Map<String/*pricenum*/, DynamicObject> priceLibMap = new HashMap<>(32);
    /**
     * Cost price type rows keyed by price number, giving the source entity, bill filter, plugin
     * class, before-period count and range type.
     */
    protected Map<String/*pricenum*/, DynamicObject> costPriceTypeMap = new HashMap<>(16);
    /**
     * This and the next four maps are keyed by cost account id and describe its current period:
     * id, end date, begin date, period type and year*100+period number. The constructor fills all
     * five together, so an account missing from one is missing from all.
     */
    private Map<Long, Long> costAccountPeriodIdMap = new HashMap<>(16);
    private Map<Long, Date> costAccountPeriodEndDateMap = new HashMap<>(16);
    private Map<Long, Date> costAccountPeriodBeginDateMap = new HashMap<>(16);
    private Map<Long, Long> costAccountPeriodTypeMap = new HashMap<>(16);
    private Map<Long, Integer> costAccountPeriodIntMap = new HashMap<>(16);
    /**
     * Lists of earlier periods keyed by current period id, filled lazily by
     * getCurrentPeriodBeforePeriod.
     */
    private Map<Long, DynamicObjectCollection> beforePeriodCols = new HashMap<>(16);
    /**
     * Filter text for rows whose calrange is a scheme with entry rows; the constructor replaces
     * this default before any use.
     */
    private String notEmptyCalRangeFilterStr = "1 = 1";
    /**
     * The current* fields hold the state of the scheme row last passed to prepareSrcDataSet;
     * calling the other methods before it, or after it ran for another row, uses that other row's
     * values.
     */
    private String currentEntityTypeNum = null;
    private boolean currentIsDetail = false;
    private Set<Long> currentSubElements = new HashSet<>(16);
    /**
     * Comma-joined source variable names, carried through joins and summed for type B pricing.
     */
    protected String currentSrcVarsStr = null;
    private Set<String> currentDestVars = new HashSet<>(16);
    /**
     * Comma-joined select expressions of the form srcExpression as destVar, evaluated in
     * handleCostPriceResults.
     */
    private String currentSrcExt2DestVarStr = null;
    private DynamicObject currentCostPriceType = null;
    protected String costPricePlugin = null;
    private String currentCostPriceTypeName = null;

    /**
     * Sets unit and total actual cost of one cost sub-element row of an entry; parameters are unit
     * cost, amount, entry id and sub-element id, in that order.
     */
    private static final String detailUpdateSql = "update t_cal_costrecord_detail set funitactualcost = ?,factualcost = ? where fentryid = ? and fcostsubelementid = ?";
    /**
     * Sub-element id from CostElementHelper whose detail row updateCostEntry updates with an
     * entry's totals.
     */
    private Long costSubElementId = CostElementHelper.getDefalutMaterialId();
    /**
     * Entry cost columns loaded by updateCostEntry, in unit and total pairs whose names differ by
     * the unit prefix that method strips.
     */
    private static final String entryUpdateSelectFields = "entry.id,entry.baseqty,entry.unitmaterialcost,entry.materialcost,entry.unitfee,entry.fee,entry.unitprocesscost,entry.processcost,entry.unitmanufacturecost,entry.manufacturecost,entry.unitresource,entry.resource,entry.unitactualcost,entry.actualcost";

    /**
     * Operators and parentheses separating variable names in a price expression; splitting on them
     * yields the names plus empty pieces that callers skip.
     */
    private static final String splitReg = "[\\+\\-\\*\\/\\(\\)]";
    /**
     * Matches placeholder aa as a whole token: at the start before a closing parenthesis or
     * operator, between an operator or opening parenthesis and a closing parenthesis or operator,
     * at the end after an operator, or as the full text. getRealExp substitutes each variable for
     * aa, so a name embedded in a longer name is not rewritten.
     */
    private String replaceReg = "^aa(?=[\\)*\\+\\-\\*\\/])|(?<=[(\\+\\-\\*\\/])aa(?=[\\)*\\+\\-\\*\\/])|(?<=[\\+\\-\\*\\/])aa$|^aa$";

    /**
     * Chooses between the cal_bal balance model and the cal_balance / cal_balance_subentity model
     * in getSrcDataSet.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();


    public AbstractCostPriceHelper() {
        // Configured divide-basis and dimension fields not in the fixed list below become extra
        // columns for all three select lists; e.g. settings "a,b" and "lot,c" give extras a, b and
        // c, while lot is skipped.
        String dividebasisStr = CommonSettingHelper.getDivideBasisStr();
        String caldimensionStr = CommonSettingHelper.getCalDimensionStr();
        String[] calRealDims = (dividebasisStr + "," + caldimensionStr).split(",");

        MainEntityType costRecordDataEntity = EntityMetadataCache.getDataEntityType("cal_costrecord_subentity");
        MainEntityType costAdjustDataEntity = EntityMetadataCache.getDataEntityType("cal_costadjustbill");
        List<String> calDimList = Arrays.asList("calorg,costaccount,material,owner,storageorgunit,warehouse,location,lot,project,assist".split(","));

        for (String dim : calRealDims) {
            if (calDimList.contains(dim)) {
                continue;
            }

            cal_balance_ex.append(",");
            cal_balance_ex.append(dim);

            // A property whose parent is an entry sits on entry rows, so it is addressed through
            // the entry name and aliased back to the plain name; otherwise the header field is
            // selected as is.
            IDataEntityProperty costRecordEntity = costRecordDataEntity.findProperty(dim);
            if (costRecordEntity != null && costRecordEntity.getParent() instanceof EntryType) {
                cal_costrecord_ex.append(",");
                cal_costrecord_ex.append(costRecordEntity.getParent().getName());
                cal_costrecord_ex.append(".");
                cal_costrecord_ex.append(dim);
                cal_costrecord_ex.append(" as ");
                cal_costrecord_ex.append(dim);
            } else {
                cal_costrecord_ex.append(",");
                cal_costrecord_ex.append(dim);
            }

            IDataEntityProperty costAdjustEntity = costAdjustDataEntity.findProperty(dim);
            if (costAdjustEntity != null && costAdjustEntity.getParent() instanceof EntryType) {
                cal_costadjustbill_ex.append(",");
                cal_costadjustbill_ex.append(costAdjustEntity.getParent().getName());
                cal_costadjustbill_ex.append(".");
                cal_costadjustbill_ex.append(dim);
                cal_costadjustbill_ex.append(" as ");
                cal_costadjustbill_ex.append(dim);
            } else {
                cal_costadjustbill_ex.append(",");
                cal_costadjustbill_ex.append(dim);
            }
        }

        // Each entry row of the fixed library record comes back as a flat row with entry.-prefixed
        // keys; a repeated price number keeps the last row.
        QFilter priceLibFilter = new QFilter("id", "=", priceLibPageId);
        DynamicObjectCollection priceLibs = QueryServiceHelper.query("cal_pricelib",
                "entry.id,entry.pricenum,entry.pricename,entry.isdetail,entry.costsubelement,entry.priceexp_tag",
                priceLibFilter.toArray());
        for (DynamicObject dynamicObject : priceLibs) {
            priceLibMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
        }

        QFilter costPriceFilter = new QFilter("id", "=", costPricePageId);
        // Each entry row of the fixed cost price record becomes one map value; a repeated price
        // number keeps the last row.
        DynamicObjectCollection costPrices = QueryServiceHelper.query("cal_costprice",
                    "entry.pricenum,entry.entityobject.number,entry.billfilter_tag,entry.priceplugin.plugin,entry.beforeperiod, entry.type",
                    costPriceFilter.toArray());
        for (DynamicObject dynamicObject : costPrices) {
            costPriceTypeMap.put(dynamicObject.getString("entry.pricenum"), dynamicObject);
        }

        // Only enabled cost accounts with a set current period are cached; the balance filters
        // give uncached accounts a condition that matches nothing.
        QFilter costAccountPeriodFilter = new QFilter("entry.isenabled", "=", true);
        costAccountPeriodFilter.and("entry.currentperiod", "!=", 0L);
        costAccountPeriodFilter.and("entry.currentperiod", "is not null", null);
        DynamicObjectCollection costAccountPeriods = QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount,entry.currentperiod,entry.currentperiod.enddate,entry.currentperiod.begindate,entry.currentperiod.periodtype,entry.currentperiod.periodyear,entry.currentperiod.periodnumber",
                costAccountPeriodFilter.toArray());
        for (DynamicObject dynamicObject : costAccountPeriods) {
            Long costAccountId = dynamicObject.getLong("entry.costaccount");
            Long peridId = dynamicObject.getLong("entry.currentperiod");
            Date periodEndDate = dynamicObject.getDate("entry.currentperiod.enddate");
            Date periodBeginDate = dynamicObject.getDate("entry.currentperiod.begindate");
            Long periodType = dynamicObject.getLong("entry.currentperiod.periodtype");
            // Encodes year and period as one comparable integer, e.g. period 3 of year Y becomes
            // Y*100+3, which the balance filters compare with the period and endperiod columns.
            int curPeriodInt = dynamicObject.getInt("entry.currentperiod.periodyear") * 100
                    + dynamicObject.getInt("entry.currentperiod.periodnumber");
            costAccountPeriodIdMap.put(costAccountId, peridId);
            costAccountPeriodEndDateMap.put(costAccountId, periodEndDate);
            costAccountPeriodBeginDateMap.put(costAccountId, periodBeginDate);
            costAccountPeriodTypeMap.put(costAccountId, periodType);
            costAccountPeriodIntMap.put(costAccountId, curPeriodInt);
        }

        // 获取核算维度方案不为空的
        QFilter filter2 = new QFilter("status", "=", "C");
        filter2.and("enable", "=", "1");
        Map<Object, DynamicObject> calrangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter2.toArray());
        Set<Long> notEmptyCalRangeIds = new HashSet<>(16);
        // Id 0 is included so rows whose calrange is 0 also pass the filter and are matched on
        // calrange in getDimJoinDataSet.
        notEmptyCalRangeIds.add(0L);
        for (DynamicObject info : calrangeMap.values()) {
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
            // Schemes with no entry rows are left out, so rows using them fall outside the filter
            // and are matched on divide-basis fields instead.
            if (entry == null || entry.size() <= 0) {
                continue;
            }
            notEmptyCalRangeIds.add(info.getLong("id"));
        }
        notEmptyCalRangeFilterStr = new QFilter("calrange", "in", notEmptyCalRangeIds).toString();
    }

    /**
     * Reads the scheme row's cost price type and sets the current-scheme fields. A costprice
     * number missing from the cache makes the lookup return null and the next line throw.
     */
    protected void prepareSrcDataSet(DynamicObject schemeRow) {
        String costPriceNum = schemeRow.getString("costprice");
        currentCostPriceType = costPriceTypeMap.get(costPriceNum);
        currentEntityTypeNum = currentCostPriceType.getString("entry.entityobject.number");
        costPricePlugin = currentCostPriceType.getString("entry.priceplugin.plugin");

        // 如果有取价插件，则直接使用插件取价
        if (StringUtils.isNotEmpty(costPricePlugin)) {
            currentCostPriceTypeName = schemeRow.getString("pricedisplay");
            return;
        }

        // Cost records are queried through their sub-entity name, which the later branches test
        // for.
        if ("cal_costrecord".equals(currentEntityTypeNum)) {
            currentEntityTypeNum = "cal_costrecord_subentity";
        }

        String srcPrices = schemeRow.getString("srcprice");
        String destPrices = schemeRow.getString("destprice");
        // A leading comma leaves an empty first piece that remove drops, e.g. ",P1,P2" gives [P1,
        // P2]; remove takes out only the first empty piece.
        List<String> srcNumbers = new ArrayList<>(Arrays.asList(srcPrices.split(",")));
        srcNumbers.remove("");

        List<String> destNumbers = new ArrayList<>(Arrays.asList(destPrices.split(",")));
        destNumbers.remove("");

        DynamicObject prices = priceLibMap.get(srcNumbers.get(0));
        // The detail flag of the first source price sets the mode for the whole scheme.
        currentIsDetail = prices.getBoolean("entry.isdetail");
        currentSubElements.clear();
        currentDestVars.clear();
        // Detail mode uses only the first source and destination expressions, and gathers the
        // sub-element of every listed source price to filter the source rows.
        if (currentIsDetail) {
            DynamicObject srcPrice = priceLibMap.get(srcNumbers.get(0));
            DynamicObject destPrice = priceLibMap.get(destNumbers.get(0));

            String srcPriceExp = srcPrice.getString("entry.priceexp_tag");
            String destPriceExp = destPrice.getString("entry.priceexp_tag");

            currentSrcVarsStr = String.join(",", getSrcVars(srcPriceExp));
            currentSrcExt2DestVarStr = srcPriceExp + " as " + destPriceExp;

            for (String string : srcNumbers) {
                srcPrice = priceLibMap.get(string);
                Long subElement = srcPrice.getLong("entry.costsubelement");
                currentSubElements.add(subElement);
            }
        } else {
            // Source price i pairs with destination price i, so the destination list needs at
            // least as many entries. Sources S1,S2 with destinations D1,D2 build "e(S1) as
            // D1,e(S2) as D2", where e is getRealExp, and the variables of both go into one set.
            int size = srcNumbers.size();
            Set<String> srcVarSet = new HashSet<>(16);
            StringBuilder srcExp2DestStrBuilder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                DynamicObject srcPrice = priceLibMap.get(srcNumbers.get(i));
                DynamicObject destPrice = priceLibMap.get(destNumbers.get(i));
                String srcPriceExp = srcPrice.getString("entry.priceexp_tag");
                String destPriceVar = destPrice.getString("entry.priceexp_tag").trim();

                srcVarSet.addAll(getSrcVars(srcPriceExp));
                currentDestVars.add(destPriceVar);

                srcExp2DestStrBuilder.append(getRealExp(srcPriceExp));
                srcExp2DestStrBuilder.append(" as ");
                srcExp2DestStrBuilder.append(destPriceVar);
                srcExp2DestStrBuilder.append(",");
            }
            currentSrcVarsStr = String.join(",", srcVarSet);
            // Drops the trailing comma left by the loop.
            currentSrcExt2DestVarStr = srcExp2DestStrBuilder.substring(0, srcExp2DestStrBuilder.length() - 1);
        }

        currentCostPriceTypeName = schemeRow.getString("pricedisplay");
    }

    /**
     * Creates the configured plugin, passes it the destination entry ids and cost record ids, and
     * turns each returned entry-to-price pair into a successful detail result with the price under
     * the fixed sub-element id written below. A result already in the map for that entry is
     * replaced.
     */
    protected void handleCostPricePlugin(Set<Long> needCostPriceEntryIds, Long[] costRecordIds, Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap) {
        IBizPlugin plugin = getProcessByName(costPricePlugin);

        Map<String, Object> tMap = new HashMap<>(4);
        tMap.put("entryIds", needCostPriceEntryIds);
        tMap.put("costRecordIds", costRecordIds);
        log.info("取价插件开始共" + needCostPriceEntryIds.size() + "条分录");
        // The plugin must return a map from entry id to price; any other return type fails at the
        // first use of an entry.
        Map<Long, BigDecimal> entryid2PriceMap = (Map<Long, BigDecimal>) plugin.doPlugin(tMap, null);
        log.info("取价插件取值为" + entryid2PriceMap);
        // 处理数据
        for (Map.Entry<Long, BigDecimal> entryid2Price : entryid2PriceMap.entrySet()) {
            Long entryId = entryid2Price.getKey();
            BigDecimal price = entryid2Price.getValue();

            CostPriceResultInfo costPriceResultInfo = new CostPriceResultInfo();
            currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);
            costPriceResultInfo.setSuccess(true);
            costPriceResultInfo.setDetail(true);
            costPriceResultInfo.setEntryId(entryId);
            costPriceResultInfo.setSrcSchemeNum(costPricePlugin);
            costPriceResultInfo.setSrcPriceName(currentCostPriceTypeName);
            costPriceResultInfo.putCostSubElementUnitcostMap(773175233367685120L, price);
        }
    }


    /**
     * Loads the class by name and creates it through its no-argument constructor; lookup,
     * instantiation and access failures are rethrown as KDBizException with the original message.
     */
    public static IBizPlugin getProcessByName(String className) {
        try {
            @SuppressWarnings("unchecked")
            Class<IBizPlugin> process = (Class<IBizPlugin>) Class.forName(className);
            return process.newInstance();
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        } catch (InstantiationException e) {
            throw new KDBizException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Joins destination rows to source rows and passes each joined set to handleCostPriceResults.
     * Dimension A joins on cost account and material only; B runs once per divide basis; any other
     * value runs once per divide basis and dimension pair, e.g. two bases and three dimensions
     * give six passes, all adding to the same result map.
     */
    protected void handlePriceDimension(String priceDimension,
                                        DataSet destCostRecordDS,
                                        DataSet srcDataSet,
                                        Set<String> divideBasisStrSet,
                                        Set<String> dimensionStrSet,
                                        String costPriceType,
                                        Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap,
                                        String schemeNum) {
        DataSet srcDSCopy = null;
        DataSet dataSet = null;
        DataSet destDSCopy = null;
        try {
            if ("A".equals(priceDimension)) {
                // JOIN DATASET
                DataSet destDS = destCostRecordDS;
                // Keeps entryid from the destination side and source id, dates, sub-element and
                // price variables from the source side, the columns handleCostPriceResults
                // expects.
                dataSet = destDS.join(srcDataSet, JoinType.INNER).on("costaccount", "costaccount").on("material", "material")
                        .select(new String[]{"entryid"}, ("srcentryid,billno,bookdate,auditdate,costsubelement," + currentSrcVarsStr).split(","))
                        .finish();

                handleCostPriceResults(dataSet,costPriceType,currentSchemePriceInfoMap,schemeNum);
            } else if ("B".equals(priceDimension)) {
                for (String divideBasis : divideBasisStrSet) {
                    // Both inputs are copied on each pass so the originals stay available for the
                    // next combination.
                    srcDSCopy = srcDataSet.copy();
                    destDSCopy = destCostRecordDS.copy();
                    dataSet = getDimJoinDataSet(srcDSCopy,destDSCopy,divideBasis,null);
                    handleCostPriceResults(dataSet,costPriceType,currentSchemePriceInfoMap,schemeNum);
                }
            } else {
                for (String divideBasis : divideBasisStrSet) {
                    for (String dimension : dimensionStrSet) {
                        srcDSCopy = srcDataSet.copy();
                        destDSCopy = destCostRecordDS.copy();
                        dataSet = getDimJoinDataSet(srcDSCopy,destDSCopy,divideBasis,dimension);
                        handleCostPriceResults(dataSet,costPriceType,currentSchemePriceInfoMap,schemeNum);
                    }
                }
            }
        }  finally {
            if (destDSCopy != null) {
                destDSCopy.close();
            }

            if (srcDSCopy != null) {
                srcDSCopy.close();
            }

            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Builds the matches for one divide basis and optional dimension as a union of two joins: the
     * part selected by the non-empty calrange filter matches on calrange plus the dimension
     * fields, and the remaining rows match on the divide-basis fields plus the dimension fields.
     */
    private DataSet getDimJoinDataSet(DataSet srcDSCopy, DataSet destCostRecordDS,
                                      String divideBasis,
                                      String dimension) {
        //  按照核算维度方案过滤下
        DataSet[] destDSArr;
        // Without a dimension, destination rows with null calrange are added to the first part; a
        // null destination value passes the equality test, so they match any source calrange.
        if (StringUtils.isEmpty(dimension)) {
            DataSet nullCalrangDestDs = destCostRecordDS.copy().where("calrange = null");
            destDSArr = destCostRecordDS
                    .where(new QFilter("dividebasis", "=", divideBasis).toString())
                    .splitByFilter(new String[]{notEmptyCalRangeFilterStr},true);
            destDSArr[0] = destDSArr[0].union(nullCalrangDestDs);
        } else {
            // With a dimension, only destination rows having both this divide basis and this
            // dimension value take part.
            destDSArr = destCostRecordDS
                    .where(new QFilter("dividebasis", "=", divideBasis)
                            .and("caldimension", "=",dimension)
                            .toString())
                    .splitByFilter(new String[]{notEmptyCalRangeFilterStr},true);
        }
        DataSet[] srcDSArr = srcDSCopy.splitByFilter(new String[]{notEmptyCalRangeFilterStr}, true);

        // Both parts are inner joins on cost account and material; dimension checks come
        // afterwards as filters on the joined rows.
        JoinDataSet joinDataSet0 = destDSArr[0].join(srcDSArr[0], JoinType.INNER)
                .on("costaccount", "costaccount")
                .on("material", "material");
        Set<String> dimSet0 = new HashSet<>(16);
        dimSet0.add("calrange");
        if (StringUtils.isNotEmpty(dimension)) {
            for (String s : dimension.split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    dimSet0.add(s);
                }
            }
        }

        // Each dimension d is selected as "d srcd" and "d destd", so the same field from both
        // sides gets distinct names for comparison.
        Set<String> srcDimSet0 = getSrcDestDimSet(dimSet0,"src");
        Set<String> destDimSet0 = getSrcDestDimSet(dimSet0,"dest");
        DataSet dataSet0 = joinDataSet0.select(("entryid,"
                        + String.join(",", destDimSet0)).split(","),
                ("srcentryid,billno,bookdate,auditdate,costsubelement,"
                        + String.join(",",srcDimSet0) + ","
                        + currentSrcVarsStr).split(","))
                .finish();
        // Keeps joined rows where every dimension matches or the destination leaves it empty.
        dataSet0 = getFiterNullOrEqualsDataSet(dataSet0,dimSet0);

        JoinDataSet joinDataSet1 = destDSArr[1].join(srcDSArr[1], JoinType.INNER).on("costaccount", "costaccount").on("material", "material");
        Set<String> dimSet1 = new HashSet<>(16);
        // divideBasis may list several fields, e.g. "warehouse,lot", each becoming a matching
        // dimension.
        for (String s : divideBasis.split(",")) {
            if (StringUtils.isNotEmpty(s)) {
                dimSet1.add(s);
            }
        }
        if (StringUtils.isNotEmpty(dimension)) {
            for (String s : dimension.split(",")) {
                if (StringUtils.isNotEmpty(s)) {
                    dimSet1.add(s);
                }
            }
        }
        Set<String> srcDimSet1 = getSrcDestDimSet(dimSet1,"src");
        Set<String> destDimSet1 = getSrcDestDimSet(dimSet1,"dest");
        DataSet dataSet1 = joinDataSet1.select(("entryid," + String.join(",",destDimSet1)).split(","),
                        ("srcentryid,billno,bookdate,auditdate,costsubelement," + String.join(",",srcDimSet1) + "," + currentSrcVarsStr).split(","))
                .finish();
        dataSet1 = getFiterNullOrEqualsDataSet(dataSet1,dimSet1);

        // Both parts get LongType for costsubelement before the union.
        dataSet0.getRowMeta().getField("costsubelement").setDataType(DataType.LongType);
        dataSet1.getRowMeta().getField("costsubelement").setDataType(DataType.LongType);
        return dataSet0.union(dataSet1);
    }

    /**
     * For each dimension keeps a row when the destination value equals the source or is empty:
     * null or 0 for long fields, null, empty or one space for strings, and only null for other
     * types. E.g. a destination lot of null matches any source lot, while lot 5 matches only
     * source lot 5. The type comes from the source column; the result is then cut to the standard
     * columns.
     */
    private DataSet getFiterNullOrEqualsDataSet(DataSet dataSet0,Set<String> dimSet0) {
        RowMeta rowMeta = dataSet0.getRowMeta();
        Set<String> filterSet = new HashSet<>(16);
        for (String string : dimSet0) {
            if (rowMeta.getField("src"+string).getDataType().equals(DataType.LongType)) {
                filterSet.add("(dest" + string + "= src" + string
                        + " or dest" + string + "= null or dest" + string + " = 0L)");
            } else if (rowMeta.getField("src"+string).getDataType().equals(DataType.StringType)) {
                filterSet.add("(dest" + string + "= src" + string
                        + " or dest" + string + "= null or dest" + string + " = '' or dest" + string + " =' ')");
            } else {
                filterSet.add("(dest" + string + "= src" + string
                        + " or dest" + string + "= null)");
            }
        }
        dataSet0 = dataSet0.where(String.join("and",filterSet));
        dataSet0 = dataSet0.select("entryid,srcentryid,billno,bookdate,auditdate,costsubelement," + currentSrcVarsStr);
        return dataSet0;
    }

    /**
     * Maps each field d to the alias expression "d <prefix>d", e.g. lot with prefix src gives "lot
     * srclot".
     */
    private Set<String> getSrcDestDimSet(Set<String> dimSet0, String src) {
        Set<String> asDims = new HashSet<>(16);
        for (String d : dimSet0) {
            asDims.add(d + " " + src + d);
        }
        return asDims;
    }

    /**
     * Splits successful results into detail results, written per cost sub-element, and entry
     * results, written to the entry's own unit and amount fields. Null or empty input returns at
     * once. Each result's entry id must be in entryAmtPrecision, since its value is unboxed before
     * the success check; failed results are then skipped.
     */
    public void updateCostRecordCost(Set<Long> bizBillIds, Map<Long, BigDecimal> entryBaseQtyMap, Map<Long, Integer> entryAmtPrecision, List<CostPriceResultInfo> resultInfos) {
        if (resultInfos == null || resultInfos.size() == 0) {
            return;
        }

        List<Object[]> costRecordDetailUpdateList = new ArrayList<>(16);
        Set<Long> costRecordDetailEntryIdSet = new HashSet<>(16);
        Map<Long, Map<String, BigDecimal>> costRecordEntryUpdateMap = new HashMap<>(16);
        // 先收集数据再批量反写
        List<Long[]> allCostEle = CostElementHelper.getAllCostEle4InitBill();
        for (CostPriceResultInfo costPriceResultInfo : resultInfos) {
            boolean isSuccess = costPriceResultInfo.isSuccess();
            boolean isDetail = costPriceResultInfo.isDetail();
            long entryId = costPriceResultInfo.getEntryId();
            BigDecimal baseqty = entryBaseQtyMap.get(entryId);
            int amtprecision = entryAmtPrecision.get(entryId);

            if(!isSuccess) {
                continue;
            }

            if(isDetail) {
                costRecordDetailEntryIdSet.add(entryId);
                Map<Long, BigDecimal> costSubElementUnitCost = costPriceResultInfo.getCostSubElementUnitcostMap();
                for (Long[] longs : allCostEle) {
                    Long costSubElementId = longs[0];
                    BigDecimal unitCost = costSubElementUnitCost.get(costSubElementId);
                    if (unitCost == null) {
                        costRecordDetailUpdateList.add(new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, entryId, costSubElementId});
                        continue;
                    }
                    // Amount is unit cost times base quantity, rounded half up to the currency
                    // precision, e.g. 2.345 x 3 = 7.035 becomes 7.04 at precision 2.
                    BigDecimal actCost = unitCost.multiply(baseqty).setScale(amtprecision, RoundingMode.HALF_UP);
                    costRecordDetailUpdateList.add(new Object[]{unitCost, actCost, entryId, costSubElementId});
                }
            } else {
                Map<String, BigDecimal> entryUnitCostMap = costPriceResultInfo.getEntryUnitcostMap();
                // Non-detail results with no values are skipped, leaving the entry's costs
                // unchanged.
                if(entryUnitCostMap == null || entryUnitCostMap.isEmpty()) {
                    continue;
                }
                costRecordEntryUpdateMap.put(entryId,entryUnitCostMap);
            }
        }

        // The updates run under a sharding hint on the cost record table limited to the business
        // bill ids; the context closes when the block ends.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range, bizBillIds))) {
            ctx.set();
            // 更新明细成本分摊
            if(!costRecordDetailUpdateList.isEmpty() && !costRecordDetailEntryIdSet.isEmpty() ) {
                updateCostDetail(costRecordDetailUpdateList, costRecordDetailEntryIdSet.toArray(new Long[]{}));
            }

            // 更新表头成本分摊
            if(!costRecordEntryUpdateMap.isEmpty()) {
                updateCostEntry(costRecordEntryUpdateMap);
            }
        }
    }

    /**
     * 跟新成本分摊明细
     */
    private void updateCostDetail(List<Object[]> costRecordDetailUpdateList,Long[] costRecordDetailEntryIds){
        DB.executeBatch(
                CommonUtils.getCalDBRouteKey(),
                detailUpdateSql,
                costRecordDetailUpdateList);
        // Runs after the batch, for the same entries that the batch updated.
        CostElementHelper.calCostRecordAllCost(costRecordDetailEntryIds);
    }

    /**
     * 更新成本分摊单据分录
     * 汇总成本要素单价、金额到单据分录
     */
    private void updateCostEntry(Map<Long, Map<String, BigDecimal>> costRecordEntryUpdateMap) {
        // Loads the whole cost records holding the entries, changes only entries present in the
        // map, saves every loaded record, then writes each changed entry's unit and total actual
        // cost into its detail row for the sub-element in costSubElementId.
        List<Object[]> costRecordMaterialDetailUpdateList = new ArrayList<>(16);
        QFilter q = new QFilter("entry.id","in",costRecordEntryUpdateMap.keySet());
        DynamicObject[] costRecords = BusinessDataServiceHelper.load("cal_costrecord",
                entryUpdateSelectFields + ",localcurrency.amtprecision",
                q.toArray());
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject costRecord : costRecords) {
            ids.add(costRecord.getLong("id"));
            int amtPrecision = costRecord.getInt("localcurrency.amtprecision");
            DynamicObjectCollection costRecordRows = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject costRecordRow : costRecordRows) {
                BigDecimal baseqty = costRecordRow.getBigDecimal("baseqty");
                Object entryId = costRecordRow.get("id");
                Map<String, BigDecimal> map = costRecordEntryUpdateMap.get(entryId);
                if (map != null) {
                    for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
                        // Each key is a destination variable name; stripping a leading unit gives
                        // the matching amount field, e.g. unitfee sets fee = baseqty x price
                        // rounded to the currency precision. A key whose stripped name is not a
                        // property sets only the unit field.
                        costRecordRow.set(entry.getKey().trim(),entry.getValue());
                        String amount = entry.getKey().trim().replaceAll("^unit","");
                        if (costRecordRow.getDataEntityType().getProperties().containsKey(amount)) {
                            costRecordRow.set(amount,baseqty.multiply(entry.getValue()).setScale(amtPrecision,RoundingMode.HALF_UP));
                        }
                    }
                    // 更新实际成本
                    BigDecimal unitmaterialcost = costRecordRow.getBigDecimal("unitmaterialcost");
                    BigDecimal unitfee = costRecordRow.getBigDecimal("unitfee");
                    BigDecimal unitprocesscost = costRecordRow.getBigDecimal("unitprocesscost");
                    BigDecimal unitmanufacturecost = costRecordRow.getBigDecimal("unitmanufacturecost");
                    BigDecimal unitresource = costRecordRow.getBigDecimal("unitresource");
                    BigDecimal unitactualcost = costRecordRow.getBigDecimal("unitactualcost");
                    BigDecimal actualcost = costRecordRow.getBigDecimal("actualcost");

                    // When actual unit cost was priced directly, material unit cost becomes the
                    // remainder: actual 10 minus process 2, fee 1, manufacture 0 and resource 0
                    // gives 7, and base quantity 4 gives a material amount of 28. Otherwise actual
                    // unit cost is the sum of the five parts and actual cost is that sum times
                    // base quantity.
                    if (map.containsKey("unitactualcost")) {
                        unitmaterialcost = unitactualcost.subtract(unitprocesscost).subtract(unitfee).subtract(unitmanufacturecost).subtract(unitresource);
                        costRecordRow.set("unitmaterialcost", unitmaterialcost);
                        costRecordRow.set("materialcost", unitmaterialcost.multiply(baseqty).setScale(amtPrecision,RoundingMode.HALF_UP));
                    } else {
                        unitactualcost = unitmaterialcost.add(unitfee).add(unitprocesscost).add(unitmanufacturecost).add(unitresource);
                        actualcost = unitactualcost.multiply(baseqty).setScale(amtPrecision,RoundingMode.HALF_UP);
                        costRecordRow.set("unitactualcost", unitactualcost);
                        costRecordRow.set("actualcost", actualcost);
                    }
                    // In the first branch actualcost is the value read after the loop above set it
                    // on the row.
                    Object[] updateObjects = new Object[]{unitactualcost, actualcost, entryId,costSubElementId};
                    costRecordMaterialDetailUpdateList.add(updateObjects);
                }
            }
        }
        // Records are saved under a sharding hint on their ids, and the save runs before the
        // detail batch.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids))) {
            ctx.set();
            SaveServiceHelper.save(costRecords);
            DB.executeBatch(
                    CommonUtils.getCalDBRouteKey(),
                    detailUpdateSql,
                    costRecordMaterialDetailUpdateList
            );
        }
    }

    /**
     * Returns the expression evaluated for one source price. Balance sources use only whether the
     * text mentions periodinqty: with it the price is (opening + inflow cost)/(opening + inflow
     * quantity), without it opening cost / opening quantity, 0 when the quantity is 0. Recent-cost
     * expressions using recentqty become recentcost/recentqty, guarded the same way.
     */
    private Object getRealExp(String srcPriceExp) {
        // 平均余额跟近期计价，需要做个特殊处理
        if ("cal_balance".equals(currentEntityTypeNum)) {
            if (srcPriceExp.contains("periodinqty")) {
                srcPriceExp = "case when periodbeginqty+periodinqty =0 then 0 else (periodbeginactualcost+periodinactualcost)/(periodbeginqty+periodinqty) end ";
            } else {
                srcPriceExp = "case when periodbeginqty =0 then 0 else periodbeginactualcost/periodbeginqty end ";
            }
        } else if("cal_recentcost".equals(currentEntityTypeNum)) {
            if (srcPriceExp.contains("recentqty")) {
                srcPriceExp = "case when recentqty =0 then 0 else recentcost/recentqty end ";
            }
        }else {
            // Other sources are cost records whose variables are entry fields, so each variable
            // found between operators gets the entry. prefix, e.g. "unitmaterialcost+unitfee"
            // becomes "entry.unitmaterialcost+entry.unitfee".
            String[] vars = srcPriceExp.split(splitReg);
            for (String var : vars) {
                if (StringUtils.isEmpty(var)) {
                    continue;
                }
                srcPriceExp = srcPriceExp.replaceAll(replaceReg.replace("aa",var),"entry." + var.trim());
            }
        }
        return srcPriceExp;
    }

    /**
     * Splits the expression into trimmed variable names, skipping empty pieces. Non-detail
     * cost-record sources prefix each name with entry. to match the columns getSrcDataSet selects,
     * e.g. "unitmaterialcost+unitfee" gives {entry.unitmaterialcost, entry.unitfee}.
     */
    private Set<String> getSrcVars(String srcPriceExp) {
        Set<String> srcVarSet = new HashSet<>(16);

        if (!currentIsDetail && "cal_costrecord_subentity".equals(currentEntityTypeNum)) {
            String[] srcVars = srcPriceExp.split(splitReg);
            for (String string : srcVars) {
                if(StringUtils.isNotEmpty(string)){
                    srcVarSet.add("entry." + string.trim());

                }
            }
        } else {
            String[] srcVars = srcPriceExp.split(splitReg);
            for (String string : srcVars) {
                if(StringUtils.isNotEmpty(string)){
                    srcVarSet.add(string.trim());
                }
            }
        }

        return srcVarSet;
    }

    /**
     * Builds the current scheme's source data set, choosing the query by entity type and detail
     * mode. Each branch yields the selectFields columns plus costsubelement and the price
     * variables, so later joins and unions line up. An entity type matching no branch returns
     * null. The result stays open for the caller; intermediate sets are closed here, and a failure
     * is logged and rethrown as a KDBizException asking to check the cost price setup.
     */
    protected DataSet getSrcDataSet(DynamicObject schemeEntryRow,Set<Long> costAccountIds,Set<Long> materialIds,Set<Long> bizBillIds,Set<Long> destEntryIds,Date maxBookdate) {
        QFilter filter = getSrcFilter(costAccountIds, materialIds, bizBillIds, destEntryIds, maxBookdate);

        // Inflow columns default to zero; when the expressions use periodinqty they come from the
        // inflow fields of the active balance model.
        String periodInFields = ",0 as periodinqty, 0 as periodinactualcost";
        if (currentSrcVarsStr.contains("periodinqty") && !isNewBalance) {
            periodInFields = ",periodinqty,periodinactualcost";
        } else if (currentSrcVarsStr.contains("periodinqty") && isNewBalance) {
            // 使用新平均加权余额的,字段应该是关联的不应该使用原来的字段
            periodInFields = ",baseqty_in as periodinqty,actualcost_in as periodinactualcost";
        }
        DataSet tempDataSet =null;
        DataSet beginTempDataSet = null;
        DataSet endTempDataSet=null;
        DataSet srcDataSet = null;
        DataSet beginDataSet = null;
        DataSet endDataSet = null;

        QueryInvOrgHelper queryInvOrgHelper = new QueryInvOrgHelper();
        Boolean invOrgSplit = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.GET_PRICE_INVORG_SPLIT);

        DynamicObject scheme = (DynamicObject) schemeEntryRow.getParent();
        String priceDimension = scheme.getString("pricedimension");
        // 参数开启按库存组织取价，且取价维度为B或C时，按业务单据的库存组织过滤数据源
        if(invOrgSplit && bizBillIds.size() > 0 && ("B".equals(priceDimension) || "C".equals(priceDimension))) {
            List<Long> costRecordInvOrgIds = queryInvOrgHelper.getCostRecordBillInvOrgIdListByBizBill(bizBillIds);
            if(!costRecordInvOrgIds.isEmpty()) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(currentEntityTypeNum);
                DataEntityPropertyCollection properties = mainType.getProperties();
                String invOrgKey = "storageorgunit";
                if (properties.containsKey(invOrgKey)) {
                    filter.and(new QFilter(invOrgKey, "in", costRecordInvOrgIds));
                }
            }
        }
        try {
            if (currentIsDetail) {
                if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
                    filter.and("entry.subentrycostelement.costsubelement", "in", currentSubElements);

                    String priceType = currentCostPriceType.getString("entry.type");
                    int beforePeriodInt = currentCostPriceType.getInt("entry.beforeperiod");

                    // One filter per cost account and date slice; all slices are read through one
                    // Algo data set.
                    List<QFilter> filters = getBeforePeriodFilters(beforePeriodInt, priceType, filter, maxBookdate, costAccountIds);
                    List<OrmInput> ormInputs = new ArrayList<>(16);
                    for (QFilter qFilter : filters) {
                        OrmInput input = new OrmInput(this.getClass().getName() + "-costrecord",
                                "cal_costrecord_subentity",
                                selectFields("cal_costrecord_subentity")
                                        + ",entry.subentrycostelement.costsubelement as costsubelement,entry.subentrycostelement.sub_baseqty as baseqty,entry.subentrycostelement.sub_actualcost as actualcost,entry.subentrycostelement.sub_unitactualcost as unitactualcost",
                                qFilter.toArray());
                        ormInputs.add(input);
                    }

                    if (!ormInputs.isEmpty()) {
                        // Rows with null or zero actual cost are dropped.
                        srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]))
                                .where("actualcost <> null and actualcost <> 0"); // 实际成本金额不为0条件过滤掉
                    }
                } else if ("cal_balance".equals(currentEntityTypeNum)) {
                    // 期初或者期末
                    if (isNewBalance) {
                        QFilter qend = getEndBalanceFilter(costAccountIds).and(filter);
                        qend.and("costsubelement", "in", currentSubElements);
                        DataSet endDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal",
                                selectFields("cal_balance_base")
                                        + ",costsubelement,actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty, 0 as periodinactualcost",
                                qend.toArray(),
                                null);
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        qbegin.and("costsubelement", "in", currentSubElements);
                        DataSet beginDetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bal",
                                selectFields("cal_balance_base")
                                        + ",costsubelement,actualcost as periodbeginactualcost,baseqty as periodbeginqty,baseqty_in as periodinqty, actualcost_in as periodinactualcost",
                                qbegin.toArray(),
                                null);
                        srcDataSet = beginDetailDataSet.union(endDetailDataSet)
                                .groupBy((selectFields(currentEntityTypeNum) + ",costsubelement").split(","))//超过4个字段的话，使用split
                                .sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty")
                                .sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                    } else {
                        // The sub-element condition is added to the shared filter, so both queries
                        // below carry it.
                        filter.and("entryentity.costsubelement", "in", currentSubElements);
                        QFilter qend = getEndBalanceFilter(costAccountIds).and(filter);
                        endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balanceend", "cal_balance_subentity",
                                selectFields("cal_balance_base")
                                        + ",entryentity.costsubelement as costsubelement,entryentity.sub_periodendactualcost as periodbeginactualcost,entryentity.sub_periodendqty as periodbeginqty,0 as periodinqty, 0 as periodinactualcost",
                                qend.toArray(),
                                null);
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balancebegin", "cal_balance_subentity",
                                selectFields("cal_balance_base")
                                        + ",entryentity.costsubelement as costsubelement,entryentity.sub_periodbeginactualcost as periodbeginactualcost,entryentity.sub_periodbeginqty as periodbeginqty,entryentity.sub_periodinqty as periodinqty, entryentity.sub_periodinactualcost as periodinactualcost",
                                qbegin.toArray(),
                                null);

                        srcDataSet = beginDataSet.union(endDataSet)
                                .groupBy((selectFields("cal_balance") + ",costsubelement").split(",")).sum("periodbeginactualcost")
                                .sum("periodbeginqty").sum("periodinqty").sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0");
                    }
                } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
                    filter.and("costsubelement", "in", currentSubElements);
                    srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-recentcost",
                            "cal_recentcost",
                            selectFields("cal_recentcost") + ",costsubelement," + currentSrcVarsStr,
                            filter.toArray(),
                            null);
                }
            } else {
                if ("cal_balance".equals(currentEntityTypeNum)) {
                    if (isNewBalance) {
                        // Each side is first grouped per dimension set, taking the largest
                        // quantities and summing costs across its rows, then both sides are summed
                        // together; costsubelement is set to 0 so the columns match the detail
                        // layout.
                        QFilter qend = getEndBalanceFilter(costAccountIds).and(filter);
                        endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balanceend",
                                "cal_bal",
                                selectFields("cal_balance_base")
                                        + ",costsubelement,actualcost_bal as periodbeginactualcost,baseqty_bal as periodbeginqty,0 as periodinqty,0 as periodinactualcost",
                                qend.toArray(),
                                null)
                                .groupBy(selectFields("cal_balance").split(","))
                                .max("periodbeginqty")
                                .max("periodinqty")
                                .sum("periodbeginactualcost")
                                .sum("periodinactualcost").finish();
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balancebegin", "cal_bal",
                                selectFields("cal_balance_base") + ",actualcost as periodbeginactualcost,baseqty as periodbeginqty" + periodInFields,
                                qbegin.toArray(),
                                null)
                                .groupBy(selectFields("cal_balance").split(","))
                                .max("periodbeginqty")
                                .max("periodinqty")
                                .sum("periodbeginactualcost")
                                .sum("periodinactualcost").finish();
                        srcDataSet = endDataSet.union(beginDataSet)
                                .groupBy(selectFields(currentEntityTypeNum).split(","))//超过4个字段的话，使用split
                                .sum("periodbeginactualcost").sum("periodbeginqty").sum("periodinqty")
                                .sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0")
                                .select(selectFields("cal_balance") + ",0 as costsubelement,periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost");
                    } else {
                        // Same end and begin scheme, read from the cal_balance header fields.
                        QFilter qend = getEndBalanceFilter(costAccountIds).and(filter);
                        endDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balanceend", "cal_balance",
                                selectFields("cal_balance_base") + ",periodendactualcost as periodbeginactualcost,periodendqty as periodbeginqty,0 as periodinqty,0 as periodinactualcost",
                                qend.toArray(),
                                null);
                        QFilter qbegin = getBeginBalanceFilter(costAccountIds).and(filter);
                        beginDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-balancebegin", "cal_balance",
                                selectFields("cal_balance_base") + ",periodbeginactualcost,periodbeginqty" + periodInFields,
                                qbegin.toArray(),
                                null);
                        srcDataSet = endDataSet.union(beginDataSet).groupBy((selectFields("cal_balance").split(","))).sum("periodbeginactualcost").sum("periodbeginqty")
                                .sum("periodinqty").sum("periodinactualcost").finish()
                                .where("periodbeginactualcost <> 0 or periodbeginqty <> 0 or periodinqty <> 0 or periodinactualcost <> 0")
                                .select(selectFields("cal_balance") + ",0 as costsubelement,periodbeginactualcost,periodbeginqty,periodinqty,periodinactualcost");
                    }
                } else if ("cal_recentcost".equals(currentEntityTypeNum)) {
                    srcDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-recentcost",
                            "cal_recentcost",
                            selectFields("cal_recentcost") + ",0 as costsubelement," + currentSrcVarsStr,
                            filter.toArray(),
                            null);
                } else if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
                    // Non-detail cost records read the entry fields named in currentSrcVarsStr
                    // directly, with costsubelement fixed to 0.
                    String priceType = currentCostPriceType.getString("entry.type");
                    int beforePeriodInt = currentCostPriceType.getInt("entry.beforeperiod");

                    List<QFilter> filters = getBeforePeriodFilters(beforePeriodInt, priceType, filter, maxBookdate, costAccountIds);
                    List<OrmInput> ormInputs = new ArrayList<>(16);
                    for (QFilter qFilter : filters) {
                        OrmInput input = new OrmInput(this.getClass().getName() + "-costrecord", "cal_costrecord",
                                selectFields("cal_costrecord_subentity") + ",0 as costsubelement," + currentSrcVarsStr,
                                qFilter.toArray());
                        ormInputs.add(input);
                    }

                    if (!ormInputs.isEmpty()) {
                        srcDataSet = Algo.create(this.getClass().getName()).createDataSet(ormInputs.toArray(new OrmInput[0]));
                    }
                }
                }
        } catch (Exception e) {
            log.error("AbstractCostPriceHelper getSrcDataSet", e);
            throw new KDBizException(ResManager.loadKDString("请检查对应成本取价配置，以及成本价类别--单价类别设置项。", "CostPriceHelper_0", "fi-cal-algox",
                    new Object[0]));
        }
        finally {
            if(tempDataSet != null) {
                tempDataSet.close();
            }

            if(endDataSet != null) {
                endDataSet.close();
            }

            if(beginDataSet != null) {
                beginDataSet.close();
            }

            if(beginTempDataSet != null) {
                beginTempDataSet.close();
            }

            if(endTempDataSet != null) {
                endTempDataSet.close();
            }
        }

        log.info("AbstractCostPriceHelper-取价缓存取价数据源结束:" + currentCostPriceTypeName + System.currentTimeMillis());
        return srcDataSet;
    }

    /**
     * Returns bookdate-range filters per cost account, each combined with that account and the
     * shared filter q. With beforePeriod 0, type B uses the current period; other types use the
     * year ending at maxBookDate, or at the period end when that is null. With n>0 the range runs
     * from the begin of the n-th earlier period to the end of the latest one, e.g. n=3 with five
     * earlier periods starts three back, with two it starts at the oldest.
     */
    private List<QFilter> getBeforePeriodFilters(Integer beforePeriod, String priceType,
                                                 QFilter q,
                                                 Date maxBookDate,
                                                 Set<Long> costAccountIds) {
        List<QFilter> filters = new ArrayList<>(16);
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);

            Date startDate = null;
            Date endDate = null;
            if (beforePeriod == 0) {
                // pricetype-B
                if ("B".equals(priceType)) {
                    startDate = costAccountPeriodBeginDateMap.get(costAccountId);
                    endDate = costAccountPeriodEndDateMap.get(costAccountId);
                } else {
                    endDate = costAccountPeriodEndDateMap.get(costAccountId);
                    if (maxBookDate != null) {
                        endDate = maxBookDate;
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDate);
                    calendar.add(Calendar.YEAR, -1);
                    startDate = calendar.getTime();
                }
            } else {
                if (beforePeriod > 0) {
                    DynamicObjectCollection beforePeriods = getCurrentPeriodBeforePeriod(costAccountId);
                    if (beforePeriod != null && beforePeriods.size() > 0) {
                        endDate = beforePeriods.get(0).getDate("enddate");
                        int size = beforePeriods.size();
                        if (size >= beforePeriod) {
                            startDate = beforePeriods.get(beforePeriod - 1).getDate("begindate");
                        } else {
                            startDate = beforePeriods.get(size - 1).getDate("begindate");
                        }
                    }
                }
            }
            // The range is turned into one or more bookdate filters by DateUtils; each gets the
            // account and shared conditions.
            List<QFilter> costAccountBookdatefilters = DateUtils.getDateSplitFilters(startDate, endDate, "bookdate");
            for (QFilter costAccountBookdatefilter : costAccountBookdatefilters) {
                costAccountBookdatefilter.and(qFilter);
                costAccountBookdatefilter.and(q);
            }
            filters.addAll(costAccountBookdatefilters);
        }

        return filters;
    }

    /**
     * Lists the non-adjusting periods of the account's period type with an id below its current
     * period, ordered by id descending, and caches the list per current period id so accounts
     * sharing that period reuse it.
     */
    private DynamicObjectCollection getCurrentPeriodBeforePeriod(Long costAccountId) {
        Long currentPeriodId = costAccountPeriodIdMap.get(costAccountId);
        DynamicObjectCollection cols = beforePeriodCols.get(currentPeriodId);
        if (cols != null) {
            return cols;
        }
        // 周期类型和当前处理的成本核算体系一致
        QFilter periodFilter = new QFilter("periodtype", "=", costAccountPeriodTypeMap.get(costAccountId));
        periodFilter.and("id", "<", currentPeriodId);
        periodFilter.and("isadjustperiod", "=", false);
        cols = QueryServiceHelper.query("bd_period", "id,begindate,enddate", new QFilter[]{periodFilter}, "id desc");
        beforePeriodCols.put(currentPeriodId, cols);
        return cols;
    }

    /**
     * ORs one clause per cost account selecting balance rows of exactly its current period number;
     * an uncached account or an empty set yields the never-true 1 <> 1.
     */
    private QFilter getBeginBalanceFilter(Set<Long> costAccountIds) {
        QFilter q = null;
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            Integer curPeriodInt = costAccountPeriodIntMap.get(costAccountId);
            if (curPeriodInt != null) {
                qFilter.and("period", "=", curPeriodInt);
            } else {
                qFilter.and(QFilter.of("1 <> 1"));
            }
            if (q == null) {
                q = qFilter;
            } else {
                q.or(qFilter);
            }
        }
        if (q == null) {
            q = QFilter.of("1 <> 1");
        }
        return q;
    }

    /**
     * Selects balance rows that began before the account's current period and whose endperiod lies
     * after it, e.g. with current period P a row with period P-2 and endperiod P+1 qualifies, one
     * ending at P does not; uncached accounts match nothing.
     */
    private QFilter getEndBalanceFilter(Set<Long> costAccountIds) {
        QFilter q = null;
        for (Long costAccountId : costAccountIds) {
            QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
            Integer curPeriodInt = costAccountPeriodIntMap.get(costAccountId);
            if (curPeriodInt != null) {
                qFilter.and("period", "<", curPeriodInt);
                qFilter.and("endperiod", ">", curPeriodInt);
            } else {
                qFilter.and(QFilter.of("1 <> 1"));
            }
            if (q == null) {
                q = qFilter;
            } else {
                q.or(qFilter);
            }
        }
        if (q == null) {
            q = QFilter.of("1 <> 1");
        }
        return q;
    }

    /**
     * Starts from the filter for the current entity type; an unrecognised type keeps 1 <> 1 and
     * selects nothing. A stored bill filter, when present, is read from JSON, built against the
     * source entity metadata and ANDed on.
     */
    private QFilter getSrcFilter(Set<Long> costAccountIds,Set<Long> materialIds,Set<Long> bizBillIds,Set<Long> destEntryIds,Date maxBookdate) {
        QFilter filter = QFilter.of("1 <> 1");
        if ("cal_costrecord_subentity".equals(currentEntityTypeNum)) {
            filter = getSrcFilter4CostRecord(costAccountIds,materialIds,bizBillIds,destEntryIds,maxBookdate);
        } else if("cal_balance".equals(currentEntityTypeNum)) {
            filter = getSrcFilter4Balance(costAccountIds,materialIds);
        } else if("cal_recentcost".equals(currentEntityTypeNum)) {
            filter = getSrcFilter4RecentCost(costAccountIds,materialIds);
        }

        String billFilter = currentCostPriceType.getString("entry.billfilter_tag");

        if (StringUtils.isNotEmpty(billFilter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(currentEntityTypeNum);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
            filterBuilder.buildFilter();
            filter.and(filterBuilder.getQFilter());
        }
        return filter;
    }

    /**
     * Recent-cost sources are limited to the given cost accounts and materials.
     */
    private QFilter getSrcFilter4RecentCost(Set<Long> costAccountIds,Set<Long> materialIds) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("material", "in", materialIds);
        return filter;
    }

    /**
     * Balance sources are limited to the given cost accounts and materials.
     */
    private QFilter getSrcFilter4Balance(Set<Long> costAccountIds,Set<Long> materialIds) {
        QFilter filter = new QFilter("costaccount", "in", costAccountIds);
        filter.and("material", "in", materialIds);
        return filter;
    }

    /**
     * Range type C uses the destination entries themselves, only those with non-zero unit actual
     * cost, and nothing when no entries are given. Other types take cost records of the materials
     * with billstatus C, excluding those of the business bills being priced; type A also requires
     * non-zero unit actual cost.
     */
    private QFilter getSrcFilter4CostRecord(Set<Long> costAccountIds, Set<Long> materialIds, Set<Long> bizBillIds, Set<Long> destEntryIds, Date maxBookdate) {
        QFilter costRecordFilter = null;
        // 获取取价范围
        String priceType = currentCostPriceType.getString("entry.type");
        currentCostPriceType.getInt("entry.beforeperiod");
        if("C".equals(priceType)) {
            if (destEntryIds == null || destEntryIds.isEmpty()) {
                costRecordFilter = QFilter.of("1 <> 1");
            } else {
                costRecordFilter = new QFilter("entry.id", "in", destEntryIds);
                costRecordFilter.and("entry.unitactualcost", "!=", 0);
            }
        } else {
            costRecordFilter = new QFilter("entry.material", "in", materialIds);
            if (bizBillIds != null && !bizBillIds.isEmpty()) {
                costRecordFilter.and("bizbillid", "not in", bizBillIds);
            }
            costRecordFilter.and("billstatus", "=", "C");

            if("A".equals(priceType)) {
                costRecordFilter.and("entry.unitactualcost", "!=", 0);
            }
        }
        return costRecordFilter;
    }

    /**
     * Turns joined rows into CostPriceResultInfo entries keyed by destination entry id: optional
     * aggregation (type B) or latest-source choice (type A), zero-value filtering, expression
     * evaluation, then recording. A failure is logged and not rethrown, results added before it
     * stay in the map, and the input set is closed either way.
     */
    protected void handleCostPriceResults(DataSet srcDataSet,String costPriceType, Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap, String schemeNum) {
        try {
            // 期间平均取操作数据集取合并
            if ("B".equals(costPriceType)) {
                // Type B sums every source variable per entry, bill number, dates and sub-element,
                // so each source bill contributes one row and an expression such as cost/qty is
                // computed over the summed amounts.
                GroupbyDataSet groupbyDataSet = srcDataSet.groupBy(new String[] { "entryid", "billno", "auditdate", "bookdate", "costsubelement" });
                for (String string : currentSrcVarsStr.split(",")) {
                    groupbyDataSet = groupbyDataSet.sum(string);
                }

                srcDataSet = groupbyDataSet.finish()
                        .select("entryid,billno,costsubelement,auditdate,bookdate,"
                                + currentSrcVarsStr);
            }

            // Each zero check applies only when its column exists, since columns depend on the
            // source type; when opening and inflow columns both exist their sums are tested, the
            // same sums getRealExp divides by.
            List<String> fieldNames = Arrays.asList(srcDataSet.getRowMeta().getFieldNames());
            // 过滤数量和单价为0的数据
            if (fieldNames.contains("entry.baseqty")) {
                srcDataSet = srcDataSet.where("entry.baseqty <> 0");
            }
            if (fieldNames.contains("entry.unitactualcost")) {
                srcDataSet = srcDataSet.where("entry.unitactualcost <> 0");
            }
            if (fieldNames.contains("entry.actualcost")) {
                srcDataSet = srcDataSet.where("entry.actualcost <> 0");
            }
            if (fieldNames.contains("unitactualcost")) {
                srcDataSet = srcDataSet.where("unitactualcost <> 0");
            }
            if (fieldNames.contains("periodbeginqty") && !fieldNames.contains("periodinqty")) {
                srcDataSet = srcDataSet.where("periodbeginqty <> 0");
            }
            if (fieldNames.contains("periodbeginqty") && fieldNames.contains("periodinqty")) {
                srcDataSet = srcDataSet.where("periodbeginqty+periodinqty <> 0");
            }
            if (fieldNames.contains("periodbeginactualcost") && !fieldNames.contains("periodinactualcost")) {
                srcDataSet = srcDataSet.where("periodbeginactualcost <> 0");
            }
            if (fieldNames.contains("periodbeginactualcost") && fieldNames.contains("periodinactualcost")) {
                srcDataSet = srcDataSet.where("periodbeginactualcost+periodinactualcost <> 0");
            }
            if (fieldNames.contains("recentqty")) {
                srcDataSet = srcDataSet.where("recentqty <> 0");
            }
            if (fieldNames.contains("recentcost")) {
                srcDataSet = srcDataSet.where("recentcost <> 0");
            }
            // Type A keeps, for each destination entry, the source rows with the latest bookdate;
            // among those, the greatest auditdate, with maxP taking the srcentryid of that row.
            // Joining back fetches its values, e.g. sources with bookdates d1 < d2 and audit times
            // t1 < t2 on d2 leave only the d2, t2 row.
            if ("A".equals(costPriceType)) {
                srcDataSet = srcDataSet.copy().groupBy(new String[]{"entryid"}).max("bookdate").finish()
                        .join(srcDataSet.copy(), JoinType.LEFT).on("entryid", "entryid").on("bookdate", "bookdate")
                        .select(new String[]{"entryid", "bookdate"}, new String[]{"auditdate", "srcentryid"}).finish()
                        .groupBy(new String[]{"entryid", "bookdate"}).max("auditdate").maxP("auditdate", "srcentryid").finish()
                        .join(srcDataSet, JoinType.LEFT).on("entryid", "entryid").on("bookdate", "bookdate")
                        .on("auditdate", "auditdate").on("srcentryid", "srcentryid")
                        .select(new String[]{"entryid"}, ("billno,bookdate,auditdate,costsubelement,"
                                + currentSrcVarsStr).split(","))
                        .finish();
            }

            // Evaluates each expression under its destination name; afterwards only entryid,
            // billno, costsubelement and destination columns remain.
            srcDataSet = srcDataSet.select(("entryid,billno,costsubelement," + currentSrcExt2DestVarStr).split(","));

            // Detail mode reads the column named unitactualcost and stores it per sub-element; the
            // first row seen for an entry creates its result and later rows add sub-elements to
            // it.
            if (currentIsDetail) {
                srcDataSet = srcDataSet.where("unitactualcost <> null and unitactualcost <> 0 and unitactualcost <> 0"); // 实际成本单价不为0条件过滤掉
                // 处理成本要素
                for (Row row : srcDataSet) {
                    Long entryId = row.getLong("entryid");
                    String billno = row.getString("billno");
                    Long costSubElement = row.getLong("costsubelement");
                    BigDecimal unitActualCost = row.getBigDecimal("unitactualcost");
                    CostPriceResultInfo costPriceResultInfo = currentSchemePriceInfoMap.get(entryId);
                    if (costPriceResultInfo == null) {
                        costPriceResultInfo = new CostPriceResultInfo();
                        currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);
                        costPriceResultInfo.setSuccess(true);
                        costPriceResultInfo.setDetail(true);
                        costPriceResultInfo.setEntryId(entryId);
                        costPriceResultInfo.setSrcBillno(billno);
                        costPriceResultInfo.setSrcSchemeNum(schemeNum);
                        costPriceResultInfo.setSrcPriceName(currentCostPriceTypeName);
                    }
                    costPriceResultInfo.putCostSubElementUnitcostMap(costSubElement, unitActualCost);
                }
            } else {
                // Non-detail mode stores each non-zero destination value under its variable name;
                // a row with all values null or zero adds no result, leaving that entry unpriced
                // by this scheme.
                for (Row row : srcDataSet) {
                    Long entryId = row.getLong("entryid");
                    String billno = row.getString("billno");
                    for (String field : currentDestVars) {
                        BigDecimal unitCost = row.getBigDecimal(field);
                        if (unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        CostPriceResultInfo costPriceResultInfo = currentSchemePriceInfoMap.get(entryId);
                        if (costPriceResultInfo == null) {
                            costPriceResultInfo = new CostPriceResultInfo();
                            currentSchemePriceInfoMap.put(entryId, costPriceResultInfo);
                            costPriceResultInfo.setSuccess(true);
                            costPriceResultInfo.setDetail(false);
                            costPriceResultInfo.setEntryId(entryId);
                            costPriceResultInfo.setSrcBillno(billno);
                            costPriceResultInfo.setSrcSchemeNum(schemeNum);
                            costPriceResultInfo.setSrcPriceName(currentCostPriceTypeName);
                        }
                        costPriceResultInfo.putEntryUnitcostMap(field,unitCost);
                    }
                }
            }
        } catch (Exception e) {
            log.error("AbstractCostPriceHelper handleCostPriceResults", e);
        } finally {
            if (srcDataSet != null) {
                srcDataSet.close();
            }
        }
        log.info(this.getClass().getName() + "-处理取价结果结束:" + currentCostPriceTypeName + System.currentTimeMillis());
    }

    /**
     * Returns the range type of the scheme row's cost price; a number missing from the cache makes
     * the lookup null and the call throw.
     */
    protected String getCostPriceType(DynamicObject schemeRow) {
        String costPriceNum = schemeRow.getString("costprice");
        DynamicObject costPrice = costPriceTypeMap.get(costPriceNum);
        return costPrice.getString("entry.type");
    }

    /**
     * Returns the select list for a role. dest and costadjustbilldest describe destination rows;
     * the other keys describe source rows under the common names srcentryid, billno, dates and
     * dimensions, using constants such as 0 as bookdate where a source lacks the field, so unions
     * and joins see matching columns. An unknown key returns an empty string.
     */
    protected String selectFields(String s){
        String resultStr ="";
        switch(s){
            case "dest":
                resultStr = "id,bizbillid,bookdate,entry.id as entryid,calorg,costaccount,entry.material as material,entry.calrange as calrange,entry.owner as owner"
                        + ", storageorgunit as storageorgunit"
                        + ", entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension.caldimension as caldimension" + cal_costrecord_ex.toString();
                break;
            case "costadjustbilldest":
                resultStr = "0 as bizbillid,entryentity.id as entry.id,calorg,costaccount,entryentity.material as material,entryentity.calrange as calrange,entryentity.owner as owner"
                        + ", entryentity.storageorgunit as storageorgunit" + ", entryentity.warehouse as warehouse, entryentity.location as location" + ", entryentity.lot as lot, entryentity.project as project, entryentity.assist as assist,costaccount.dividebasis.dividebasis as dividebasis,entryentity.caldimension.caldimension as caldimension" + cal_costadjustbill_ex.toString();
                break;
            case "cal_costrecord_subentity":
                resultStr = "entry.id as srcentryid,billno,calorg,costaccount,entry.material as material,entry.calrange as calrange,entry.owner as owner"
                        + ", storageorgunit as storageorgunit"
                        + ", entry.warehouse as warehouse, entry.location as location, entry.lot as lot, entry.project as project, entry.assist as assist,bookdate,auditdate" + cal_costrecord_ex.toString();
                break;
            // cal_balance and base give the same list, naming the columns that cal_balance_base
            // produces.
            case "cal_balance":
                resultStr = "srcentryid,billno,calorg,costaccount,material,calrange,owner" + ",storageorgunit" + ",warehouse,location,lot,project,assist,bookdate,auditdate" + cal_balance_ex;
                break;
            case "cal_balance_base":
                resultStr = "0 as srcentryid,'' as billno,calorg,costaccount,material,calrange,owner" + ",storageorgunit" + ",warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + cal_balance_ex;
                break;
            case "cal_recentcost":
                resultStr = "id as srcentryid,'' as billno,calorg,costaccount,material,calrange,owner" + ",storageorgunit" + ",warehouse,location,lot,project,assist,0 as bookdate,0 as auditdate" + cal_balance_ex;
                break;
            case "base":
                resultStr = "srcentryid,billno,calorg,costaccount,material,calrange,owner" + ",storageorgunit" + ",warehouse,location,lot,project,assist,bookdate,auditdate" + cal_balance_ex;
                break;
        }

        return resultStr;
    }
}
