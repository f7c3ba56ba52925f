/*
 * Builds the DataSets and bill fields that an inventory write-down provision run shares, leaving
 * extraction and bill creation to subclasses. getPeriodBalDs supplies period-end balances, which
 * settingJoinBalDs inner-joins to the setting's entries on the setting-group fields, renaming the
 * balance material to balmaterial. setBalJoinCurProvRevDs, getStdMatCost and setFixEntryInfo all
 * read that name. setFixEntryInfo also reads entryid and srcbillid, added by
 * setBalJoinCurProvRevDs and matBalAccJoinProvBillDs. Each entry is then filled by setFixEntryInfo
 * and calRealAmt, the head by setBillHeadInfo, and replaced earlier entries are marked through
 * updateLastProvEndPeriod.
 */
package kd.fi.cal.business.fallprice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.StandardCostHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 跌价计提的公共部分：计提设置、期末结余、与设置维度的关联、上期计提记录、标准成本、计提单的填写。
 * 子类按各自的计提方式提取数据（getExtractDataSet）并生成跌价计提单（createProvBill）。
 */
public abstract class AbstractFallPriceProvCal {

    protected static final String PROV_BILL = "cal_price_provbill";

    private static final String SETTING = "cal_fallprice_setting";

    protected FallPriceSettingParam fallPriceParam;

    protected FallPriceExtractParam fallPriceExtractParam;

    /** 当前期间的最后一天 */
    protected Date curPeriodLastDay;

    /** 库龄金额是否包含成本调整单和标准成本差异单 */
    protected Boolean isContainDiffer;

    /** 库存组织是否为补上的计提维度（不是设置维度） */
    protected boolean isAddStorOrg;

    public AbstractFallPriceProvCal(FallPriceSettingParam fallPriceParam, FallPriceExtractParam fallPriceExtractParam) {
        this.fallPriceParam = fallPriceParam;
        this.fallPriceExtractParam = fallPriceExtractParam;
        this.curPeriodLastDay = fallPriceExtractParam.getCurPeriodLastDay();
        this.isContainDiffer = fallPriceParam.isContainDiffer();
        // Arrays.asList needs a non-null array, so getProvDims must not return null here.
        this.isAddStorOrg = Arrays.asList(fallPriceParam.getProvDims()).contains("storageorgunit");
    }

    /**
     * 计提提取数据：期末结余按设置分录分段后的库龄数量和金额
     */
    public abstract DataSet getExtractDataSet();

    /**
     * 按提取数据生成并保存跌价计提单，返回单据编号（没有分录时为空串）
     */
    public abstract String createProvBill(DataSet ds);

    /**
     * 计提设置的分录：设置分录id、提取方式字段（物料、物料分类或逻辑仓组）、设置维度、库龄区间、计提比例、单位可变现净值
     */
    protected DataSet getSettingDs() {
        // Each field keeps its own name as alias so the join with the balance can match columns by
        // name.
        StringBuilder select = new StringBuilder("entry.id as settingentryid,");
        for (String field : getSettingGroupFields()) {
            select.append("entry.").append(field).append(" as ").append(field).append(',');
        }
        select.append("entry.invagefrom as invagefrom,entry.invageto as invageto,")
                .append("entry.fallpricescale as fallpricescale,entry.unitrealizableamount as unitrealizableamount");
        QFilter filter = new QFilter("id", "=", fallPriceParam.getSettingId());
        return QueryServiceHelper.queryDataSet(getClass().getName(), SETTING, select.toString(), filter.toArray(), null);
    }

    /**
     * 设置分录与结余关联的字段：提取方式字段和设置维度中设置结果有的字段
     */
    protected Set<String> getSetAndBalGroupDims(String[] settingFields) {
        // The result follows the order of getSettingGroupFields and keeps only names also in
        // settingFields. For example, extract way material, setting dim storageorgunit and
        // settingFields {storageorgunit, material} give {material, storageorgunit}.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(settingFields));
        Set<String> dims = new LinkedHashSet<>(16);
        for (String field : getSettingGroupFields()) {
            if (fields.contains(field)) {
                dims.add(field);
            }
        }
        return dims;
    }

    private Set<String> getSettingGroupFields() {
        Set<String> fields = new LinkedHashSet<>(16);
        // The extract way comes first; the linked set drops a setting dim that repeats it, and
        // blank dims are skipped.
        fields.add(fallPriceParam.getExtractWay());
        for (String dim : fallPriceParam.getCurDims()) {
            if (StringUtils.isNotBlank(dim)) {
                fields.add(dim);
            }
        }
        return fields;
    }

    /**
     * 成本账簿当前期间的期末结余：余额维度、核算维度、物料分类、逻辑仓组、计价方法、核算维度串，
     * 期末数量（periodendqty）、期末实际成本（periodendactualcost）、期末标准成本（periodendstandardcost）。
     * 新余额按成本要素记账，数量取要素行的最大值，金额按要素汇总。
     */
    protected DataSet getPeriodBalDs() {
        return getPeriodBalDs(null);
    }

    private DataSet getPeriodBalDs(QFilter extraFilter) {
        BalanceDimFieldParser parser = new BalanceDimFieldParser();
        Set<String> dims = parser.getDimFields();
        List<String> groupFields = new ArrayList<>(dims);
        StringBuilder select = new StringBuilder();
        for (String field : groupFields) {
            select.append(field).append(',');
        }
        // 余额上没有的核算维度取 0
        for (String calDim : CommonSettingHelper.getCalDimension()) {
            if (!groupFields.contains(calDim)) {
                select.append("0 as ").append(calDim).append(',');
                groupFields.add(calDim);
            }
        }
        select.append("material.group as materialgroup,");
        // Without a warehouse or calrange dimension, the group, account type and dimension string
        // are filled with 0 or empty strings.
        select.append(dims.contains("warehouse") ? "warehouse.group as warehousegroup," : "0 as warehousegroup,");
        select.append(dims.contains("calrange") ? "calrange.accounttype as accounttype,calrange.caldimension.caldimension as caldimensionstr,"
                : "'' as accounttype,'' as caldimensionstr,");
        // These derived columns join the group keys used for the new-balance aggregation below.
        groupFields.addAll(Arrays.asList("materialgroup", "warehousegroup", "accounttype", "caldimensionstr"));
        int period = fallPriceExtractParam.getCurrentPeriodNum();
        QFilter filter = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
        // A balance row covers current period p when period <= p < endperiod; a row with period 5
        // and endperiod 8 covers 5, 6 and 7.
        filter.and("period", "<=", period);
        filter.and("endperiod", ">", period);
        if (extraFilter != null) {
            filter.and(extraFilter);
        }
        boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        // The old model reads cal_balance as it is and only drops rows whose quantity and both
        // costs are all zero.
        if (!isNewBalance) {
            select.append("periodendqty,periodendactualcost,periodendstandardcost");
            return QueryServiceHelper.queryDataSet(getClass().getName(), "cal_balance", select.toString(), filter.toArray(), null)
                    .filter("periodendqty <> 0 or periodendactualcost <> 0 or periodendstandardcost <> 0");
        }
        select.append("baseqty_bal as periodendqty,actualcost_bal as periodendactualcost,standardcost_bal as periodendstandardcost");
        // The new model's rows are per cost element, so they are grouped back to one row per
        // dimension set, taking quantity by maximum and costs by sum. All-zero rows are dropped
        // after aggregation.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "cal_bal", select.toString(), filter.toArray(), null)
                .groupBy(groupFields.toArray(new String[0]))
                .max("periodendqty").sum("periodendactualcost").sum("periodendstandardcost").finish()
                .filter("periodendqty <> 0 or periodendactualcost <> 0 or periodendstandardcost <> 0");
    }

    /**
     * 结余按关联字段匹配设置分录（每个匹配的库龄区间一行）。结余的物料改名为 balmaterial，
     * 带上设置分录的 settingentryid、invagefrom、invageto、fallpricescale、unitrealizableamount；没有设置的结余不计提。
     */
    protected DataSet settingJoinBalDs(DataSet settingDs, Set<String> dims, DataSet balDs) {
        // Inner join: balances without a matching setting entry are dropped, and a balance
        // matching several age bands yields one row per band.
        JoinDataSet join = balDs.join(settingDs);
        joinOnDims(dims.toArray(new String[0]), join);
        List<String> balFields = new ArrayList<>(16);
        for (String field : balDs.getRowMeta().getFieldNames()) {
            balFields.add("material".equals(field) ? "material as balmaterial" : field);
        }
        return join.select(balFields.toArray(new String[0]),
                "settingentryid", "invagefrom", "invageto", "fallpricescale", "unitrealizableamount").finish();
    }

    /**
     * 仍在生效的上期计提记录：本设置、本账簿以前期间的计提单分录中还没有被后续计提替代的
     * （entryid 计提分录id，hasamount 已计提金额）
     */
    protected DataSet getCurPeriodProvRecMatDs() {
        StringBuilder select = new StringBuilder("entry.id as entryid,entry.material as material,");
        for (String dim : getSetAndProvDims()) {
            select.append("entry.").append(dim).append(" as ").append(dim).append(',');
        }
        select.append("entry.invagefrom as invagefrom,entry.invageto as invageto,entry.requireamount as hasamount");
        QFilter filter = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
        filter.and("accsetting", "=", fallPriceParam.getSettingId());
        // Only entries of other periods whose lastprovendperiod is still 0 are taken;
        // updateLastProvEndPeriod is what writes a nonzero value.
        filter.and("period", "!=", fallPriceExtractParam.getCurrentPeriodId());
        filter.and("entry.lastprovendperiod", "=", 0);
        return QueryServiceHelper.queryDataSet(getClass().getName(), PROV_BILL, select.toString(), filter.toArray(), null);
    }

    /**
     * 结余关联生效的上期计提记录（相同维度、物料和库龄区间），带上 entryid、hasamount
     */
    protected DataSet setBalJoinCurProvRevDs(DataSet matBalDs, DataSet curProvRevDs) {
        // The left join keeps balances with no earlier provision; their entryid and hasamount are
        // null, and calRealAmt reads a null hasamount as zero.
        JoinDataSet join = matBalDs.leftJoin(curProvRevDs);
        joinOnDims(getSetAndProvDims(), join);
        join.on("balmaterial", "material").on("invagefrom", "invagefrom").on("invageto", "invageto");
        return join.select(matBalDs.getRowMeta().getFieldNames(), "entryid", "hasamount").finish();
    }

    /**
     * 标准成本计价（计价方法 D）的行按当前标准单价重算库龄标准金额。
     * 标准单价取取价参数中的物料在账簿期末结余中（按库存组织、物料、核算维度）的标准成本 / 数量。
     *
     * @param paramsMap 核算组织_成本账簿 -> 取价参数（invorg、material、核算维度）
     */
    protected DataSet getStdMatCost(DataSet ds, Set<String> settingBalGroupDims, Map<String, List<Map<String, Object>>> paramsMap) {
        Set<Object> materialIds = new HashSet<>(16);
        for (List<Map<String, Object>> params : paramsMap.values()) {
            for (Map<String, Object> param : params) {
                materialIds.add(param.get("material"));
            }
        }
        Set<String> dsFields = new LinkedHashSet<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        // The price key is account, storage organization, material and only those calculation
        // dimensions the input also carries.
        List<String> keyFields = new ArrayList<>(Arrays.asList("costaccount", "storageorgunit", "material"));
        for (String dim : StandardCostHelper.getCalDimensionSet(CommonSettingHelper.getCalDimensionStr())) {
            if (dsFields.contains(dim)) {
                keyFields.add(dim);
            }
        }
        List<String> priceSelects = new ArrayList<>(keyFields);
        // Unit cost is rounded to 10 places and is 0 when quantity is 0; cost 100 over quantity 3
        // gives 33.3333333333.
        priceSelects.add("case when periodendqty <> 0 then Round(periodendstandardcost / periodendqty, 10) else 0 end as stdunitcost");
        // Balances are read only for the requested materials and summed over the key first, so the
        // unit cost spans warehouses and other non-key dimensions.
        DataSet priceDs = getPeriodBalDs(new QFilter("material", "in", materialIds))
                .groupBy(keyFields.toArray(new String[0])).sum("periodendqty").sum("periodendstandardcost").finish()
                .select(priceSelects.toArray(new String[0]));
        JoinDataSet join = ds.leftJoin(priceDs);
        for (String field : keyFields) {
            // The input names the material balmaterial, while the price DataSet names it material.
            join.on("material".equals(field) ? "balmaterial" : field, field);
        }
        List<String> selects = new ArrayList<>(dsFields.size());
        for (String field : dsFields) {
            // Only rows with accounttype D and a found price get a new standard amount, rounded to
            // the currency precision. For example, 33.3333333333 times quantity 6 gives
            // 199.99999999998, stored as 200.00 at precision 2; all other rows keep their amount.
            selects.add("standardamount".equals(field)
                    ? "case when accounttype = 'D' and stdunitcost <> null then Round(stdunitcost * baseqty,"
                            + fallPriceParam.getCurrencyAmtPrecision() + ") else standardamount end as standardamount"
                    : field);
        }
        return join.select(selects.toArray(new String[0])).finish();
    }

    /**
     * 计提单的来源：被本次计提替代的上期计提单（srcbillid）
     */
    protected DataSet matBalAccJoinProvBillDs(DataSet ds) {
        // All bills of this account and setting are read, across periods, so any earlier entry id
        // can be resolved to its bill.
        QFilter filter = new QFilter("costaccount", "=", fallPriceExtractParam.getCostAccountId());
        filter.and("accsetting", "=", fallPriceParam.getSettingId());
        DataSet provDs = QueryServiceHelper.queryDataSet(getClass().getName(), PROV_BILL,
                "id as srcbillid,entry.id as srcentryid", filter.toArray(), null);
        // Rows without an earlier entry, or whose entry is not found, get a null srcbillid.
        return ds.leftJoin(provDs).on("entryid", "srcentryid").select(ds.getRowMeta().getFieldNames(), "srcbillid").finish();
    }

    protected void joinOnDims(String[] dims, JoinDataSet join) {
        for (String dim : dims) {
            // Blank dimension names are skipped.
            if (StringUtils.isNotBlank(dim)) {
                join.on(dim, dim);
            }
        }
    }

    /**
     * 设置维度和计提维度（去重）
     */
    protected String[] getSetAndProvDims() {
        Set<String> dims = new LinkedHashSet<>(16);
        // Setting dims come before provision dims; duplicates and blanks are dropped.
        for (String dim : ArrayUtils.concatAll(fallPriceParam.getCurDims(), fallPriceParam.getProvDims())) {
            if (StringUtils.isNotBlank(dim)) {
                dims.add(dim);
            }
        }
        return dims.toArray(new String[0]);
    }

    /**
     * 查询单据数据，数值字段按 rowMeta 的类型返回
     */
    protected DataSet queryDataSetSplitMatConc(String entity, String selects, List<QFilter> filters, String materialField,
            RowMeta rowMeta) {
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        List<Object[]> rows = new ArrayList<>(16);
        String[] names = rowMeta.getFieldNames();
        // The query is copied into memory and closed by try-with-resources; materialField is
        // passed as the order-by argument.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), entity, selects, filterArray, materialField)) {
            for (Row row : ds) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    // Decimal fields are read with getBigDecimal so the values match the
                    // BigDecimal type declared in rowMeta; other fields are copied as returned.
                    // Every name in rowMeta must be a selected field.
                    values[i] = rowMeta.getField(names[i]).getDataType() == DataType.BigDecimalType ? row.getBigDecimal(names[i])
                            : row.get(names[i]);
                }
                rows.add(values);
            }
        }
        return Algo.create(getClass().getName()).createDataSet(rows, rowMeta);
    }

    /**
     * 计提单分录的固定信息：序号、计提维度、物料、分组、库龄区间、计提比例、单位可变现净值、计价方法、期末结余、上期计提
     */
    protected void setFixEntryInfo(int seq, Row row, DynamicObject entry) {
        entry.set("seq", seq);
        for (String dim : getSetAndProvDims()) {
            entry.set(dim, row.get(dim));
        }
        // The material comes from balmaterial, and the earlier provision entry id from entryid
        // becomes srcentryid.
        entry.set("material", row.get("balmaterial"));
        entry.set("materialgroup", row.get("materialgroup"));
        entry.set("warehousegroup", row.get("warehousegroup"));
        entry.set("accounttype", row.getString("accounttype"));
        entry.set("invagefrom", row.getInteger("invagefrom"));
        entry.set("invageto", row.getInteger("invageto"));
        entry.set("fallpricescale", row.getBigDecimal("fallpricescale"));
        entry.set("unitrealizableamount", row.getBigDecimal("unitrealizableamount"));
        entry.set("settingentryid", row.getLong("settingentryid"));
        entry.set("periodendqty", row.getBigDecimal("periodendqty"));
        entry.set("srcbillid", row.getLong("srcbillid"));
        entry.set("srcentryid", row.getLong("entryid"));
    }

    /**
     * 应计提金额和已计提金额：有单位可变现净值的按 金额 - 可变现净值 * 数量（不小于 0），
     * 否则按 金额 * 计提比例%；已计提金额取生效的上期计提；本期计提 = 应计提 - 已计提
     */
    protected void calRealAmt(Row row, DynamicObject entry) {
        int amtPrecision = fallPriceParam.getCurrencyAmtPrecision();
        // amount, and baseqty on the realizable-value path, must already be set on the entry
        // before this is called.
        BigDecimal amount = entry.getBigDecimal("amount");
        BigDecimal unitRealizable = row.getBigDecimal("unitrealizableamount");
        BigDecimal requireAmount;
        // With a positive unit realizable value, amount 1000, unit value 8 and quantity 100 give
        // 1000 - 800 = 200, while unit value 12 gives -200, raised to 0. Otherwise amount 1000 at
        // scale 15 gives 150.00.
        if (unitRealizable != null && unitRealizable.signum() > 0) {
            requireAmount = amount.subtract(unitRealizable.multiply(entry.getBigDecimal("baseqty"))).max(BigDecimal.ZERO);
        } else {
            BigDecimal scale = row.getBigDecimal("fallpricescale") == null ? BigDecimal.ZERO : row.getBigDecimal("fallpricescale");
            requireAmount = amount.multiply(scale).divide(BigDecimal.valueOf(100), amtPrecision, RoundingMode.HALF_UP);
        }
        // Brings the realizable-value result to the currency precision; the scale path is already
        // rounded.
        requireAmount = requireAmount.setScale(amtPrecision, RoundingMode.HALF_UP);
        BigDecimal hasAmount = row.getBigDecimal("hasamount") == null ? BigDecimal.ZERO : row.getBigDecimal("hasamount");
        entry.set("requireamount", requireAmount);
        entry.set("hasamount", hasAmount);
        // This period's provision can be negative: a required 150 against 200 already provided
        // gives -50.
        entry.set("provamount", requireAmount.subtract(hasAmount));
    }

    /**
     * 计提单单头：编号、状态、核算组织、成本账簿、期间、币别、计提设置、记账日期
     */
    protected void setBillHeadInfo(DynamicObject bill, String billNo) {
        // Both records are loaded from the cache by id, and the head's organization is the cost
        // account's calorg.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(fallPriceExtractParam.getCostAccountId(),
                "cal_bd_costaccount");
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache(fallPriceParam.getSettingId(), SETTING);
        bill.set("billno", billNo);
        bill.set("billstatus", "A");
        bill.set("calorg", costAccount.get("calorg"));
        bill.set("costaccount", costAccount);
        bill.set("period", fallPriceExtractParam.getCurrentPeriodId());
        bill.set("currency", setting.get("currency"));
        bill.set("accsetting", setting);
        bill.set("bookdate", curPeriodLastDay);
    }

    /**
     * 被本期计提替代的上期计提分录记上最后计提期间
     *
     * @param params 每项 {当前期间（年*100+期间号）, 上期计提分录id}
     */
    protected void updateLastProvEndPeriod(List<Object[]> params) {
        // Each parameter array is bound in placeholder order: the period value first, then the
        // entry id.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                "update t_cal_price_provbill_entry set flastprovendperiod = ? where fentryid = ?", params);
    }
}
