/*
 * Assembles cost-side group records (cal_account_grouprecord) from four sources: business group
 * records (im_bgrecord), their cost record entries, special group records and stored account group
 * records. Callers select either by business bill ids per form or by cost account with optional
 * material limits. Each path builds QFilter sets, and getBizGroupRecordAndSpecialRecordDataSet
 * turns them into one grouped DataSet: it queries ids and then rows, left-joins cost records, and
 * reduces per id, group setting and book type. Stored account records come from getAccGroupDataSet
 * and are unioned in, or are loaded as entities when DynamicObjects are wanted. Id sets are split
 * into IN filters of at most BATCH_IN_SIZE ids, and the instance keeps the synchronised cost
 * element ids in costfields after first use.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class BizGroupRecordBuilder {
	/**
	 * Largest number of ids placed in one IN filter; larger sets are split with Lists.partition
	 * and the pieces are fed as separate filters or OrmInputs. E.g. 120000 ids become batches of
	 * 50000, 50000 and 20000.
	 */
	private static final int BATCH_IN_SIZE = 50000;
	
	/**
	 * Comma-delimited cost column list, with a comma at each end, written into every record built
	 * by buildGroupRecordDyn and passed to BizGroupRecordBuilderFunction.
	 */
	private static final String costcolumn = ",materialcost,processcost,fee,manufacturecost,resource,";
	/**
	 * Flattens each account group record to one row per entry; groupid is the id as text and
	 * billstatus is the constant 'C', so these rows pass the billstatus = 'C' filter in
	 * getAllGroupRecordDataSetByCostAccountByCache.
	 */
	public static final String ACCOUNT_GROUP_SELECT = "id,groupsetting,iscompleted,costcolumn,costfields,groupvalue,entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.billno as billno,costaccounttype as booktype,"
			+ "costaccounttype.isingroup as isingroup,entryentity.calbillid as calbillid,entryentity.calentryid as calentryid,entryentity.costrecordentryid as costrecordentryid,entryentity.costaccount as costaccount, "
			+ "entryentity.material as material,entryentity.bookdate as bookdate,entryentity.period as period,entryentity.period.enddate as periodenddate,entryentity.baseqty as baseqty,entryentity.occupiedqty as occupiedqty, entryentity.weight as weight,"
			+ "entryentity.groupno as groupno,entryentity.isbeforeperiod as isbeforeperiod,TO_CHAR(id) as groupid,'C' as billstatus";
	/**
	 * Field list for loading whole account group record entities with their entries, used by
	 * getAllGroupRecordByBizBillIds.
	 */
	public static final String ACCOUNT_GROUP_LOAD = "id,costaccounttype,groupsetting,iscompleted,costcolumn,costfields,bizgrouprecordid,groupvalue,entryentity.type,entryentity.calentryid,"
			+ "entryentity.bizbillid,entryentity.billno,entryentity.calbillid,entryentity.costrecordentryid,entryentity.costaccount, entryentity.material,entryentity.bookdate,entryentity.period,"
			+ "entryentity.baseqty,entryentity.occupiedqty, entryentity.weight,entryentity.groupno,entryentity.isbeforeperiod";
	
	/**
	 * Flat row layout of business group records; the entry form id is aliased bizentityobject, and
	 * owner is kept for the cost account join in getBizGroupJoinCostRecordDS.
	 */
	public static final String IM_BGGROUP_SELECT = "id,bgsetting,bgsetting.grouptype,iscompleted,groupvalue,entryentity.type as type,entryentity.bizbillid as bizbillid,entryentity.bizentryid as bizentryid,entryentity.billno as billno,entryentity.owner as owner,entryentity.formid as bizentityobject";
	
	/**
	 * Filled by getCostFields on first use; stays null until then and is queried again while it is
	 * empty.
	 */
	private String costfields = null;
	
	/**
	 * Supplies the special group record rows that are unioned with the business rows before
	 * reducing.
	 */
	private BizGroupRecordSpecialBuilder specialGroupRecordBuilder = new BizGroupRecordSpecialBuilder();
	
	/**
	 * Map key is a form id and the value is its business bill ids. Each batch of ids gives one
	 * im_bgrecord entry filter and one special record filter for that form. Built records come
	 * from buildGroupRecordDyn as new objects, and matching stored cal_account_grouprecord
	 * entities are loaded and added, so one bill can be represented by both.
	 */
	public DynamicObject[] getAllGroupRecordByBizBillIds(Map<String, Set<Long>> formId2BizbillidMap) {
		Set<QFilter> bgFilters = new HashSet<QFilter>(16);
		Set<QFilter> spBgFilters = new HashSet<QFilter>(16);
		Set<Long> allBizbillids = new HashSet<Long>(16);
		
		for(Entry<String,Set<Long>> mapEntry:formId2BizbillidMap.entrySet()) {
			String formid = mapEntry.getKey();
			Set<Long> bizBillids = mapEntry.getValue();
			
			allBizbillids.addAll(bizBillids);
			// 过滤器
			Lists.partition(new ArrayList<Long>(bizBillids), BATCH_IN_SIZE).forEach(list -> {
				QFilter bgFilter = new QFilter("entryentity.formid", QCP.equals, formid);
				bgFilter.and("entryentity.bizbillid", QCP.in, list);
				bgFilters.add(bgFilter);
				QFilter spFilter = new QFilter("bizentityobject", QCP.equals, formid);
				spFilter.and("bizbillid", QCP.in, list);
				spBgFilters.add(spFilter);
			});
		}
		
		// needQuerTwice is false and no period map is given on this path.
		DataSet dataSet = this.getBizGroupRecordAndSpecialRecordDataSet(bgFilters, spBgFilters, false,null);
		// 处理需要构造哪些单据
		Set<DynamicObject> buildRecords = this.buildGroupRecordDyn(dataSet);
		
		// 获取成本集合
		QFilter filter = new QFilter("entryentity.bizbillid", QCP.in, allBizbillids);
		// Stored records are matched by bizbillid alone, across all forms, in a single
		// unpartitioned IN filter.
		DynamicObject[] loadRecords = BusinessDataServiceHelper.load("cal_account_grouprecord", ACCOUNT_GROUP_LOAD, filter.toArray());
		if(loadRecords != null && loadRecords.length > 0) {
			buildRecords.addAll(Arrays.asList(loadRecords));
		}
		
		return buildRecords.toArray(new DynamicObject[0]);
	}
	
	/**
	 * Same filtering as getAllGroupRecordByBizBillIds but stays in DataSet form. A third filter
	 * per batch selects stored account group records by bizbillid, and their rows are unioned
	 * after the built ones.
	 */
	public DataSet getAllGroupRecordDataSetByBizBillIds(Map<String, Set<Long>> formId2BizbillidMap) {
		Set<QFilter> bgFilters = new HashSet<QFilter>(16);
		Set<QFilter> spBgFilters = new HashSet<QFilter>(16);
		Set<QFilter> accFilters = new HashSet<QFilter>(16);
		
		for(Entry<String,Set<Long>> mapEntry:formId2BizbillidMap.entrySet()) {
			String formid = mapEntry.getKey();
			Set<Long> bizBillids = mapEntry.getValue();
			
			// 过滤器
			Lists.partition(new ArrayList<Long>(bizBillids), BATCH_IN_SIZE).forEach(list -> {
				QFilter bgFilter = new QFilter("entryentity.formid", QCP.equals, formid);
				bgFilter.and("entryentity.bizbillid", QCP.in, list);
				bgFilters.add(bgFilter);
				QFilter spFilter = new QFilter("bizentityobject", QCP.equals, formid);
				spFilter.and("bizbillid", QCP.in, list);
				spBgFilters.add(spFilter);
				
				QFilter accFilter = new QFilter("entryentity.bizbillid", QCP.in, list);
				accFilters.add(accFilter);
			});
		}
		
		DataSet dataSet = this.getBizGroupRecordAndSpecialRecordDataSet(bgFilters, spBgFilters, false,null);
		
		// 获取成本GroupRecord
		DataSet accGroupDataSet = this.getAccGroupDataSet(accFilters);
		
		dataSet = dataSet.union(accGroupDataSet);
		
		return dataSet;
	}
	
	/**
	 * 缓存数据靠超时时间保证数据一致性，返回缓存ID
	 */
	public String getAllGroupRecordDataSetByCostAccountByCache(Map<Long, Set<Object>> costAccount2MaterialidMap, String selectFields) {
		// Builds the full cost-account result, keeps rows whose billstatus is 'C' and projects
		// selectFields, which must name columns of that result.
		DataSet dataSet = this.getAllGroupRecordDataSetByCostAccount(costAccount2MaterialidMap);
		// 过滤成本集合
		dataSet = dataSet.where("billstatus = 'C'");
		dataSet = dataSet.select(selectFields);
		CacheHint cacheHint = new CacheHint();
		// Lifetime comes from the BIZGROUP_CACHE_TIMEOUT database parameter, read as seconds.
		cacheHint.setTimeout(CalDbParamServiceHelper.getInteger(CalDbParamConstant.BIZGROUP_CACHE_TIMEOUT), TimeUnit.SECONDS);
		CachedDataSet cache = dataSet.cache(cacheHint);
		// 获取缓存ID
		String cacheId = cache.getCacheId();
		return cacheId;
	}
	
	// 根据成本账户获取 成本、业务集合
	public DataSet getAllGroupRecordDataSetByCostAccount(Map<Long, Set<Object>> costAccount2MaterialidMap) {
		// A null map is treated as empty, so every cost account is queried and none is limited by
		// material.
		if(costAccount2MaterialidMap == null) {
			costAccount2MaterialidMap = new HashMap<>(16);
		}
		// 1=1 matches all cost accounts when no ids are given.
		QFilter costAccountFilter = QFilter.of("1=1");
		if(!costAccount2MaterialidMap.isEmpty()) {
			costAccountFilter = new QFilter("id",QCP.in, costAccount2MaterialidMap.keySet());
		}
		
		// 根据成本账户获取成本核算组织
		Map<Long, Set<Long>> calOrg2CostAccountMap = new HashMap<Long, Set<Long>>(16);
		Set<Long> allCostaccountIds = new HashSet<Long>(16);
		// Groups the cost accounts by their cost accounting organisation and also collects all
		// their ids.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount", "id,calorg", costAccountFilter.toArray(), null);){
			for(Row row : ds) {
				Long costAccountId = row.getLong("id");
				Long calorgId = row.getLong("calorg");
				Set<Long> costaccountIds = calOrg2CostAccountMap.computeIfAbsent(calorgId, k -> new HashSet<Long>(4));
				costaccountIds.add(costAccountId);
				allCostaccountIds.add(costAccountId);
			}
		}
		
		// 获取成本账户对应的当前期间
		Map<Long, DynamicObject> currentPeriodMap = PeriodHelper.getCurrentPeriods(allCostaccountIds);
		Map<Long, Long> currentPeriodIdMap = new HashMap<Long, Long>(16);
		for(Long allCostaccountId:allCostaccountIds) {
			DynamicObject periodDyn = currentPeriodMap.get(allCostaccountId);
			// Accounts without a current period are mapped to period id 0 rather than left out.
			Long periodid = 0L;
			if(periodDyn != null) {
				periodid = periodDyn.getLong("id");
			}
			currentPeriodIdMap.put(allCostaccountId, periodid);
		}
		
		// 计算成本核算组织所对应的业务组织的最小业务日期及物料范围
		Map<Long, Set<Long>> ownersByCalorgIds = AccountingSysHelper.getOwnersByCalorgIds(calOrg2CostAccountMap.keySet());
		Map<Long, Date> owner2Bookdate = new HashMap<>(16);
		Map<Long, Set<Object>> owner2MaterialIdsMap = new HashMap<>(16);
		for(Entry<Long, Set<Long>> longSetEntry:calOrg2CostAccountMap.entrySet()) {
			Long calorgId = longSetEntry.getKey();
			Set<Long> costAccountIds = longSetEntry.getValue();
			// 计算最小的业务日期
			Date minBookdate = null;
			for(Long costAccountId:costAccountIds) {
				DynamicObject currentPeriod = currentPeriodMap.get(costAccountId);
				if(null == currentPeriod) {
					minBookdate = null;
					break;
				}
				Date startDate = currentPeriod.getDate("begindate");
				if(minBookdate == null || minBookdate.after(startDate)) {
					minBookdate = startDate;
				}
			}
			// 物料集合取并集，任一成本账户未限定物料则不限定
			Set<Object> materialIds = new HashSet<Object>(16);
			for(Long costAccountId:costAccountIds) {
				Set<Object> curMaterialIds = costAccount2MaterialidMap.get(costAccountId);
				if(curMaterialIds == null) {
					materialIds = null;
					break;
				}
				materialIds.addAll(curMaterialIds);
			}
			// 相同业务组织物料取并集，日期取较小日期
			Set<Long> owners = ownersByCalorgIds.get(calorgId);
			if(owners != null && !owners.isEmpty()) {
				for(Long owner:owners) {
					// An owner shared by several organisations keeps the earlier date and the
					// union of materials, and a null on either side wins. E.g. March 1 with {1,2}
					// and February 1 with {3} give February 1 and {1,2,3}.
					if(owner2Bookdate.containsKey(owner)) {
						Date curBookdate = owner2Bookdate.get(owner);
						Set<Object> curMaterialIds = owner2MaterialIdsMap.get(owner);
						if(curBookdate == null || minBookdate == null) {
							owner2Bookdate.put(owner, null);
						}else if(minBookdate.before(curBookdate)) {
							owner2Bookdate.put(owner, minBookdate);
						}
						if(curMaterialIds == null || materialIds == null) {
							owner2MaterialIdsMap.put(owner, null);
						}else {
							curMaterialIds.addAll(materialIds);
						}
					}else {
						owner2Bookdate.put(owner, minBookdate);
						owner2MaterialIdsMap.put(owner, materialIds);
					}
				}
			}
		}
		
		// 构造过滤器集合，用于获取业务单据构造的成本集合
		Set<QFilter> bgFilters = new HashSet<QFilter>(16);
		Set<QFilter> spBgFilters = new HashSet<QFilter>(16);
		Set<QFilter> accFilters = new HashSet<QFilter>(16);
		// Set when any cost account carries a non-empty material list, and passed on to the
		// special record builder.
		boolean needQuerTwice = false;
		// One business record filter per owner. Organisations with no mapped owners add none, and
		// with no filters at all the business side comes back empty.
		for(Entry<Long, Date> mapEntry:owner2Bookdate.entrySet()) {
			Long owner = mapEntry.getKey();
			Date bookdate = mapEntry.getValue();
			Set<Object> materialids = owner2MaterialIdsMap.get(owner);
			QFilter bgFilter = new QFilter("entryentity.owner", QCP.equals, owner);
			if(bookdate != null) {
				bgFilter.and("entryentity.bookdate", QCP.large_equals, bookdate);
			}
			if(materialids != null && !materialids.isEmpty()) {
				bgFilter.and("entryentity.material", QCP.in, materialids);
			}
			bgFilters.add(bgFilter);
		}
		
		// For each cost account: special records from the current period start on, and stored
		// account records not flagged isbeforeperiod; both are narrowed by material when a list is
		// given.
		for(Long costaccountId:allCostaccountIds) {
			QFilter spFilter = new QFilter("costaccount", QCP.equals, costaccountId);
			QFilter accFilter = new QFilter("entryentity.costaccount", QCP.equals, costaccountId);
			accFilter.and("entryentity.isbeforeperiod", QCP.equals, Boolean.FALSE);
			DynamicObject currentPeriod = currentPeriodMap.get(costaccountId);
			if(currentPeriod != null) {
				spFilter.and("bookdate", QCP.large_equals, currentPeriod.getDate("begindate"));
			}
			
			Set<Object> materialids = costAccount2MaterialidMap.get(costaccountId);
			if(materialids != null && !materialids.isEmpty()) {
				needQuerTwice = true;
				accFilter.and("entryentity.material", QCP.in, materialids);
				spFilter.and("entry.material", QCP.in, materialids);
			}
			spBgFilters.add(spFilter);
			accFilters.add(accFilter);
		}
		
		// 通过单据集合获取业务单据DataSet，以及构造的成本集合
		DataSet dataSet = this.getBizGroupRecordAndSpecialRecordDataSet(bgFilters, spBgFilters, needQuerTwice, currentPeriodIdMap);
		
		// 获取成本集合
		DataSet accGroupDataSet = this.getAccGroupDataSet(accFilters);
		
		dataSet = dataSet.union(accGroupDataSet);
		
		return dataSet;
	}
	
	/**
	 * Turns the reduced rows into unsaved cal_account_grouprecord objects, one per key and one
	 * entry per row. The key joins id, group setting, cost account and book type, with the cost
	 * account replaced by 0 when the book type is in group. E.g. id 100, setting 7, account 55,
	 * book type 3 gives 100#7#55#3, or 100#7#0#3 when in group. Records that differ only by cost
	 * account carry the same id.
	 */
	private Set<DynamicObject> buildGroupRecordDyn(DataSet dataSet){
		Map<String, DynamicObject> resultMap = new HashMap<String, DynamicObject>(16);
		for(Row row: dataSet) {
			Long id = row.getLong("id"), groupsetting = row.getLong("groupsetting"), bookType = row.getLong("booktype"), costAccountId = row.getLong("costaccount");
			boolean isIngroup = row.getBoolean("isingroup");
			String curKey = "";
			if(isIngroup) {
				curKey = id + "#" + groupsetting + "#0#" + bookType;
			}else {
				curKey = id + "#" + groupsetting +"#" + costAccountId + "#" + bookType;
			}
			DynamicObject record = resultMap.get(curKey);
			if(record == null) {
				record = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
				record.set("id", row.getLong("id"));
				record.set("costaccounttype", bookType);
				record.set("groupsetting", groupsetting);
				record.set("groupsetting_id", groupsetting);
				record.set("costaccounttype_id", bookType);
				record.set("iscompleted", row.getBoolean("iscompleted"));
				record.set("costfields", row.getString("costfields"));
				record.set("costcolumn", costcolumn);
				// bizgrouprecordid repeats the business record id.
				record.set("bizgrouprecordid", row.getLong("id"));
				record.set("groupvalue", row.getString("groupvalue"));
				resultMap.put(curKey, record);
			}
			DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
			DynamicObject entryRow = entry.addNew();
			entryRow.set("type", row.getString("type"));
			entryRow.set("calentryid", row.getLong("calentryid"));
			entryRow.set("calbillid",row.getLong("calbillid"));
			entryRow.set("costrecordentryid", row.getLong("costrecordentryid"));
			entryRow.set("costaccount", row.getLong("costaccount"));
			entryRow.set("costaccount_id", row.getLong("costaccount"));
			entryRow.set("period", row.getLong("period"));
			entryRow.set("bookdate", row.getDate("bookdate"));
			entryRow.set("material", row.getLong("material"));
			entryRow.set("baseqty", row.getBigDecimal("baseqty"));
			entryRow.set("occupiedqty", row.getBigDecimal("occupiedqty"));
			entryRow.set("weight", row.getBigDecimal("weight"));
			entryRow.set("bizbillid", row.getBigDecimal("bizbillid"));
			entryRow.set("billno", row.getString("billno"));
			// Group numbers are reset to 0 on every built entry.
			entryRow.set("groupno", 0L);
			entryRow.set("isbeforeperiod", row.getBoolean("isbeforeperiod"));
		}
		Set<DynamicObject> records = new HashSet<DynamicObject>(resultMap.values());
		return records;
	}
	
	/**
	 * Attaches cost record entries to business group rows via bizentryid = bizbillentryid. A left
	 * join keeps entries that have no cost record; these then get default cost columns and the
	 * cost accounts of their owner.
	 */
	private DataSet getBizGroupJoinCostRecordDS(DataSet dataSet) {
		// 根据没有成本记录，则直接生成默认的成本GroupRecord 
		String costRecordSelect = "billstatus,invscheme.isinupdate,invscheme.isoutupdate,calbilltype,entry.bizbillentryid as bizbillentryid,bookdate,period,period.enddate as periodenddate,costaccount.booktype as booktype,costaccount.booktype.isingroup as isingroup,"
				+ "calbillid,entry.calentryid as calentryid, entry.id as costrecordentryid,costaccount,entry.material as material,entry.baseqty as baseqty,entry.weight as weight,entry.accounttype as accounttype";
		Set<Long> allBizBillIds = new HashSet<Long>(16);
		Set<Long> allOwnerids = new HashSet<Long>(16);
		
		// Works on a copy because dataSet is joined afterwards; the grouping yields the distinct
		// bill and owner ids.
		for(Row row:dataSet.copy().groupBy(new String[]{"bizbillid","owner"}).finish()) {
			allBizBillIds.add(row.getLong("bizbillid"));
			allOwnerids.add(row.getLong("owner"));
		}
		
		DataSet costRecordSet = null;
		// Cost records created by splitting are excluded.
		QFilter filter = new QFilter("issplitcreate", QCP.equals, Boolean.FALSE);
		// Batches only from BATCH_IN_SIZE ids upward; below that a single IN filter is used.
		if(allBizBillIds.size() >= BATCH_IN_SIZE ) {
			List<Input> crInputs = new ArrayList<Input>(16);
			Lists.partition(new ArrayList<Long>(allBizBillIds), BATCH_IN_SIZE).forEach(list -> {
				QFilter crFilter1 = new QFilter("bizbillid", QCP.in, list);
				Input crInput = new OrmInput(this.getClass().getName(), "cal_costrecord_subentity", costRecordSelect, new QFilter[] {crFilter1,filter});
				crInputs.add(crInput);
			});
			costRecordSet = Algo.create(this.getClass().getName()).createDataSet(crInputs.toArray(new Input[crInputs.size()]));
		}else {
			QFilter crFilter = new QFilter("bizbillid", QCP.in, allBizBillIds);
			costRecordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", costRecordSelect, new QFilter[] {crFilter,filter}, null);
		}
		
		// 关联成本记录
		DataSet groupRecord = dataSet.join(costRecordSet, JoinType.LEFT).on("bizentryid", "bizbillentryid").select(
				new String[] {"id","bgsetting as groupsetting","iscompleted","type","bizbillid","bgsetting.grouptype","groupvalue","billno","owner","bizentityobject"}, costRecordSet.getRowMeta().getFieldNames()).finish();
		// 有没有成本记录的分开
		DataSet[] groupRecords = groupRecord.splitByFilter(new String[] {"booktype == null"}, true);
		
		// 关联成本账户
		DataSet costAccountDs = AccountingSysHelper.getAccountingSysCostaccountDataSetByOwners(allOwnerids);
		// 无成本记录的行去掉成本账户相关列，改取关联到的成本账户
		Set<String> fieldNames = new HashSet<String>(Arrays.asList(groupRecord.getRowMeta().getFieldNames()));
		Set<String> noTypeFields = new HashSet<String>(fieldNames);
		noTypeFields.remove("costaccount");
		noTypeFields.remove("booktype");
		noTypeFields.remove("isingroup");
		groupRecords[0] = groupRecords[0].join(costAccountDs, JoinType.LEFT).on("owner", "owner").select(noTypeFields.toArray(new String[0]), 
				new String[]{"costaccount","booktype","isingroup"}).finish();
		// Fills defaults for unmatched rows: status 'A', calbilltype 'OUT', zero ids and
		// quantities, and 0 or false where no cost account was joined. After the business columns,
		// the column order repeats costRecordSelect, so the union with the matched rows lines up.
		groupRecords[0] = groupRecords[0].select("id,groupsetting,iscompleted,type,bizbillid,bgsetting.grouptype,groupvalue,billno,owner,bizentityobject,'A' as billstatus,true as invscheme.isinupdate,true as invscheme.isoutupdate,'OUT' calbilltype,0L as bizbillentryid,null as bookdate,0L as period,null as periodenddate,"
				+ "case when booktype = null then 0L else booktype end as booktype,case when isingroup = null then false else isingroup end as isingroup,"
				+ "0L as calbillid,0L as calentryid,0L as costrecordentryid,case when costaccount = null then 0L else costaccount end as costaccount,0L as material,0 as baseqty,0 as weight,' ' as accounttype");
		groupRecord = groupRecords[1].union(groupRecords[0]);
		
		return groupRecord;
	}
	
	/**
	 * Returns the ids of cad_subelement rows with syncflag "1", joined by commas, querying only
	 * when costfields is null or empty; the order follows HashSet iteration.
	 */
	private String getCostFields() {
		if (StringUtils.isEmpty(costfields)) {
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement", "id", new QFilter("syncflag", QCP.equals, "1").toArray(), null);){
				Set<String> set = new HashSet<String>(16);
				for(Row row:ds) {
					set.add(row.getString("id"));
				}
				costfields = String.join(",",set);
			}
		}
		return costfields;
	}
	
	/**
	 * Loads stored account group rows in two steps. First, ids are collected from the filters: one
	 * query for a single filter, or combined OrmInputs for several. Then full rows are read by id
	 * in batches of BATCH_IN_SIZE. With no filters or no matches it returns an empty DataSet with
	 * the select's layout.
	 */
	private DataSet getAccGroupDataSet(Set<QFilter> accFilters) {
		Set<Long> accIds = new HashSet<Long>(16);
		if (accFilters != null && accFilters.size() == 1) {
			DataSet accIdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord",
					"id", accFilters.iterator().next().toArray(), null);
			for (Row row : accIdDS) {
				accIds.add(row.getLong("id"));
			}
		}else if(accFilters != null && accFilters.size() > 1) {
			List<Input> accidInputs = new ArrayList<Input>(16);
			for(QFilter accFilter:accFilters) {
				Input accinput = new OrmInput(this.getClass().getName(), "cal_account_grouprecord",
						"id", accFilter.toArray());
				accidInputs.add(accinput);
			}
			DataSet accIdDS = Algo.create(this.getClass().getName()).createDataSet(accidInputs.toArray(new OrmInput[0]));
			for (Row row : accIdDS) {
				accIds.add(row.getLong("id"));
			}
		}
		
		DataSet accReocrdDS = null;
		// The computed groupid and billstatus columns are typed as strings in the meta used for
		// the empty result and for the batched inputs.
		RowMeta rowMeta = ORM.create().createRowMeta("cal_account_grouprecord", ACCOUNT_GROUP_SELECT);
		rowMeta.getField("groupid").setDataType(DataType.StringType);
		rowMeta.getField("billstatus").setDataType(DataType.StringType);
		if(accIds.isEmpty()) {
			// 返回空DataSet
			DataSet emptyDs = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
			return emptyDs;
		}else if(accIds.size() <= BATCH_IN_SIZE ) {
			QFilter accFilter = new QFilter("id",QCP.in,accIds);
			accReocrdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_account_grouprecord", ACCOUNT_GROUP_SELECT, 
					accFilter.toArray(), null);
		}else{
			List<Input> accReocrdInputs = new ArrayList<Input>(16);
			Lists.partition(new ArrayList<Long>(accIds), BATCH_IN_SIZE).forEach(list -> {
				QFilter accFilter1 = new QFilter("id", QCP.in, list);
				Input accinput1 = new OrmInput(this.getClass().getName(), "cal_account_grouprecord",
						ACCOUNT_GROUP_SELECT, accFilter1.toArray(),rowMeta);
				accReocrdInputs.add(accinput1);
			});
			accReocrdDS = Algo.create(this.getClass().getName()).createDataSet(accReocrdInputs.toArray(new OrmInput[0]));
		}
		return accReocrdDS;
	}
	
	/**
	 * Shared pipeline: business rows with their cost records, plus special group rows, are grouped
	 * by id, group setting and book type. BizGroupRecordBuilderFunction then reduces each group,
	 * using the period map, the cost columns and the synchronised cost fields.
	 */
	private DataSet getBizGroupRecordAndSpecialRecordDataSet(Set<QFilter> bgFilters, Set<QFilter> spBgFilters, boolean needQuerTwice, Map<Long, Long> currentPeriodMap) {
		// 根据单据集获取业务GroupRecord集合
		DataSet bgRecordDS = getBizGrouopRecordDataSet(bgFilters);
		// Drops identical rows before the cost record join.
		bgRecordDS = bgRecordDS.distinct();
		
		// 根据业务GroupRecord集合获取成本集合
		DataSet groupRecordDS = this.getBizGroupJoinCostRecordDS(bgRecordDS);
		
		// 根据特殊单据集获取组集合
		DataSet specialGroupRecordDS = this.specialGroupRecordBuilder.getSpecialGroupRecord(spBgFilters, needQuerTwice);
		
		groupRecordDS = groupRecordDS.union(specialGroupRecordDS);

		groupRecordDS = groupRecordDS.groupBy(new String[] { "id", "groupsetting","booktype" }).reduceGroup(new BizGroupRecordBuilderFunction(currentPeriodMap, costcolumn, this.getCostFields()));
		return groupRecordDS;
	}
	
	/**
	 * Same two-step id-then-row scheme as getAccGroupDataSet, applied to im_bgrecord. When nothing
	 * matches, an empty DataSet with the IM_BGGROUP_SELECT layout still gives the later join its
	 * columns.
	 */
	private DataSet getBizGrouopRecordDataSet(Set<QFilter> bgFilters) {
		// 按过滤器获取GroupRecordid集合
		Set<Long> bgIds = new HashSet<Long>(16);
		if(bgFilters != null && bgFilters.size() == 1) {
			DataSet bgIdDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord", "id", bgFilters.iterator().next().toArray(), null);
			for(Row row: bgIdDS) {
				bgIds.add(row.getLong("id"));
			}
		}else if(bgFilters != null && bgFilters.size() > 1){
			List<Input> idInputs = new ArrayList<Input>(16);
			for(QFilter filter:bgFilters) {
				Input input = new OrmInput(this.getClass().getName(), "im_bgrecord", "id", filter.toArray());
				idInputs.add(input);
			}
			DataSet bgIdDS = Algo.create(this.getClass().getName()).createDataSet(idInputs.toArray(new OrmInput[0]));
			for(Row row: bgIdDS) {
				bgIds.add(row.getLong("id"));
			}
		}
		
		// 获取业务GroupRecord
		DataSet bgRecordDS = null;
		if(bgIds.isEmpty()) {
			// 获取空的DataSet
			RowMeta rowMeta = ORM.create().createRowMeta("im_bgrecord", IM_BGGROUP_SELECT);
			bgRecordDS = Algo.create(this.getClass().getName()).createDataSet(new ArrayList<>(16), rowMeta);
		}else if(bgIds.size() <= BATCH_IN_SIZE) {
			QFilter filter = new QFilter("id", QCP.in, bgIds);
			bgRecordDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_bgrecord", IM_BGGROUP_SELECT, filter.toArray(), null);
		}else {
			List<Input> bgReocrdInputs = new ArrayList<Input>(16);
			Lists.partition(new ArrayList<Long>(bgIds), BATCH_IN_SIZE).forEach(list -> {
				QFilter filter = new QFilter("id", QCP.in, list);
				Input input = new OrmInput(this.getClass().getName(), "im_bgrecord", IM_BGGROUP_SELECT, filter.toArray());
				bgReocrdInputs.add(input);
			});
			
			bgRecordDS = Algo.create(this.getClass().getName()).createDataSet(bgReocrdInputs.toArray(new OrmInput[0]));
		}
		return bgRecordDS;
	}
	
}
