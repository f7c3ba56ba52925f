/*
 * Backs a form that queries completed cost records for one cost account and period, sums them into
 * grid rows by the dimensions chosen in "mulsumtype", lets the user set unit and actual costs, and
 * sends the rows to background jobs in batches. The "ok2filte" operation builds a QFilter, and
 * loadDataByFilter then builds and groups a dataset on a pool thread and caches it. onProgress
 * polls the page cache key "cacheId" and loads the cached result into the grid once its version is
 * still the newest. Price lookup, Excel import and export all match rows by the gather key built
 * here, and they read the summary-type snapshot "mulsumType" taken at query time. Query versions
 * live in a per-page map in the "cal" app cache, written under a distributed lock, so stale
 * background results are dropped.
 */
package kd.fi.cal.formplugin.calculate.in;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.OrmInput;
import kd.bos.cache.CacheFactory;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.impt.ExcelReader;
import kd.bos.lang.Lang;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.business.fallprice.DealCalRangeFunction;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.FelxHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.model.CalculateInParams;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 入库汇总核算表单插件。
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {

	// 缓存key
	private String GATHERKEY = "gatherid";
	/**
	 * excel导入数据页面缓存标识
	 */
	private String GATHERDATAMAP = "gatherDataMap";
	/**
	 * Page-cache key for the serialized filter of the last query. refreshPage reruns it and
	 * buildTaskParam passes it to every job.
	 */
	private String QFILTER = "qfilter";

	/**
	 * Summary type of the last query. It is written by queryDataByFilter and re-read from the page
	 * cache by the row loader, so it does not follow later edits of the combo.
	 */
	private String sumType = null;
	// 单位成本字段
	private String UNITACTUALCOST = "unitactualcost";
	/**
	 * Grid column for total actual cost. propertyChanged keeps it equal to the unit cost times the
	 * base quantity, rounded to the currency amount precision.
	 */
	private String ACTUALCOST = "actualcost";
	/**
	 * 基本数量字段
	 */
	private String BASEQTY = "baseqty";

	/** 成本金额小数位 */
	private String AMT_PRECISION = "amtPrecision";
	/**
	 * Memo of owner number to org id (as a string) for the current plugin instance, used while
	 * matching Excel rows. A blank number maps to "0" without a query.
	 */
	private Map<String, String> ownerIdMap = new HashMap<>();

	/**
	 * Calc org filter. A change mirrors it into "mainorgfilter", selects a cost account and clears
	 * the filters that depend on the org.
	 */
	private String CALORG = "calorgfilter";//核算组织过滤条件
	/**
	 * 成本账簿字段
	 */
	private String COSTACCOUNT = "costaccountfilter";//成本账簿过滤条件
	/**
	 * Location filter. Its F7 list is limited to the locations of the chosen warehouses, and it is
	 * cleared whenever the warehouse filter changes.
	 */
	private String LOCATUINFILTER = "locationfilter";//货位过滤条件
	private String WAREHOUSE = "warehousefilter";//仓库过滤条件
	private String MATERIALFROM = "materialfrom";//物料来源
	/**
	 * Business direction. The value "OUT" enables and ticks "ispresent", and "NULL" means
	 * buildFilter adds no calbilltype condition.
	 */
	private String BIZTYPE = "biztypefilter";
	/**
	 * Year and period number are combined as year*100+period when periods are compared or passed
	 * to the validator and the jobs.
	 */
	private String YEAR = "year";
	private String PERIOD_NUM = "periodnum";
	private String STORAGEORGUNITFILTER = "storageorgunitfilter"; //库存组织过滤条件
	private String OWNERFILTER = "ownerfilter";
	/**
	 * Bill type filter. Changing it clears the biz type and inventory scheme filters, whose F7
	 * lists are derived from the chosen bill types.
	 */
	private String BILLTYPE = "billtypefilter"; //单据类型
	private String BDBIZTYPE = "bdbiztypefilter";
	private String INVSCHEME = "invschemefilter";

	/** 过滤条件grid. */
	private static final String DYNAMIC_GRID = "dynamicfiltergrid";
	/** 划分依据组件. */
	private static final String GROUP_COL = "mulsumtype";

	/**
	 * 基础字段
	 */
	private String[] FIX_COL = { "material", "baseunit" };

	/** 所有者-货主类型关联 */
	private String [] OWNER_RELATION = {"owner", "ownertype"};
	/** 库存组织关联 */
	private String [] STORAGE_ORG_RELATION = {"storageorgunit"};
	/** 仓库-库存组织关联 */
	private String [] WAREHOUSE_RELATION = {"storageorgunit", "warehouse"};
	/** 仓位-仓库-库存组织关联 */
	private String [] LOCATION_RELATION = {"storageorgunit", "warehouse", "location"};
	/** 去除关联 */
	private String [] STORAGE_ORG_REMOVE = {"storageorgunit", "warehouse", "location"};
	/** 去除关联 */
	private String [] WAREHOUSE_REMOVE = {"warehouse", "location"};
	/** 去除关联 */
	private String [] LOCATION_REMOVE = {"location"};

	/**
	 * 实际划分依据维度列表key
	 */
	private static String REAL_COLS = "realCols";

	/** 独立计算范围字符串. */
	private static String CALRANGE = "calrange";

	/** 所有组维度. */
	private static String GROUP_COL_ALL = "group_key_all";

	/**
	 * Key used only inside the local map of the price-parameter builders, where it holds the group
	 * columns that are not already fixed parameter keys.
	 */
	private static String CACHE_DIFF_COL = "cache_diff_col";

	/**
	 * Extra select columns added by buildDetailDataNew for chosen dimensions that are missing from
	 * the fixed field list. loadDataByFilter replaces the list with a sorted, de-duplicated copy
	 * and caches it as "extendFields".
	 */
	private List<String> extendFields = new ArrayList<String>(16);

	private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);

	/**
	 * Prefix written in front of a stack trace under "cacheId" when a background step fails.
	 * onProgress strips it and shows the rest as an error.
	 */
	private String exPreStr = "Exception@@";
	private final String TASKIDS_CACHE = "taskIds";
	/**
	 * Same size, 100000, as the partition size written literally in getEntryidSet and
	 * getBatchIdList.
	 */
	private static final int BATCH_SIZE = 100000;
	/**
	 * App-cache key for the highest query version started on this page. Every loadDataByFilter
	 * call raises it by one before starting its thread.
	 */
	private static final String MAX_QUERY = "cal_calculate_maxquery";
	/**
	 * App-cache key for the version whose result was last loaded into the grid. onProgress writes
	 * it after a successful load, and price import compares it with the maximum.
	 */
	private static final String UNIQUE_QUERY = "cal_calculate_query";
	/**
	 * Prefix added to cache ids of price results, so onProgress can tell them apart from query
	 * results that arrive under the same page-cache key.
	 */
	private static final String CALCULATE_PRICE = "CALCULATE_PRICE@@";
	private static final String SQL = "SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addF7Listener(this, COSTACCOUNT, LOCATUINFILTER, WAREHOUSE, STORAGEORGUNITFILTER, CALORG, OWNERFILTER, BILLTYPE, BDBIZTYPE, INVSCHEME, MATERIALFROM,
				"materialto");
		this.addClickListeners(new String[] { "btndownload", "btnupload", "btnrefresh", "btnimportdata", "btnexportexcel" });
		Button btnUpLoad = this.getControl("btnupload");
		btnUpLoad.addUploadListener(this);
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.addProgressListener(this);
	}

	/**
	 * A key with no matching control on the view is skipped rather than failing.
	 */
	private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		for (String str : f7Name) {
			BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(str);
			if (null != f7Control) {
				f7Control.addBeforeF7SelectListener(form);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.stop();
		clearPageIdCacheValue();
	}

	/**
	 * 保存过滤条件，并记录需移除的分录
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		saveDynamicFilter();
		this.getPageCache().put("removeEntities", "entryentity,");
	}

	@Override
	protected void afterSelScheme() {
		super.afterSelScheme();
		this.costAccountChange();
		initDynamicFilter("cal_costrecord_subentity", DYNAMIC_GRID);
		releaseDynamicFilter();
	}

	/**
	 * The grid control key is fixed to DYNAMIC_GRID, and frontViewName is used only to refresh the
	 * view.
	 */
	private void initDynamicFilter(String entityNumber, String frontViewName) {
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		EntityTypeUtil helper = new EntityTypeUtil();
		List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType, false);
		cols = this.filterCols(cols);
		FilterGrid filterGrid = this.getView().getControl(DYNAMIC_GRID);
		filterGrid.setEntityNumber(mainEntityType.getName());
		filterGrid.setFilterColumns(cols);
		getView().updateView(frontViewName);
	}

	/**
	 * 过滤维度列，只保留成本记录单头及分录的列
	 */
	private List<Map<String, Object>> filterCols(List<Map<String, Object>> cols) {
		List<Map<String, Object>> filtedList = new ArrayList<Map<String, Object>>(16);
		for (Map<String, Object> colInfos : cols) {
			String entryEntity = colInfos.get("entryEntity").toString();
			if ("cal_costrecord".equals(entryEntity) || "entry".equals(entryEntity)) {
				filtedList.add(colInfos);
			}
		}
		return filtedList;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		releaseDynamicFilter();
	}

	/**
	 * The grid is reset first, so a blank "filter_tag" leaves an empty condition instead of the
	 * one shown before.
	 */
	private void releaseDynamicFilter() {

		FilterGrid filterGrid = this.getView().getControl(DYNAMIC_GRID);
		// Without this reset, a scheme with no saved filter would keep the previous scheme's
		// condition in the grid.
		filterGrid.SetValue(new FilterCondition());
		String filter = (String) this.getModel().getValue("filter_tag");
		if (StringUtils.isNotBlank(filter)) {
			FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}

	}

	/**
	 * 初始化划分下拉多选框，和赋初始值。
	 */
	private void initGroupCol() {
		getModel().beginInit();
		// 下拉列表中可选项
		List<ComboItem> propertyItems = new ArrayList<ComboItem>(16);
		List<String> comboItemNames = new ArrayList<String>(16);
		List<String> initChooseColsValues = new ArrayList<String>(16);

		// 默认字段（固定）：存货+划分依据+核算维度
		LocaleString calString = new LocaleString(ResManager.loadKDString("存货", "CalculateInCostTask_17", "fi-cal-formplugin", new Object[0]));
		ComboItem materialInfo = new ComboItem(calString, "cal_material");

		propertyItems.add(materialInfo);

		LocaleString groupString = new LocaleString(ResManager.loadKDString("划分依据+核算维度", "CalculateInCostTask_18", "fi-cal-formplugin", new Object[0]));
		ComboItem groupInfo = new ComboItem(groupString, "cal_group");
		propertyItems.add(groupInfo);

		// 可选列来自配置项
		String[] settingGroupCols = CommonSettingHelper.getGroupCol();
		List<String> allCols = new ArrayList<String>(Arrays.asList(settingGroupCols));

		// Header and entry properties are scanned separately because only entry fields may be
		// combo fields.
		MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord");
		for (IDataEntityProperty pro : entitytype.getProperties()) {
			if (!(pro instanceof BasedataProp || pro instanceof TextProp)) {
				continue;
			}
			String proName = pro.getName();
			if (allCols.contains(proName)) {
				LocaleString displayName = pro.getDisplayName();
				ComboItem item = new ComboItem(displayName, proName);
				propertyItems.add(item);
				comboItemNames.add(proName);
			}
		}

		// 核算维度记录分录
		EntityType entryentity = (EntityType) entitytype.getAllEntities().get("entry");
		for (IDataEntityProperty pro : entryentity.getProperties()) {
			if (!(pro instanceof BasedataProp || pro instanceof TextProp || pro instanceof ComboProp)) {
				continue;
			}

			String proName = pro.getName();
			if (allCols.contains(proName)) {
				LocaleString displayName = pro.getDisplayName();
				ComboItem item = new ComboItem(displayName, proName);
				propertyItems.add(item);
				comboItemNames.add(proName);
			}
		}

		// The two pseudo items are always present, so the combo always receives a list.
		if (propertyItems.size() != 0) {
			ComboEdit ruleEdit = (ComboEdit) getControl(GROUP_COL);
			ruleEdit.setComboItems(propertyItems);
		}

		// 设置默认值，默认只选择存货
		initChooseColsValues.add("cal_material");
		// The stored value is a comma-joined list, here just "cal_material".
		String groupColJson = this.getGroupColJson(initChooseColsValues);
		getModel().setValue(GROUP_COL, groupColJson);
		
		// Drops any chosen value that is not offered. With only "cal_material" chosen, nothing is
		// dropped.
		this.checkAndRefreshGroupCol(initChooseColsValues, comboItemNames);	
		// Caches the chosen list under the combo key "mulsumtype", which differs from the
		// "mulsumType" snapshot taken when a query runs.
		getPageCache().put(GROUP_COL, groupColJson);
		getModel().endInit();

		getView().updateView(GROUP_COL);
	}

	/**
	 * 过滤划分依据和分组维度
	 */
	private void removeUnnecessary(Collection<String> allCols) {
		// Removes "calrange" and "caldimension" from a dimension set built from the divide basis.
		// Callers add "calrange" back only when "cal_group" is chosen, so "caldimension" never
		// becomes a grid or group column.
		if (allCols.isEmpty()) {
			return;
		}
		allCols.remove(CALRANGE);
		allCols.remove("caldimension");
	}

	/**
	 * 获取区间范围和分组维度。
	 */
	private String[] getDivAndDimensionCols(Long costAccountId) {

		DynamicObject accountDyc = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
		String divStr = accountDyc.getString("dividebasis.dividebasis");
		// 货主-货主类型
		if (divStr.indexOf("owner") != -1 && divStr.indexOf("ownertype") == -1) {
			divStr += ",ownertype";
		}
		// 分组维度，依赖配置项
		String calDimensionStr = CommonSettingHelper.getCalDimensionStr();
		return ArrayUtils.concatAll(this.getDivRangeDims(divStr, calDimensionStr), new String[][] { { "material" } });
	}

	@Override
	protected void afterAddScheme() {
		// 添加新方案时，初始化核算组织和成本账簿
		super.afterAddScheme();
		this.initUIData();
		this.initCalorgAndCostAccount();
		this.initGroupCol();
		((Container) this.getControl("filterpanel")).setCollapse(Boolean.FALSE);
	}

	/**
	 * 将过滤条件组件值存入filter_tag
	 */
	private void saveDynamicFilter() {
		FilterGrid filterGrid = this.getView().getControl(DYNAMIC_GRID);
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
		this.getModel().setValue("filter_tag", filterString);
	}

	/**
	 * 控件点击事件. <br>
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), "btnupload")) {
			return;
		}
		if (StringUtils.equals(source.getKey(), "btndownload")) {
			this.checkRequireIsNull();
			try {
				// Any failure while building the download URL is reported as a missing or wrong
				// preset template.
				this.downExcel();
			} catch (Exception e) {
				throw new KDBizException(ResManager.loadKDString("预置模版缺失或错误,请联系管理员", "CalculateInCostPlugin_1", "fi-cal-formplugin", new Object[0]));
			}
		} else if (StringUtils.equals(source.getKey(), "btnrefresh")) {
			this.checkRequireIsNull();
			this.refreshPage();
		} else if (StringUtils.equals(source.getKey(), "btnimportdata")) {
			this.checkRequireIsNull();
			this.clickImportData();
		} else if (StringUtils.equals(source.getKey(), "btnexportexcel")) {
			this.checkRequireIsNull();
			this.exportExcel();
		}
	}

	/**
	 * Opens the price-source dialog limited to price object "A" for entity "cal_in_calculate". The
	 * dialog's answer arrives in closedCallBack under action id "btnimportdata".
	 */
	private void clickImportData() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("cal_importcostpriceset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		QFilter q = new QFilter("priceobject", "=", "A");
		q.and("entityobject", "=", "cal_in_calculate");
		showParameter.getCustomParams().put("costpricefilter", q.toString());
		// 设置返回事件
		CloseCallBack callBack = new CloseCallBack(this, "btnimportdata");
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 弹框关闭事件方法. <br>
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String sourceFldKey = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData != null) {
			// 取价按钮回调方法
			if ("btnimportdata".equals(sourceFldKey)) {
				Map<String, Object> param = (Map<String, Object>) returnData;
				String costPriceNumber = param.get("costprice") == null ? "" : ((String) param.get("costprice"));
				boolean async = param.get("async") == null ? false : (boolean) param.get("async");
				try {
					if ("".equals(costPriceNumber)) {
						if (async)
							this.doImportDataAsync(null);
						else
							this.doImportData(null);
					} else {
						if (async)
							this.doImportDataAsync(costPriceNumber);
						else
							this.doImportData(costPriceNumber);
					}
				} catch (KDBizException e) {
					this.getView().showErrorNotification(e.getMessage());
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void doImportDataAsync(String costPriceNumber) {
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.setPercent(0);
		bar.start();
		DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		String lastQueryVersion = getPageIdCacheValue(UNIQUE_QUERY);
		String maxQueryVersion = getPageIdCacheValue(MAX_QUERY);
		// A missing maximum version means no query has been run on this page.
		if (entryentity.size() == 0 || maxQueryVersion == null) {
			String errorMsg = ResManager.loadKDString("无符合条件的汇总数据，无需引入价格", "CalculateInCostPlugin_45", "fi-cal-formplugin", new Object[0]);
			bar.setPercent(100);
			bar.stop();
			// The stale "cacheId" is removed so onProgress does not apply an old result after the
			// refusal.
			this.getPageCache().remove("cacheId");
			throw new KDBizException(errorMsg);
		}
		if (lastQueryVersion == null || Integer.parseInt(lastQueryVersion) < Integer.parseInt(maxQueryVersion)) {
			String errorMsg = ResManager.loadKDString("页面数据变动,请重新查询后再操作", "CalculateInCostPlugin_44", "fi-cal-formplugin",
					new Object[0]);
			bar.setPercent(100);
			bar.stop();
			this.getPageCache().remove("cacheId");
			throw new KDBizException(errorMsg);
		}
		// 调用异步接口
		ThreadPools.executeOnceIncludeRequestContext(this.getClass().getName() + "getprice-backend", () -> {
			long jobStartTime = System.currentTimeMillis();
			logger.info("calculateInCost-getprice-start : {}", jobStartTime);
			try {
				DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
				int[] indexs = this.getSelectIndexs("entryentity");
				List<Map<String, Object>> parms = null;
				// With no grid selection every row is priced, and row indexes are then assigned
				// 0..n-1 in grid order.
				if (null == indexs || indexs.length == 0) {
					parms = this.getMapFromDyObCo(entryRows);
				} else {
					parms = this.getMapSelectFromDyObCo(entryRows);
				}
				QFilter q = new QFilter("priceobject", "=", "A");
				q.and("entityobject", "=", "cal_in_calculate");
				Map<Integer, Map<String, BigDecimal>>
						maps = new CostPrice4Others().getPriceFromEntryParmsMap(parms, q, costPriceNumber);
				// Each entry of the inner price map becomes one (index, price) row. If one index
				// has several prices, onProgress applies them in order and the last one wins.
				RowMeta rowMeta = new RowMeta(new Field[] { new Field("index", DateType.IntegerType), new Field("price", DateType.BigDecimalType) });
				DataSetBuilder priceDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
				for (Map.Entry<Integer, Map<String, BigDecimal>> entry : maps.entrySet()) {
					Integer index = entry.getKey();
					Map<String, BigDecimal> value = entry.getValue();
					for (Map.Entry<String, BigDecimal> subEntry : value.entrySet()) {
						BigDecimal price = subEntry.getValue();
						priceDataSetBuilder.append(new Object[] { index, price });

					}
				}
				DataSet priceDataSet = priceDataSetBuilder.build();
				long jobPeriodEnd = System.currentTimeMillis();
				logger.info("calculateInCost-getprice-timecost : {}", jobPeriodEnd - jobStartTime);
				CacheHint cacheHint = new CacheHint();
				cacheHint.setTimeout(60 * 60, TimeUnit.SECONDS);
				CachedDataSet cache = priceDataSet.cache(cacheHint);
				String cacheId = cache.getCacheId();
				// The prefix lets onProgress send this id to the price branch instead of treating
				// it as a query result.
				cacheId = CALCULATE_PRICE + cacheId;
				this.getPageCache().put("cacheId", cacheId);
				// The price result is tagged with the query version it was computed from.
				// onProgress ignores it if a newer query has started since.
				this.putPageIdCacheValue(cacheId, lastQueryVersion);
				bar.setPercent(70);
				String first = ResManager.loadKDString("异步取价开始", "CalculateInCostPlugin_43", "fi-cal-formplugin", new Object[0]);
				this.getView().showSuccessNotification(first);
			} catch (Exception e) {
				// The failure text is passed to onProgress through "cacheId". The exPreStr prefix
				// makes it show an error instead of loading data.
				this.getPageCache().put("cacheId", exPreStr + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
				logger.error("入库汇总核算取价失败", e);
			}
		});
	}

    /**
     * Inline version of the price lookup. Each returned price becomes the row's unit cost, and the
     * actual cost is unit times base quantity rounded HALF_UP to the amount precision cached by
     * "ok2filte". For example, 2.345 × 3 at precision 2 gives 7.04.
     */
    private void doImportData(String costPriceNumber) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        int[] indexs = this.getSelectIndexs("entryentity");
        List<Map<String, Object>> parms = null;
        if (indexs != null && indexs.length != 0) {
            parms = this.getMapSelectFromDyObCo(entryRows);
        } else {
            parms = this.getMapFromDyObCo(entryRows);
        }

        QFilter q = new QFilter("priceobject", "=", "A");
        q.and("entityobject", "=", "cal_in_calculate");
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue(this.COSTACCOUNT);

        CostPrice4Others commIO = new CostPrice4Others();
        Map<Integer, Map<String, BigDecimal>> maps = commIO.getPriceFromEntryParmsMap(parms, q, costPriceNumber);
        if (maps != null && !maps.isEmpty()) {
            // AMT_PRECISION must already be cached. It is set when a query runs or when the form
            // starts with a cost account.
            int precision = Integer.parseInt((String)this.getPageCache().get(this.AMT_PRECISION));
            this.getModel().beginInit();
            Iterator mapIterator = maps.entrySet().iterator();

            while(mapIterator.hasNext()) {
                Map.Entry<Integer, Map<String, BigDecimal>> map = (Map.Entry)mapIterator.next();
                Iterator entryIterator = ((Map)map.getValue()).entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, BigDecimal> entry = (Map.Entry)entryIterator.next();
                    int rowIndex = (Integer)map.getKey();
                    BigDecimal unitCost = (BigDecimal)entry.getValue();
                    BigDecimal qty = new BigDecimal(this.getModel().getValue(this.BASEQTY, rowIndex).toString());
                    BigDecimal cost = unitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
                    this.getModel().setValue(this.UNITACTUALCOST, unitCost, rowIndex);
                    this.getModel().setValue(this.ACTUALCOST, cost, rowIndex);
                }
            }

            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }

    }

    //构建入参
    private List<Map<String, Object>> getMapFromDyObCo(DynamicObjectCollection entryRows) {
        List<Map<String, Object>> parms = new ArrayList(16);
        String serialVal = (String)this.getPageCache().get(GROUP_COL_ALL);
        Set<String> allGroupKeysSet = new HashSet();
        if (!StringUtils.isEmpty(serialVal)) {
            String[] allGroupKeys = (String[])SerializationUtils.fromJsonString(serialVal, String[].class);
            allGroupKeysSet = new HashSet(Arrays.asList(allGroupKeys));
        }

        Map<String, Set<String>> diffCols = new HashMap();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        int i = 0;

        Object exFieldValue;
        for(Iterator rowIterator = entryRows.iterator(); rowIterator.hasNext(); ) {
            DynamicObject dynamicObject = (DynamicObject)rowIterator.next();
            Map<String, Object> map = new HashMap();
            // The index counts from 0 in grid order, and the price result is written back to the
            // same grid row.
            map.put("rowIndex", i++);
            map.put("calorg", ((DynamicObject)this.getModel().getValue(this.CALORG)).getPkValue());
            map.put("costaccount", ((DynamicObject)this.getModel().getValue(this.COSTACCOUNT)).getPkValue());
            map.put("material", ((DynamicObject)dynamicObject.get("material")).getPkValue());
            map.put("materialGroup", dynamicObject.get("material.group") == null ? 0L : ((DynamicObject)dynamicObject.get("material.group")).getPkValue());
            map.put("owner", dynamicObject.get("owner") == null ? 0L : ((DynamicObject)dynamicObject.get("owner")).getPkValue());
            map.put("storageorgunit", dynamicObject.get("storageorgunit") == null ? 0L : ((DynamicObject)dynamicObject.get("storageorgunit")).getPkValue());
            map.put("warehouse", dynamicObject.get("warehouse") == null ? 0L : ((DynamicObject)dynamicObject.get("warehouse")).getPkValue());
            map.put("location", dynamicObject.get("location") == null ? 0L : ((DynamicObject)dynamicObject.get("location")).getPkValue());
            map.put("assist", dynamicObject.get("assist") == null ? 0L : ((DynamicObject)dynamicObject.get("assist")).getPkValue());
            map.put("lot", dynamicObject.get("lot"));
            map.put("project", dynamicObject.get("project") == null ? 0L : ((DynamicObject)dynamicObject.get("project")).getPkValue());
            // The list of extra group columns is the same for every row, so it is computed from
            // the first row's key set only.
            if (!diffCols.containsKey(CACHE_DIFF_COL)) {
                Set<String> fixCols = new HashSet(map.keySet());
                allGroupKeysSet.removeAll(fixCols);
                diffCols.put(CACHE_DIFF_COL, allGroupKeysSet);
            }

            exFieldSet.addAll((Collection)diffCols.get(CACHE_DIFF_COL));
            if (!exFieldSet.isEmpty()) {
                Iterator exFieldIterator = exFieldSet.iterator();

                while(exFieldIterator.hasNext()) {
                    String exField = (String)exFieldIterator.next();
                    exFieldValue = null;
                    if (dynamicObject.get(exField) instanceof DynamicObject) {
                        exFieldValue = dynamicObject.getDynamicObject(exField).getPkValue();
                    } else {
                        exFieldValue = dynamicObject.get(exField);
                    }

                    map.put(exField, exFieldValue);
                }
            }

            parms.add(map);
        }

        return parms;
    }

    /**
     * Same parameter maps as getMapFromDyObCo, but only for the selected rows, and each map's
     * "rowIndex" is the row's real grid index, so prices land on the selected rows.
     */
    private List<Map<String, Object>> getMapSelectFromDyObCo(DynamicObjectCollection entryRows) {
        List<Map<String, Object>> parms = new ArrayList(16);
        int[] indexs = this.getSelectIndexs("entryentity");
        DynamicObjectCollection entityColl = this.getModel().getEntryEntity("entryentity");
        String serialVal = (String)this.getPageCache().get(GROUP_COL_ALL);
        Set<String> allGroupKeysSet = new HashSet();
        if (!StringUtils.isEmpty(serialVal)) {
            String[] allGroupKeys = (String[])SerializationUtils.fromJsonString(serialVal, String[].class);
            allGroupKeysSet = new HashSet(Arrays.asList(allGroupKeys));
        }

        Map<String, Set<String>> diffCols = new HashMap();
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        int[] selectedIndexs = indexs;
        int selectedCount = indexs.length;

        for(int k = 0; k < selectedCount; ++k) {
            int index = selectedIndexs[k];
            DynamicObject dynamicObject = (DynamicObject)entityColl.get(index);
            Map<String, Object> map = new HashMap(16);
            map.put("rowIndex", index);
            map.put("calorg", ((DynamicObject)this.getModel().getValue(this.CALORG)).getPkValue());
            map.put("costaccount", ((DynamicObject)this.getModel().getValue(this.COSTACCOUNT)).getPkValue());
            map.put("material", ((DynamicObject)dynamicObject.get("material")).getPkValue());
            map.put("materialGroup", dynamicObject.get("material.group") == null ? 0L : ((DynamicObject)dynamicObject.get("material.group")).getPkValue());
            map.put("owner", dynamicObject.get("owner") == null ? 0L : ((DynamicObject)dynamicObject.get("owner")).getPkValue());
            map.put("storageorgunit", dynamicObject.get("storageorgunit") == null ? 0L : ((DynamicObject)dynamicObject.get("storageorgunit")).getPkValue());
            map.put("warehouse", dynamicObject.get("warehouse") == null ? 0L : ((DynamicObject)dynamicObject.get("warehouse")).getPkValue());
            map.put("location", dynamicObject.get("location") == null ? 0L : ((DynamicObject)dynamicObject.get("location")).getPkValue());
            map.put("assist", dynamicObject.get("assist") == null ? 0L : ((DynamicObject)dynamicObject.get("assist")).getPkValue());
            map.put("lot", dynamicObject.get("lot"));
            map.put("project", dynamicObject.get("project") == null ? 0L : ((DynamicObject)dynamicObject.get("project")).getPkValue());
            if (!diffCols.containsKey(CACHE_DIFF_COL)) {
                Set<String> fixCols = new HashSet(map.keySet());
                allGroupKeysSet.removeAll(fixCols);
                diffCols.put(CACHE_DIFF_COL, allGroupKeysSet);
            }

            exFieldSet.addAll((Collection)diffCols.get(CACHE_DIFF_COL));
            if (!exFieldSet.isEmpty()) {
                Iterator exFieldIterator = exFieldSet.iterator();

                while(exFieldIterator.hasNext()) {
                    String exField = (String)exFieldIterator.next();
                    Object exFieldValue = null;
                    if (dynamicObject.get(exField) instanceof DynamicObject) {
                        exFieldValue = dynamicObject.getDynamicObject(exField).getPkValue();
                    } else {
                        exFieldValue = dynamicObject.get(exField);
                    }

                    map.put(exField, exFieldValue);
                }
            }

            parms.add(map);
        }

        return parms;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        // Only the first change in the set is handled, and its row index is used for the cost
        // fields.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.getModel().beginInit();
        int precision;
        if (this.ACTUALCOST.equals(propertyName)) {
            //核算数量
            BigDecimal qty = new BigDecimal(this.getModel().getValue(this.BASEQTY, rowIndex).toString());
            //实际入库金额
            BigDecimal cost = new BigDecimal(this.getModel().getValue(this.ACTUALCOST, rowIndex).toString());
            // The counterpart is written inside beginInit/endInit and refreshed cell by cell with
            // updateView.
            this.getModel().setValue(this.UNITACTUALCOST, this.calUnitCostByAct(qty, cost), rowIndex);
            this.getModel().endInit();
            this.getView().updateView(this.UNITACTUALCOST, rowIndex);
        } else if (this.UNITACTUALCOST.equals(propertyName)) {
            BigDecimal qty = new BigDecimal(this.getModel().getValue(this.BASEQTY, rowIndex).toString());
            BigDecimal unitCost = new BigDecimal(this.getModel().getValue(this.UNITACTUALCOST, rowIndex).toString());
            precision = Integer.parseInt((String)this.getPageCache().get(this.AMT_PRECISION));
            BigDecimal cost = unitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
            this.getModel().setValue(this.ACTUALCOST, cost, rowIndex);
            this.getModel().endInit();
            this.getView().updateView(this.ACTUALCOST, rowIndex);
        } else {
            if (this.COSTACCOUNT.equals(propertyName)) {
                this.costAccountChange();
            } else if (this.BIZTYPE.equals(propertyName)) {
                this.bizTypeChange();
            } else if (!this.YEAR.equals(propertyName) && !this.PERIOD_NUM.equals(propertyName)) {
                if (this.MATERIALFROM.equals(propertyName)) {
                    this.materialFromChange();
                } else if (this.CALORG.equals(propertyName)) {
                    this.calorgChange();
                } else if (this.WAREHOUSE.equals(propertyName)) {
                    // Locations depend on the warehouse, so the location filter is cleared.
                    this.getModel().setValue(this.LOCATUINFILTER, (Object)null);
                } else if (this.BILLTYPE.equals(propertyName)) { // 单据类型
                    this.getModel().setValue(this.BDBIZTYPE, (Object)null);
                    this.getModel().setValue(this.INVSCHEME, (Object)null);
                } else if (this.BDBIZTYPE.equals(propertyName)) { // 单据业务类型
                    this.getModel().setValue(this.INVSCHEME, (Object)null);
                } else if (this.STORAGEORGUNITFILTER.equals(propertyName)) { // 库存组织过滤条件
                    this.getModel().setValue(this.WAREHOUSE, (Object)null);
                }
            } else {
                this.periodChange();
            }

            this.getModel().endInit();
            this.getView().updateView("filtersplit");

            // The dimension combo is handled after endInit, because changeGroupCol writes the
            // combo again through setValue.
            if("mulsumtype".equals(propertyName)){
                changeGroupCol(e);
            }
        }
    }

    /**
     * Normalises a dimension-combo edit. An empty value resets it to "cal_material". Otherwise
     * unknown items are dropped, ancestors of chosen storage levels are added, and the owner and
     * owner-type pair is kept together. "cal_material" is always added back. Related items are
     * added before the removal rules run, so removing a level while a lower level stays chosen has
     * no effect. Dropping warehouse while location is chosen leaves storage org, warehouse and
     * location all chosen.
     */
    private void changeGroupCol(PropertyChangedArgs e) {
        Object groupCol = this.getModel().getValue("mulsumtype");
        String groupColValue = groupCol == null ? "" : String.valueOf(groupCol);
        if (StringUtils.isEmpty(groupColValue)) {
            List<String> groupChooseValueList = new ArrayList();
            groupChooseValueList.add("cal_material");
            String chosenGroupCol = this.getGroupColJson(groupChooseValueList);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
        } else {
            // A set removes duplicates, so "a,,a" becomes {a}.
            Set<String> groupChooseValueList = new HashSet(16);
            String[] split = groupColValue.split(",");
            String[] parts = split;
            int partCount = split.length;

            for(int k = 0; k < partCount; ++k) {
                String s = parts[k];
                if (!StringUtils.isEmpty(s)) {
                    groupChooseValueList.add(s);
                }
            }
            List<String> comboItemCols = new ArrayList();
            // 配置处维护的字段集合
            String[] settingGroupCols = CommonSettingHelper.getGroupCol();
            List<String> allCols = new ArrayList(Arrays.asList(settingGroupCols));

            // 主实体分总
            MainEntityType entitytype = (MainEntityType) EntityMetadataCache.getDataEntityType("cal_costrecord");
            Collection<IDataEntityProperty> entityprops = entitytype.getProperties();
            Iterator propIterator = entityprops.iterator();

            Collection<IDataEntityProperty> entryprops;
            String proName;
            while(propIterator.hasNext()) {
                IDataEntityProperty pro = (IDataEntityProperty)propIterator.next();
                if (pro instanceof BasedataProp || pro instanceof TextProp) {
                    proName = pro.getName();
                    if (allCols.contains(proName)) {
                        comboItemCols.add(proName);
                    }
                }
            }

            EntityType entryentity = (EntityType)entitytype.getAllEntities().get("entry");
            entryprops = entryentity.getProperties();
            propIterator = entryprops.iterator();

            while(propIterator.hasNext()) {
                IDataEntityProperty pro = (IDataEntityProperty)propIterator.next();
                if (!(pro instanceof BasedataProp) && !(pro instanceof TextProp)) {
                    if (pro instanceof ComboProp) {
                        proName = pro.getName();
                        if (allCols.contains(proName)) {
                            comboItemCols.add(proName);
                        }
                    }
                } else {
                    proName = pro.getName();
                    if (allCols.contains(proName)) {
                        comboItemCols.add(proName);
                    }
                }
            }

            this.checkAndRefreshGroupCol(groupChooseValueList, comboItemCols);
            // material and baseunit are not combo items, so they never stay in the chosen set.
            groupChooseValueList.removeAll(new ArrayList(Arrays.asList(this.FIX_COL)));
            // Items removed by this edit, found by comparing the old and new combo values.
            List<String> currentRemove = this.removeInfo(e);
            this.addStorageInfo(groupChooseValueList);
            if (!currentRemove.isEmpty()) {
                this.removeStorageInfo(currentRemove, groupChooseValueList);
            }

            // Removing only "ownertype" while "owner" stays first re-adds the pair, then removes
            // both, so neither remains.
            this.addOwnerInfo(groupChooseValueList);
            if (!currentRemove.isEmpty()) {
                List<String> finalCurrentRemove = currentRemove;
                this.removeOwnerInfo(finalCurrentRemove, groupChooseValueList);
            }

            // "cal_material" is always chosen, so every summary includes inventory.
            groupChooseValueList.add("cal_material");
            String chosenGroupCol = this.getGroupColJson(groupChooseValueList);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
            this.getPageCache().put("mulsumtype", chosenGroupCol);
        }

    }

    /**
     * Removes from chosenGroupCols, in place, every value other than the two pseudo items that is
     * not among comboItemCols, and writes the trimmed list to the combo only when something was
     * dropped.
     */
    private void checkAndRefreshGroupCol(Collection<String> chosenGroupCols, Collection<String> comboItemCols) {
        Set<String> tmp = new HashSet(chosenGroupCols);
        tmp.remove("cal_material");
        tmp.remove("cal_group");
        tmp.removeAll(comboItemCols);
        if (!tmp.isEmpty()) {
            chosenGroupCols.removeAll(tmp);
            String chosenGroupCol = this.getGroupColJson(chosenGroupCols);
            this.getModel().setValue("mulsumtype", chosenGroupCol);
        }

    }

    /**
     * Joins the values with commas, with no JSON involved. ["cal_material","owner"] gives
     * "cal_material,owner", and an empty collection gives "".
     */
    private String getGroupColJson(Collection<String> groupChooseValueList) {
        StringBuilder sb = new StringBuilder();
        List<String> groupChooseTmp = new ArrayList(groupChooseValueList);

        for(int i = 0; i < groupChooseTmp.size(); ++i) {
            if (i == groupChooseTmp.size() - 1) {
                sb.append((String)groupChooseTmp.get(i));
            } else {
                sb.append((String)groupChooseTmp.get(i)).append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the values in the old combo value that are missing from the new one. Old
     * "cal_material,owner,ownertype" and new "cal_material,ownertype" give ["owner"]. If either
     * value is null, the result is an empty list.
     */
    private List<String> removeInfo(PropertyChangedArgs e) {
        ChangeData data = e.getChangeSet()[0];
        String oldvalue = (String)data.getOldValue();
        String newvalue = (String)data.getNewValue();
        if (oldvalue != null && newvalue != null) {
            String[] oldValue = oldvalue.split(",");
            String[] newValue = newvalue.split(",");
            List<String> oldList = new ArrayList(Arrays.asList(oldValue));
            List<String> newList = new ArrayList(Arrays.asList(newValue));
            newList.retainAll(oldList);
            oldList.removeAll(newList);
            return oldList;
        } else {
            return new ArrayList(1);
        }
    }

    /**
     * A removed level takes its lower levels with it, but only when no lower level is still
     * chosen. Removing storage org with warehouse still chosen removes nothing.
     */
    private void removeStorageInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        List storage;
        if (currentRemove.contains("storageorgunit") && !groupChooseValueList.contains("warehouse") && !groupChooseValueList.contains("location")) {
            storage = (List)Stream.of(this.STORAGE_ORG_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, storage);
        }

        List warehouse;
        if (currentRemove.contains("warehouse") && !groupChooseValueList.contains("location")) {
            warehouse = (List)Stream.of(this.WAREHOUSE_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, warehouse);
        }

        if (currentRemove.contains("location")) {
            List<String> location = (List)Stream.of(this.LOCATION_REMOVE).collect(Collectors.toList());
            this.removeChoose(groupChooseValueList, location);
        }

    }

    /**
     * Each chosen storage level brings in the levels above it. Choosing "location" alone yields
     * storageorgunit, warehouse and location.
     */
    private void addStorageInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList != null && !groupChooseValueList.isEmpty()) {
            List storage;
            if (groupChooseValueList.contains("storageorgunit")) {
                storage = (List)Stream.of(this.STORAGE_ORG_RELATION).collect(Collectors.toList());
                this.addChoose(groupChooseValueList, storage);
            }

            List warehouse;
            if (groupChooseValueList.contains("warehouse")) {
                warehouse = (List)Stream.of(this.WAREHOUSE_RELATION).collect(Collectors.toList());
                this.addChoose(groupChooseValueList, warehouse);
            }

            if (groupChooseValueList.contains("location")) {
                List<String> location = (List)Stream.of(this.LOCATION_RELATION).collect(Collectors.toList());
                this.addChoose(groupChooseValueList, location);
            }

        }
    }

    /**
     * Choosing either owner or ownertype adds both.
     */
    private void addOwnerInfo(Set<String> groupChooseValueList) {
        if (groupChooseValueList != null && !groupChooseValueList.isEmpty()) {
            List<String> owner;
            if (groupChooseValueList.contains("owner") || groupChooseValueList.contains("ownertype")) {
                owner = (List)Stream.of(this.OWNER_RELATION).collect(Collectors.toList());
                this.addChoose(groupChooseValueList, owner);
            }

        }
    }

    /**
     * Removing either owner or ownertype removes both.
     */
    private void removeOwnerInfo(List<String> currentRemove, Set<String> groupChooseValueList) {
        if (groupChooseValueList != null && !groupChooseValueList.isEmpty()) {
            List owner;
            if (currentRemove.contains("owner") || currentRemove.contains("ownertype")) {
                owner = (List)Stream.of(this.OWNER_RELATION).collect(Collectors.toList());
                this.removeChoose(groupChooseValueList, owner);
            }

        }
    }

    private void addChoose(Set<String> groupChooseValueList, List<String> waitAddColList) {
        if (waitAddColList != null && !waitAddColList.isEmpty()) {
            groupChooseValueList.addAll(waitAddColList);
        }
    }

    private void removeChoose(Set<String> groupChooseValueList, List<String> waitDeleteColList) {
        if (!waitDeleteColList.isEmpty()) {
            groupChooseValueList.removeAll(waitDeleteColList);
        }
    }

	/**
	 * Mirrors the calc org into "mainorgfilter". A null org clears account, year and period.
	 * Otherwise the org's cost account is chosen, and the storage org, owner, warehouse and
	 * location filters are cleared because their choices depend on the org. costAccountChange then
	 * reloads currency and period.
	 */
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
	 * Divides to 10 decimals, HALF_UP, and returns zero for a zero quantity instead of failing. A
	 * cost of 10 and a quantity of 3 give 3.3333333333.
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

		if ("ok2filte".equals(opKey)) {
			boolean original = this.getView().getModel().getDataChanged();
			checkRequireIsNull();
			beforeOKcheck();
			Map retValue = new HashMap();
			DynamicObject entity = getModel().getDataEntity();
			// The currency, and so the amount precision, come from the cost account's calc policy.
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

	/**
	 * Sets the currency field without treating it as a user edit, then refreshes just that field.
	 */
	private void loadHeadData(DynamicObject currency) {
		getModel().beginInit();
		getModel().setValue("currency", currency);
		getModel().endInit();
		this.getView().updateView("currency");

	}

	/**
	 * Snapshots the summary type under "mulsumType" and the serialized filter under QFILTER before
	 * loading. Row loading, Excel key building and the jobs read these snapshots, so they match
	 * the query that filled the grid even if the combo changes afterwards.
	 */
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

	/**
	 * Builds a download URL for the fixed import template of "cal_costrecord". The file name is
	 * the localized prefix plus the template name plus "_MMDD.xlsx", URL-encoded, so month 4 day 5
	 * gives "_0405.xlsx".
	 */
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

	/**
	 * Reruns the last query's filter. If no query has run on the page, nothing happens.
	 */
	private void refreshPage() {
		String filterStr = (String) this.getPageCache().get(QFILTER);
		if (null != filterStr) {
			QFilter filter = QFilter.fromSerializedString(filterStr);
			loadDataByFilter(filter);
		}
	}

	/**
	 * Serializes grid rows pageStart..pageEnd, both inclusive, to JSON strings carrying the gather
	 * id, unit cost, actual cost and base quantity. Rows 0..99 give 100 strings.
	 */
	private List<String> buildCalInStrParamsBatch(int pageStart, int pageEnd, DynamicObjectCollection entryDycs) {
		List retValue = new ArrayList(32);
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

	/**
	 * Starts a query. The maximum version is raised on the calling thread, so the first query is 1
	 * and each later click gets a higher number. Detail rows are loaded, optionally mapped to calc
	 * ranges, keyed by a gather id, filtered by the period validator, grouped and cached. The
	 * cache id and its version go to the page and app caches, where onProgress picks them up.
	 */
	private void loadDataByFilter(QFilter filters) {

		EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		bar.setPercent(0);
		bar.start();
		String maxVersionStr = getPageIdCacheValue("cal_calculate_maxquery");
		int maxVersion = 1;
		if (maxVersionStr != null) {
			maxVersion = Integer.parseInt(maxVersionStr) + 1;
		}
		String newMaxVersionStr = String.valueOf(maxVersion);
		putPageIdCacheValue("cal_calculate_maxquery", newMaxVersionStr);
		ThreadPools.executeOnceIncludeRequestContext(getClass().getName() + "loadDataByFilter", () -> {

			DataSet detailDataset = null;
			DataSet gatherDataset = null;
			try {
				// The detail rows come from buildDetailDataNew, which reads the combo at run time.
				detailDataset = buildDetailDataNew(filters);
				DealCalRangeFunction function = null;
				Object groupColVal = getModel().getValue("mulsumtype");
				String groupCol = groupColVal == null ? "" : (String) groupColVal;
				String[] split = groupCol.split(",");
				Set<String> specialChosen = new HashSet<>();
				// When "cal_group" is chosen, rows pass through the calc-range function, which is
				// given the other chosen dimensions as exclusions.
				boolean isGroup = gatherSpColAndGroupMark(split, specialChosen);
				if (isGroup) {
					function = getDealCalRangeFunction(detailDataset, specialChosen);
					detailDataset = detailDataset.map(function);
				}
				// Sorting and de-duplicating gives the extended columns a stable order for the
				// cache and for export.
				TreeSet<String> orderExt = new TreeSet<>(extendFields);
				extendFields = new ArrayList<>(orderExt);
				getPageCache().put("extendFields", SerializationUtils.toJsonString(extendFields));
				String concatStr = getConcatStr();
				// Each detail row gets GATHERKEY, the '#'-joined string of its gather fields.
				// Material 101 and base unit 7 give a key such as "101#7". Excel import rebuilds
				// the same string to find the grid row.
				detailDataset = detailDataset.addField("concat(" + concatStr + ")", GATHERKEY);

				int y = getModel().getValue(YEAR) == null ? 0 : ((Integer) getModel().getValue(YEAR)).intValue();
				int m = getModel().getValue(PERIOD_NUM) == null ? 0 : ((Integer) getModel().getValue(PERIOD_NUM)).intValue();
				// The validator gets year*100+period, so period 3 of year Y gives Y03. If year or
				// period is empty, the step is skipped.
				if (y > 0 && m > 0) {
					detailDataset = validator.filterQueryData(detailDataset, y * 100 + m);
				}
				gatherDataset = buildGatherDataNew(detailDataset);

				CacheHint cacheHint = new CacheHint();
				Integer timeoutMin = CalDbParamServiceHelper.getInteger(CalDbParamConstant.INCAL_DATASET_TIMEOUT);
				// The cache timeout comes from a configured parameter in minutes.
				cacheHint.setTimeout(timeoutMin.intValue(), TimeUnit.MINUTES);
				CachedDataSet cache = gatherDataset.cache(cacheHint);
				String cacheId = cache.getCacheId();
				getPageCache().put("cacheId", cacheId);
				putPageIdCacheValue(cacheId, newMaxVersionStr);
				// Records the group columns actually used (those reported by the range function,
				// plus the other chosen dimensions and calrange), so setCloumnVisible shows
				// exactly those columns.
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
				// Datasets are closed on every path, because they hold resources beyond this
				// thread.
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

	/**
	 * Selects the detail rows for the query. The filter first yields entry ids, then a fixed field
	 * list is read for those ids, with aliases such as "entry.material as material", so the
	 * grouped columns carry the grid's field names. Any chosen dimension not already in that list
	 * is appended with the "entry." prefix when it belongs to the entry, and is recorded in
	 * extendFields.
	 */
	private DataSet buildDetailDataNew(QFilter filters) {
		Set<Long> entryIdSet = getEntryidSet(filters);
		//核算维度
		boolean isGroup = false;
		Set<String> totalGroupSet = new HashSet<>();
		Object groupColVal = getModel().getValue("mulsumtype");
		String groupCol = groupColVal == null ? "" : (String) groupColVal;
		String[] split = groupCol.split(",");
		// The pseudo items expand into real columns: "cal_group" into divide basis, calrange and
		// dimensions, and "cal_material" into material and baseunit.
		for (String s : split) {
			if (StringUtils.isEmpty(s)) {
				continue;
			}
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
		for (String allField : totalGroupSet) {
			// The check is a text search on the select list, so any name already present in it,
			// even inside another name, is not appended again.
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
		// Ids are split into sets of 100000, with one ORM input per set, so no single IN list
		// grows without bound.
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
			// With no ids, a condition that is never true still yields a dataset with the full
			// column list, so the later steps have a schema to work on.
			QFilter entryIdf = QFilter.of("1 <> 1");
			OrmInput billIO = new OrmInput(getClass() + "loadDataByFilter", "cal_costrecord", fields.toString(),
					new QFilter[] { entryIdf });
			billIOs.add(billIO);
		}

		Algo algo = Algo.create(getClass().getName());
		DataSet rs = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
		return rs;
	}

	/**
	 * Returns the entry ids of audited (status "C") records that match the filter, minus the
	 * entries that are the ancestor of a split-created purchase record that is written off (status
	 * "A", type "B") and not charged off. For ids {1,2,3}, where a split record descends from 2,
	 * the result is {1,3}. The billstatus condition is added to the caller's filter object itself.
	 */
	private Set<Long> getEntryidSet(QFilter filters) {
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		filters.and(billStatusf);
		Set<Long> entryidSet1 = new HashSet<>(16);
		DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(getClass() + "loadDataByFilter", "cal_costrecord",
				"id,entry.id", new QFilter[] { filters }, "");
		for (Row row : idSet1DataSet) {
			Long entryid = row.getLong("entry.id");
			entryidSet1.add(entryid);
		}
		if (!entryidSet1.isEmpty()) {
			List<OrmInput> inputs = new ArrayList<>(16);
			List<Long> entryIds = new ArrayList<>(entryidSet1);
			// Ancestor lookups are chunked into IN lists of 100000 ids each.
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

	/**
	 * Substring test, so "owner" is also found in "ownertype".
	 */
	private boolean hasField(String totalKey, String value) {
		return totalKey != null && totalKey.indexOf(value) >= 0;
	}

	/**
	 * Writes one grouped row into a grid row. The chosen columns are expanded from the
	 * "mulsumType" snapshot and copied into the row (owner also copies ownertype), followed by
	 * quantity, actual cost, unit cost and gather id. A chosen column the grid lacks raises a
	 * message naming that field. The unit cost is cost ÷ quantity at pricePrecision, so 100 ÷ 8 at
	 * 10 decimals is 12.5000000000, and a zero quantity gives zero. Returns the gather key.
	 */
	private String loadRowData(Row row, int rowIndex, int pricePrecision, List<String> extendFields){
		sumType = this.getPageCache().get("mulsumType") ;
		List<String> chosenGroupCol = new ArrayList<>() ;
		boolean isGroup = false;
		if (!StringUtils.isEmpty(sumType)) {
			String[] split = sumType.split(",");
			for (String s : split) {
				if (StringUtils.isEmpty(s)) {
					continue;
				}
				if("cal_group".equals(s)){
					String[] divAndDimensionCols = getDivAndDimensionCols(getCostAccountId());
					chosenGroupCol.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
					isGroup = true;
				}
				if("cal_material".equals(s)){
					chosenGroupCol.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
				}
				chosenGroupCol.add(s);
			}
			if(!chosenGroupCol.isEmpty()){
				removeUnnecessary(chosenGroupCol);
				if(isGroup){
					chosenGroupCol.add(CALRANGE);
				}
				chosenGroupCol.remove("cal_material");
				chosenGroupCol.remove("cal_group");
			}
		}

		if (!chosenGroupCol.isEmpty()) {
			String curField = null;
			Object curValue = null;
			try {
				for (String s : chosenGroupCol) {
					curField = s;
					curValue = row.get(s);
					if("owner".equals(s)){
						this.getModel().setValue("ownertype", row.get("ownertype"), rowIndex);
					}
					this.getModel().setValue(s, row.get(s), rowIndex);
				}
			}catch (Exception e){
				String format = String.format(ResManager.loadKDString("%1$s字段页面未配置，请扩展后重新查询",
						"CalculateInCostPlugin_40","fi-cal-formplugin", new Object[0]), curField);
				logger.info("field not found : " + curField + " : " + curValue + " : " + ExceptionUtils.getExceptionStackTraceMessage(e));
				throw new KDBizException(format);
			}
		}
		BigDecimal baseQty = row.getBigDecimal("entry.baseqty");
		BigDecimal actualCost = row.getBigDecimal("entry.actualcost");
		this.getModel().setValue("baseqty", baseQty, rowIndex);
		this.getModel().setValue("actualcost", actualCost, rowIndex);
		BigDecimal unitCost = BigDecimal.ZERO;
		if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
			unitCost = actualCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
		}
		this.getModel().setValue("unitactualcost", unitCost, rowIndex);
		this.getModel().setValue("gatherid", row.get("gatherid"), rowIndex);
		return row.get("gatherid").toString();
	}

	/**
	 * Builds the argument of the dataset concat expression, such as "Cast(material as
	 * String),'#',Cast(baseunit as String)". An empty field list gives an empty argument.
	 */
	private String getConcatStr() {
		StringBuilder retValue = new StringBuilder();
		List<String> gatherFields = getGatherFieldsNew();
		for (int i = 0; i < gatherFields.size(); i++) {
			if (i != 0) {
				retValue.append(",'#',");
			}
			retValue.append("Cast(").append(gatherFields.get(i)).append(" as String)");
		}
		return retValue.toString();
	}

	/**
	 * Gather-key fields of the last query: the chosen dimensions with "cal_group" and
	 * "cal_material" expanded, calrange added for "cal_group", and ownertype left out. The list is
	 * built from a HashSet, so its order depends on hashing. getConcatStr and buildExcelFiledKey
	 * both call this method, so the order they use agrees.
	 */
	private List getGatherFieldsNew() {
		// Reads the summary type of the last query, as the row loader and the task do.
		String groupCol = this.getPageCache().get("mulsumType");
		Set<String> gatherKeyList = new HashSet<>();
		boolean isGroup = false;
		if (!StringUtils.isEmpty(groupCol)) {
			String[] split = groupCol.split(",");
			for (String col : split) {
				if (StringUtils.isEmpty(col)) {
					continue;
				}
				if("cal_group".equals(col)){
					String[] divAndDimensionCols = getDivAndDimensionCols(getCostAccountId());
					gatherKeyList.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
					isGroup = true;
				}
				if("cal_material".equals(col)){
					gatherKeyList.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
				}
				gatherKeyList.add(col);
			}
			if(!gatherKeyList.isEmpty()){
				removeUnnecessary(gatherKeyList);
				if(isGroup){
					gatherKeyList.add(CALRANGE);
				}
				gatherKeyList.remove("cal_group");
				gatherKeyList.remove("cal_material");
				gatherKeyList.remove("ownertype");
			}
		}

		return new ArrayList<>(gatherKeyList);
	}

	/**
	 * Shows the grid columns of the current dimension choice, together with the "name" and
	 * "number" companions of basedata fields and the "type" companion of item-class fields, then
	 * the extended columns. It then hides every other dimension column. With "cal_group", the
	 * visible set is material, baseunit and the real group columns cached by the query, instead of
	 * the full divide basis.
	 */
	private void setCloumnVisible() {
        boolean isGroup = false;
		MainEntityType metaInfo = EntityMetadataCache.getDataEntityType("cal_in_calculate");
		EntityType entryInfo = (EntityType) metaInfo.getAllEntities().get("entryentity");
		List<String> visibleColList = new ArrayList<>(16);
		Object groupcol = this.getModel().getValue("mulsumtype");
		String chosenGroupCol = groupcol == null ? "" : groupcol.toString();
		String[] split = chosenGroupCol.split(",");
		for (String s : split) {
			if (StringUtils.isEmpty(s)) {
				continue;
			}
			if("cal_group".equals(s)){
				String[] divAndDimensionCols = getDivAndDimensionCols(getCostAccountId());
				visibleColList.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
				isGroup = true;
			}
			if("cal_material".equals(s)){
				visibleColList.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
			}
			visibleColList.add(s);
		}

        if(isGroup){
            visibleColList.clear();
            visibleColList.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
            String realKeyCols = this.getPageCache().get(REAL_COLS);
            List<String> realKeyColsList = SerializationUtils.fromJsonStringToList(realKeyCols, String.class);
            visibleColList.addAll(realKeyColsList);
        }

		List<String> curVisibleColList = new ArrayList<>(visibleColList);
		for (String s : visibleColList) {
			if (entryInfo.findProperty(s) instanceof BasedataProp) {
				curVisibleColList.add(s.concat("name"));
				curVisibleColList.add(s.concat("number"));
			}
			if (entryInfo.findProperty(s) instanceof ItemClassProp) {
				curVisibleColList.add(s.concat("type"));
			}
		}

        curVisibleColList.add("unitactualcost");
		String[] visibleCols = curVisibleColList.toArray(new String[0]);
		this.getView().setVisible(Boolean.TRUE, visibleCols);
		//扩展列展示
		String extendField = this.getPageCache().get("setVisibleFields") ;
		List<String> extendFields = new ArrayList<>(16) ;
		if (extendField != null) {
			extendFields = (List) SerializationUtils.fromJsonString(extendField, ArrayList.class);
		}
		if (!extendFields.isEmpty()) {
			String[] extendCloumn = new String[extendFields.size()];
			for (int i = 0; i < extendFields.size(); i++) {
				extendCloumn[i] = extendFields.get(i);
			}
			this.getView().setVisible(Boolean.TRUE, extendCloumn);
		}
		List fields = getUnEnableColumnBySumTypeNew(visibleColList);
		String[] f = new String[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			f[i] = fields.get(i).toString();
		}
		this.getView().setVisible(Boolean.FALSE, f);
		this.getView().updateView("entryentity");
	}

	/**
	 * Returns the grid's basedata, flex, text and item-class columns that are not chosen, with
	 * their companion columns. Companions of chosen basedata columns are taken back out. If
	 * "warehouse" is chosen, the text column "warehousename" would be hidden as an unchosen text
	 * field but stays visible. Quantity and both cost columns are never hidden.
	 */
	private List<String> getUnEnableColumnBySumTypeNew(List<String> chosenGroups) {
		List<String> chosenGroupColList = new ArrayList<>(chosenGroups);
		List<String> unMatchList = new ArrayList<>();
		List<String> matchReferenceList = new ArrayList<>() ;
		chosenGroupColList.add("baseqty");
		chosenGroupColList.add("unitactualcost");
		chosenGroupColList.add("actualcost");
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cal_in_calculate");
		EntityType entityType = (EntityType) mainEntityType.getAllEntities().get("entryentity");
		for (IDataEntityProperty property : entityType.getProperties()) {
			if (!chosenGroupColList.contains(property.getName())) {
				if (entityType.findProperty(property.getName()) instanceof BasedataProp || entityType.findProperty(property.getName()) instanceof FlexProp
						|| entityType.findProperty(property.getName()) instanceof TextProp || entityType.findProperty(property.getName()) instanceof ItemClassProp) {
					unMatchList.add(property.getName());
					if (entityType.findProperty(property.getName()) instanceof BasedataProp) {
						unMatchList.add(property.getName().concat("name"));
						unMatchList.add(property.getName().concat("number"));
					}
					if (entityType.findProperty(property.getName()) instanceof ItemClassProp) {
						unMatchList.add(property.getName().concat("type"));
					}
				}
			}

			if (chosenGroupColList.contains(property.getName())) {
				if (entityType.findProperty(property.getName()) instanceof BasedataProp) {
					matchReferenceList.add(property.getName().concat("name")) ;
					matchReferenceList.add(property.getName().concat("number")) ;
				}
			}
		}

		if (!unMatchList.isEmpty() && !matchReferenceList.isEmpty()) {
			unMatchList.removeAll(matchReferenceList) ;
		}
		return unMatchList;
	}

	/**
	 * Groups detail rows by the expanded dimension columns plus the gather id, summing base
	 * quantity and actual cost. The dimension set without the gather id is cached as
	 * GROUP_COL_ALL, for the price parameter maps. With nothing chosen, rows are grouped by
	 * material, baseunit and gather id.
	 */
	private DataSet buildGatherDataNew(DataSet detailDataSet) {
		Object value = this.getModel().getValue("mulsumtype");
		String groupCol = value == null ? "" :(String) value;
		String[] split = groupCol.split(",");
		Set<String> groupKeyList = new HashSet<>();
		boolean isGroup = false;
		for (String s : split) {
			if (StringUtils.isEmpty(s)) {
				continue;
			}
			groupKeyList.add(s);
			// The checks look at the whole set after each item is added, so expansions may repeat,
			// and the set absorbs the duplicates.
			if (groupKeyList.contains("cal_group")) {
				String[] divAndDimensionCols = getDivAndDimensionCols(getCostAccountId());
				groupKeyList.addAll(new ArrayList<>(Arrays.asList(divAndDimensionCols)));
				isGroup = true;
			}
			if(groupKeyList.contains("cal_material")){
				groupKeyList.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
			}
		}
		if(!groupKeyList.isEmpty()){
			removeUnnecessary(groupKeyList);
			if(isGroup){
				groupKeyList.add(CALRANGE);
			}
			groupKeyList.remove("cal_material");
			groupKeyList.remove("cal_group");
			groupKeyList.add(GATHERKEY);
		}
		// 获取除汇总外的 key列
		Set<String> groupKeysForCostPrice = new HashSet<>(groupKeyList);
		groupKeysForCostPrice.remove(GATHERKEY);
		String[] groupKey = groupKeyList.toArray(new String[0]);
		// 固定列
		if (groupKey == null || groupKey.length == 0){
			String []specialKey = (String[]) ArrayUtils.concatAll(FIX_COL, new String[][]{{GATHERKEY}});
			logger.info("calculateInCostPlugin gather key field : {}",specialKey);
			detailDataSet = detailDataSet.groupBy(specialKey).sum("entry.baseqty").sum("entry.actualcost").finish();
			String specialKeys = SerializationUtils.toJsonString(FIX_COL);
			this.getPageCache().put(GROUP_COL_ALL, specialKeys);
		}else{
			logger.info("calculateInCostPlugin gather key field : {}",groupKey);
			detailDataSet = detailDataSet.groupBy(groupKey).sum("entry.baseqty").sum("entry.actualcost").finish();
			String groupKeys = SerializationUtils.toJsonString(groupKeysForCostPrice);
			this.getPageCache().put(GROUP_COL_ALL, groupKeys);
		}
		return detailDataSet;
	}

	/**
	 * Adds each non-empty comma-separated item to keyCols. "a,,b" adds a and b.
	 */
	private void getNoneEmpty(Set<String> keyCols, String dividebasis) {
		if(!StringUtils.isEmpty(dividebasis)){
			String[] split = dividebasis.split(",");
			for (String s : split) {
				if(!StringUtils.isEmpty(s)){
					keyCols.add(s);
				}
			}
		}
	}

	/**
	 * Returns 0 when no cost account is set, and callers pass that 0 on to the cache load.
	 */
	private Long getCostAccountId() {
		Object value = this.getModel().getValue(COSTACCOUNT);
		return value == null ? 0L : ((DynamicObject) value).getLong("id");
	}

	/**
	 * 获取分配依据 + 核算范围 + 核算维度
	 */
	private String[] getDivRangeDims(String divStr, String calDimensionStr) {
		String[] divFields = divStr.split(",");
		String[] bakDivFields = divStr.split(",");
		String[] calDims = calDimensionStr.split(",");
		String[] bakCalDims = calDimensionStr.split(",");
		System.arraycopy(divFields, 0, bakDivFields, 0, divFields.length);
		System.arraycopy(calDims, 0, bakCalDims, 0, calDims.length);
		String[] newCols = new String[]{CALRANGE};
		String[] divRangeDims = (String[]) ArrayUtils.concatAll(bakDivFields,
				new String[][]{newCols, bakCalDims});
		return divRangeDims;
	}

	/**
	 * 获取分录为空的核算范围id
	 */
	private Set<Long> getEmptyEntryRangeIds(Long costAccount) {
		QFilter filter = new QFilter("costaccount", "=", costAccount);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		Set<Long> emptyEntryRangeIds = new HashSet<>(16);
		Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
		for (DynamicObject rangDyc : calRangeMap.values()) {
			DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
			if (entryDycs.isEmpty()) {
				emptyEntryRangeIds.add(rangDyc.getLong("id"));
			}
		}
		return emptyEntryRangeIds;
	}

	/**
	 * Replaces the grid contents with one row per grouped record. The gather key to row index map
	 * is cached as GATHERDATAMAP, which is how Excel rows find their grid row. Unit costs here use
	 * 10 decimals.
	 */
	private void loadRowData(DataSet gatherDataset) {
		this.getModel().deleteEntryData("entryentity");
		Map gaterhMap = new HashMap<>();
		int pricePrecision = 10;
		String extendFieldStr = this.getPageCache().get("extendFields");
		List<String> extendFields = new ArrayList<>(16);
		if (extendFieldStr != null) {
			extendFields = (List) SerializationUtils.fromJsonString(extendFieldStr, ArrayList.class);
		}
		for (Row row : gatherDataset) {
			row.getBigDecimal("entry.baseqty");
			int rowIndex = this.getModel().createNewEntryRow("entryentity");
			String gatherKey = loadRowData(row, rowIndex, pricePrecision, extendFields);
			gaterhMap.put(gatherKey, rowIndex);
		}
		this.getPageCache().put(GATHERDATAMAP, SerializationUtils.toJsonString(gaterhMap));
	}

	@Override
	public void upload(UploadEvent evt) {
		UploadListener.super.upload(evt);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		if (urls != null && urls.length > 0) {
			String fileUrl = urls[0].toString();
			try {
				Date curDate = new Date();
				logger.info("入库汇总核算引入外部数据-开始：" + curDate);
				loadXLSXFile(fileUrl);
				long time = System.currentTimeMillis() - curDate.getTime();
				logger.info("入库汇总核算引入外部数据-结束耗时：" + time);
			} catch (IOException e) {
				logger.error("上传外部文件更新失败", e);
				throw new KDException("book close Error");
			}
		}
	}

	/**
	 * Reads a numeric cell by field key. For unit and actual cost, an empty cell counts as zero.
	 * For other fields, an empty or non-numeric cell raises an error naming the 1-based sheet row
	 * passed in.
	 */
	private BigDecimal getRowCostAmt(String field, String fieldName, Map cellIndex, List xssfRowValue, int rowIndex) {
		int index = (Integer) cellIndex.get(field);
		BigDecimal value = BigDecimal.ZERO;
		try {
			if (!"unitactualcost".equals(field) && !"actualcost".equals(field)) {
				value = new BigDecimal(xssfRowValue.get(index).toString());
			} else {
				String cost = xssfRowValue.get(index).toString();
				if (!"".equals(cost)) {
					value = new BigDecimal(xssfRowValue.get(index).toString());
				}
			}
		} catch (Exception e) {
			String content = String.format(ResManager.loadKDString("第%1$s行 字段数据值格式错误，必须是数字型内容！", "CalculateInCostPlugin_33", "fi-cal-formplugin", new Object[0]),
					Integer.valueOf(rowIndex));
			throw new KDBizException(content);
		}
		return value;
	}

    /**
     * 构造产品要素值key
     */
    private String buildExcelFiledKey(Map cellIndex, List xssfRowValue, String[] traceFieldNameContainer) {
        StringBuilder traceFieldBuilder = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        // 扩展要素字段(可配置)
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        // The gather fields together with the configured extra fields decide which columns count
        // as extended. This also replaces the instance extendFields list.
        List gatherFieldsNew = getGatherFieldsNew();
        // UNION操作：getGatherFieldsNew + exFieldSet
        gatherFieldsNew.addAll(exFieldSet);
        TreeSet<String> orderExt = new TreeSet<>(gatherFieldsNew);
        extendFields = new ArrayList<>(orderExt);
        // 获取的基础字段名
        List<String> groupField = getGatherFieldsNew();
        MainEntityType calCulateEntityType = MetadataServiceHelper.getDataEntityType("cal_in_calculate");
        // 存放表名：存放字段名&number字段名
        Map<String, List<String>> tableAndNameNumber = new HashMap<>(16);
        // 存放表名和表名：字段名对应的pk值。
        Map<String, Long> tableNameAndPk = new HashMap<>(16);
        for (int i = 0; i < groupField.size(); i++) {
            // Every extended basedata field is noted with its name and number column keys, so
            // getExtPk can query all ids for the row at once.
            if (extendFields.contains(groupField.get(i)) && calCulateEntityType.findProperty(groupField.get(i)) != null) {
                IDataEntityProperty property = calCulateEntityType.findProperty(groupField.get(i));
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    String name = ((BasedataProp) property).getName();
                    getInfo(groupField, tableAndNameNumber, i, baseEntityId, name);
                }
            }
        }
        getExtPk(cellIndex, xssfRowValue, tableAndNameNumber, tableNameAndPk);
        for (int i = 0; i < groupField.size(); i++) {
            String field = groupField.get(i);
            // A gather field named "ownerid" is read from the "ownernumber" column.
            if (field.equals("ownerid")) {
                field = "ownernumber";
            }
            //填充基础信息值
            String traceFieldName = field;
            Object value = null;
            Object cellValue = cellIndex.get(field);
            Long assistId = 0L;
            Long calRangeId = 0L;
            // The export comment has the form "assistId_calRangeId_", so "12_7_" gives assist 12
            // here and calrange 7 below. A missing or blank comment leaves 0.
            if ("assist".equals(field)) {
                cellValue = cellIndex.get("commentzh_CN");
                if (cellValue != null) {
                    Integer commentIndex = Integer.valueOf(cellValue.toString());
                    Object comment = xssfRowValue.get(commentIndex);
                    if (comment != null) {
                        String commentValue = (String) comment;
                        if (!StringUtils.isEmpty(commentValue)) {
                            String[] split = commentValue.split("_");
                            if (split != null && split.length != 0) {
                                assistId = Long.parseLong(split[0]);
                            }
                        }
                    }
                }
            }
            if (CALRANGE.equals(field)) {
                cellValue = cellIndex.get("commentzh_CN");
                if (cellValue != null) {
                    Integer commentIndex = Integer.valueOf(cellValue.toString());
                    Object comment = xssfRowValue.get(commentIndex);
                    if (comment != null) {
                        String commentValue = (String) comment;
                        if (!StringUtils.isEmpty(commentValue)) {
                            String[] split = commentValue.split("_");
                            if (split != null && split.length != 0) {
                                calRangeId = Long.parseLong(split[1]);
                            }
                        }
                    }
                }
            }
            if (cellValue != null) {
                int index = Integer.parseInt(cellValue.toString());
                value = xssfRowValue.get(index);
                // A single space in the project number column is treated as an empty project.
                if ("projectnumber".equals(field) && " ".equals(value)) {
                    value = "";
                }
                if ("ownernumber".equals(field)) {
                    String key = value.toString();
                    String mapValue = ownerIdMap.get(key);
                    if (StringUtils.isNotBlank(mapValue)) {
                        value = mapValue;
                    } else {
                        // A blank owner number maps to "0" without a query. Other numbers are
                        // looked up once in bos_org and remembered in ownerIdMap.
                        if (kd.bos.util.StringUtils.isEmpty(key)) {
                            ownerIdMap.put(key, "0");
                            value = "0";
                        } else {
                            Object id = QueryServiceHelper.queryOne("bos_org", "id,number", new QFilter("number", "=", value).toArray()).get("id");
                            ownerIdMap.put(key, id.toString());
                            value = id;
                        }
                    }
                }
            }
            if (extendFields.contains(groupField.get(i)) && calCulateEntityType.findProperty(groupField.get(i)) != null) {
                IDataEntityProperty property = calCulateEntityType.findProperty(groupField.get(i));
                if (property instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                    String fieldName = ((BasedataProp) property).getName();
                    traceFieldName = fieldName;
                    if ("assist".equals(fieldName)) {
                        value = assistId;
                    } else if (CALRANGE.equals(field)) {
                        value = calRangeId;
                    } else {
                        // A basedata field whose id was not found contributes 0, which normally
                        // matches no grid key, so the row is reported as unmatched.
                        value = tableNameAndPk.get(baseEntityId + "#" + fieldName) == null ? (Object) Integer.valueOf(0) : tableNameAndPk.get(baseEntityId + "#" + fieldName);
                    }

                }
            }
            sb.append(value).append('#');
            traceFieldBuilder.append(traceFieldName).append("#");
        }
        // The last '#' is removed, so fields a and b give "a#b". An empty field list would make
        // the substring index negative.
        traceFieldNameContainer[0] = traceFieldBuilder.toString().substring(0, traceFieldBuilder.length() - 1);  // 去除最后一个#
        return sb.toString().substring(0, sb.length() - 1);  // 去除最后一个#

    }

    /**
     * Adds the field's "name" and "number" column keys under "entity#field". For
     * "bd_material#material" the list becomes [materialname, materialnumber]. getExtPk uses only
     * the first two entries.
     */
    private void getInfo(List<String> groupField, Map<String, List<String>> tableAndNameNumber, int i, String baseEntityId, String name) {
        // 收集基础资料对应的名称、编码字段
        String markKey = baseEntityId + "#" + name;
        String nameField = groupField.get(i).concat("name");
        String numberField = groupField.get(i).concat("number");
        List<String> fields = tableAndNameNumber.get(markKey);
        if (fields == null) {
            fields = new ArrayList<>();
            fields.add(nameField);
            fields.add(numberField);
            tableAndNameNumber.put(markKey, fields);
        } else {
            fields.add(nameField);
            fields.add(numberField);
        }
    }

    /**
     * 通过扩展要素和name以及number获取对应的pk值
     */
    private void getExtPk(Map cellIndex, List xssfRowValue, Map<String, List<String>> tableNameAndCondition, Map<String, Long> tableNameAndPk) {
        List<OrmInput> orm = new ArrayList<>(16);
        for (Map.Entry<String, List<String>> entry : tableNameAndCondition.entrySet()) {
            // 表名及基础字段内码
            String markKey = entry.getKey();
            String tableName = null;
            String field = null;
            if (!StringUtils.isEmpty(markKey)) {
                String[] split = markKey.split("#");
                tableName = split[0];
                field = split[1];
            }
            List<String> values = entry.getValue();
            String nameField = values.get(0);
            String numberField = values.get(1);
            // 要素是辅助属性，注释中取，免得每次都查询
            if (!"assist".equals(field) && !CALRANGE.equals(field)) {
                QFilter nameFilter = null;
                QFilter numberFilter = null;
                if (cellIndex.get(nameField) != null) {
                    Object nameValue = xssfRowValue.get(Integer.parseInt(cellIndex.get(nameField).toString()));
                    nameFilter = new QFilter("name", "=", nameValue);
                }
                if (cellIndex.get(numberField) != null) {
                    Object numberValue = xssfRowValue.get(Integer.parseInt(cellIndex.get(numberField).toString()));
                    numberFilter = new QFilter("number", "=", numberValue);
                }
                if ((nameFilter == null && numberFilter == null) || StringUtils.isEmpty(tableName) || StringUtils.isEmpty(field)) {
                    continue;
                }

                orm.add(new OrmInput(
                        this.getClass().getName(),
                        tableName,
                        "id," + "'" + tableName + "'" + " as tableName " + "," + "'" + field + "'" + " as markField",
                        new QFilter[]{nameFilter, numberFilter}
                ));
            }

        }
        if (orm.size() != 0) {
            DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(orm.toArray(new OrmInput[orm.size()]));
            //分组取最大的pk
            DataSet tableAndIds = dataSet.groupBy(new String[]{"tableName", "markField"}).max("id").finish();
            for (Row tableAndId : tableAndIds) {
                String tableName = tableAndId.getString("tableName");
                String field = tableAndId.getString("markField");
                String markKey = tableName + "#" + field;
                Long id = tableAndId.getLong("id");
                tableNameAndPk.put(markKey, id);
            }
        }
        logger.info("calculateInCostPlugin-outPutExcel-TableNameAndPk: ", tableNameAndPk);
    }

    /**
     * Reads the uploaded workbook through the attachment file service. Row 2 holds field keys,
     * with dots removed, so "material.number" becomes "materialnumber". Data starts at row 4. Each
     * data row is keyed, matched to a grid row and applied. Unmatched rows are collected into one
     * message, and a quantity mismatch stops the import. Nothing happens unless a query has cached
     * GATHERDATAMAP.
     */
    private void loadXLSXFile(String fileUrl) throws IOException {
        InputStream inStream = null;
        Map<String, Integer> cellIndex = new HashMap<>(16);
        try {
            Date curDate = TimeServiceHelper.now();
            FileService service = FileServiceFactory.getAttachmentFileService();
            inStream = service.getInputStream(fileUrl);
            long time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile读取文件-耗时：" + time);
            CalImportSheetHandler sheetHandler = new CalImportSheetHandler();

            TraceSpan readSpan = Tracer.create(this.getClass().getName(), "loadXLSXFile");
            Throwable readError = null;
            try {
                ExcelReader reader = new ExcelReader();
                reader.read(inStream, sheetHandler);
            } catch (Throwable readThrowable) {
                readError = readThrowable;
                throw readThrowable;
            } finally {
                // The trace span is closed on both paths. A failure while closing is attached to
                // the read error instead of replacing it.
                if (readSpan != null) {
                    if (readError != null) {
                        try {
                            readSpan.close();
                        } catch (Throwable closeError) {
                            readError.addSuppressed(closeError);
                        }
                    } else {
                        readSpan.close();
                    }
                }
            }

            curDate = new Date();
            time = System.currentTimeMillis() - curDate.getTime();
            logger.info("loadXLSXFile解析-耗时：" + time);

            Map<Integer, Map<Integer, String>> rowsMap = sheetHandler.getRows();
            Map<Integer, String> colIndexFieldNameMap = rowsMap.get(2);
            if (colIndexFieldNameMap == null) {
                return;
            }
            for (Map.Entry<Integer, String> colIndexFieldNameEntry : colIndexFieldNameMap.entrySet()) {
                // Maps each cleaned field key to its column index.
                cellIndex.put(colIndexFieldNameEntry.getValue().replace(".", ""), colIndexFieldNameEntry.getKey());
            }
            int lastRowIndex = rowsMap.size() - 1;
            StringBuilder msg = new StringBuilder();
            int lastColIndex = colIndexFieldNameMap.size();
            HashMap gatherMap = SerializationUtils.fromJsonString(getPageCache().get(GATHERDATAMAP), HashMap.class);
            if (gatherMap == null) {
                return;
            }

            TraceSpan updateSpan = Tracer.create(this.getClass().getName(), "updateViewValue");
            Throwable updateError = null;
            try {
                getModel().beginInit();
                // Row indexes start at 0, so messages report k+1 as the user-visible row number.
                for (int k = 4; k <= lastRowIndex; k++) {
                    List valueList = new ArrayList<>(16);
                    if (lastRowIndex > 0) {
                        Map<Integer, String> curRow = rowsMap.get(k);
                        for (int i = 0; i < lastColIndex; i++) {
                            String curRowColValue = curRow.get(i);
                            // Missing or empty cells become "", so every value list has one entry
                            // per header column.
                            if (!(curRowColValue == null) && !curRowColValue.equals("")) {
                                valueList.add(curRowColValue);
                            } else {
                                valueList.add("");
                            }
                        }
                        String[] traceContainer = new String[1];
                        String gatherKey = buildExcelFiledKey(cellIndex, valueList, traceContainer);
                        if (!(gatherMap.get(gatherKey) == null)) {
                            verificateAssign(gatherMap, gatherKey, k, cellIndex, valueList);
                        } else {
                            String content = String.format(ResManager.loadKDString("第%1$s行导入数据不匹配，不能引入；", "CalculateInCostPlugin_34", "fi-cal-formplugin", new Object[0]), k + 1);
                            msg.append(content);
                            logger.info("CalculateInCostPlugin import match map : {}"
                                    , gatherMap.keySet());
                            logger.info("CalculateInCostPlugin import match error : key : " + traceContainer[0]
                                    + " value : " + gatherKey);
                        }
                    }
                }
                getModel().endInit();
                getView().updateView("entryentity");
                if (msg.length() > 0) {
                    getView().showMessage(msg.toString());
                }
            } catch (Throwable updateThrowable) {
                updateError = updateThrowable;
                throw updateThrowable;
            } finally {
                if (updateSpan != null) {
                    if (updateError != null) {
                        try {
                            updateSpan.close();
                        } catch (Throwable closeError) {
                            updateError.addSuppressed(closeError);
                        }
                    } else {
                        updateSpan.close();
                    }
                }
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error(this.getClass().getName() + "文件读取错误", e);
            throw new KDBizException(ResManager.loadKDString("文件读取错误", "CalculateInCostPlugin_14", "fi-cal-formplugin", new Object[0]));
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * Applies one matched Excel row. Its base quantity must equal the grid's. The actual cost must
     * have the same sign as the quantity: qty 4 with cost 10 gives unit 2.5, while qty -2 with
     * cost 5 is rejected. If cost × qty is zero, the unit cost column is used instead, it must be
     * ≥ 0, and the cost becomes unit × qty without rounding, so qty 4 with unit 3 gives 12.
     */
    private void verificateAssign(HashMap gatherMap, String gatherKey, int k, Map<String, Integer> cellIndex, List valueList) {
        int rowIndex = (int) gatherMap.get(gatherKey);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        BigDecimal qty = ((DynamicObject) entryEntity.get(rowIndex)).getBigDecimal(BASEQTY);
        if (qty.compareTo(getRowCostAmt(BASEQTY, ResManager.loadKDString("基本数量", "CalculateInCostPlugin_15", "fi-cal-formplugin", new Object[0]), cellIndex, valueList, k)) != 0) {
            String content = String.format(ResManager.loadKDString("第%1$s行导入数据基本数量不匹配,不能引入", "CalculateInCostPlugin_35", "fi-cal-formplugin", new Object[0]), k + 1);
            throw new KDBizException(content);
        }

        BigDecimal actualcost = getRowCostAmt("actualcost", ResManager.loadKDString("实际成本", "CalculateInCostPlugin_19", "fi-cal-formplugin", new Object[0]), cellIndex, valueList, k);

        BigDecimal unitactualcost = BigDecimal.ZERO;
        if (actualcost.multiply(qty).compareTo(BigDecimal.ZERO) < 0) {
            String content = String.format(ResManager.loadKDString("第%1$s行数据不能引入,请保证数量与实际成本正负方向一致", "CalculateInCostPlugin_36", "fi-cal-formplugin", new Object[0]), k + 1);
            throw new KDBizException(content);
        } else if (actualcost.multiply(qty).compareTo(BigDecimal.ZERO) == 0) {
            unitactualcost = getRowCostAmt("unitactualcost", ResManager.loadKDString("单位实际成本", "CalculateInCostPlugin_17", "fi-cal-formplugin", new Object[0]), cellIndex, valueList, k);
            if (unitactualcost.compareTo(BigDecimal.ZERO) < 0) {
                String content = String.format(ResManager.loadKDString("第%1$s行数据不能引入,单位实际成本必须大于等于0", "CalculateInCostPlugin_37", "fi-cal-formplugin", new Object[0]), k + 1);
                throw new KDBizException(content);
            }
            actualcost = unitactualcost.multiply(qty);
        } else {
            unitactualcost = calUnitCostByAct(qty, actualcost);
        }

        getModel().setValue("unitactualcost", unitactualcost, rowIndex);
        getModel().setValue("actualcost", actualcost, rowIndex);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initUIData();
        initCalorgAndCostAccount();
        initGroupCol();
        Container container = (Container) getControl("filterpanel");
        container.setCollapse(Boolean.FALSE);
    }

    /**
     * 根据所选物料数量动态设置计价物料是否可编辑
     */
    private void materialFromChange() {
        DynamicObjectCollection materialFrom = getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
        int size = materialFrom.size();
        getModel().beginInit();
        if (size > 1) {
            getModel().setValue("materialto", null);
            this.getView().setEnable(false, new String[]{"materialto"});
        } else {
            if (materialFrom.size() == 1) {
                getModel().setValue("materialto", ((DynamicObject) materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue());
            } else {
                getModel().setValue("materialto", null);
            }
            this.getView().setEnable(true, new String[]{"materialto"});
        }
        getModel().endInit();
        this.getView().updateView("materialto");
    }

    /**
     * 期间变更：设置计算按钮是否可用，并带出期间起止日期
     */
    private void periodChange() {
        DynamicObject entity = getModel().getDataEntity();
        DynamicObject info = entity.getDynamicObject(COSTACCOUNT);
        if (info == null) {
            return;
        }
        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
        if (period != null) {
            int year = period.getInt("periodyear");
            int number = period.getInt("periodnumber");
            int periodNumBefore = year * 100 + number;
            int periodNumAfter = getAfterPeriod(periodNumBefore);
            if (periodNumAfter < periodNumBefore) {
                this.getView().setEnable(false, new String[]{"btncal"});
                this.getView().setEnable(false, new String[]{"btncalall"});
            } else {
                this.getView().setEnable(true, new String[]{"btncal"});
                this.getView().setEnable(true, new String[]{"btncalall"});
            }
        }
        int yearNum = entity.getInt("year");
        int periodNum = entity.getInt("periodnum");
        String policyID = info.getString("calpolicy.id");
        DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
        DynamicObject value = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
        getModel().beginInit();
        getModel().setValue("starttime", null);
        getModel().setValue("endtime", null);
        if (value != null) {
            getModel().setValue("starttime", value.getDate("beginDate"));
            getModel().setValue("endtime", value.getDate("enddate"));
        }
        getModel().endInit();
        getView().updateView("starttime");
        getView().updateView("endtime");
    }

	    /**
	     * Sets the currency from the account's calc policy, then year, period and dates from the
	     * account's current period. Since getAfterPeriod then reads back the values just set, both
	     * sides match and the calculate buttons are enabled. With no account or no current period,
	     * the period fields are cleared.
	     */
	    private void costAccountChange(){
	    	DynamicObject info = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
			this.getModel().setValue("currency",null);
	        if(info == null){
	            costAcountChangePeroid();
	            return;
	        }
	        
	        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id","=",info.getDynamicObject("calpolicy").getPkValue())});
	        this.getModel().setValue("currency",((DynamicObject)coll.get(0)).get("currency"));
	        
	        
	        //获取当前业务期间
	        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
	        if(period == null){
	            costAcountChangePeroid();
	            return;
	        }
	        //获取实际会计年度
	        int year = period.getInt("periodyear");
	        int number = period.getInt("periodnumber");
	        Date startTime = period.getDate("begindate");
	        Date endTime = period.getDate("enddate");
	        
	        
	        this.getModel().beginInit();
	        this.getModel().setValue(YEAR, year);
	        this.getModel().setValue(PERIOD_NUM, number);
	        this.getModel().setValue("starttime", startTime);
	        this.getModel().setValue("endtime", endTime);
	        this.getView().updateView(YEAR);
	        this.getView().updateView(PERIOD_NUM);
	        this.getView().updateView("starttime");
	        this.getView().updateView("endtime");
	        int periodNumBefore = year*100+number;
	        int periodNumAfter = getAfterPeriod(periodNumBefore);
	        if(periodNumAfter < periodNumBefore){
	        	this.getView().setEnable(Boolean.valueOf(false), new String[]{"btncal"});
	    		this.getView().setEnable(Boolean.valueOf(false), new String[]{"btncalall"});
	        }else{
	        	this.getView().setEnable(Boolean.valueOf(true), new String[]{"btncal"});
	    		this.getView().setEnable(Boolean.valueOf(true), new String[]{"btncalall"});
	        }
	        this.getModel().endInit();
	    }

	    /**
	     * Clears year, period and dates and refreshes each field.
	     */
	    private void costAcountChangePeroid(){
	        this.getModel().beginInit();
	        this.getModel().setValue(YEAR, null);
	        this.getModel().setValue(PERIOD_NUM, null);
	        this.getModel().setValue("starttime", null);
	        this.getModel().setValue("endtime", null);
	        this.getView().updateView(YEAR);
	        this.getView().updateView(PERIOD_NUM);
	        this.getView().updateView("starttime");
	        this.getView().updateView("endtime");
	        this.getModel().endInit();
	    }

	    /**
	     * Only the "OUT" direction allows gift rows: it enables and ticks "ispresent". Any other
	     * value disables and unticks it, and an empty value changes nothing.
	     */
	    private void bizTypeChange(){
	        Object value =	this.getModel().getValue(BIZTYPE);
	        if(value == null){
	            return;
	        }
	        Object biztypeStr = value.toString();
	        this.getModel().beginInit();
	        if(biztypeStr.equals("OUT")){
	            this.getView().setEnable(Boolean.valueOf(true), new String[]{"ispresent"});
	            this.getModel().setValue("ispresent",Boolean.valueOf(true));
	        }else{
	            this.getView().setEnable(Boolean.valueOf(false), new String[]{"ispresent"});
	            this.getModel().setValue("ispresent",Boolean.valueOf(false));
	        }
	        this.getView().updateView("ispresent");
	        this.getModel().endInit();
	    }

    /**
     * New forms start with gift rows excluded and the option locked until the direction is "OUT".
     */
    private void initUIData(){
		
    	this.getModel().setValue("ispresent",Boolean.valueOf(false));
		this.getView().setEnable(Boolean.valueOf(false), new String[]{"ispresent"});
	}

	/**
	 * Picks the calc org for the current user and their org on this form, then the org's cost
	 * account, currency and amount precision. If no org is found, nothing is set. If no account is
	 * found, currency and precision are left unset.
	 */
	private void initCalorgAndCostAccount(){
		long userId = Long.parseLong(RequestContext.get().getUserId());
		long userOrgId = RequestContext.get().getOrgId();
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(Long.valueOf(userId), Long.valueOf(userOrgId), "cal_in_calculate");
		if(calOrgId == null  || calOrgId == 0){
			return;
		}
		this.getModel().setValue(CALORG, calOrgId);
		this.getModel().setValue("mainorgfilter",calOrgId);
		Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calOrgId);
		if(costAccountid != null){
			this.getModel().setValue(COSTACCOUNT,costAccountid);
			costAccountChange();
		}
		Object costAccountVal = this.getModel().getValue(COSTACCOUNT);
		
		if(costAccountVal != null){
			DynamicObject costAccount = (DynamicObject) costAccountVal;
			String policyID = costAccount.getString("calpolicy.id");
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID,
					"cal_bd_calpolicy");
			DynamicObject currency = obj.getDynamicObject("currency");
			loadHeadData(currency);
			this.getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
		}

	}

	/**
	 * Checks the header fields one at a time and stops at the first missing one. A batch quantity
	 * of 0 counts as missing.
	 */
	private void beforeOKcheck(){
		Object calOrg = this.getModel().getValue(CALORG);
		Object costaccount = this.getModel().getValue(COSTACCOUNT);
		Object year = this.getModel().getValue(YEAR);
		Object number = this.getModel().getValue(PERIOD_NUM);
		Object starttime = this.getModel().getValue("starttime");
		Object endtime = this.getModel().getValue("endtime");
		Object biztype = this.getModel().getValue(BIZTYPE);
		Object batchqty =this.getModel().getValue("batchqty");//分批数量
		if(calOrg == null){
			throw new KDBizException(
	                ResManager.loadKDString("\"核算组织\" 不能为空。", "CalculateInCostPlugin_21", "fi-cal-formplugin",new Object[0]));
		}
		if(costaccount == null){
			throw new KDBizException(
	                ResManager.loadKDString("\"成本账簿\" 不能为空。", "CalculateInCostPlugin_22", "fi-cal-formplugin",new Object[0]));
		}
		if(year == null){
			throw new KDBizException(
	                ResManager.loadKDString("\"会计年度\" 不能为空。", "CalculateInCostPlugin_23", "fi-cal-formplugin",new Object[0]));
		}
		if(number == null){
			throw new KDBizException(
	                ResManager.loadKDString("\"会计期间\" 不能为空。", "CalculateInCostPlugin_24", "fi-cal-formplugin",new Object[0]));
		}
		if(starttime == null){
			throw new KDBizException(
	                ResManager.loadKDString("\"开始日期\" 不能为空。", "CalculateInCostPlugin_25", "fi-cal-formplugin",new Object[0]));
		}
		if(endtime == null){
			throw new KDBizException(
	                ResManager.loadKDString("\"结束日期\" 不能为空。", "CalculateInCostPlugin_26", "fi-cal-formplugin",new Object[0]));
		}
		if(biztype == null){
			throw new KDBizException(
	                ResManager.loadKDString("\"业务方向\" 不能为空。", "CalculateInCostPlugin_27", "fi-cal-formplugin",new Object[0]));
		}
		if(batchqty == null || (Integer)batchqty == 0){
			throw new KDBizException(
	                ResManager.loadKDString("\"分批数量\" 不能为空。", "ExpBillCostPlugin_15", "fi-cal-formplugin",new Object[0]));
		}

	}

	/**
	 * Builds the cost-record filter: calc org, cost account, book dates within start..end
	 * inclusive, the chosen period, and non-initial bills. Each multi-select filter is applied
	 * only when it is non-empty. Split-created records of purchase, sales-out split and
	 * outsourced-in types are excluded, and several account types and flags are excluded too. The
	 * dynamic grid condition is added last.
	 */
	private QFilter buildFilter(){
		
		
		DynamicObject dataEntity =  this.getModel().getDataEntity();
		DynamicObject calOrg = dataEntity.getDynamicObject(CALORG);
		DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);
		DynamicObjectCollection bdBizType = dataEntity.getDynamicObjectCollection(BDBIZTYPE);
		DynamicObjectCollection invScheme = dataEntity.getDynamicObjectCollection(INVSCHEME);
		DynamicObjectCollection invType = dataEntity.getDynamicObjectCollection("invtypefilter");
		DynamicObjectCollection billType = dataEntity.getDynamicObjectCollection(BILLTYPE);
		DynamicObjectCollection invstatus = dataEntity.getDynamicObjectCollection("invstatusfilter");
		DynamicObjectCollection ownerfilter = dataEntity.getDynamicObjectCollection("ownerfilter");
		DynamicObjectCollection storageorgunitfilter = dataEntity.getDynamicObjectCollection(STORAGEORGUNITFILTER);
		DynamicObjectCollection warehouse = dataEntity.getDynamicObjectCollection(WAREHOUSE);
		DynamicObjectCollection locationfilter = dataEntity.getDynamicObjectCollection("locationfilter");
		DynamicObjectCollection projectfilter = dataEntity.getDynamicObjectCollection("projectfilter");
		DynamicObjectCollection tracknumberfilter = dataEntity.getDynamicObjectCollection("tracknumberfilter");
		DynamicObjectCollection configuredcodefilter = dataEntity.getDynamicObjectCollection("configuredcodefilter");
		DynamicObjectCollection adminorgfilter = dataEntity.getDynamicObjectCollection("adminorgfilter");
		DynamicObjectCollection ecostcenterfilter = dataEntity.getDynamicObjectCollection("ecostcenterfilter");
		Date starttime = dataEntity.getDate("starttime");
		Date endtime = dataEntity.getDate("endtime");
		String biztype = dataEntity.getString(BIZTYPE);
		String lotfilter = dataEntity.getString("lotfilter");
		boolean isLessPrice = dataEntity.getBoolean("islessprice");
		boolean isPresent = dataEntity.getBoolean("ispresent");
		
		
		QFilter filter = getBaseFilter(calOrg.getLong("id"),costAccountInfo.getLong("id"),starttime,endtime);
		int yearNum =  dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIOD_NUM);
		String policyID = costAccountInfo.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
		if(period == null){
			throw new KDBizException(
	                ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin",new Object[0]));
		}
		// A period that does not exist for the policy's period type stops the query with a
		// message.
		filter.and("period", "=", period.get("id"));
		filter.and("isinitbill", "=", Character.valueOf('0'));
		if (!bdBizType.isEmpty()) {
			filter.and("biztype", "in", getMulDataPK(bdBizType));
		}
		if (!invScheme.isEmpty()) {
			filter.and("invscheme", "in", getMulDataPK(invScheme));
		}
		if(StringUtils.isNotBlank(lotfilter)){
			// The lot filter is a comma list, so "L1,L2" matches either lot.
			filter.and(new QFilter("entry.lot", "in",lotfilter.split(",")));
		}
		if(storageorgunitfilter.size()>0){
			Set pkSet = getMulDataPK(storageorgunitfilter);
        	filter.and(new QFilter("storageorgunit", "in", pkSet));
        }
		if(invType.size() > 0){
        	Set pkSet = getMulDataPK(invType);
        	filter.and(new QFilter("entry.invtype", "in",  pkSet));
        }
		if(invstatus.size()>0){
			Set pkSet = getMulDataPK(invstatus);
        	filter.and(new QFilter("entry.invstatus", "in", pkSet));
        }
		if (ownerfilter.size() > 0) {
			Set pkSet = getMulDataPK(ownerfilter);
			filter.and(new QFilter("entry.owner", "in", pkSet));
		}
		if (warehouse.size() > 0) {
			Set pkSet = getMulDataPK(warehouse);
			filter.and(new QFilter("entry.warehouse", "in", pkSet));
		}
		if(projectfilter.size()>0){
			Set projectSet = getMulDataPK(projectfilter);
        	filter.and(new QFilter("entry.project", "in", projectSet));
		}
		if(tracknumberfilter.size()>0){
			Set tracknumberSet = getMulDataPK(tracknumberfilter);
        	filter.and(new QFilter("entry.tracknumber", "in", tracknumberSet));
		}
		if(configuredcodefilter.size()>0){
			Set configuredcodeSet = getMulDataPK(configuredcodefilter);
        	filter.and(new QFilter("entry.configuredcode", "in", configuredcodeSet));
		}
		if(adminorgfilter.size()>0){
			Set adminorgSet = getMulDataPK(adminorgfilter);
        	filter.and(new QFilter("adminorg", "in", adminorgSet));
		}
		if(ecostcenterfilter.size()>0){
			Set ecostcenterSet = getMulDataPK(ecostcenterfilter);
        	filter.and(new QFilter("entry.ecostcenter", "in", ecostcenterSet));
		}
		if(locationfilter.size()>0){
        	Set pkSet = getMulDataPK(locationfilter);
        	filter.and(new QFilter("entry.location", "in", pkSet));
		}
		//只计算单价小于等于0的单据
		if(isLessPrice){
			filter.and(new QFilter("entry.unitactualcost", "<=", 0));
		}
		//不含赠品时，排除赠品分录
		if(!isPresent){
			filter.and(new QFilter("entry.ispresent", "=", Character.valueOf('0')));
		}
		//业务方向出/入
		if(!"NULL".equals(biztype)){
			filter.and(new QFilter("calbilltype", "=", biztype));
		}
		
		//起始物料-结束物料
		DynamicObjectCollection materialFrom = this.getModel().getDataEntity().getDynamicObjectCollection("materialfrom");
		DynamicObject materialTo =  this.getModel().getDataEntity().getDynamicObject("materialto");
		String matProp = "entry.material";
		QFilter matFilter = new MatFromToFilter().getMatFilter(materialFrom, materialTo, matProp);
		filter.and(matFilter);
		
		if (billType.size() > 0) {
        	Set pkSet = getMulDataPK(billType);
			filter.and(new QFilter("billtype", "in", pkSet));

		}
		// 采购类业务对象，排除拆分生成的单据
		String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
		QFilter purInQ = new QFilter("bizentityobject", "in", (Object[]) purBitype);
		purInQ.and("issplitcreate", "=", Character.valueOf('0'));
		// 出库拆分类业务对象，排除拆分生成的单据
		String[] outSpliteBiztype = CostRecordQFilterHelper.getBiztype("outsplitebiztype");
		QFilter saleOutQ = new QFilter("bizentityobject", "in",
				(Object[]) CostRecordQFilterHelper.getBiztype("outsplitebiztype"));
		saleOutQ.and("issplitcreate", "=", Character.valueOf('0'));
		// 委外入库类业务对象，排除拆分生成的单据
		String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
		QFilter omInQ = new QFilter("bizentityobject", "in", (Object[]) omBitype);
		omInQ.and("issplitcreate", "=", Character.valueOf('0'));
		Object[] allBizType = org.apache.commons.lang.ArrayUtils.addAll(purBitype, outSpliteBiztype);
		allBizType = org.apache.commons.lang.ArrayUtils.addAll(allBizType, omBitype);
		QFilter otherQ = new QFilter("bizentityobject", "not in", allBizType);
		// A purchase record created by splitting fails the purchase branch and, being of a listed
		// type, also fails the "not in" branch, so it is excluded. Records of types outside the
		// three lists always pass.
		filter.and(purInQ.or(saleOutQ).or(otherQ).or(omInQ));
		filter.and("isvoucher", "=", Character.valueOf('0'));
		filter.and(CostRecordQFilterHelper.getBizEntityTypeQFilter());
		filter.and("entry.accounttype", "<>", AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
		filter.and("entry.accounttype", "<>", AccountTypeEnum.FIN_FOUT.getValue());
		filter.and("entry.accounttype", "<>", AccountTypeEnum.STANDARDCOST.getValue());
		filter.and("costaccount.enablestandardcost","=", false);
		
		//过滤掉不更新余额的业务类型
		filter.and("biztype", "not in", CommonSettingHelper.getNotUpdBalBizType());
		
		filter.and("entry.invtype.isforwardamount", "=", true);
		filter.and("invscheme.isforwardamount", "=", true);
		filter.and("ischargeoffed", "=", false);//排除已被核销的单据
		filter.and("ischargeoff", "=", false);//排除核销单
		filter.and("invscheme.zerocost","=", false);
		// The user's dynamic filter grid is applied last, against the cost record entity.
		QFilter dynamicFilter = this.getFilter("cal_costrecord", "dynamicfiltergrid");
		if (dynamicFilter != null)
			filter.and(dynamicFilter);
		return filter;

	}

	/**动态过滤条件
	 * @param billType过滤表
	 * @param filterGirdName 动态条件控件名
	 */
	protected QFilter getFilter(String billType, String filterGirdName)
    {
		if (billType == null) {
			throw new KDBizException(ResManager.loadKDString("单据类型为空,请检查", "FeeShareQueryPlugin_0",
					"fi-cal-formplugin", new Object[0]));
		}
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(filterGirdName);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        MainEntityType bizEntityType = MetadataServiceHelper.getDataEntityType(billType);
        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        UserService userService = new UserService();
        filterBuilder.setUserService(userService);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }

	/**
	 * Both bounds are inclusive, so records dated on the start or end time are included.
	 */
	private QFilter getBaseFilter(long orgID,long costAccountID,Date starttime,Date endtime){
		QFilter filter = new QFilter("calorg", "=", orgID);
		filter.and(new QFilter("costaccount", "=", costAccountID));
		filter.and(new QFilter("bookdate", ">=", starttime));
		filter.and(new QFilter("bookdate", "<=", endtime));
		return filter;
	}

    /**
	 * 获取多选基础资料的主键集合
	 * @param mulColls
	 */
	private Set getMulDataPK(DynamicObjectCollection mulColls) {
		Set pkSet = new HashSet(16);
		int size = mulColls.size();
		for (int i = 0; i < size; i++) {
			Object pk = ((DynamicObject)mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
			pkSet.add(pk);
		}
		return pkSet;
	}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String sourceID = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        if(COSTACCOUNT.equals(sourceID)){
            //核算组织必录
            DynamicObject calOrg=(DynamicObject )getModel().getDataEntity().getDynamicObject(CALORG);
            if(calOrg==null){
                throw new KDBizException(ResManager.loadKDString("请先录入 \"核算组织\"。","CalculateInCostPlugin_28", "fi-cal-formplugin", new Object[0]));
            }
            Set<Long> endInitCostAccountIds = PeriodHelper.getEndInitCostAccountByCalOrg(calOrg.getLong("id"));
            // With no account that has finished initialisation, id = -1 leaves the list empty.
            QFilter qf = new QFilter("id", "=", -1L);
            if(endInitCostAccountIds != null && !endInitCostAccountIds.isEmpty()){
                qf = new QFilter("id", "in", endInitCostAccountIds);
                qf.and("enable", "=", "1");
            }
            showParameter.getListFilterParameter().setFilter(qf);
        }else  if(LOCATUINFILTER.equals(sourceID)){
            DynamicObjectCollection warehouses=(DynamicObjectCollection)getModel().getDataEntity().getDynamicObjectCollection(WAREHOUSE);
            List<Long> ids=new ArrayList<Long>();
            // The list always holds a fixed id, so the IN filter never gets an empty list.
            ids.add(688888L);
            if(warehouses!=null&&warehouses.size()>0){
                for(DynamicObject warehs:warehouses) {
                    DynamicObjectCollection locationCol = warehs.getDynamicObject("fbasedataid").getDynamicObjectCollection("entryentity");
                    List<Long> tid = this.getLoactionIds(locationCol);
                    ids.addAll(tid);
                }
            }
            QFilter qf = new QFilter("id", "in", ids);
            showParameter.getListFilterParameter().setFilter(qf);

        }else  if(WAREHOUSE.equals(sourceID)){
            DynamicObjectCollection storageOrgs=(DynamicObjectCollection)getModel().getDataEntity().getDynamicObjectCollection(STORAGEORGUNITFILTER);
            List<Long> ids=new ArrayList<Long>();
            ids.add(688888L);
            if(storageOrgs!=null&&storageOrgs.size()>0){
                for(DynamicObject org:storageOrgs){
                    String orgNumber = org.getDynamicObject("fbasedataid").getString("number");
                    Long[] tid =SCMHelper.getAllWarehouseIDs(orgNumber);
                    if(tid!=null&&tid.length>0){
                        for(Long id:tid){
                            ids.add(id);
                        }
                    }
                }
            }
            QFilter qf = new QFilter("id", "in", ids);
            // The list's default filters are cleared, so only the warehouse ids built here apply.
            showParameter.setUseOrgId(0L);
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            qFilters.clear();
            qFilters.add(qf);

        }else  if(STORAGEORGUNITFILTER.equals(sourceID)) {
            DynamicObject calOrg = (DynamicObject) getModel().getDataEntity().getDynamicObject(CALORG);
            List<Long> storageOrgIdList = new ArrayList<Long>();
            if (null != calOrg) {
                storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
            }
            QFilter qf = new QFilter("id", "in", storageOrgIdList);
            showParameter.getListFilterParameter().setFilter(qf);
        }else if(CALORG.equals(sourceID)){
            long userId = Long.parseLong(RequestContext.get().getUserId());
            List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_in_calculate", "47150e89000000ac");
            // A null permission list leaves the calc org F7 unfiltered.
            if(calorgList != null){
                QFilter qf = new QFilter("id", "in", calorgList);
                showParameter.getListFilterParameter().setFilter(qf);
            }
        }else if(OWNERFILTER.equals(sourceID)){
            DynamicObject costAccount=(DynamicObject) getModel().getValue(COSTACCOUNT);
            QFilter q=new QFilter("id","=",-1L);
            if(costAccount!=null){
                q=new QFilter("id","in",AccountingSysHelper.getOwners(costAccount.getLong("id")));
            }

            ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }else if (BILLTYPE.equals(sourceID)){
            //匹配单据类型
            List<Long> numList=CostRecordQFilterHelper.getMatchBilltype("billtypematch");
            QFilter qf = new QFilter("id", "in", numList);
            showParameter.getListFilterParameter().setFilter(qf);
        }else if (BDBIZTYPE.equals(sourceID)){
            DynamicObjectCollection billType=(DynamicObjectCollection)getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
            Set<Object> pkSet=getMulDataPK(billType);
            Set<Long>  bizTypeIds = new HashSet<>();
            for (Object o:pkSet){
                Map<Long, JSONObject> bizTypeMap = getBizTypeByBillTypeparameterId(Long.valueOf(o.toString()));
                for (JSONObject value :bizTypeMap.values()){
                    Map map = value.toJavaObject(Map.class);
                    Set<Long> biztypeids = map.get("biztypeids")==null?new HashSet<>():(Set<Long>)map.get("biztypeids");
                    // The default biz type id arrives as a string. When absent, 0 is added to the
                    // allowed ids.
                    long defaultbiztypeid = map.get("defaultbiztypeid")==null ? 0L : Long.parseLong((String) map.get("defaultbiztypeid"));
                    bizTypeIds.addAll(biztypeids);
                    bizTypeIds.add(defaultbiztypeid);
                }
            }
            QFilter qFilter =new QFilter("id","in",bizTypeIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        else if (INVSCHEME.equals(sourceID)){
            DynamicObjectCollection billType=(DynamicObjectCollection)getModel().getDataEntity().getDynamicObjectCollection(BILLTYPE);
            Set<Object> pkSet=getMulDataPK(billType);
           Set<String> bizTypeNumber =getBizTypeBybillType(pkSet);

            DynamicObjectCollection bizType=(DynamicObjectCollection) getModel().getDataEntity().getDynamicObjectCollection(BDBIZTYPE);
            QFilter qFilter = new QFilter("enable","=",Boolean.TRUE);
            if (!bizTypeNumber.isEmpty() ){
                qFilter.and("billform","in",bizTypeNumber);
            }
            Set bizTypIdSet=getMulDataPK(bizType);
            if (!bizTypIdSet.isEmpty()){
                qFilter.and("bitypeentry.biztype","in",bizTypIdSet);
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        else if(MATERIALFROM.equals(sourceID)||"materialto".equals(sourceID)){
            ReportF7Helper.beforeF7Select4Material(event);
        }

    }

    /**
     * 根据单据类型获取单据表单编码
     * @param pkSet
     * @return
     */
    private Set<String> getBizTypeBybillType(Set<Object> pkSet){
        DynamicObjectCollection biztypeCollect = QueryServiceHelper.query(
                "bos_billtype",
                "billformid.number",
                new QFilter("id","in",pkSet).toArray());
        Set<String> bizTypeNumber = new HashSet<>();
        for (DynamicObject dynamic:biztypeCollect){
            String number = dynamic.getString("billformid.number");
            bizTypeNumber.add(number);
        }
        return bizTypeNumber;
    }

    /**
     *查询单据类型配置表获取业务类型 fdata 字段中取
     * @param billTypeId
     * @return
     */
    public Map<Long,JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId){
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=").append(billTypeId);
        Map<Long, JSONObject> result = new HashMap<>();
        DataSet ds = DB.queryDataSet("getBizTypeByBillTypeparameterId", DBRoute.basedata, sql.toString());
        for (Row row : ds) {
            String fdata = row.getString("FDATA");
            //判断字段为空
            if (StringUtils.isEmpty(fdata)){
                continue;
            }
            Map<String,Object> map = JSON.parseObject(fdata, Map.class);
            //没有配置任何业务类型时,返回一个空对象
            if (map.get("entryentity")==null){
                result.put(billTypeId,new JSONObject());
                return result;
            }
            JSONArray arrays = JSON.parseArray(map.get("entryentity").toString());
            if (map==null || arrays==null || arrays.size()<=0){
                continue;
            }
            JSONObject rs = new JSONObject();
            JSONArray bizTypes = new JSONArray();
            for (Object obj :arrays){
                JSONObject data = JSONObject.parseObject(obj.toString());
                if ("true".equals(data.getString("isdefault"))){
                    rs.put("defaultbiztypeid",data.getString("biztypenumber_id"));
                }
                if (data.getLong("biztypenumber_id")!=null && data.getLong("biztypenumber_id")!=0){
                    bizTypes.add(data.getLong("biztypenumber_id"));
                }
            }
            if (bizTypes.size()>0){
                //判断业务类型是否存在
                Map<Object, DynamicObject> bts = BusinessDataServiceHelper.loadFromCache("bd_biztype",
                        new QFilter[]{
                                new QFilter("enable", "=", '1'),
                                new QFilter("id", "in", bizTypes)
                        });
                if (bts!=null && bts.size()>0){
                    //校验一遍配置的业务类型都是存在的
                    Set<Long> ids = new HashSet<>(bts.size());
                    for(Map.Entry<Object, DynamicObject> m : bts.entrySet()){
                        ids.add(Long.parseLong(m.getKey().toString()));
                    }
                    rs.put("biztypeids",ids);
                    if (!StringUtils.isEmpty(rs.getString("defaultbiztypeid")) && !ids.contains(Long.parseLong(rs.getString("defaultbiztypeid")))){
                        rs.remove("defaultbiztypeid");
                    }
                }else {
                    rs.remove("defaultbiztypeid");
                }
            }
            result.put(billTypeId, rs);
        }
        return result;
    }

    /**
     * Collects "location.id" from each row of a warehouse's entry collection. A null or empty
     * collection gives an empty list.
     */
    private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
        List<Long> ids = new ArrayList<Long>();
        if(locationCol == null || locationCol.size() == 0)return ids;


        for(DynamicObject locDym:locationCol){
            ids.add(locDym.getLong("location.id"));
        }

        return ids;
    }

    /**
     * Exports the grid to the import template and starts the download. An empty URL, meaning the
     * template header could not be written, starts no download.
     */
    private void exportExcel() {
       String billFormId = "cal_costrecord";
       Long templateId = Long.valueOf("604970005607568384");
        try {
            FormView formView = (FormView)getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            String url = export(routeAppId, billFormId, templateId);
            if (StringUtils.isNotEmpty(url)) {
                getView().download(url);
                getView().sendFormAction(getView());
            }
        } catch (IOException e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Writes grid rows into a workbook laid out like the import template. The workbook keeps 50000
     * rows in memory and compresses its temp files. Each grid row becomes a new cost record with
     * one entry, carrying the chosen dimensions, quantity and costs. Extended basedata fields
     * become new objects holding only number and name. The record's "comment" holds the assist and
     * calrange ids, which buildExcelFiledKey reads back on import.
     */
    public String export(String routeAppId, String formId, Long template) throws IOException {
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(Boolean.TRUE);
        SXSSFSheet sheet = (SXSSFSheet)wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId, template, null);
        if (format == null) {
            return null;
        } else {
            //导出单据分录体中的所有取值字段
            int rowIndex = 4;
            Object groupColVal = this.getModel().getValue("mulsumtype");
            String groupCol = groupColVal == null ? "" : (String)groupColVal;
            Set<String> chosenColList = new HashSet();
            boolean isGroup = false;
            if (!StringUtils.isEmpty(groupCol)) {
                String[] split = groupCol.split(",");

                for (String s : split) {
                    if (!StringUtils.isEmpty(s)) {
                        String[] divAndDimensionCols;
                        if ("cal_group".equals(s)) {
                            divAndDimensionCols = this.getDivAndDimensionCols(this.getCostAccountId());
                            chosenColList.addAll(new ArrayList(Arrays.asList(divAndDimensionCols)));
                            isGroup = true;
                        }

                        if ("cal_material".equals(s)) {
                            chosenColList.addAll(new ArrayList(Arrays.asList(this.FIX_COL)));
                        }

                        chosenColList.add(s);
                    }
                }

                if (!chosenColList.isEmpty()) {
                    this.removeUnnecessary(chosenColList);
                    if (isGroup) {
                        chosenColList.add(CALRANGE);
                    }

                    chosenColList.remove("cal_group");
                    chosenColList.remove("cal_material");
                }
            }

            List<DynamicObject> pageDataList = this.getModel().getEntryEntity("entryentity");
            List<DynamicObject> exportList = new ArrayList(pageDataList.size());
            MainEntityType costRecordEntityType = MetadataServiceHelper.getDataEntityType("cal_costrecord");
            int index = 0;

            for (DynamicObject rowData : pageDataList) {
                String commentMark = null;
                TreeMap<String, Object> specialKeyColMap = new TreeMap();
                // 引入按位置取辅助属性和核算范围，未选的记 0
                specialKeyColMap.put("assist", 0L);
                specialKeyColMap.put(CALRANGE, 0L);
                DynamicObject exportRow = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
                DynamicObject entry = exportRow.getDynamicObjectCollection("entry").addNew();
                entry.set("id", index++);
                String curField = null;
                Object curValue = null;

                try {
                    // Each value goes to the header or to the entry, depending on where the field
                    // lives in the cost record.
                    for (String chosenCol : chosenColList) {
                        curField = chosenCol;
                        curValue = rowData.get(chosenCol);
                        IDataEntityProperty property = costRecordEntityType.findProperty(chosenCol);
                        DynamicObject baseDynamic;
                        if (property.getParent() instanceof EntryType) {
                            if (property instanceof FlexProp) {
                                entry.set(chosenCol, rowData.get(chosenCol));
                                if ("assist".equals(chosenCol)) {
                                    long assistId = rowData.get(chosenCol) == null ? 0L : ((DynamicObject)rowData.get(chosenCol)).getLong("id");
                                    specialKeyColMap.put("assist", assistId);
                                }
                            } else if (property instanceof BasedataProp) {
                                if (CALRANGE.equals(chosenCol)) {
                                    long calRangeId = rowData.getDynamicObject(chosenCol) == null ? 0L : ((DynamicObject)rowData.get(chosenCol)).getLong("id");
                                    specialKeyColMap.put(CALRANGE, calRangeId);
                                }

                                baseDynamic = rowData.getDynamicObject(chosenCol);
                                entry.set(chosenCol, baseDynamic);
                            } else {
                                entry.set(chosenCol, rowData.get(chosenCol));
                            }
                        } else if (property instanceof FlexProp) {
                            exportRow.set(chosenCol, rowData.get(chosenCol));
                        } else if (property instanceof BasedataProp) {
                            baseDynamic = rowData.getDynamicObject(chosenCol);
                            exportRow.set(chosenCol, baseDynamic);
                        } else {
                            exportRow.set(chosenCol, rowData.get(chosenCol));
                        }
                    }
                } catch (Exception e) {
                    throw new KDBizException("field not found : " + curField + " : " + curValue + " : " + ExceptionUtils.getExceptionStackTraceMessage(e));
                }

                entry.set("baseqty", rowData.get("baseqty"));
                entry.set("unitactualcost", rowData.getBigDecimal("unitactualcost"));
                entry.set("actualcost", rowData.getBigDecimal("actualcost"));
                String extendFields = (String)this.getPageCache().get("extendFields");
                if (extendFields != null) {
                    List<String> extendFieldsList = (List) SerializationUtils.fromJsonString(extendFields, ArrayList.class);

                    for (String field : extendFieldsList) {
                        IDataEntityProperty property = costRecordEntityType.findProperty(field);
                        BasedataProp prop;
                        String baseEntityId;
                        DynamicObject dynamicObject;
                        DynamicObject baseDynamic;
                        if (!(property.getParent() instanceof EntryType)) {
                            if (property instanceof BasedataProp) {
                                prop = (BasedataProp)property;
                                baseEntityId = prop.getBaseEntityId();
                                // Only number and name are copied, because import looks the id up
                                // again from these two cells.
                                dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                                baseDynamic = rowData.getDynamicObject(field);
                                dynamicObject.set("number", baseDynamic != null ? baseDynamic.getString("number") : null);
                                dynamicObject.set("name", baseDynamic != null ? baseDynamic.getString("name") : null);
                                exportRow.set(field, dynamicObject);
                            } else {
                                exportRow.set(field, rowData.get(field));
                            }
                        } else if (property instanceof BasedataProp) {
                            prop = (BasedataProp)property;
                            baseEntityId = prop.getBaseEntityId();
                            dynamicObject = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                            baseDynamic = rowData.getDynamicObject(field);
                            dynamicObject.set("number", baseDynamic != null ? baseDynamic.getString("number") : null);
                            dynamicObject.set("name", baseDynamic != null ? baseDynamic.getString("name") : null);
                            entry.set(field, dynamicObject);
                        } else {
                            entry.set(field, rowData.get(field));
                        }
                    }
                }

                StringBuilder sb = new StringBuilder();

                // specialKeyColMap is a TreeMap, so ids are joined in key order, "assist" before
                // "calrange", whatever order the set gave. With assist 12 and calrange 7 the
                // comment is "12_7_". With neither chosen it is "0_0_".
                for (Map.Entry<String, Object> specialEntry : specialKeyColMap.entrySet()) {
                    sb.append(specialEntry.getValue()).append("_");
                }

                commentMark = sb.toString();
                exportRow.set("comment", commentMark);
                exportList.add(exportRow);
            }

            String json = SerializationUtils.toJsonString(exportList);
            JSONArray billArr = JSONArray.parseArray(json);
            LocalDate now = LocalDate.now();
            DynamicObject templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
            String content = String.format(ResManager.loadKDString("预置_%1$s", "CalculateInCostPlugin_38", "fi-cal-formplugin", new Object[0]), templateData.get("name"));
            // Month and day are not zero-padded here, so month 4 and day 5 give "_45.xlsx".
            String fileName = content + "_" + now.getMonthValue() + now.getDayOfMonth() + ".xlsx";

            String url;
            try {
                FelxHelper.changeFlexDatas(billArr, "assist", wb, sheet, styles, format, fileName);
            } catch (Throwable e) {
                throw e;
            }

            url = this.writeFile(wb, fileName);
            return url;
        }
    }

    /**
     * Writes the whole workbook into memory and stores it in the temp file cache, returning its
     * download URL. Both streams are closed even if writing fails.
     */
    private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        String url;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }

            if (inStream != null) {
                inStream.close();
            }
        }

        return url;
    }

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
		if (selectEntryDycs.size() == 0) {
			this.getView().showMessage(ResManager.loadKDString("\u8bf7\u5148\u7b5b\u9009\u8ba1\u7b97\u6570\u636e", "CalculateInCostPlugin_2", "fi-cal-formplugin", new Object[0]));
			return;
		}
		dispatchByBatch(selectEntryDycs);//自动按照批次提交任务
		this.getView().showMessage(ResManager.loadKDString("\u5df2\u63d0\u4ea4\u81f3\u540e\u53f0\u4efb\u52a1\uff0c\u8bf7\u7559\u610f\u7cfb\u7edf\u63d0\u793a", "CalculateInCostPlugin_29", "fi-cal-formplugin", new Object[0]));
	}

	/**
	 * Dispatches every grid row. An empty grid shows a message instead.
	 */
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

	/**
	 * Callers run checkRequireIsNull first, so the account is set. Without a current period the
	 * account has not finished initialisation, and a chosen period earlier than the current one is
	 * refused, so past periods cannot be recalculated.
	 */
	private boolean doCheck() {
		DynamicObject info = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
		if (period == null) {
			this.getView().showMessage(ResManager.loadKDString("\u8be5\u6210\u672c\u8d26\u7c3f\u672a\u7ed3\u675f\u521d\u59cb\u5316\uff01", "CalculateInCostPlugin_31", "fi-cal-formplugin", new Object[0]));
			return false;
		} else {
			int year = period.getInt("periodyear");
			int number = period.getInt("periodnumber");
			int periodNumBefore = year * 100 + number;
			int periodNumAfter = this.getAfterPeriod(periodNumBefore);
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
		jobParams.put("STARTTIME", ((Date)this.getModel().getValue("starttime")).getTime());
		jobParams.put("ENDTIME", ((Date)this.getModel().getValue("endtime")).getTime());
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
		String curOpPageIdTimeKey =this.getView().getPageId();
		curOpPageIdTimeKey = curOpPageIdTimeKey + System.currentTimeMillis();
		//记录本次提交的批次页码
		IAppCache appCache = AppCache.get("cal");
		appCache.put(curOpPageIdTimeKey,curOpPages);

		List<String> taskIds = new ArrayList(16);
		//按批次提交
		for (int pageIndex = 1;pageIndex<=pages;pageIndex++){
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
				matNumIdMap.put(row.getString("number"), row.get("id"));
			}
		}
		return matNumIdMap;
	}

	/**
	 * Creates a business job in app "cal" that runs CalculateInCostTask with the given parameters
	 * and the current language. The job name is the localized account number and name plus the
	 * batch label.
	 */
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

	/**
	 * Returns the form's chosen year*100+period. With no cost account it returns the argument, so
	 * comparisons against it come out equal.
	 */
	private int getAfterPeriod(Integer periodNumBefore) {
		DynamicObject entity = this.getModel().getDataEntity();
		DynamicObject info = entity.getDynamicObject(COSTACCOUNT);
		if (info == null) {
			return periodNumBefore;
		} else {
			int yearNum = entity.getInt(YEAR);
			int periodNum = entity.getInt("periodnum");
			int periodNumAfter = yearNum * 100 + periodNum;
			return periodNumAfter;
		}
	}

	/**
	 * The billType argument is the grid control key.
	 */
	protected int[] getSelectIndexs(String billType) {
		EntryGrid mainEntryGrid = (EntryGrid)this.getControl(billType);
		int[] indexs = mainEntryGrid.getSelectRows();
		return indexs;
	}

	/**
	 * Polls "cacheId". A progress of 0 is shown as 15 while waiting. A prefixed error is shown and
	 * cleared. A price result is applied only if its version is not older than the newest query. A
	 * query result is loaded only if it is the newest: with queries 1 and 2 started, result 1 is
	 * skipped. After loading, columns are shown, the dirty flag is restored and the version is
	 * recorded as loaded. The key is removed and progress set to 100 on every path through the
	 * try.
	 */
	public void onProgress(ProgressEvent progressEvent) {
		String cacheId = (String)this.getPageCache().get("cacheId");
		if (progressEvent.getProgress() == 0) {
			progressEvent.setProgress(15);
		}
		if (!StringUtils.isEmpty(cacheId)) {
			ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
			bar.stop();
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
						if (StringUtils.isEmpty(priceVersion) || StringUtils.isEmpty(maxQueryVersion)
								|| Integer.parseInt(priceVersion) < Integer.parseInt(maxQueryVersion)) {
							logger.info("\u5165\u5e93\u6c47\u603b\u6838\u7b97\u5f02\u6b65\u53d6\u4ef7 price job is abort : max query {}, cur price {} ", maxQueryVersion,priceVersion);
							return;
						}
						// Price rows are re-read from the cache, and each sets unit cost and cost
						// = unit × quantity, rounded to the amount precision.
						DataSet priceDataSet = Algo.getCacheDataSet(replace).toDataSet(Algo.create(this.getClass().getName()), true);
						int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION)) ;
						this.getModel().beginInit();
						for (Row row : priceDataSet) {
							Integer rowIndex = row.getInteger("index");
							BigDecimal unitCost = row.getBigDecimal("price");
							BigDecimal qty = new BigDecimal(this.getModel().getValue(BASEQTY, rowIndex.intValue()).toString());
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

	/**
	 * Returns this page's key/value map from the "cal" app cache, or a new empty map that is not
	 * stored.
	 */
	private Map<String, String> getPageIdAppCache() {
		IAppCache appCache = AppCache.get("cal");
		String pageId = this.getView().getPageId();
		Map<String, String> keyValueMap = (Map) appCache.get(pageId, Map.class);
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

	/**
	 * Read-modify-write of the page map under a distributed lock keyed by page id, so pool threads
	 * and the UI thread do not overwrite each other's keys.
	 */
	private void putPageIdCacheValue(String key,String value) {
		String pageId  = this.getView().getPageId();
		try (DLock dlock = DLock.create(pageId,this.getClass().getName()+"CalInCost-lock-")) {
			dlock.lock();
			Map<String, String> keyValueMap = getPageIdAppCache();
			keyValueMap.put(key,value);
			IAppCache appCache = AppCache.get("cal");
			appCache.put(pageId,keyValueMap);
		}
	}

	/**
	 * Removes the whole page map, including all version numbers and result ids.
	 */
	private void clearPageIdCacheValue() {
		String pageId  = this.getView().getPageId();
		IAppCache appCache = AppCache.get("cal");
		appCache.remove(pageId);
	}

	/**
	 * Opens the schedule task list, filtered to the ids of the last dispatch, in a new tab.
	 * Without dispatched tasks it shows a message.
	 */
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
		if(year == 0){
			throw new KDBizException(ResManager.loadKDString("\u4f1a\u8ba1\u5e74\u5ea6\u4e3a\u7a7a\uff0c\u8bf7\u7ef4\u62a4", "CalculateInCostTask_19", "fi-cal-formplugin", new Object[0]));
		}
		int periodNum = this.getModel().getDataEntity().getInt(PERIOD_NUM);
		if(periodNum == 0){
			throw new KDBizException(ResManager.loadKDString("\u4f1a\u8ba1\u671f\u95f4\u4e3a\u7a7a\uff0c\u8bf7\u7ef4\u62a4", "CalculateInCostTask_20", "fi-cal-formplugin", new Object[0]));
		}
	}

	/**
	 * Splits ids into sets of 100000 in iteration order, so 250000 ids give sets of 100000, 100000
	 * and 50000. An empty input gives an empty list.
	 */
	private List<Set<Long>> getBatchIdList(Set<Long> ids){
		List<Set<Long>> balIdsArray = new ArrayList(16);
		Set<Long> balIds = null;
		long index = 0;
		for (Long id : ids) {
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
