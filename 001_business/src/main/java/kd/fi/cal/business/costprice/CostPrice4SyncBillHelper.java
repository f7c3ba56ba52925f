/*
 * Prices cost-record entries created from synchronised business bills, using every enabled price
 * scheme whose entity object is the bill type and whose price object is C. The constructor loads
 * those schemes once. getCostPrice then runs each scheme over the cost-record entries linked to
 * the bills, walking the scheme's entry rows in order so each row prices only entries that earlier
 * rows missed. Results from all schemes accumulate in costPriceResultInfoMap. Each scheme's
 * destination query excludes entries already in that map, so the first scheme to price an entry
 * keeps it.
 */
package kd.fi.cal.business.costprice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.CostPriceResultInfo;

/**
 * <p>按业务单据类型匹配的取价配置为核算成本记录取价
 */
public class CostPrice4SyncBillHelper extends AbstractCostPriceHelper {

	private static Log log = LogFactory.getLog(CostPrice4SyncBillHelper.class);

	/**
	 * Schemes held in a HashSet, so getCostPrice visits them in the set's iteration order rather
	 * than load order.
	 */
	private Set<DynamicObject> priceSchemeSet = new HashSet<>(16);
	/**
	 * Results across all schemes keyed by cost-record entry id; getDestCostRecordDS also reads it
	 * to exclude entries already priced.
	 */
	private Map<Long, CostPriceResultInfo> costPriceResultInfoMap = new HashMap<>(16);
	private String bizBillType = "";

	private String bizBillEntryIdKey = "";// 业务单据分录id字段
	private Set<Long> bizBillIds = null;
	private Set<Long> calOrgIds = null;
	private Date maxBoodate = null;


	public CostPrice4SyncBillHelper(String bizBillType, String bizbillentrykey,
									Set<Long> bizBillIds,Set<Long> calOrgIds,Date maxBoodate) {
		log.info("CostPrice4SyncBillHelper-取价取价初始化父类结束"+ System.currentTimeMillis());
		// Example: a key of billentry gives billentry.id, used both as the queried field and as
		// the column read back from each bill row.
		this.bizBillEntryIdKey =bizbillentrykey+".id";
		this.bizBillType = bizBillType;
		this.bizBillIds = bizBillIds;
		this.calOrgIds = calOrgIds;
		this.maxBoodate = maxBoodate;
		// 根据实体 和 取价方案 找匹配的方案
		QFilter schemeFilter = new QFilter("entityobject", "=", bizBillType);
		schemeFilter.and("priceobject", "=", "C");
		schemeFilter.and("enable", "=", "1");
		DynamicObject[] costPriceSchemes = BusinessDataServiceHelper.load("cal_pricescheme",
				"name,number,entityobject,billfilter_tag,pricedimension," + "entry.costprice,entry.pricedisplay,"
						+ "entry.srcprice,entry.destprice",
				schemeFilter.toArray());
		// With no scheme the set stays empty, so getCostPrice returns an empty list once its
		// inputs are present.
		if (costPriceSchemes == null || costPriceSchemes.length < 1) {
			return;
		}
		for (DynamicObject dynamicObject : costPriceSchemes) {
			priceSchemeSet.add(dynamicObject);
		}
		log.info("CostPrice4SyncBillHelper-取价取价初始化子类结束"+ System.currentTimeMillis());
	}

	/**
	 * 按匹配的取价配置获取取价结果列表
	 *
	 */
	public List<CostPriceResultInfo> getCostPrice() {
		// Returns null, rather than an empty list, when there are no accounting orgs or no
		// business bills to price.
		if (calOrgIds == null || calOrgIds.isEmpty() || bizBillIds == null || bizBillIds.isEmpty()) {
			return null;
		}
		log.info("CostPrice4SyncBillHelper-取价开始：待取价的核算组织:" + calOrgIds + "\\n待取价的业务单据ids:"
				+ bizBillIds + "\\n" +System.currentTimeMillis() );
		for (DynamicObject priceScheme : priceSchemeSet) {
			String schemeNum = priceScheme.getString("number");
			log.info("CostPrice4SyncBillHelper-通过取价配置:【" + schemeNum + "】进行取价开始!" +System.currentTimeMillis() );
			String billFilter = priceScheme.getString("billfilter_tag");
			String priceDimension = priceScheme.getString("pricedimension");
			DataSet destCostRecordDS = null;
			DataSet destDSCopy = null;
			DataSet destDsCopy2 = null;
			DataSet srcDataSet = null;
			try {
				destCostRecordDS = getDestCostRecordDS(billFilter);//可能存在null
				// Null means no bill entry passed the scheme's filter, so this scheme is skipped.
				if(destCostRecordDS == null){
					continue;
				}
				DynamicObjectCollection entryentitys = priceScheme.getDynamicObjectCollection("entry");
				Map<Long, CostPriceResultInfo> currentSchemePriceInfoMap = new HashMap<>(16);
				for (DynamicObject schemeRow : entryentitys) {
					// Live view of this scheme's results; entries priced by earlier rows are
					// filtered out of the destination data before this row runs.
					Set<Long> currentHasPriceEntryIds = currentSchemePriceInfoMap.keySet();
					if (!currentHasPriceEntryIds.isEmpty()) {
						destCostRecordDS = destCostRecordDS.where(
								new QFilter("entryid", "not in", currentHasPriceEntryIds).toString());
					}
					Set<Long> materialIds = new HashSet<>(16);
					Set<Long> costAccountIds = new HashSet<>(16);
					Set<String> divideBasisStrSet = new HashSet<>(16);
					Set<String> dimensionStrSet = new HashSet<>(16);
					Set<Long> destEntryIds = new HashSet<>(16);
					// Cost-record header ids of the remaining rows, used only by the plugin path.
					Set<Long> costRecordIds = new HashSet<>(16);
					destDSCopy = destCostRecordDS.copy();
					for (Row row : destDSCopy) {
						costRecordIds.add(row.getLong("id"));
						materialIds.add(row.getLong("material"));
						costAccountIds.add(row.getLong("costaccount"));
						divideBasisStrSet.add(row.getString("dividebasis"));
						dimensionStrSet.add(row.getString("caldimension"));
						destEntryIds.add(row.getLong("entryid"));
					}
					if (destEntryIds.isEmpty()) {// 如果目标分录数为0,则无需再取价了
						break;// 没有待取价的，直接结束
					}
					// 构造源数据DS
					prepareSrcDataSet(schemeRow);
					if(StringUtils.isNotEmpty(costPricePlugin)){
						// 专用取价插件
						handleCostPricePlugin(destEntryIds, costRecordIds.toArray(new Long[0]),
								currentSchemePriceInfoMap);
						continue;
					}

					srcDataSet = getSrcDataSet(schemeRow, costAccountIds, materialIds, bizBillIds, destEntryIds,
							maxBoodate);
					if (srcDataSet == null) {
						continue;// 未查询到源数据，则跳过
					}

					String costPriceType = getCostPriceType(schemeRow);
					if ("C".equals(costPriceType)) {// 如果是获取成本模式，则直接赋值取价结果为最终结果，然后继续取剩余的
						srcDataSet = srcDataSet.select("srcentryid as entryid,costsubelement,billno,"+currentSrcVarsStr);
						handleCostPriceResults(srcDataSet, costPriceType, currentSchemePriceInfoMap,schemeNum);
						continue;
					}
					destDsCopy2 = destCostRecordDS.copy();
					handlePriceDimension(priceDimension, destDsCopy2, srcDataSet, divideBasisStrSet, dimensionStrSet,
							costPriceType, currentSchemePriceInfoMap,schemeNum);

				}
				// Merged only after every row of the scheme has run, so the next scheme's
				// destination query excludes these entries.
				costPriceResultInfoMap.putAll(currentSchemePriceInfoMap);
			} finally {
				if (destCostRecordDS != null)
					destCostRecordDS.close();
				if (destDSCopy != null)
					destDSCopy.close();
				if (destDsCopy2 != null)
					destDsCopy2.close();
				if (srcDataSet != null)
					srcDataSet.close();
			}
			log.info("CostPrice4SyncBillHelper-通过取价配置:" + priceScheme.getString("number") + "进行取价结束!" + System.currentTimeMillis());
		}
		log.info("CostPrice4SyncBillHelper-同步单据取价结束，取价结果为:" + costPriceResultInfoMap.toString() + System.currentTimeMillis());
		return new ArrayList<>(costPriceResultInfoMap.values());
	}

	@Override
	public void updateCostRecordCost(Set<Long> bizBillIds, Map<Long, BigDecimal> entryBaseQtyMap,
			Map<Long, Integer> entryAmtPrecision, List<CostPriceResultInfo> resultInfos) {
		// Delegates unchanged to the superclass.
		super.updateCostRecordCost(bizBillIds, entryBaseQtyMap, entryAmtPrecision, resultInfos);
	}

	/**
	 * <p>根据条件构造目标数据集用于匹配源、取价处理<p>
	 * 每次去需要排除已经处理取到价格的entryids
	 * @param billFilter 取价方案中配置的条件
	 */
	private DataSet getDestCostRecordDS(String billFilter) {
		// Bill ids come first; the scheme's stored filter is JSON that is turned back into a
		// FilterCondition and built against the bill type's metadata into a QFilter.
		QFilter bizBillFilter = new QFilter("id","in",bizBillIds);
		//配置了单据条件时追加过滤
		if(StringUtils.isNotEmpty(billFilter)){
			FilterCondition filterCondition = SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizBillType);
			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
	        filterBuilder.buildFilter();
			bizBillFilter.and(filterBuilder.getQFilter());
		}
		// Entry ids of business bills that pass the filter; the bill dataset is closed even if
		// reading fails.
		Set<Long> matchBizBillEntryIds = new HashSet<>(16);
		DataSet bizBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),bizBillType,
											bizBillEntryIdKey,bizBillFilter.toArray(),null);
		try {
			for (Row row : bizBillDS) {
				matchBizBillEntryIds.add(row.getLong(bizBillEntryIdKey));
			}
		}finally {
			if(bizBillDS != null){
				bizBillDS.close();
			}
		}
		if(matchBizBillEntryIds.isEmpty()){
			// Null instead of an empty dataset lets the caller skip the scheme without querying
			// cost records.
			return null;
		}

		// Cost-record entries linked through bizbillentryid must not have been priced by an
		// earlier scheme and must belong to the given orgs. Move-add-average and FIN_FOUT account
		// types are left out, and only outbound bills or non-gift entries are kept.
		QFilter destDsFilter = new QFilter("entry.bizbillentryid","in",matchBizBillEntryIds);
		Set<Long> hasPriceCostRecordEntryIds = costPriceResultInfoMap.keySet();
		if (!hasPriceCostRecordEntryIds.isEmpty()) {
			destDsFilter.and("entry.id", "not in", hasPriceCostRecordEntryIds);
		}
		destDsFilter.and("calorg.id","in",calOrgIds);
		destDsFilter.and("entry.accounttype","not in",new String[]{AccountTypeEnum.MOVE_ADD_AVERAGE.getValue(),
				AccountTypeEnum.FIN_FOUT.getValue()});
		destDsFilter.and(new QFilter("calbilltype","=","OUT").or("entry.ispresent","=","0"));// 出库或非赠品

		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", selectFields("dest"),
							destDsFilter.toArray(), null);
	}





}
