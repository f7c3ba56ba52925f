package kd.fi.cal.formplugin.calculate.in;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * 入库汇总核算表单插件
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin  implements UploadListener, BeforeF7SelectListener, ProgresssListener {
	private String QFILTER = "qfilter";
	private String UNITACTUALCOST = "unitactualcost";
	private String ACTUALCOST = "actualcost";
	private String BASEQTY = "baseqty";
	private String AMT_PRECISION = "amtPrecision";
	private String COSTACCOUNT = "costaccountfilter";
	private String BIZTYPE = "biztypefilter";
	private String YEAR = "year";
	private String PERIOD_NUM = "periodnum";
	private String BILLTYPE = "billtypefilter";

	private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);
	private String exPreStr = "Exception@@";

	/**
	 * 提交任务
	 */
	private void doJob() {
		if (!doCheck()) {
			return;
		}
		DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection selectEntryDycs = new DynamicObjectCollection();
		int[] indexs = getSelectIndexs("entryentity");
		for (int index : indexs) {
			selectEntryDycs.add(entityColl.get(index));
		}
		// Only the rows selected in the grid are submitted; with none selected nothing is
		// dispatched.
		if (selectEntryDycs.size() == 0) {
			this.getView().showMessage(ResManager.loadKDString("\u8bf7\u5148\u7b5b\u9009\u8ba1\u7b97\u6570\u636e", "CalculateInCostPlugin_2", "fi-cal-formplugin", new Object[0]));
			return;
		}
		dispatchByBatch(selectEntryDycs);//自动按照批次提交任务
		this.getView().showMessage(ResManager.loadKDString("\u5df2\u63d0\u4ea4\u81f3\u540e\u53f0\u4efb\u52a1\uff0c\u8bf7\u7559\u610f\u7cfb\u7edf\u63d0\u793a", "CalculateInCostPlugin_29", "fi-cal-formplugin", new Object[0]));
	}

	private void doJobAll() {
		if (!doCheck()) {
			return;
		}
		DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
		if (entityColl.size() == 0) {
			this.getView().showMessage(ResManager.loadKDString("\u8bf7\u5148\u7b5b\u9009\u8ba1\u7b97\u6570\u636e", "CalculateInCostPlugin_2", "fi-cal-formplugin", new Object[0]));
			return;
		}
		dispatchByBatch(entityColl);//自动按照批次提交任务
		this.getView().showMessage(ResManager.loadKDString("\u5df2\u63d0\u4ea4\u81f3\u540e\u53f0\u4efb\u52a1\uff0c\u8bf7\u7559\u610f\u7cfb\u7edf\u63d0\u793a", "CalculateInCostPlugin_29", "fi-cal-formplugin", new Object[0]));
	}

	private boolean doCheck() {
		DynamicObject info = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		// Assumes the cost account field is filled; a null account fails here before the period
		// check.
		DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
		if (period == null) {
			this.getView().showMessage(ResManager.loadKDString("\u8be5\u6210\u672c\u8d26\u7c3f\u672a\u7ed3\u675f\u521d\u59cb\u5316\uff01", "CalculateInCostPlugin_31", "fi-cal-formplugin", new Object[0]));
			return false;
		} else {
			int year = period.getInt("periodyear");
			int number = period.getInt("periodnumber");
			// Periods are compared as year*100+period, e.g. 2024 period 3 becomes 202403, so a
			// later year always compares greater.
			int periodNumBefore = year * 100 + number;
			int periodNumAfter = this.getAfterPeriod(periodNumBefore);
			// Submission is refused when the period chosen on the form is earlier than the cost
			// account's current period.
			if (periodNumAfter < periodNumBefore) {
				this.getView().showMessage(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u4fee\u6539\u5f80\u671f\u6570\u636e\u7684\u6210\u672c!", "CalculateInCostPlugin_3", "fi-cal-formplugin", new Object[0]));
				return false;
			} else {
				return true;
			}
		}
	}

	//构建任务参数
	private Map<String, Object> buildTaskParam(List<String> paramList){
		Map<String, Object> jobParams = new HashMap(16);
		jobParams.put("PARAMLIST", SerializationUtils.toJsonString(paramList));
		jobParams.put("QFILTER", this.getPageCache().get(QFILTER));
		jobParams.put("AMT_PRECISION", this.getPageCache().get(AMT_PRECISION));
		jobParams.put("SUMTYPE", this.getPageCache().get("mulsumType"));
		DynamicObject costAccount = (DynamicObject)this.getModel().getValue(COSTACCOUNT);
		jobParams.put("COSTACCOUNT", costAccount.getLong("id"));
		// Start and end times are sent as epoch millis; both fields must be filled or the unboxing
		// fails.
		jobParams.put("STARTTIME", ((Date)this.getModel().getValue("starttime")).getTime());
		jobParams.put("ENDTIME", ((Date)this.getModel().getValue("endtime")).getTime());
		// An empty year or period is sent as 0, giving a PAGE_YEARMONTH such as 0 or year*100.
		int year = this.getModel().getValue("year") == null ? 0 : (Integer)this.getModel().getValue("year");
		int period = this.getModel().getValue("periodnum") == null ? 0 : (Integer)this.getModel().getValue("periodnum");
		jobParams.put("PAGE_YEARMONTH", year * 100 + period);
		return jobParams;
	}

	//按批次提交
	private void dispatchByBatch(DynamicObjectCollection entityColl){
		//根据页面填的批量数来提交
		//每页大小
		Integer batch = (Integer)this.getModel().getValue("batchqty");
		// A non-positive batch size means "one batch holding every row", so pages becomes 1 and
		// the modulo below never divides by zero; a null batchqty would fail on unboxing here.
		if(batch<=0) {
			batch=entityColl.size();
		}
		//计算总的页数
		int pages = entityColl.size()/batch;
		if(entityColl.size()%batch !=0){
			pages++;
		}
		Set<Integer> curOpPages = new HashSet(pages);
		for (int i=0;i<pages;i++){
			curOpPages.add(i+1);
		}
		// The key is the page id plus the current millis, so each submission from the same page
		// gets its own set of outstanding page numbers in the app cache.
		String curOpPageIdTimeKey =this.getView().getPageId();
		curOpPageIdTimeKey = curOpPageIdTimeKey + System.currentTimeMillis();
		//记录本次提交的批次页码
		IAppCache appCache = AppCache.get("cal");
		// Every page number 1..pages is recorded before any job is dispatched; each job receives
		// this key and its PAGEINDEX so it can be matched against this set.
		appCache.put(curOpPageIdTimeKey,curOpPages);

		List<String> taskIds = new ArrayList(16);
		//按批次提交
		for (int pageIndex = 1;pageIndex<=pages;pageIndex++){
			// Start and end are inclusive row indexes, e.g. batch 10 page 3 covers 20..29, clamped
			// below to the last row (24 for 25 rows).
			int pageStart = (pageIndex-1)*batch;
			int pageEnd = (pageIndex)*batch-1;//含头含尾
			if(pageEnd >= entityColl.size()-1){
				pageEnd = entityColl.size()-1;
			}

			//构建本批次的参数
			List<String> paramList = buildCalInStrParamsBatch(pageStart,pageEnd,entityColl);

			List<Object> matIds = new ArrayList(16);
			for (int index = pageStart;index <= pageEnd;index++){
				DynamicObject entity = (DynamicObject)entityColl.get(index);
				matIds.add(entity.getDynamicObject("material").getPkValue());
			}
			Map<String, Object> jobParams = buildTaskParam(paramList);
			jobParams.put("MATIDS",matIds);
			jobParams.put("CUROPPAGEIDTIMEKEY",curOpPageIdTimeKey);
            jobParams.put("PAGEINDEX",pageIndex);
            //提交
			String batchStr = String.format("%s-[%s/%s]",batch,pageIndex,pages);
			jobParams.put("BATCHSTR",batchStr);
			String taskId = dispatchTask(batchStr,jobParams,curOpPageIdTimeKey);
			taskIds.add(taskId);
		}
		// Only the ids of the latest submission are kept; viewLog opens the task list filtered to
		// these ids.
		getPageCache().put("taskIds",JSONObject.toJSONString(taskIds));
	}

	//获取物料编码与id的映射
	private Map<String, Object> getMatNumIdMap(DynamicObjectCollection entityColl){
		Set<Object> matNums = new HashSet(16);
		for (int i=0;i<entityColl.size();i++){
			DynamicObject entity = (DynamicObject)entityColl.get(i);
			matNums.add(entity.getDynamicObject("material").getPkValue());
		}
		QFilter q = new QFilter("id","in",matNums);
		Map<String, Object> matNumIdMap = new HashMap(16);
		try(DataSet matDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_material","id,number",q.toArray(),null)) {
			for (Row row : matDs) {
				// Maps material number to id; two rows with the same material produce one entry.
				matNumIdMap.put(row.getString("number"), row.get("id"));
			}
		}
		return matNumIdMap;
	}

	private String dispatchTask(String batchStr,Map<String,Object> jobParams,String curOpPageIdTimeKey){
		DynamicObject costAccount = (DynamicObject)this.getModel().getValue(COSTACCOUNT);
		JobInfo job = new JobInfo();
        String content= String.format(ResManager.loadKDString("\u5165\u5e93\u6c47\u603b\u6838\u7b97-\u6210\u672c\u8d26\u7c3f\u7f16\u7801:%1$s,\u6210\u672c\u8d26\u7c3f\u540d\u79f0:%2$s", "CalculateInCostPlugin_39", "fi-cal-formplugin", new Object[0]),
                costAccount.getString("number"), costAccount.getString("name"));
        String opName = content;
		job.setName(opName+"-"+batchStr);
		job.setTaskDefineId("2TEE7NSZK++W");
		job.setJobType(JobType.BIZ);
		job.setParams(jobParams);
		job.setAppId("cal");
		job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.CalculateInCostTask");
		job.setRunByLang(Lang.get());
		String taskid = JobClient.dispatch(job);
		return taskid;
	}

	private int getAfterPeriod(Integer periodNumBefore) {
		DynamicObject entity = this.getModel().getDataEntity();
		DynamicObject info = (DynamicObject)entity.getDynamicObject(COSTACCOUNT);
		if (info == null) {
			// With no cost account the current period is returned unchanged, so the comparison in
			// doCheck passes.
			return periodNumBefore;
		} else {
			int yearNum = entity.getInt(YEAR);
			int periodNum = entity.getInt("periodnum");
			int periodNumAfter = yearNum * 100 + periodNum;
			return periodNumAfter;
		}
	}

	protected int[] getSelectIndexs(String billType) {
		EntryGrid mainEntryGrid = (EntryGrid)this.getControl(billType);
		int[] indexs = mainEntryGrid.getSelectRows();
		return indexs;
	}

	public void onProgress(ProgressEvent progressEvent) {
		String cacheId = (String)this.getPageCache().get("cacheId");
		// A zero progress is raised to 15 so the bar shows movement before any result is in.
		if (progressEvent.getProgress() == 0) {
			progressEvent.setProgress(15);
		}
		if (!StringUtils.isEmpty(cacheId)) {
			ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
			bar.stop();
			// A cacheId carrying the exception prefix holds an error message rather than a dataset
			// key; the prefix is stripped and the message is shown.
			if (cacheId.contains(this.exPreStr)) {
				progressEvent.setProgress(100);
				this.getView().showErrorNotification(cacheId.replace(this.exPreStr, ""));
				this.getPageCache().remove("cacheId");
			} else {
				progressEvent.setProgress(70);
				try {
					if (StringUtils.isEmpty(cacheId)) {
						return;
					}
					if (cacheId.contains("CALCULATE_PRICE@@")) {

						String replace = cacheId.replace("CALCULATE_PRICE@@", "");
						String priceVersion = getPageIdCacheValue(cacheId);
						String maxQueryVersion  = getPageIdCacheValue("cal_calculate_maxquery");
						// A price result is applied only if its version is at least the latest
						// query version; results from an older query are dropped so they cannot
						// overwrite rows of a newer one.
						if (StringUtils.isEmpty(priceVersion) || StringUtils.isEmpty(maxQueryVersion)
								|| Integer.parseInt(priceVersion) < Integer.parseInt(maxQueryVersion)) {
							logger.info("\u5165\u5e93\u6c47\u603b\u6838\u7b97\u5f02\u6b65\u53d6\u4ef7 price job is abort : max query {}, cur price {} ", maxQueryVersion,priceVersion);
							return;
						}
						DataSet priceDataSet = Algo.getCacheDataSet(replace).toDataSet(Algo.create(this.getClass().getName()), true);
						// The amount precision must already be in the page cache; a missing value
						// makes parseInt throw, and the error is shown by the catch below.
						int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION)) ;
						// beginInit/endInit wrap the bulk setValue calls so each cell change does
						// not fire its own change handling; the grid is refreshed once afterwards.
						this.getModel().beginInit();
						for (Row row : priceDataSet) {
							Integer rowIndex = row.getInteger("index");
							BigDecimal unitCost = row.getBigDecimal("price");
							BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex.intValue()).toString());
							// Cost = unit price * base qty rounded half-up to the amount
							// precision, e.g. 1.235 * 2 at precision 2 gives 2.47.
							BigDecimal cost = unitCost.multiply(qty).setScale(precision,RoundingMode.HALF_UP);
							this.getModel().setValue(UNITACTUALCOST, unitCost, rowIndex.intValue());
							this.getModel().setValue(ACTUALCOST, cost, rowIndex.intValue());
						}
						this.getModel().endInit();
						this.getView().updateView("entryentity");
						String s = ResManager.loadKDString("\u53d6\u4ef7\u5b8c\u6210\uff0c\u8bf7\u786e\u8ba4\u53d6\u4ef7\u7ed3\u679c\u540e\u66f4\u65b0\u5355\u636e\u6210\u672c", "CalculateInCostPlugin_41", "fi-cal-formplugin", new Object[0]);
						this.getView().showSuccessNotification(s);
						return;
					}
					//判断当前点击查询是否为最后一次
					String curVersionStr = getPageIdCacheValue(cacheId);
					String maxQueryVersionStr  = getPageIdCacheValue("cal_calculate_maxquery");
					// Same staleness rule for query results: only the newest query version is
					// loaded into the grid.
					if (StringUtils.isEmpty(curVersionStr) || StringUtils.isEmpty(maxQueryVersionStr)
							|| Integer.parseInt(curVersionStr) < Integer.parseInt(maxQueryVersionStr)) {
						//查询版本小于最后点击查询版本，跳过
						logger.info("\u5165\u5e93\u6c47\u603b\u6838\u7b97\u67e5\u8be2 curVersionStr {} , maxQueryVersionStr {}" , curVersionStr , maxQueryVersionStr);
						return;
					}

					DataSet gatherDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()), true);
					this.getModel().beginInit();
					this.loadRowData(gatherDataset);
					this.getModel().endInit();
					this.getView().updateView("entryentity");
					this.setCloumnVisible();
					String wetherchange = (String)this.getPageCache().get("wetherchange");
					if (!StringUtils.isEmpty(wetherchange)) {
						this.getView().getModel().setDataChanged(Boolean.parseBoolean(wetherchange));
					}
					//记录成功后的查询版本号
					putPageIdCacheValue("cal_calculate_query",curVersionStr);
				} catch (KDBizException e) {
					throw e;
				} catch (Throwable e) {
					this.getView().showErrorNotification(ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
				}finally {
					this.getPageCache().remove("cacheId");
					progressEvent.setProgress(100);
				}

			}
		}
	}

	private Map<String, String> getPageIdAppCache() {
		IAppCache appCache = AppCache.get("cal");
		String pageId = this.getView().getPageId();
		Map<String, String> keyValueMap = (Map) appCache.get(pageId, Map.class);
		// A page with no entry yet gets an empty map, so lookups return null rather than failing.
		keyValueMap = keyValueMap == null ? new HashMap(16) : keyValueMap;
		return keyValueMap;
	}

	/**
	 * 取当前页面缓存中的值
	 */
	private String getPageIdCacheValue(String key) {
		Map<String, String> pageIdAppCache = getPageIdAppCache();
		String value = pageIdAppCache.get(key);
		return value;
	}

	private void putPageIdCacheValue(String key,String value) {
		String pageId  = this.getView().getPageId();
		// The read-modify-write of the per-page map runs under a distributed lock keyed by page
		// id, so concurrent writers on the same page do not lose each other's entries.
		try (DLock dlock = DLock.create(pageId,this.getClass().getName()+"CalInCost-lock-")) {
			dlock.lock();
			Map<String, String> keyValueMap = getPageIdAppCache();
			keyValueMap.put(key,value);
			IAppCache appCache = AppCache.get("cal");
			appCache.put(pageId,keyValueMap);
		}
	}

	private void clearPageIdCacheValue() {
		String pageId  = this.getView().getPageId();
		IAppCache appCache = AppCache.get("cal");
		// Removes the whole per-page map, including the query and price version numbers.
		appCache.remove(pageId);
	}

	private void viewLog() {
		String taskIdsStr = getPageCache().get("taskIds");
		if(StringUtils.isNotEmpty(taskIdsStr)) {
			List<String> taskIds = (List<String>)SerializationUtils.fromJsonString(taskIdsStr, ArrayList.class);
			LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
			for (String taskId:taskIds) {
				linkQueryPkIdCollection.addLinkQueryPkId(taskId);
			}
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			showParameter.setBillFormId("sch_task");
			showParameter.setAppId("cal");
			showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(showParameter);
		}else{
			this.getView().showMessage(ResManager.loadKDString("\u6682\u65e0\u8fdb\u5ea6", "ExpBillCostPlugin_38", "fi-cal-formplugin", new Object[0]));
		}
	}

	//后台执行的必传项
	private void checkRequireIsNull(){
		// Each check throws a business exception naming the first missing required field, in this
		// order: cost account, business type, bill type, year, period.
		DynamicObject info = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		if (info == null) {
			throw new KDBizException(ResManager.loadKDString("\u6210\u672c\u8d26\u7c3f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CalculateInCostTask_14", "fi-cal-formplugin", new Object[0]));
		}
		String biztypes = this.getModel().getDataEntity().getString(BIZTYPE);
		if (StringUtils.isEmpty(biztypes)){
			throw new KDBizException(ResManager.loadKDString("\u6838\u7b97\u5355\u7c7b\u578b\u4e3a\u7a7a\uff0c\u8bf7\u7ef4\u62a4", "CalculateInCostTask_15", "fi-cal-formplugin", new Object[0]));
		}
		DynamicObjectCollection mulbilltype = this.getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
		if(mulbilltype.isEmpty()){
			throw new KDBizException(ResManager.loadKDString("\u5355\u636e\u7c7b\u578b\u4e3a\u7a7a\uff0c\u8bf7\u7ef4\u62a4", "CalculateInCostTask_16", "fi-cal-formplugin", new Object[0]));
		}
		int year = this.getModel().getDataEntity().getInt(YEAR);
		// A year or period of 0 is treated as not filled in.
		if(year == 0){
			throw new KDBizException(ResManager.loadKDString("\u4f1a\u8ba1\u5e74\u5ea6\u4e3a\u7a7a\uff0c\u8bf7\u7ef4\u62a4", "CalculateInCostTask_19", "fi-cal-formplugin", new Object[0]));
		}
		int periodNum = this.getModel().getDataEntity().getInt(PERIOD_NUM);
		if(periodNum == 0){
			throw new KDBizException(ResManager.loadKDString("\u4f1a\u8ba1\u671f\u95f4\u4e3a\u7a7a\uff0c\u8bf7\u7ef4\u62a4", "CalculateInCostTask_20", "fi-cal-formplugin", new Object[0]));
		}
	}

	private List<Set<Long>> getBatchIdList(Set<Long> ids){
		List<Set<Long>> balIdsArray = new ArrayList(16);
		Set<Long> balIds = null;
		long index = 0;
		for (Long id : ids) {
			// Splits ids into sets of at most 100000, e.g. 250000 ids give sets of 100000, 100000
			// and 50000; an empty input gives an empty list.
			if (index % 100000 == 0) {
				balIds = new HashSet<>();
				balIdsArray.add(balIds);
			}
			if (balIds != null) {
				balIds.add(id);
			}
			index++;
		}
		return balIdsArray;
	}

}
