/*
 * Holds the shared context for one fee-sharing run. The constructor turns the front-end parameter
 * map into a share standard, share date, accounting organization, base currency, maximum detail
 * count and exchange-rate converter. It also reads per-cost-account policy flags and open-period
 * end dates, throwing KDBizException when the base currency, rate table or open period is missing.
 * It then stores the expense summaries returned by FeeShareHelper.getElementMap. Afterwards,
 * dynamicField is called for each matched main bill to rebuild the multi-estimate maps,
 * first-estimate amounts and entry-id set. Each call replaces those fields rather than merging, so
 * callers must read them before the next call.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.sharemodel.IStandardAmtExchange;
import kd.fi.cal.business.sharemodel.StandardAmtExchange;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.FeeShareHelper;

/**
 * Getters return some collections as copies and others as the live field, so callers can change
 * the latter.
 */
public class FeeSharePrepare {
	private String shareStandard;//分摊标准
	private IStandardAmtExchange ichange;//本位币无法获取到汇率表时，则抛出异常
	private Date shareDate;//分摊日期
	/**
	 * Parsed from the "shareNum" parameter and boxed to Long by getShareNum.
	 */
	private long shareNum;//最大明细数
	/**
	 * The initial 0L is overwritten in the constructor by the "defaultId" value from
	 * FeeShareHelper.getElementMap.
	 */
	private Long defaultId = 0L;//无效收款单位
	private Map<String, Long[]> exitemElementMap = new HashMap<>();//费用项目汇总数据
	private Map<String, Long[]> cosTypeMaterialMap = new HashMap<>();//未入账汇总数据
	private List<Set<Long>> exitemAndEntryIdList = new ArrayList<>();//费用项目与费用单据关联分录id
	private Map<Long, Boolean> calByCostElementMap = new HashMap<>();//核算组织的成本核算策略的服务费用是否按成本要素归集
	private Map<Long, Boolean> supportTaxAmtMap = new HashMap<>();//核算组织的成本核算策略的是否以含税金额归集
	private DynamicObject calorg;//核算组织
	private DynamicObject sharecurrency;//本位币
	/**
	 * Replaced on each dynamicField call with the result of FeeShareHelper.queryIsFeeShare for
	 * that main bill's entry ids.
	 */
	private Set<Long> entryIdSet = new HashSet<>();//已校验的业务分录id
	private Date orgIdMaxPeriodDate = null;//核算组织最大开启期间结束日期
	private Set<String> exFieldSet = new HashSet<>();//特殊字段信息
	private Map<String, BigDecimal> firstCostEstCostMap = new HashMap<>();//入库单是否已首开暂估单
	private Map<String, List<DynamicObject>> multiCostEstCostAdjust = new HashMap<>();//多次暂估多次结算对象
	private Map<String, List<DynamicObject>> multiCostEstStdCostDiffBill = new HashMap<>();//多次暂估多次结算对象
	/**
	 * Assigned last in the constructor and keyed by main parent bill id; the two multi-estimate
	 * queries read it.
	 */
	private Map<Long, QFilter> bizDateFilterMap = null;//业务日期筛选
	private Map<Long, Date> costAccountBeginDateMap = new HashMap<>();//核算组织启用的成本账簿id与启用日期
	//储存成功处理分录id
	private Set<Object> succMainBillEntryIds = new HashSet<>(16);
	//储存成功处理单据id
	private Set<Long> succAssBillIds = new HashSet<>(16);

	/**
	 * Every parameter value is read as a String and parsed, so the map must carry strings for
	 * these keys.
	 */
	private final void init(Map<String, Object> paramMap) {
		String sharestandard = (String) paramMap.get("sharestandard");//分摊标准
		this.shareStandard = sharestandard;
		//分摊日期
		String sharedateStr = (String) paramMap.get("sharedate");
		Date sharedate = null;
		try {
			sharedate = new SimpleDateFormat("yyyy-MM-dd").parse(sharedateStr);
		} catch (ParseException e) {
		}
		this.shareDate = sharedate;
		//核算组织
		long calOrgId = Long.parseLong((String) paramMap.get("CALORG"));
		// 获取核算组织下成本要素归集的策略
		buildCostElementByCalOrgAndSupportTaxAmt(calOrgId);

		// The organization is loaded before setIchange runs, because that method's error message
		// reads the organization's name.
		DynamicObject calOrg = BusinessDataServiceHelper.loadSingle(calOrgId, "bos_org");
		this.calorg = calOrg;

		//本位币
		long sharecurrencyId = Long.parseLong((String) paramMap.get("sharecurrency"));
		DynamicObject sharecurrency = BusinessDataServiceHelper.loadSingle(sharecurrencyId, "bd_currency");
		this.sharecurrency = sharecurrency;

		//获取最大明细数
		long shareNum = Long.parseLong((String) paramMap.get("shareNum"));
		this.shareNum = shareNum;

		//汇率表，用于金额折本位币
		long exrateTableId = Long.parseLong((String) paramMap.get("exratetable"));
		// Must follow loading sharecurrency, since setIchange rejects a null currency or a zero
		// rate-table id.
		this.setIchange(exrateTableId);
		//获取核算组织下最大开启区间结束日期
		orgIdMaxPeriodDate = this.getMaxPeriodDateByOrgid(calOrgId);
		//获取核算组织下专用字段信息
		this.exFieldSet = CommonSettingHelper.getExFieldSet();
		//核算组织的成本账簿id 与 启用日期
		this.costAccountBeginDateMap = this.getMaxPeriodsDateByOrgid(calOrgId);
	}

	/**
	 * 获取核算组织下成本要素归集的策略
	 * 
	 * @param calOrgId 核算组织
	 */
	private void buildCostElementByCalOrgAndSupportTaxAmt(long calOrgId) {
		// 获取当前核算组织下的所有成本核算策略
		QFilter q = new QFilter("calorg", "=", calOrgId).and("enable", "=", '1');
		// Reads each enabled cost account of the organization with its policy's two flags.
		DynamicObjectCollection costAccounts =
				QueryServiceHelper.query("cal_bd_costaccount", "id,name,calpolicy.calbycostelement,calpolicy.supporttaxamt", q.toArray());

		for (DynamicObject costAccount : costAccounts) {
			Long costAccountId = costAccount.getLong("id");
			Boolean calbycostelement = costAccount.getBoolean("calpolicy.calbycostelement");
			Boolean supporttaxamt = costAccount.getBoolean("calpolicy.supporttaxamt");
			// 存储核算组织下的所有成本核算策略
			this.calByCostElementMap.put(costAccountId, calbycostelement);
			this.supportTaxAmtMap.put(costAccountId, supporttaxamt);
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param paramMap 前端传入参数
	 * @param matchResultMap 归集的主表单据与其分录
	 * @param asstUnMainAccount 非按主账簿生成的费用单据
	 * @param bizDateFilterMap 业务日期筛选条件
	 */
	public FeeSharePrepare(Map<String, Object> paramMap, Map<DynamicObject, List<DynamicObject>> matchResultMap,
			List<DynamicObject> asstUnMainAccount, Map<Long, QFilter> bizDateFilterMap) {
		// init must run first, because the getters and the exchange tool depend on the loaded
		// organization and currency.
		this.init(paramMap);
		//查询主表费用单汇总数据
		Collection<List<DynamicObject>> mainCostRecordCollection = matchResultMap.values();
		Set<DynamicObject> mainBills = matchResultMap.keySet();
		// The map values are the matched cost-record entry lists and the keys are the main bills
		// themselves; the result is unpacked by setCostRecordDetailData.
		Map<String, Object> returnMap = FeeShareHelper.getElementMap(mainCostRecordCollection, asstUnMainAccount, mainBills);
		//查询其余费用单据
		this.setCostRecordDetailData(returnMap);
		this.bizDateFilterMap = bizDateFilterMap;
	}

	/**
	 * 返回多次暂估多次结算对象
	 * 
	 * @return Map<String, List<DynamicObject>>
	 */
	public Map<String, List<DynamicObject>> getMultiCostEstCostAdjust() {
		return multiCostEstCostAdjust;
	}

	/**
	 * 返回多次暂估多次结算对象
	 * 
	 * @return Map<String, List<DynamicObject>>
	 */
	public Map<String, List<DynamicObject>> getMultiCostEstStdCostDiffBill() {
		return multiCostEstStdCostDiffBill;
	}

	/**
	 * 多次暂估多次结算对象取值
	 * 
	 * @param asstCostRecordEntryIdMap Map<业务id,费用id集合>
	 * @param feeShareRelation 单据费用单据分录匹配Bean
	 * @param asstBills 业务单据分录
	 */
	public void dynamicField(Map<Long, Set<Long>> asstCostRecordEntryIdMap, FeeShareRelation feeShareRelation,
			List<DynamicObject> asstBills) {
		DynamicObject mainBill = feeShareRelation.getMainBill();
		DynamicObject mainParentBill = feeShareRelation.getMainParentObj();
		// Gathers the id of each business entry plus any cost-record ids mapped from its
		// calentryid. Example: entries 11 (calentryid 5) and 12 (calentryid 6) with the map {5:
		// {21, 22}} give {11, 12, 21, 22}.
		long calEntryId = 0;
		Set<Long> entryIdSet = new HashSet<>();
		Set<Long> asstCostRecord = null;
		for (DynamicObject costRecordEntry : asstBills) {
			calEntryId = costRecordEntry.getLong("calentryid");
			entryIdSet.add(costRecordEntry.getLong("id"));
			asstCostRecord = asstCostRecordEntryIdMap.get(calEntryId);
			if (asstCostRecord != null) {
				entryIdSet.addAll(asstCostRecord);
			}
		}

		// All four steps below use the same expense item, supplier (the parent's asstact) and
		// entry-id set, and each overwrites its field.
		long exitemId = mainBill.getLong("expenseitem_id");
		long supplierId = mainParentBill.getLong("asstact.id");
		this.setMultiCostEstCostAdjust(entryIdSet, exitemId, feeShareRelation.getMainParentObj().getLong("id"), supplierId);
		this.setMultiCostEstStdCostDiffBill(entryIdSet, exitemId, feeShareRelation.getMainParentObj().getLong("id"), supplierId);
		this.setIsFirstCostEst(entryIdSet, exitemId, supplierId);
		this.seteEntryIdSet(entryIdSet);
	}

	/**
	 * 多次暂估多次结算对象
	 * 
	 * @param entryIdSet 单据分录id
	 * @param exitemId 费用项目id
	 * @param supplierId 供应商id
	 */
	public void setMultiCostEstCostAdjust(Set<Long> entryIdSet, Long exitemId, Long mainBillId, Long supplierId) {
		// A fresh map is built on every call, so data from the previous main bill is discarded.
		Map<String, List<DynamicObject>> multiCostEstCostAdjust = new HashMap<>();
		// 存货核算单是否走预提 false:否 true:是
		QFilter queryFilter = new QFilter("entryentity.feeprojectid", "=", exitemId).and("entryentity.invbillentryid", "in", entryIdSet)
				.and("entryentity.srcbizentityobject", "=", "cal_costestimatebill").and("checkstrikeaccount", "=", Boolean.FALSE);
		//过滤计算日期之后 买卖双方核算组织是否再有待处理单据
		queryFilter.and(bizDateFilterMap.get(mainBillId));
		// 获取当前供应商下未经过分摊的多次结算暂估
		queryFilter.and("custsupplier", "=", supplierId);
		// The filter tests entry fields, so one header id can come back once per matching entry;
		// the HashSet below removes duplicates.
		DynamicObjectCollection costAdjustBills = QueryServiceHelper.query("cal_costadjust_subentity", "id", queryFilter.toArray());

		// An empty result still replaces the field with an empty map.
		if (costAdjustBills.isEmpty()) {
			this.multiCostEstCostAdjust = multiCostEstCostAdjust;
			return;
		}
		Set<Long> ids = new HashSet<>();
		for (DynamicObject bill : costAdjustBills) {
			long id = bill.getLong("id");
			ids.add(id);
		}
		// Full bills are loaded because the grouping below needs their entry collections.
		DynamicObject[] costAdjustBillArray =
				BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity"));
		String id = "";
		List<DynamicObject> costEstAdjustBillList = null;

		// Every entry of each loaded bill is grouped, including entries the query filter did not
		// match.
		for (DynamicObject dynamicObject : costAdjustBillArray) {
			DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				id = entry.getString("invbillentryid");
				// The key is the entry's invbillentryid text followed by the supplier id with no
				// separator, e.g. "101" and 7 give "1017".
				String key = id + supplierId.toString();
				costEstAdjustBillList = multiCostEstCostAdjust.get(key);
				if (costEstAdjustBillList == null) {
					costEstAdjustBillList = new ArrayList<>();
				}
				// The whole bill is added once per entry that yields the key, so a bill with two
				// entries for the same inventory entry appears twice in that list.
				costEstAdjustBillList.add(dynamicObject);
				multiCostEstCostAdjust.put(key, costEstAdjustBillList);
			}
		}
		this.multiCostEstCostAdjust = multiCostEstCostAdjust;
	}

	/**
	 * 多次暂估多次结算对象
	 * 
	 * @param entryIdSet 单据分录id
	 * @param exitemId 费用项目id
	 * @param supplierId 供应商id
	 */
	public void setMultiCostEstStdCostDiffBill(Set<Long> entryIdSet, Long exitemId, Long mainBillId, Long supplierId) {
		// Same steps as setMultiCostEstCostAdjust, but it queries cal_stdcostdiffbill and stores
		// the result in multiCostEstStdCostDiffBill.
		Map<String, List<DynamicObject>> multiCostEstCostAdjust = new HashMap<>();
		// 存货核算单是否走预提 false:否 true:是
		QFilter queryFilter = new QFilter("entryentity.feeprojectid", "=", exitemId).and("entryentity.invbillentryid", "in", entryIdSet)
				.and("entryentity.srcbizentityobject", "=", "cal_costestimatebill").and("checkstrikeaccount", "=", Boolean.FALSE);
		//过滤计算日期之后 买卖双方核算组织是否再有待处理单据
		queryFilter.and(bizDateFilterMap.get(mainBillId));
		// 获取当前供应商下未经过分摊的多次结算暂估
		queryFilter.and("custsupplier", "=", supplierId);
		DynamicObjectCollection costAdjustBills = QueryServiceHelper.query("cal_stdcostdiffbill", "id", queryFilter.toArray());

		// An empty result still clears the previous main bill's data.
		if (costAdjustBills.isEmpty()) {
			this.multiCostEstStdCostDiffBill = multiCostEstCostAdjust;
			return;
		}
		Set<Long> ids = new HashSet<>();
		for (DynamicObject bill : costAdjustBills) {
			long id = bill.getLong("id");
			ids.add(id);
		}
		DynamicObject[] costAdjustBillArray =
				BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("cal_stdcostdiffbill"));
		String id = "";
		List<DynamicObject> costEstAdjustBillList = null;

		for (DynamicObject dynamicObject : costAdjustBillArray) {
			DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				id = entry.getString("invbillentryid");
				// Same key format as the cost-adjust map: invbillentryid text followed by the
				// supplier id.
				String key = id + supplierId.toString();
				costEstAdjustBillList = multiCostEstCostAdjust.get(key);
				if (costEstAdjustBillList == null) {
					costEstAdjustBillList = new ArrayList<>();
				}
				costEstAdjustBillList.add(dynamicObject);
				multiCostEstCostAdjust.put(key, costEstAdjustBillList);
			}
		}
		this.multiCostEstStdCostDiffBill = multiCostEstCostAdjust;
	}

	/**
	 * 查询入库单已首开暂估单的暂估金额
	 * 
	 * @param entryIdSet 待校验的单据分录
	 * @param exitemId 费用项目id
	 * @param supplierId 供应商id
	 */
	public void setIsFirstCostEst(Set<Long> entryIdSet, Long exitemId, Long supplierId) {
		// 判断当前入库单是否已首开暂估单
		Map<String, BigDecimal> firstCostEstCostMap = FeeShareHelper.getFirstCostEstCostMap(entryIdSet, exitemId, supplierId);
		// Replaced on each call with the map FeeShareHelper computes for this entry set, expense
		// item and supplier.
		this.firstCostEstCostMap = firstCostEstCostMap;
	}

	/**
	 * 分摊标准
	 * 
	 * @return 分摊标准
	 */
	public String getShareStandard() {
		return this.shareStandard;
	}

	/**
	 * 入库单已首开暂估单的暂估金额
	 * 
	 * @return 入库单已首开暂估单的暂估金额
	 */
	public Map<String, BigDecimal> getFirstCostEstCostMap() {
		return firstCostEstCostMap;
	}

	/**
	 * 专用字段信息
	 * 
	 * @return 专用字段信息
	 */
	public Set<String> getExFieldSet() {
		// Returns a modifiable copy, so changes by callers do not reach exFieldSet.
		Set<String> unmodifiableSet = new HashSet<>();
		unmodifiableSet.addAll(exFieldSet);
		return unmodifiableSet;
	}

	/**
	 * 核算组织下最大开启期间结束日期
	 * 
	 * @return Date
	 */
	public Date getOrgIdMaxPeriodDate() {
		// Never null after construction, because getMaxPeriodDateByOrgid throws instead of
		// returning null; the clone keeps callers from changing the stored date.
		return (Date) orgIdMaxPeriodDate.clone();
	}

	/**
	 * 核算组织下最大开启期间结束日期
	 * 
	 * @return Date
	 */
	public Map<Long, Date> getOrgIdMaxPeriodsDate() {
		// Returns the live map of cost-account id to the date from
		// AccountingSysHelper.getCurrentPeriodsMaxDateByOrg.
		return this.costAccountBeginDateMap;
	}

	/**
	 * 向检查分摊数据时存储核算组织最大开启期间结束日期
	 * 
	 * @param calorgId
	 */
	private Date getMaxPeriodDateByOrgid(long calorgId) {
		Date maxDate = AccountingSysHelper.getCurrentPeriodMaxDateByOrg(calorgId);
		// Throwing here stops construction when the helper finds no current period for the
		// organization.
		if (maxDate == null) {
			// 获取核算会计系统出错,核算组织当前期间失败。
			throw new KDBizException(ResManager.loadKDString("当前核算组织下没有启用中的成本账簿，或成本账簿未初始化", "FeeSharePrepare_4", "fi-cal-formplugin",
					new Object[0]));
		}
		return maxDate;
	}

	/**
	 * 向检查分摊数据时存储核算组织最大开启期间结束日期
	 * 
	 * @param calorgId
	 */
	private Map<Long, Date> getMaxPeriodsDateByOrgid(long calorgId) {
		Map<Long, Date> maxDates = AccountingSysHelper.getCurrentPeriodsMaxDateByOrg(calorgId);
		// Both null and empty results are rejected, so the map always has at least one entry after
		// construction.
		if (maxDates == null || maxDates.isEmpty()) {
			// 获取核算会计系统出错,核算组织当前期间失败。
			throw new KDBizException(ResManager.loadKDString("当前核算组织下没有启用中的成本账簿，或成本账簿未初始化", "FeeSharePrepare_4", "fi-cal-formplugin",
					new Object[0]));
		}
		return maxDates;
	}

	/**
	 * 本位币
	 * 
	 * @return 本位币
	 */
	public DynamicObject getSharecurrency() {
		return this.sharecurrency;
	}

	/**
	 * 汇率表id，可以获取本位币金额，本位币为空或者没有汇率表时抛出异常
	 * 
	 * @param exrateTableId 汇率表id
	 */
	public void setIchange(Long exrateTableId) {
		//本位币存在才能进行后续的分摊
		if (sharecurrency == null || exrateTableId == 0) {
			// 核算组织【%1$s】不存在本位币无法分摊，请维护核算组织本位币基础资料
			String content = String.format(ResManager.loadKDString("核算组织【%1$s】不存在本位币无法分摊，请维护核算组织本位币基础资料", "FeeSharePrepare_5",
					"fi-cal-formplugin", new Object[0]), calorg.getString("name"));
			throw new KDBizException(content);
		}
		this.ichange = new StandardAmtExchange(sharecurrency, exrateTableId, "1");//保留类型1
	}

	/**
	 * 核算组织
	 * 
	 * @return 核算组织
	 */
	public DynamicObject getCalorg() {
		return this.calorg;
	}

	/**
	 * 入库费用单据
	 * 
	 * @param returnMap 封装的费用单据
	 */
	@SuppressWarnings("unchecked")
	private final void setCostRecordDetailData(Map<String, Object> returnMap) {
		// The keys must match what FeeShareHelper.getElementMap puts; an absent key leaves the
		// field null, replacing its empty default.
		this.exitemElementMap = (Map<String, Long[]>) returnMap.get("exitemElementMap");
		this.cosTypeMaterialMap = (Map<String, Long[]>) returnMap.get("cosTypeMaterialMap");
		this.exitemAndEntryIdList = (List<Set<Long>>) returnMap.get("exitemAndEntryIdList");
		this.defaultId = (Long) returnMap.get("defaultId");
	}

	public Long getDefaultId() {
		return defaultId;
	}

	/**
	 * 费用项目与费用单据关联分录id
	 *
	 * @return
	 */
	public List<Set<Long>> getExitemAndEntryIdList() {
		// Copies only the list; the inner sets are still shared with the field.
		List<Set<Long>> unChangeList = new ArrayList<>();
		unChangeList.addAll(exitemAndEntryIdList);
		return unChangeList;
	}

	/**
	 * 费用项目汇总统计
	 * 
	 * @return Map
	 */
	public Map<String, Long[]> getExitemElementMap() {
		// Returns the live map from getElementMap without copying.
		return exitemElementMap;
	}

	/**
	 * 无入库单汇总
	 * 
	 * @return Map
	 */
	public Map<String, Long[]> getCosTypeMaterialMap() {
		// Also returned live, not copied.
		return cosTypeMaterialMap;
	}

	/**
	 * 可以获取本位币金额工具
	 * 
	 * @return 金额工具
	 */
	public IStandardAmtExchange getIchange() {
		return ichange;
	}

	/**
	 * 分摊日期
	 * 
	 * @return 分摊日期
	 */
	public Date getShareDate() {
		// A clone is returned so callers cannot change the stored date.
		return (Date) this.shareDate.clone();
	}

	/**
	 * 最大明细数
	 * 
	 * @return 最大明细数
	 */
	public Long getShareNum() {
		return shareNum;
	}

	public Map<Long, Boolean> getCalByCostElementMap() {
		return calByCostElementMap;
	}

	public void setCalByCostElementMap(Map<Long, Boolean> calByCostElementMap) {
		// Replaces the map filled from the cost-account query during construction.
		this.calByCostElementMap = calByCostElementMap;
	}

	public Map<Long, Boolean> getSuppotTaxAmtMap() {
		return supportTaxAmtMap;
	}

	/**
	 * 无效业务的id
	 * 
	 * @param entryIdSet
	 */
	public void seteEntryIdSet(Set<Long> entryIdSet) {
		// Stores whatever FeeShareHelper.queryIsFeeShare returns for the set, replacing the
		// previous main bill's set.
		Set<Long> containIdSet = FeeShareHelper.queryIsFeeShare(entryIdSet);
		this.entryIdSet = containIdSet;
	}

	/**
	 * 获取无效业务单据id
	 * 
	 * @return
	 */
	public Set<Long> getVerCalEntryIdSet() {
		// Returns a copy, so callers cannot change the stored set.
		Set<Long> unChangeSet = new HashSet<>();
		unChangeSet.addAll(entryIdSet);
		return unChangeSet;
	}

	public Set<Object> getSuccMainBillEntryIds() {
		return succMainBillEntryIds;
	}

	public Set<Long> getSuccAssBillIds() {
		return succAssBillIds;
	}

	@Override
	public String toString() {
		// The output leaves out several fields, such as multiCostEstStdCostDiffBill and the policy
		// maps, and labels entryIdSet as verifiedBizIdSet.
		return "FeeSharePrepare [shareStandard=" + shareStandard + ", ichange=" + ichange + ", shareDate=" + shareDate
				+ ", shareNum=" + shareNum + ", defaultId=" + defaultId + ", exitemElementMap=" + exitemElementMap
				+ ", cosTypeMaterialMap=" + cosTypeMaterialMap + ", exitemAndEntryIdList=" + exitemAndEntryIdList
				+ ", calorg=" + calorg + ", sharecurrency=" + sharecurrency + ", verifiedBizIdSet=" + entryIdSet
				+ ", orgIdMaxPeriodDate=" + orgIdMaxPeriodDate + ", exFieldSet=" + exFieldSet + ", firstCostEstCostMap="
				+ firstCostEstCostMap + ", multiCostEstCostAdjust=" + multiCostEstCostAdjust + "]";
	}
}
