/*
 * Loads the single enabled price scheme matching the filter, then walks its rows in order; each
 * row queries the still-unpriced target entries and fills a shared result map keyed by entry id. A
 * row either delegates to a configured price plugin, takes the entries' own cost, or matches
 * source data to targets by the scheme's price dimension. The collected results are finally
 * reduced to one unit actual cost per successfully priced entry.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * <p>按取价配置为指定的核算成本记录分录取单位实际成本（异常成本处理的“引入单价”）
 */
public class CostPriceHelper extends AbstractCostPriceHelper {

	private static Log log = LogFactory.getLog(CostPriceHelper.class);

	/**
	 * <p>按匹配的取价配置为成本记录分录取价：取价配置的各行依次取价，前面的行已取到价格的分录不再参与后面的行
	 * @param costRecordEntryIds 待取价的成本记录分录id
	 * @param schemeFilter 取价配置的过滤条件（取价对象、业务对象）
	 * @param costPriceNumber 指定的成本价类别编码，为空时使用取价配置的全部行
	 * @param srcFilter 待取价成本记录的过滤条件（核算组织、成本账簿）
	 * @return 分录id -> {unitactualcost: 单位实际成本}；未取到匹配的取价配置时为null
	 */
	public Map<Long, Map<String, Object>> getPriceFromCostRecordEntryIds(List<Long> costRecordEntryIds,
			QFilter schemeFilter, String costPriceNumber, QFilter srcFilter) {
		// Empty input returns null, the same as when no scheme matches.
		if (costRecordEntryIds == null || costRecordEntryIds.isEmpty()) {
			return null;
		}
		schemeFilter.and("enable", "=", "1");
		DynamicObject priceScheme = BusinessDataServiceHelper.loadSingle("cal_pricescheme",
				"number,pricedimension,entry.costprice,entry.pricedisplay,entry.srcprice,entry.destprice",
				schemeFilter.toArray());
		if (priceScheme == null) {
			return null;
		}
		String schemeNum = priceScheme.getString("number");
		String priceDimension = priceScheme.getString("pricedimension");
		log.info("CostPriceHelper-通过取价配置:【" + schemeNum + "】为分录" + costRecordEntryIds + "取价开始");
		QFilter destFilter = new QFilter("entry.id", "in", costRecordEntryIds);
		if (srcFilter != null) {
			destFilter.and(srcFilter);
		}
		Map<Long, CostPriceResultInfo> priceInfoMap = new HashMap<>(16);
		try (AlgoContext context = Algo.newContext()) {
			for (DynamicObject schemeRow : priceScheme.getDynamicObjectCollection("entry")) {
				// When a price type code is given, rows of other types are skipped; when none is
				// given, every row takes part.
				if (StringUtils.isNotEmpty(costPriceNumber) && !costPriceNumber.equals(schemeRow.getString("costprice"))) {
					continue;
				}
				QFilter rowFilter = destFilter.copy();
				// Every entry already in the result map is excluded, including entries whose
				// result was recorded as unsuccessful, so later rows only see what earlier rows
				// left.
				if (!priceInfoMap.isEmpty()) {
					rowFilter.and("entry.id", "not in", priceInfoMap.keySet());
				}
				DataSet destDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
						selectFields("dest"), rowFilter.toArray(), null);
				Set<Long> costRecordIds = new HashSet<>(16);
				Set<Long> materialIds = new HashSet<>(16);
				Set<Long> costAccountIds = new HashSet<>(16);
				Set<Long> bizBillIds = new HashSet<>(16);
				Set<String> divideBasisStrSet = new HashSet<>(16);
				Set<String> dimensionStrSet = new HashSet<>(16);
				Set<Long> destEntryIds = new HashSet<>(16);
				Date maxBookdate = null;
				// Iterates a copy so that destDataSet can still be passed to handlePriceDimension
				// below; the sets gather the ids that narrow the source query.
				for (Row row : destDataSet.copy()) {
					costRecordIds.add(row.getLong("id"));
					materialIds.add(row.getLong("material"));
					costAccountIds.add(row.getLong("costaccount"));
					bizBillIds.add(row.getLong("bizbillid"));
					divideBasisStrSet.add(row.getString("dividebasis"));
					dimensionStrSet.add(row.getString("caldimension"));
					destEntryIds.add(row.getLong("entryid"));
					Date bookdate = row.getDate("bookdate");
					// Keeps the latest non-null book date among the targets, which is then passed
					// to the source query.
					if (bookdate != null && (maxBookdate == null || maxBookdate.before(bookdate))) {
						maxBookdate = bookdate;
					}
				}
				// 全部分录已取到价格
				if (destEntryIds.isEmpty()) {
					break;
				}
				// Runs before the plugin check, which reads the inherited costPricePlugin field;
				// the plugin path skips the normal source query for this row.
				prepareSrcDataSet(schemeRow);
				if (StringUtils.isNotEmpty(costPricePlugin)) {
					handleCostPricePlugin(destEntryIds, costRecordIds.toArray(new Long[0]), priceInfoMap);
					continue;
				}
				DataSet srcDataSet = getSrcDataSet(schemeRow, costAccountIds, materialIds, bizBillIds, destEntryIds,
						maxBookdate);
				// When this row has no source data, its targets stay open for the next row.
				if (srcDataSet == null) {
					continue;
				}
				String costPriceType = getCostPriceType(schemeRow);
				if ("C".equals(costPriceType)) {
					// 取自身成本：源分录即目标分录
					srcDataSet = srcDataSet.select("srcentryid as entryid,costsubelement,billno," + currentSrcVarsStr);
					handleCostPriceResults(srcDataSet, costPriceType, priceInfoMap, schemeNum);
					continue;
				}
				// Other price types match source rows to target rows through the scheme's price
				// dimension, using the collected divide basis and dimension strings.
				handlePriceDimension(priceDimension, destDataSet, srcDataSet, divideBasisStrSet, dimensionStrSet,
						costPriceType, priceInfoMap, schemeNum);
			}
		}
		log.info("CostPriceHelper-取价结束，取价结果为:" + priceInfoMap);
		Map<Long, Map<String, Object>> result = new HashMap<>(16);
		for (CostPriceResultInfo info : priceInfoMap.values()) {
			// Failed results are left out of the returned map, even though they kept the entry out
			// of later rows.
			if (!info.isSuccess()) {
				continue;
			}
			// 按成本子要素取价时单位实际成本为各子要素单价之和；按分录取价时取目标单价unitactualcost，没有时为各目标单价之和
			Map<?, BigDecimal> unitCosts = info.isDetail() ? info.getCostSubElementUnitcostMap() : info.getEntryUnitcostMap();
			BigDecimal unitActualCost = info.isDetail() ? null : info.getEntryUnitcostMap().get("unitactualcost");
			// For example, a detail result with sub-element prices 2.5 and 1.5 gives 4.0, while an
			// entry result that carries unitactualcost 7 gives 7 without summing.
			if (unitActualCost == null) {
				unitActualCost = BigDecimal.ZERO;
				for (BigDecimal unitCost : unitCosts.values()) {
					unitActualCost = unitActualCost.add(unitCost);
				}
			}
			Map<String, Object> price = new HashMap<>(4);
			price.put("unitactualcost", unitActualCost);
			// Each entry maps to its own one-key map holding unitactualcost.
			result.put(info.getEntryId(), price);
		}
		return result;
	}
}
