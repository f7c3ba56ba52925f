package kd.fi.cal.formplugin.calculate.in;
import com.google.common.collect.Lists;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.business.fallprice.DealCalRangeFunction;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CalculateInParams;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener,
		BeforeF7SelectListener, ProgresssListener {

	private String GATHERKEY = "gatherid";
	private String QFILTER = "qfilter";
	private String sumType = null;
	private String AMT_PRECISION = "amtPrecision";//金额精度

	private String CALORG = "calorgfilter";
	private String COSTACCOUNT = "costaccountfilter";
	private String LOCATUINFILTER = "locationfilter";
	private String WAREHOUSE = "warehousefilter";
	private String YEAR = "year";
	private String PERIOD_NUM = "periodnum";
	private String STORAGEORGUNITFILTER = "storageorgunitfilter";
	private String OWNERFILTER = "ownerfilter";

	private String[] FIX_COL = new String[] { "material", "baseunit" };

	private static String REAL_COLS = "realCols";
	private static String CALRANGE = "calrange";
	private List<String> extendFields = new ArrayList<>(16);

	private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);

	private String exPreStr = "Exception@@";

	private void calorgChange() {
		DynamicObject calorgObj = (DynamicObject) getModel().getValue(CALORG);
		getModel().setValue("mainorgfilter", calorgObj);
		if (calorgObj == null) {
			getModel().setValue(COSTACCOUNT, null);
			getModel().setValue(YEAR, null);
			getModel().setValue(PERIOD_NUM, null);
			return;
		}
		// 按计算组织取成本核算账簿
		Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calorgObj.getLong("id"));
		if (null != costAccountid) {
			getModel().setValue(COSTACCOUNT, costAccountid);
		} else {
			getModel().setValue(COSTACCOUNT, null);
		}
		getModel().setValue(STORAGEORGUNITFILTER, null);
		getModel().setValue(OWNERFILTER, null);
		getModel().setValue(WAREHOUSE, null);
		getModel().setValue(LOCATUINFILTER, null);
		costAccountChange();

	}

	/**
	 * The unit cost is cost/qty, rounded HALF_UP to 10 decimals. For example, 10 / 3 gives
	 * 3.3333333333. A quantity of zero yields ZERO instead of an ArithmeticException.
	 */
	private BigDecimal calUnitCostByAct(BigDecimal qty, BigDecimal cost) {
		int precision = 10;
		BigDecimal unitCost = BigDecimal.ZERO;
		if (qty.compareTo(BigDecimal.ZERO) != 0) {
			unitCost = cost.divide(qty, precision, RoundingMode.HALF_UP);
		}
		return unitCost;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		String opKey = event.getOperateKey();
		if ("incal".equals(opKey)) {
			checkRequireIsNull();
			doJob();
		} else if ("incalall".equals(opKey)) {
			checkRequireIsNull();
			doJobAll();
		}

		// The filter operation stores the amount precision of the policy currency and the
		// serialized filter in the page cache. refreshPage reloads data later from that same
		// filter.
		if ("ok2filte".equals(opKey)) {
			// The data-changed flag is read before the checks and the loading run, and it is
			// stored as "wetherchange" afterwards.
			boolean original = this.getView().getModel().getDataChanged();
			checkRequireIsNull();
			beforeOKcheck();
			Map retValue = new HashMap();
			DynamicObject entity = getModel().getDataEntity();
			String policyID = entity.getDynamicObject(COSTACCOUNT).getString("calpolicy.id");
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
			DynamicObject currency = obj.getDynamicObject("currency");
			loadHeadData(currency);
			getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
			retValue.put("mulsumtype", this.getModel().getValue("mulsumtype"));
			retValue.put("filter", buildFilter());

			queryDataByFilter(retValue);
			((Container) this.getControl("filterpanel")).setCollapse(true);
			getPageCache().put("wetherchange", String.valueOf(original));
		} else if ("viewlog".equals(opKey)) {
			checkRequireIsNull();
			viewLog();
		}
	}

	private void loadHeadData(DynamicObject currency) {
		getModel().beginInit();
		getModel().setValue("currency", currency);
		getModel().endInit();
		this.getView().updateView("currency");

	}

	private void queryDataByFilter(Map retValue) {
		if (retValue == null) {
			return;
		}

		sumType = retValue.get("mulsumtype").toString();
		getPageCache().put("mulsumType", sumType);

		QFilter filter = (QFilter) retValue.get("filter");

		getPageCache().put(QFILTER, filter.toSerializedString());
		loadDataByFilter(filter);
	}

	private void downExcel() throws Exception {
		String billFormId = "cal_costrecord";
		String extendData = null;
		String templateId = "604970005607568384";
		LocalDate now = LocalDate.now();
		DynamicObject templateData = null;
		String ctxPath = RequestContext.get().getClientFullContextPath();
		templateData = BusinessDataServiceHelper.loadSingle(templateId, "bos_importtemplate");

		String fileName = String.format(
				ResManager.loadKDString("预置_%1$s", "CalculateInCostPlugin_32", "fi-cal-formplugin", new Object[0]),
				templateData.get("name"));
		// The file name is the localized template name followed by _MMDD.xlsx, and it is
		// URL-encoded as UTF-8.
		String url = ctxPath
				+ (ctxPath.endsWith("/") ? "" : "/") + "form/export.do?templateid=" + templateId + "&formid="
				+ billFormId + "&plugin=&filename="
				+ URLEncoder.encode(fileName + "_" + String.format("%02d", now.getMonthValue())
						+ String.format("%02d", now.getDayOfMonth()) + ".xlsx", "UTF-8")
				+ "&extenddata=" + extendData + "&routeappid="
				+ this.getView().getFormShowParameter().getServiceAppId() + "&a=t";
		this.getView().download(url);
		this.getView().sendFormAction(this.getView());
	}

	private void refreshPage() {
		String filterStr = (String) this.getPageCache().get(QFILTER);
		if (null != filterStr) {
			QFilter filter = QFilter.fromSerializedString(filterStr);
			loadDataByFilter(filter);
		}
	}

	private List<String> buildCalInStrParamsBatch(int pageStart, int pageEnd, DynamicObjectCollection entryDycs) {
		List retValue = new ArrayList(32);
		// pageEnd is inclusive, so the range must lie within the size of entryDycs. Each row
		// becomes one JSON string, and a serialization error is raised as a KDBizException.
		for (int index = pageStart; index <= pageEnd; index++) {
			DynamicObject entity = (DynamicObject) entryDycs.get(index);
			CalculateInParams param = new CalculateInParams();
			param.setGatherID(entity.getString(this.GATHERKEY));
			param.setUnitActualCost(entity.getBigDecimal("unitactualcost"));
			param.setActualCost(entity.getBigDecimal("actualcost"));
			param.setBaseqty(entity.getBigDecimal("baseqty"));
			try {
				retValue.add(JSONUtils.toString(param));
			} catch (IOException e) {
				throw new KDBizException(e, new ErrorCode("", ""), new Object[0]);
			}
		}
		return retValue;
	}

	public DBRoute getCalDBRouteKey() {
		return new DBRoute("cal");
	}

	private void loadDataByFilter(QFilter filters) {

		EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.setPercent(0);
		bar.start();
		// Each query raises a page-level version counter, starting at 1. The async task stores
		// that version under its cacheId, so the result of a query can be matched to the request
		// that made it.
		String maxVersionStr = getPageIdCacheValue("cal_calculate_maxquery");
		int maxVersion = 1;
		if (maxVersionStr != null) {
			maxVersion = Integer.parseInt(maxVersionStr) + 1;
		}
		String newMaxVersionStr = String.valueOf(maxVersion);
		putPageIdCacheValue("cal_calculate_maxquery", newMaxVersionStr);
		// The query runs on a pool thread with the request context. Its result is reported only
		// through the page cache: "cacheId" holds either the id of the cached gather set or
		// exPreStr followed by a stack trace.
		ThreadPools.executeOnceIncludeRequestContext(getClass().getName() + "loadDataByFilter", () -> {

			DataSet detailDataset = null;
			DataSet gatherDataset = null;
			try {
				detailDataset = buildDetailDataNew(filters);
				DealCalRangeFunction function = null;
				Object groupColVal = getModel().getValue("mulsumtype");
				String groupCol = groupColVal == null ? "" : (String) groupColVal;
				String[] split = groupCol.split(",");
				Set<String> specialChosen = new HashSet<>();
				boolean isGroup = gatherSpColAndGroupMark(split, specialChosen);
				if (isGroup) {
					function = getDealCalRangeFunction(detailDataset, specialChosen);
					detailDataset = detailDataset.map(function);
				}
				// A TreeSet sorts the extension fields and removes duplicates. This gives the
				// extra columns a fixed order before the concat key and the visible-field list are
				// built from them.
				TreeSet<String> orderExt = new TreeSet<>(extendFields);
				extendFields = new ArrayList<>(orderExt);
				getPageCache().put("extendFields", SerializationUtils.toJsonString(extendFields));
				String concatStr = getConcatStr();
				// GATHERKEY is the concatenation of the grouping columns, so rows with equal group
				// values share one gather id.
				detailDataset = detailDataset.addField("concat(" + concatStr + ")", GATHERKEY);

				int y = getModel().getValue(YEAR) == null ? 0 : ((Integer) getModel().getValue(YEAR)).intValue();
				int m = getModel().getValue(PERIOD_NUM) == null ? 0 : ((Integer) getModel().getValue(PERIOD_NUM)).intValue();
				if (y > 0 && m > 0) {
					// The period is packed as year*100+period, for example 2024 and period 3 give
					// 202403. This filter is applied only when both year and period are positive.
					detailDataset = validator.filterQueryData(detailDataset, y * 100 + m);
				}
				gatherDataset = buildGatherDataNew(detailDataset);

				CacheHint cacheHint = new CacheHint();
				Integer timeoutMin = CalDbParamServiceHelper.getInteger(CalDbParamConstant.INCAL_DATASET_TIMEOUT);
				cacheHint.setTimeout(timeoutMin.intValue(), TimeUnit.MINUTES);
				// The gather result is cached with a timeout, given in minutes, that comes from a
				// database parameter. Later paging and calculation read it through the cacheId,
				// after the source DataSets are closed in the finally block.
				CachedDataSet cache = gatherDataset.cache(cacheHint);
				String cacheId = cache.getCacheId();
				getPageCache().put("cacheId", cacheId);
				putPageIdCacheValue(cacheId, newMaxVersionStr);
				// REAL_COLS is written only in cal_group mode. It records the group columns the
				// range function actually used, together with the special dimensions and calrange.
				if (isGroup && function != null) {
					Set<String> keyCols = function.getRealGroupCols();
					keyCols.addAll(specialChosen);
					keyCols.add(CALRANGE);
					getPageCache().put(REAL_COLS, SerializationUtils.toJsonString(keyCols));
				}
			} catch (Throwable e) {
				getPageCache().put("cacheId", exPreStr + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
				logger.error("入库汇总核算查询失败", e);
			} finally {
				if (detailDataset != null) {
					detailDataset.close();
				}
				if (gatherDataset != null) {
					gatherDataset.close();
				}
				// This closes every DataSet the algorithm created on this thread, including
				// intermediate ones produced by map and addField.
				Algo.closeAllDataSet();
			}
		});
	}

	/**
	 *汇总模式中是否包含特殊维度+是否按核算范围的维度进行标记
	 * @param split
	 * @param specialChosen
	 * @return
	 */
	private boolean gatherSpColAndGroupMark(String[] split, Set<String> specialChosen) {
		// Empty tokens, such as those from an empty mulsumtype or a trailing comma, are skipped.
		// cal_material is never treated as a special dimension.
		boolean isGroup = false;
		for (String s : split) {
			if (StringUtils.isEmpty(s)) {
				continue;
			}
			if ("cal_group".equals(s)) {
				isGroup = true;
				continue;
			}
			if ("cal_material".equals(s)) {
				continue;
			}
			specialChosen.add(s);
		}
		// Extra dimensions are kept only when cal_group is chosen. Without it the set is cleared,
		// so no exclusions are passed on.
		if (!isGroup) {
			specialChosen.clear();
		}
		return isGroup;
	}

	/**
	 * 获取核算范围计算服务类
	 * @param detailDataset
	 * @param specialChosen
	 * @return
	 */
	private DealCalRangeFunction getDealCalRangeFunction(DataSet detailDataset, Set<String> specialChosen) {
		// The divide basis comes from the current cost account. Range ids whose entries are empty
		// are passed to the range function as well.
		DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(getCostAccountId(), "cal_bd_costaccount");
		String divStr = accountDyc.getString("dividebasis.dividebasis");
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
		Set<Long> emptyEntryRangeIds = getEmptyEntryRangeIds(getCostAccountId());
		DealCalRangeFunction function = new DealCalRangeFunction(emptyEntryRangeIds, divStr, calDimensionStr, detailDataset.getRowMeta());
		function.setBakDivDimField(false);
		function.setCalDimensionStrKey("caldimension");
		function.setExclusion(specialChosen);
		return function;
	}

	private DataSet buildDetailDataNew(QFilter filters) {
		Set<Long> entryIdSet = getEntryidSet(filters);
		//核算维度
		boolean isGroup = false;
		Set<String> totalGroupSet = new HashSet<>();
		Object groupColVal = getModel().getValue("mulsumtype");
		String groupCol = groupColVal == null ? "" : (String) groupColVal;
		String[] split = groupCol.split(",");
		for (String s : split) {
			if (StringUtils.isEmpty(s)) {
				continue;
			}
			// cal_group is expanded into the account's divide-basis and dimension columns, and
			// cal_material is expanded into material and baseunit. The marker tokens themselves
			// are removed afterwards, and calrange is added only in group mode.
			if ("cal_group".equals(s)) {
				String[] divAndDimensionCols = getDivAndDimensionCols(getCostAccountId());
				totalGroupSet.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
				isGroup = true;
			}
			if ("cal_material".equals(s)) {
				totalGroupSet.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
			}
			totalGroupSet.add(s);
		}
		if (!totalGroupSet.isEmpty()) {
			removeUnnecessary(totalGroupSet);
			if (isGroup) {
				totalGroupSet.add(CALRANGE);
			}
			totalGroupSet.remove("cal_group");
			totalGroupSet.remove("cal_material");
		}
		StringBuilder fields = new StringBuilder();
		fields.append("id,billno,calbillid,bizbillid,");
		fields.append("calbilltype,");
		fields.append("bizentityobject,");
		fields.append("entry.id,entry.calentryid,entry.bizbillentryid,");
		//有用的字段		
		fields.append("costaccount,costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");

		fields.append(
				"adminorg,costcenterorg,calorg,calorg.id,calorg.name,storageorgunit,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
		fields.append(
				"entry.ownertype as ownertype,entry.owner as owner,entry.owner.id as ownerid,entry.warehouse as warehouse,entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,entry.location as location,entry.location.id,entry.location.name,entry.location.number as locationnumber,");
		fields.append(
				"entry.material as material,entry.material.id,entry.material.name,entry.material.number as materialnumber,entry.material.modelnum as model,");
		fields.append(
				"entry.lot as lot,entry.project as project,entry.project.number as projectnumber,entry.baseunit as baseunit,entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,entry.baseqty,entry.unitactualcost,entry.actualcost,");
		fields.append(
				"entry.fee,entry.processcost,entry.manufacturecost,entry.resource,entry.assist as assist,entry.tracknumber as tracknumber,entry.calrange as calrange");
		//核算维度
		fields.append(
				",costaccount.dividebasis as dividebasisid,costaccount.dividebasis.dividebasis as dividebasis,entry.caldimension as caldimensionid,entry.caldimension.caldimension as caldimension,entry.configuredcode as configuredcode,entry.ecostcenter as ecostcenter");

		MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
		// A grouping column not already in the select list is added under its own alias. It is
		// prefixed with "entry." when its property belongs to the entry, and it is then shown as
		// an extension field. The check uses indexOf, so a name that appears inside another field
		// name is treated as already present.
		for (String allField : totalGroupSet) {
			if (fields.indexOf(allField) == -1) {
				IDataEntityProperty property = costRecordEntityType.findProperty(allField);
				if (!(property.getParent() instanceof EntryType)) {
					fields.append(",").append(allField).append(" as ").append(allField);
				} else {
					fields.append(",entry.").append(allField).append(" as ").append(allField);
				}
				extendFields.add(allField);
			}
		}
		getPageCache().put("setVisibleFields", SerializationUtils.toJsonString(extendFields));
		// Entry ids are split into batches, with one OrmInput per batch, so that no single "in"
		// filter carries the whole id set. When there is no batch, an always-false filter still
		// yields a DataSet with the same columns.
		List<Set<Long>> batchList = getBatchIdList(entryIdSet);
		List<OrmInput> billIOs = new ArrayList<>(16);
		if (batchList != null && batchList.size() > 0) {
			for (Set<Long> entryIdSetSplit : batchList) {
				QFilter entryIdf = new QFilter("entry.id", "in", entryIdSetSplit);
				OrmInput billIO = new OrmInput(getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(),
						new QFilter[] { entryIdf });
				billIOs.add(billIO);
			}
		} else {
			// "1 <> 1" matches no row, so an empty selection still returns an empty DataSet
			// instead of null, and the gather step and the caching can run unchanged.
			QFilter entryIdf = QFilter.of("1 <> 1");
			OrmInput billIO = new OrmInput(getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(),
					new QFilter[] { entryIdf });
			billIOs.add(billIO);
		}

		Algo algo = Algo.create(getClass().getName());
		DataSet rs = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
		return rs;
	}

	private Set<Long> getEntryidSet(QFilter filters) {
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		// This call adds the audited-status condition to the caller's filter object itself, so the
		// same QFilter instance carries billstatus = C after it returns.
		filters.and(billStatusf);
		Set<Long> entryidSet1 = new HashSet<>(16);
		DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(getClass() + "loadDataByFilter", "cal_costrecord",
				"id,entry.id", new QFilter[] { filters }, "");
		for (Row row : idSet1DataSet) {
			Long entryid = row.getLong("entry.id");
			entryidSet1.add(entryid);
		}
		// This removes every entry that has a later split-created, uncharged purchase write-off
		// record of type B and status A pointing back to it through ancestorentryid. Only entries
		// with no such descendant stay.
		if (!entryidSet1.isEmpty()) {
			List<OrmInput> inputs = new ArrayList<>(16);
			List<Long> entryIds = new ArrayList<>(entryidSet1);
			// Ancestor ids are queried in chunks of at most 100000 per OrmInput. For example,
			// 250000 ids give three inputs of 100000, 100000 and 50000.
			List<List<Long>> partition = Lists.partition(entryIds, 100000);
			for (List<Long> batchIds : partition) {
				QFilter q = new QFilter("entry.ancestorentryid", "in", batchIds);
				q.and("issplitcreate", "=", '1');
				q.and("writeoffstatus", "=", 'A');
				q.and("writeofftype", "=", 'B');
				q.and("ischargeoffed", "=", false);
				q.and("ischargeoff", "=", false);
				String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
				q.and("bizentityobject", "in", purBitype);
				OrmInput billIO = new OrmInput(getClass().getName(), "cal_costrecord", "id,entry.ancestorentryid",
						new QFilter[] { q });
				inputs.add(billIO);
			}
			Algo algo = Algo.create(getClass().getName());
			DataSet idSet2DataSet = algo.createDataSet(inputs.toArray(new OrmInput[inputs.size()]));
			Set<Long> entryidSet2 = new HashSet<>(16);
			for (Row row : idSet2DataSet) {
				Long ancestorentryid = row.getLong("entry.ancestorentryid");
				entryidSet2.add(ancestorentryid);
			}
			if (!entryidSet2.isEmpty()) {
				entryidSet1.removeAll(entryidSet2);
			}
		}
		return entryidSet1;
	}

	private boolean hasField(String totalKey, String value) {
		// This is a substring check, so a value matches any key that contains it.
		return totalKey != null && totalKey.indexOf(value) >= 0;
	}
}
