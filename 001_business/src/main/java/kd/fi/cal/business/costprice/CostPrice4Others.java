/*
 * Prices cost-record entries from one enabled price scheme chosen by a caller's filter. The
 * entries are either saved ones in cal_costrecord or rows passed in as parameter maps. Both public
 * methods build a destination dataset, then walk the scheme's entry rows in order, and each row
 * tries only entries that earlier rows left unpriced. Results collect in a map keyed by
 * cost-record entry id, returned as an array or reshaped into unit-cost maps keyed by int. The
 * latest book date, the business bill ids seen and the pinned source scheme number are instance
 * state that the row walk reads and grows.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * <p>按取价配置为核算成本记录分录或传入参数取价
 */
public class CostPrice4Others extends AbstractCostPriceHelper {

	private static Log log = LogFactory.getLog(CostPrice4Others.class);

	/**
	 * Latest non-null book date seen in any destination row on this instance; it only moves
	 * forward and is passed to getSrcDataSet for every row.
	 */
	private Date maxBoodate = null;
	/**
	 * Non-zero business bill ids gathered from destination rows, kept across rows and calls on
	 * this instance, and handed to getSrcDataSet.
	 */
	private Set<Long> bizBillIds = new HashSet<>(16);
	/**
	 * When non-null, getPriceBySchemeRow skips every scheme row with a different costprice number;
	 * it keeps its last assigned value for later calls on this instance, including
	 * getPrice4MoveAddAverage.
	 */
	private String singleCostPriceNum = null;//指定来源方案时使用

	/**
	 * <p>按匹配的取价配置为核算成本记录分录取价
	 * @param costRecordEntryIds 待获取价格的单据分录id集合
	 * @param filter 传入的过滤条件
	 * @param costRecordIds 待计算的单据id集合
	 */
	public CostPriceResultInfo[] getPrice4MoveAddAverage(List<Long> costRecordEntryIds, QFilter filter, Long[] costRecordIds) {
		// Null means nothing to price or no matching scheme; a failure instead yields a
		// one-element array holding a failed result.
		if (costRecordEntryIds == null || costRecordEntryIds.isEmpty())
			return null;
		DynamicObject priceScheme = getPriceScheme(filter);
		if (priceScheme == null)// 未取到匹配的取价配置
			return null;

		log.info("CostPrice4Others-取价开始：匹配取价配置:" + priceScheme.getString("number") + "\\n待取价的核算成本记录分录entryids:" + costRecordEntryIds + "\\n");
		String schemeNum = priceScheme.getString("number");
		log.info("CostPrice4Others-通过取价配置:【" + schemeNum + "】进行取价开始!" + System.currentTimeMillis());
		String  priceDimension = priceScheme.getString("pricedimension");
		String errmsg = "";
		// Working set of unpriced entries; getPriceBySchemeRow removes entries as rows price them
		// and passes the set to the plugin path.
		Set<Long> needCostPriceEntryIds = new HashSet<>(costRecordEntryIds);//全部待取价的分录；每次循环缩小
		try (AlgoContext context = Algo.newContext();) {
			DataSet destCostRecordDS = getDestCostRecordDS(costRecordEntryIds, costRecordIds);
			DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
			Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
			getPriceBySchemeRow(costRecordIds, schemeNum, priceDimension, needCostPriceEntryIds, destCostRecordDS, entryentitys, currentSchemePriceInfoMap);

			log.info("CostPrice4Others-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!" + System.currentTimeMillis());
			log.info("CostPrice4Others-同步单据取价结束，取价结果为:" + currentSchemePriceInfoMap.toString() + System.currentTimeMillis());
			// Each entry id appears at most once, since results are keyed by it.
			return  currentSchemePriceInfoMap.values().toArray(new CostPriceResultInfo[0]);
		} catch (Exception e) {
			errmsg = e.getMessage();
			log.error("CostPrice4Others getPrice4MoveAddAverage", e);
			CostPriceResultInfo info = getErrorCostPriceResultInfo(errmsg);
			return new CostPriceResultInfo[] { info };
		}
	}


	/**
	 * <p>根据传入参数按取价配置取价
	 * <p>返回的格式为kv,k=分录id的int值，v=该分录对应的成本单价map
	 */
	public Map<Integer, Map<String, BigDecimal>> getPriceFromEntryParmsMap(List<Map<String, Object>> parms,
																		QFilter filter,
                                                                           String costPriceNumber){
		// Returns null for no parameters or no matching scheme, but unlike getPrice4MoveAddAverage
		// it rethrows failures instead of wrapping them.
		if (parms == null || parms.isEmpty())
			return null;
		DynamicObject priceScheme = getPriceScheme(filter);
		if (priceScheme == null)// 未取到匹配的
			return null;
		// A null argument clears the pin, leaving every scheme row eligible.
		singleCostPriceNum = costPriceNumber;//指定来源的方案号

		log.info("CostPrice4Others-取价开始：匹配取价配置:" + priceScheme.getString("number") );
		String schemeNum = priceScheme.getString("number");
		log.info("CostPrice4Others-通过取价配置:【" + schemeNum + "】进行取价开始!" + System.currentTimeMillis());
		String  priceDimension = priceScheme.getString("pricedimension");
		try (AlgoContext context = Algo.newContext();) {
			// Filled by createDestDataSetByParmsMap with the entry ids of the passed rows.
			Set<Long> needCostPriceEntryIds = new HashSet<>();
			DataSet destCostRecordDS = createDestDataSetByParmsMap(parms, needCostPriceEntryIds);
			DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
			Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
			// Parameter rows have no cost-record ids, so the plugin path receives null.
			getPriceBySchemeRow(null, schemeNum, priceDimension, needCostPriceEntryIds, destCostRecordDS, entryentitys, currentSchemePriceInfoMap);

			log.info("CostPrice4Others-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!取价结果为:"
					+ currentSchemePriceInfoMap.toString() + System.currentTimeMillis());
			Map<Integer, Map<String, BigDecimal>> resultMap = getResultMapByCostPriceResultInfo(currentSchemePriceInfoMap.values().toArray(new CostPriceResultInfo[0]));
			return resultMap;
		}catch (Exception e) {
			log.error("CostPrice4Others getPrice4MoveAddAverage", e);
			throw e;
		}
	}

	/**
	 * The key is Long.intValue, which keeps only the low 32 bits: entry id 7 becomes key 7, while
	 * ids outside the int range wrap, and a later result overwrites an earlier one with the same
	 * key.
	 */
	private Map<Integer, Map<String, BigDecimal>> getResultMapByCostPriceResultInfo(CostPriceResultInfo[] resultInfos) {
		Map<Integer,Map<String, BigDecimal>> map = new HashMap<>(16);
		for(CostPriceResultInfo resultInfo :resultInfos){
			Long entryId = resultInfo.getEntryId();
			Map<String, BigDecimal> entryUnitcostMap = resultInfo.getEntryUnitcostMap();
			map.put(entryId.intValue(),entryUnitcostMap);//转为intvalue作为key
		}
		return map;
	}

	/**
	 *  根据传入的参数构造数据集
	 */
	private DataSet createDestDataSetByParmsMap(List<Map<String, Object>> parms, Set<Long> needCostPriceEntryIds) {
		// A repeated rowIndex keeps only the last map; a missing rowIndex is stored under the null
		// key.
		Map<Object,Map<String, Object>> paramsMap = new HashMap<>(16);
		for(Map<String, Object> parm : parms){
			Object rowIndex = parm.get("rowIndex");
			paramsMap.put(rowIndex,parm);
		}
		PriceDimensionHelperNew priceDimensionHelper = new PriceDimensionHelperNew(paramsMap);
		// needCostPriceEntryIds is an out parameter that receives every entry id the helper
		// reports.
		needCostPriceEntryIds.addAll(priceDimensionHelper.getEntryids());//需要取价的所有分录，取到价的话，可以从此缩小，然后继续取价
		return  priceDimensionHelper.createDestDataSet();
	}


	/**
	 * <p>根据传入的过滤条件，查询启用的取价配置.
	 * <p>若未取到配置返回空
	 * @return {@link DynamicObject}
	 */
	private DynamicObject getPriceScheme(QFilter filter) {
		// Only enabled schemes count, and just the header and entry fields listed are loaded.
		filter.and("enable", "=", "1");
		DynamicObject priceScheme = BusinessDataServiceHelper.loadSingle("cal_pricescheme",
				"number,entityobject,billfilter_tag," 
				+ "pricedimension," 
				+ "entry.costprice,entry.pricedisplay," 
				+ "entry.srcprice,entry.destprice",
				filter.toArray());
		if (priceScheme == null) {
			return null;
		}
		return priceScheme;
	}



	/**
	 * 取价异常时获取错误result
	 */
	private CostPriceResultInfo getErrorCostPriceResultInfo(String errmsg) {
		CostPriceResultInfo info = new CostPriceResultInfo();
		info.setSuccess(false);
		StringBuilder msg = new StringBuilder();
		msg.append(ResManager.loadKDString("未取到价格。", "CostPriceHelper_1", "fi-cal-business", new Object[0]));
		msg.append(ResManager.loadKDString("原因为：", "CostPriceHelper_3", "fi-cal-business", new Object[0]));
		msg.append(errmsg);
		info.setErrMsg(msg.toString());
		return info;
	}





	private void getPriceBySchemeRow(Long[] costRecordIds, String schemeNum, String priceDimension,
									 Set<Long> needCostPriceEntryIds, DataSet destCostRecordDS, DynamicObjectCollection entryentitys,
									 Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap) {
		// Rows are tried in collection order, so a price from an earlier row is final.
		for (DynamicObject schemeRow : entryentitys) {
			// 未取到的，按下一行配置继续取
			String costPriceNum = schemeRow.getString("costprice");
			if(singleCostPriceNum != null && !singleCostPriceNum.equals(costPriceNum)){//指定来源方案号，但是方案号不匹配
				continue;//不同的方案号，跳过
			}
			// The key set is a live view of the results, so it holds every entry priced so far;
			// those leave the working set and the destination data. Example: entries {1,2,3}, row
			// one prices 2, so row two sees {1,3}.
			Set<Long> currentHasPriceEntryIds = currentSchemePriceInfoMap.keySet();
			if (!currentHasPriceEntryIds.isEmpty()) {
				needCostPriceEntryIds.removeAll(currentHasPriceEntryIds);
				destCostRecordDS = destCostRecordDS.where(
						new QFilter("entryid", "not in", currentHasPriceEntryIds).toString());
			}
			Set<Long> materialIds = new HashSet<>(16);
			Set<Long> costAccountIds = new HashSet<>(16);
			Set<String> divideBasisStrSet= new HashSet<>(16);
			Set<String> dimensionStrSet = new HashSet<>(16);
			Set<Long> destEntryIds = new HashSet<>(16);//一次循环需要取价的目标分录
			// The copy is iterated, leaving destCostRecordDS for the next row's filter and for the
			// copy given to handlePriceDimension.
			DataSet destDSCopy = destCostRecordDS.copy();
			for (Row row : destDSCopy) {
				materialIds.add(row.getLong("material"));
				costAccountIds.add(row.getLong("costaccount"));
				divideBasisStrSet.add(row.getString("dividebasis"));
				dimensionStrSet.add(row.getString("caldimension"));
				destEntryIds.add(row.getLong("entryid"));
				Date bookdate = row.getDate("bookdate");
				Long bizbillid = row.getLong("bizbillid");
				// A null or zero bizbillid adds nothing.
				if(bizbillid!= null &&bizbillid.compareTo(0L)!=0) {
					bizBillIds.add(bizbillid);
				}
				if (bookdate != null && (maxBoodate == null || maxBoodate.before(bookdate))) {
					maxBoodate = bookdate;
				}
			}
			// Every entry is priced, so the remaining rows are not read.
			if (destEntryIds.isEmpty()) {// 如果目标分录数为0,则无需再取价了
				break;// 没有待取价的，直接结束
			}
			// 构造源数据DS
			prepareSrcDataSet(schemeRow);
			// costPricePlugin is checked only after prepareSrcDataSet has run for this row; a
			// plugin replaces the standard lookup and writes into the same result map.
			if(StringUtils.isNotEmpty(costPricePlugin)){//专用插件取价逻辑优先于原取价逻辑
				// 专用取价插件
				handleCostPricePlugin(needCostPriceEntryIds, costRecordIds, currentSchemePriceInfoMap);
				continue;
			}

			DataSet srcDataSet = getSrcDataSet(schemeRow, costAccountIds, materialIds, bizBillIds, destEntryIds, maxBoodate);
			// No source data: the same entries move on to the next row.
			if (srcDataSet == null) {
				continue;
			}

			String costPriceType = getCostPriceType(schemeRow);
			if ("C".equals(costPriceType)) {// 如果是获取成本模式，则直接赋值取价结果为最终结果，然后继续取剩余的
				// In cost mode, source values are the final result; renaming srcentryid to entryid
				// maps each source line straight onto its destination entry.
				srcDataSet = srcDataSet.select("srcentryid as entryid,costsubelement,billno," + currentSrcVarsStr);
				handleCostPriceResults(srcDataSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
				continue;
			}
			// Other modes match source to destination by the scheme's price dimension, using a
			// fresh copy of the filtered destination data.
			DataSet destDsCopy2 = destCostRecordDS.copy();
			handlePriceDimension(priceDimension, destDsCopy2, srcDataSet, divideBasisStrSet, dimensionStrSet, costPriceType, currentSchemePriceInfoMap, schemeNum);
		}
	}



	private DataSet getDestCostRecordDS(List<Long> costRecordEntryIds, Long[] costRecordIds) {
		// The given entries, narrowed to the given cost-record ids only when that array is
		// non-empty, and limited to outbound bills or non-gift entries.
		QFilter qbill = new QFilter("entry.id", "in", costRecordEntryIds);
		if (costRecordIds != null&&costRecordIds.length!=0) {
			qbill.and("id", "in", costRecordIds);
		}
		qbill.and(new QFilter("calbilltype","=","OUT").or("entry.ispresent","=","0"));// 出库或非赠品
		DataSet destDataSet = QueryServiceHelper.queryDataSet(
				this.getClass().getName(), "cal_costrecord", selectFields("dest"),
				qbill.toArray(), null);
		return destDataSet;
	}

	
}
