package kd.fi.cal.formplugin.calculate.in;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.business.costprice.CostPrice4Others;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

/**
 * 入库汇总核算表单插件。
 */
public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener {

	// 缓存key
	private String GATHERKEY = "gatherid";
	private String GATHERDATAMAP = "gatherDataMap";
	private String QFILTER = "qfilter";

	private String sumType = null;
	// 单位成本字段
	private String UNITACTUALCOST = "unitactualcost";
	private String ACTUALCOST = "actualcost";
	private String BASEQTY = "baseqty";

	/** 成本金额小数位 */
	private String AMT_PRECISION = "amtPrecision";
	private Map<String, String> ownerIdMap = new HashMap<>();

	private String CALORG = "calorgfilter";
	private String COSTACCOUNT = "costaccountfilter";
	private String LOCATUINFILTER = "locationfilter";
	private String WAREHOUSE = "warehousefilter";
	private String MATERIALFROM = "materialfrom";
	private String BIZTYPE = "biztypefilter";
	private String YEAR = "year";
	private String PERIOD_NUM = "periodnum";
	private String STORAGEORGUNITFILTER = "storageorgunitfilter";
	private String OWNERFILTER = "ownerfilter";
	private String BILLTYPE = "billtypefilter";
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

	private static String CACHE_DIFF_COL = "cache_diff_col";

	private List<String> extendFields = new ArrayList<String>(16);

	private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);

	/**
	 * Prefix that marks an error message stored under "cacheId" instead of a cache id.
	 */
	private String exPreStr = "Exception@@";
	private final String TASKIDS_CACHE = "taskIds";
	private static final int BATCH_SIZE = 100000;
	private static final String MAX_QUERY = "cal_calculate_maxquery";
	private static final String UNIQUE_QUERY = "cal_calculate_query";
	/**
	 * Prefix put before price data set cache ids stored in the page cache.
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

	private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
		for (String str : f7Name) {
			BasedataEdit f7Control = (BasedataEdit) this.getView().getControl(str);
			// Controls absent from the form are skipped, so the list may name fields that a layout
			// leaves out.
			if (null != f7Control) {
				f7Control.addBeforeF7SelectListener(form);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
		// The progress bar is stopped so its polling does not outlive the page, and page-level
		// cached values are cleared.
		bar.stop();
		clearPageIdCacheValue();
	}

	/**
	 * 保存过滤条件，并记录需移除的分录
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		// The grid state is copied into filter_tag before every operation so a save keeps the
		// current filter conditions.
		saveDynamicFilter();
		// Marks the entry rows as not to be persisted with the scheme.
		this.getPageCache().put("removeEntities", "entryentity,");
	}

	@Override
	protected void afterSelScheme() {
		super.afterSelScheme();
		this.costAccountChange();
		initDynamicFilter("cal_costrecord_subentity", DYNAMIC_GRID);
		releaseDynamicFilter();
	}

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
			// Every column map must carry an "entryEntity" key, or toString throws; only header
			// and "entry" columns are kept.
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

	private void releaseDynamicFilter() {

		FilterGrid filterGrid = this.getView().getControl(DYNAMIC_GRID);
		// The grid is cleared first so that a blank filter_tag leaves no condition from an earlier
		// scheme.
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
		// Values set between beginInit and endInit do not raise change events; the view is
		// refreshed explicitly once initialisation ends.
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

		MainEntityType entitytype = EntityMetadataCache.getDataEntityType("cal_costrecord");
		for (IDataEntityProperty pro : entitytype.getProperties()) {
			// Only base-data and text fields of the header can be chosen; entry fields may also be
			// combo fields. A field is offered only when it appears in the configured group
			// columns.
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

		if (propertyItems.size() != 0) {
			ComboEdit ruleEdit = (ComboEdit) getControl(GROUP_COL);
			ruleEdit.setComboItems(propertyItems);
		}

		// 设置默认值，默认只选择存货
		initChooseColsValues.add("cal_material");
		String groupColJson = this.getGroupColJson(initChooseColsValues);
		getModel().setValue(GROUP_COL, groupColJson);
		
		this.checkAndRefreshGroupCol(initChooseColsValues, comboItemNames);	
		getPageCache().put(GROUP_COL, groupColJson);
		getModel().endInit();

		getView().updateView(GROUP_COL);
	}

	/**
	 * 过滤划分依据和分组维度
	 */
	private void removeUnnecessary(Collection<String> allCols) {
		// Nothing to remove from an empty collection; otherwise the range and dimension entries
		// are dropped, as they are not real columns.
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
		// The material column is always appended as a last group after the divide-range
		// dimensions.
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
		// Upload clicks are handled by the upload listener, so nothing is done here.
		if (StringUtils.equals(source.getKey(), "btnupload")) {
			return;
		}
		if (StringUtils.equals(source.getKey(), "btndownload")) {
			this.checkRequireIsNull();
			// Any failure while building the download is reported as a missing or broken preset
			// template.
			try {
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
				// A missing "costprice" becomes the empty string, and the empty string is then
				// passed on as null; a missing "async" means the synchronous import.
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
		// With no rows or no recorded query there is nothing to price; the bar is set to 100 and
		// stopped and any earlier "cacheId" removed before throwing, so the page does not read an
		// old result.
		if (entryentity.size() == 0 || maxQueryVersion == null) {
			String errorMsg = ResManager.loadKDString("无符合条件的汇总数据，无需引入价格", "CalculateInCostPlugin_45", "fi-cal-formplugin", new Object[0]);
			bar.setPercent(100);
			bar.stop();
			this.getPageCache().remove("cacheId");
			throw new KDBizException(errorMsg);
		}
		// Import is refused unless the last query version is at least the newest one issued; a
		// missing last version counts as stale, so prices are never taken for rows that no longer
		// match the latest query.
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
				// With no rows selected every entry row is priced; otherwise only the selected
				// rows.
				if (null == indexs || indexs.length == 0) {
					parms = this.getMapFromDyObCo(entryRows);
				} else {
					parms = this.getMapSelectFromDyObCo(entryRows);
				}
				// This filter must stay the same as the one passed to the import dialog in
				// clickImportData, so the price sources offered and the ones queried agree.
				QFilter q = new QFilter("priceobject", "=", "A");
				q.and("entityobject", "=", "cal_in_calculate");
				Map<Integer, Map<String, BigDecimal>>
						maps = new CostPrice4Others().getPriceFromEntryParmsMap(parms, q, costPriceNumber);
				RowMeta rowMeta = new RowMeta(new Field[] { new Field("index", DateType.IntegerType), new Field("price", DateType.BigDecimalType) });
				DataSetBuilder priceDataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
				// Each row index can carry several priced entries; every one is appended as its
				// own (index, price) row, so an index may occur more than once in the data set.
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
				// The cached price data set expires after one hour (60 * 60 seconds).
				cacheHint.setTimeout(60 * 60, TimeUnit.SECONDS);
				CachedDataSet cache = priceDataSet.cache(cacheHint);
				String cacheId = cache.getCacheId();
				cacheId = CALCULATE_PRICE + cacheId;
				this.getPageCache().put("cacheId", cacheId);
				// The cached data set id is tied to the query version it was built from, so a
				// later reader can check the prices still belong to the current rows.
				this.putPageIdCacheValue(cacheId, lastQueryVersion);
				bar.setPercent(70);
				String first = ResManager.loadKDString("异步取价开始", "CalculateInCostPlugin_43", "fi-cal-formplugin", new Object[0]);
				this.getView().showSuccessNotification(first);
			} catch (Exception e) {
				// Failures are written to the page cache rather than thrown, because nothing on
				// the request thread is left to catch them; the stored value starts with exPreStr
				// so a reader can tell it apart from a CALCULATE_PRICE@@ cache id.
				this.getPageCache().put("cacheId", exPreStr + ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
				logger.error("入库汇总核算取价失败", e);
			}
		});
	}
}
