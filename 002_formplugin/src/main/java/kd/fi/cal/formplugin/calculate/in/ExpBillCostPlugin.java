/*
 * Form plugin for the abnormal cost page, which finds cost record entries for one calculation
 * organization, cost account and period, lets users correct their actual cost, and submits the
 * rows for background review. The ok operation checks the header, builds a QFilter and stores it
 * serialized in the page cache. loadDataByFilter then queries on a pool thread and leaves either a
 * cached DataSet id or an error text in the page cache. onProgress, polled by the progress bar,
 * picks up that entry, fills the grid in batches and stores a map from entry id to grid row. Costs
 * change by hand edits (kept in step by propertyChanged), by spreadsheet import matched through
 * that map, or from a cost price scheme. Review splits the rows into pages of batchqty and
 * dispatches one scheduled ExpBillCostTask per page, caching the task ids and business bill ids
 * for the log views.
 */
package kd.fi.cal.formplugin.calculate.in;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.lang.Lang;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.business.costprice.CostPriceHelper;
import kd.fi.cal.business.process.impl.EstimateAdjustInPurValidator;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CalStatusEnum;
import kd.fi.cal.common.enums.CostSrcEnum;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.FelxHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.PermissionHelper;
import kd.fi.cal.common.helper.ReportF7Helper;
import kd.fi.cal.common.helper.SCMHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 异常成本处理界面插件
 */
public class ExpBillCostPlugin extends AbstractFormPlugin
		implements UploadListener, HyperLinkClickListener, BeforeF7SelectListener, ProgresssListener {

	/**
	 * Keys of buttons, fields and page-cache entries shared by the handlers below. Controls and
	 * values are fetched only by these strings, so each must match a key in the form's metadata or
	 * a page-cache entry written elsewhere in this class.
	 */
	private String BTNREVIEW = "btnreview";
	private String BTNREVIEWALL = "btnreviewall";
	private String BTNDOWNLOAD = "btndownload";
	private String BTNREFRESH = "btnrefresh";
	private String BTNIMPORTDATA = "btnimportdata";
	private String BTNUPLOAD = "btnupload";
	private String BTNEXPORTEXCEL = "btnexportexcel";
	private String BTNJUMP = "btnjump";
	private String QFILTER = "qfilter";
	private String AMT_PRECISION = "amtPrecision";
	private String PRICE_PRECISION = "pricePrecision";
	private String UNITACTUALCOST = "unitactualcost";
	private String ACTUALCOST = "actualcost";
	private String BASEQTY = "baseqty";
	private String ENTRYENTITY = "entryentity";

	/** 货主 */
	private Map<String, DynamicObject> ownerMap = new HashMap<>();

	/**
	 * Header filter field keys. propertyChanged and beforeF7Select branch on them to clear
	 * dependent filters and narrow F7 lists, and buildFilter turns their values into query
	 * conditions on cal_costrecord.
	 */
	private String CALORG = "calorg";
	private String COSTACCOUNT = "costaccount";
	private String YEAR = "year";
	private String PERIODNUM = "periodnum";
	/**
	 * Read by the year/period branch of propertyChanged: while true, edits to year or period skip
	 * the check that enables or disables the two review buttons.
	 */
	private volatile boolean isPeriodChange = false;
	private String STORAGEORGUNITFILTER = "storageorgunitfilter";
	private String WAREHOUSE = "warehouse";
	private String LOCATUINFILTER = "locationfilter";
	private String OWNERFILTER = "ownerfilter";
	private String MATERIALFROM = "materialfrom";
	private String MATERIALTO = "materialto";
	private String BILLTYPEFILTER = "billtypefilter";
	private String BDBIZTYPE = "bdbiztype";
	private String INVSCHEME = "invscheme";
	private String ONLYISINITBILL = "onlyisinitbill";
	private String BIZTYPEFILTER = "biztypefilter";
	private String BILLSTATUS = "billstatus";
	private String ACCOUNTTYPE = "accounttype";
	/**
	 * Page-cache key for a JSON list of business bill ids, seeded with 0. It is written after each
	 * query and before each review, read by linkPage, and removed in afterBindData.
	 */
	private String CACHEBIZID = "cacheBizId";
	/**
	 * Page-cache key for the JSON map from cost record entry id to grid row index. loadRowData
	 * builds it and loadXLSXFile reads it to find the row that an imported line updates.
	 */
	private String GATHERDATAMAP = "gatherDataMap";
	private static final Log logger = LogFactory.getLog(ExpBillCostPlugin.class);
	private boolean falseValue = false;
	private boolean trueValue = true;
	/**
	 * Number of rows gathered in one TableValueSetter before they are flushed to the grid with
	 * batchCreateNewEntryRow.
	 */
	private static final int BATCHSIZE = 1000;
	/**
	 * Values of the business log field success that linkPage accepts when it lists audit logs.
	 */
	private static final String[] status = { "0", "3", "4", "5" };
	/**
	 * Prefix written into the cacheId page-cache entry when the background query fails, so
	 * onProgress can tell an error text apart from a real cache id.
	 */
	private String exPreStr = "Exception@@";
	/**
	 * Page-cache key for the JSON list of scheduled task ids from the last review submission, read
	 * by viewLog.
	 */
	private final String TASKIDS_CACHE = "taskIds";
	/**
	 * Largest number of entry ids put into one OrmInput when getBatchIdList splits the detail
	 * query in buildDetailData.
	 */
	private static final int BATCH_SIZE = 100000;
	/**
	 * Query prefix; getBizTypeByBillTypeparameterId appends the numeric bill type id directly
	 * after the equals sign.
	 */
	private static final String SQL = "SELECT FDATA FROM T_BAS_BILLTYPEPARAMETER WHERE FBILLTYPEID=";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Every listed button is routed to click, which first requires a cost account on the
		// header.
		this.addClickListeners(
				new String[] { BTNREVIEW, BTNREVIEWALL, BTNDOWNLOAD, BTNREFRESH, BTNIMPORTDATA, BTNUPLOAD,
						BTNEXPORTEXCEL, BTNJUMP });

		Button btnUpLoad = this.getControl(BTNUPLOAD);
		// Upload button events arrive in upload and afterUpload, which run the spreadsheet import.
		btnUpLoad.addUploadListener(this);

		EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
		// Hyperlink cells of the grid open the underlying cost record through hyperLinkClick.
		entryGrid.addHyperClickListener(this);
		// addF7Listener skips keys whose control is not on the form, so each listed base-data
		// field that exists gets its selection list narrowed in beforeF7Select.
		addF7Listener(this, COSTACCOUNT, STORAGEORGUNITFILTER, WAREHOUSE, LOCATUINFILTER, OWNERFILTER, CALORG,
				BILLTYPEFILTER, BDBIZTYPE, INVSCHEME, MATERIALFROM, MATERIALTO);
		ProgressBar bar = this.getView().getControl("progressbarap");
		// The progress bar's polling calls onProgress, which is how the result of the background
		// query in loadDataByFilter reaches the grid.
		bar.addProgressListener(this);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkEvent) {
		// The hidden costrecordid column of the clicked row gives the cost record to open; it
		// opens read-only in a new main tab.
		int index = hyperLinkEvent.getRowIndex();
		String costrecordId = getModel().getValue("costrecordid", index).toString();

		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("cal_costrecord_subentity");
		// 设置主键
		showParameter.setPkId(costrecordId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(showParameter);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Runs before the key dispatch, so every button, refresh and export included, throws a
		// KDBizException when no cost account is set.
		checkAcctIsNull();
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(source.getKey(), BTNREFRESH)) {
			// Refresh re-runs the last query filter kept in the page cache; nothing happens if no
			// query has run yet on this page.
			refreshPage();
		} else if (StringUtils.equals(source.getKey(), BTNDOWNLOAD)) {
			// 下载按钮不做处理
		} else if (StringUtils.equals(source.getKey(), BTNIMPORTDATA)) {
			clickImportData();
		} else if (StringUtils.equals(source.getKey(), BTNEXPORTEXCEL)) {
			exportExcel();
		} else if(StringUtils.equals(source.getKey(), BTNJUMP)) {
			linkPage();
		}
	}

	private void linkPage() {
		// Opens the business log list for audit actions on the business bills cached under
		// CACHEBIZID, without the list's own filter panels.
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setShowFilter(false);
		showParameter.setShowQuickFilter(false);
		String cacheIds = getPageCache().get(CACHEBIZID);
		QFilter filter;
		if (cacheIds != null) {
			// The cached list begins with a 0 seed and may hold nulls; both are dropped, so [0,
			// 101, null, 102] leaves [101, 102].
			List<?> preIds = SerializationUtils.fromJsonStringToList(cacheIds, Long.class);
			List<Long> legal = new ArrayList<>(16);
			for (Object preId : preIds) {
				Long id = preId != null ? Long.parseLong(String.valueOf(preId)) : 0L;
				if (id != 0) {
					legal.add(id);
				}
			}
			filter = new QFilter("bizbillid", QCP.in, legal);
			filter.and("success", QCP.in, status);
		} else {
			// Without cached ids the filter can never match, so the log list opens empty instead
			// of unfiltered.
			filter = QFilter.of("1!=1");
		}
		filter.and(new QFilter("actionname", QCP.equals, ActionEnum.AUDIT.getValue()));
		// Log ids found by the same filter are also handed to the list as link-query keys.
		DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_businesslog", "id,bizbillid",
				new QFilter[] { filter }, null);
		LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
		for (Row row : rows) {
			Long id = row.getLong("id") != null ? row.getLong("id") : 0L;
			if (id != 0) {
				linkQueryPkIdCollection.addLinkQueryPkId(id);
			}
		}
		showParameter.getListFilterParameter().setFilter(filter);
		showParameter.setBillFormId("cal_businesslog");
		showParameter.setAppId("cal");
		showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	/**
	 * 导出电子表格
	 */
	private void exportExcel() {
		// The export uses a fixed import template of cal_costrecord; the same template id is read
		// again inside export through getExportWriter, so both values must stay equal.
		String billFormId = "cal_costrecord";
		Long templateId = Long.valueOf("914601025178985472");
		try {
			FormView formView = (FormView) this.getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			String url = export(routeAppId, billFormId, templateId);
			// export returns null when no header format is produced, and then nothing is
			// downloaded.
			if (StringUtils.isNotEmpty(url)) {
				this.getView().download(url);
				this.getView().sendFormAction(this.getView());
			}
		} catch (IOException e) {
			// An I/O failure while writing the workbook reaches the user as a KDBizException
			// carrying the same message.
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Builds an xlsx of the chosen grid rows in the template's layout and returns a temporary
	 * download URL, or null when no header format is produced. Rows come from the grid selection,
	 * or the whole grid when nothing is selected; their cost records are reloaded with only the
	 * template's fields, entries outside the chosen rows are pruned, and FelxHelper writes the
	 * result from its JSON form.
	 */
	public String export(String routeAppId, String formId, Long template) throws IOException {
		// Streaming workbook that keeps at most 50000 rows in memory before spilling to temporary
		// files, which are compressed.
		SXSSFWorkbook wb = new SXSSFWorkbook(50000);
		wb.setCompressTempFiles(Boolean.TRUE);
		SXSSFSheet sheet = wb.createSheet("sheet1");
		ExportSheetStyle styles = new ExportSheetStyle(wb);
		ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHead(wb, sheet, styles, routeAppId, formId,
				template, null);
		if (format == null) {
			return null;
		}
		int rowIndex = 4;
		List<DynamicObject> pageDataList = getModel().getEntryEntity(ENTRYENTITY);
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		int[] indexs = entryGrid.getSelectRows();
		// A selection narrows the export to those rows; with no selection every grid row is
		// exported.
		if (indexs != null && indexs.length > 0) {
			List<DynamicObject> selectDataList = new ArrayList<>(indexs.length);
			for (int index : indexs) {
				selectDataList.add(pageDataList.get(index));
			}
			pageDataList = selectDataList;
		}
		List<DynamicObject> exportList = new ArrayList<>(pageDataList.size());
		Set<Long> entryIdSet = new HashSet<>(pageDataList.size());
		Set<Long> idSet = new HashSet<>(pageDataList.size());
		// Head ids drive the load and entry ids drive the pruning below, because one cost record
		// can hold both chosen and unchosen entries.
		for (DynamicObject rowData : pageDataList) {
			entryIdSet.add(rowData.getLong("entryid"));
			idSet.add(rowData.getLong("costrecordid"));
		}
		MetadataService metaService = ServiceFactory.getService(MetadataService.class);
		String formatJson = metaService.getExportWriter("cal_costrecord", 914601025178985472L, null, null);
		List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
		ExportWriterFormat format1 = formats.get(0);
		List<String> impTplFields = format1.listFields(new ArrayList<>());
		StringBuilder sb = new StringBuilder();
		for (String field : impTplFields) {
			sb.append(field).append(",");
		}
		// Template fields joined as the select list, e.g. [billno, entry.material] gives
		// "billno,entry.material"; the trailing comma is cut with substring, so the template must
		// list at least one field.
		String fields = sb.substring(0, sb.length() - 1);
		QFilter q = new QFilter("id", "in", idSet);
		DynamicObject[] colls = BusinessDataServiceHelper.load("cal_costrecord", fields, q.toArray());
		for (DynamicObject info : colls) {
			// Entries not chosen are removed from the loaded record, so a record with 5 entries of
			// which 2 are chosen exports only those 2.
			Iterator<DynamicObject> it = info.getDynamicObjectCollection("entry").iterator();
			while(it.hasNext()) {
				if(!entryIdSet.contains(it.next().getLong("id"))) {
					it.remove();
				}
			}
			// Records left without any entry are not exported.
			if(!info.getDynamicObjectCollection("entry").isEmpty()) {
				exportList.add(info);
			}
		}
		// The records pass through JSON so FelxHelper can write them as a generic array, expanding
		// the assist field.
		String json = SerializationUtils.toJsonString(exportList);
		JSONArray billArr = JSONArray.parseArray(json);
		LocalDate now = LocalDate.now();
		DynamicObject templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
		String content = String.format(ResManager.loadKDString("预置_%1$s","ExpBillCostPlugin_40","fi-cal-formplugin",new Object[0]),templateData.get("name"));
		// File name: the localized prefix holding the template name, then month and day joined
		// without padding, so the 5th of March gives "35" and the 15th of December "1215", then
		// .xlsx.
		String fileName = content + "_" + now.getMonthValue() + now.getDayOfMonth() +".xlsx";
		try {
			FelxHelper.changeFlexDatas(billArr, "assist", wb, sheet, styles, format, fileName);
		} catch (Throwable e) {
			throw e;
		}
		return writeFile(wb, fileName);
	}

	private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
		// Serializes the whole workbook into memory, saves the bytes in the temporary file cache
		// and returns the URL; both streams are closed in finally even when writing fails.
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		String url = "";
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			// 10000 is the timeout handed to the temporary file cache for this URL.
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

	private void setEntryDynamicObjValue(DynamicObject rowData, DynamicObject exportRow, String rowProp,
										 String rowNameProp, String entityName, String setProp, Map<String, DynamicObject> cacheMap) {
		// Sets on exportRow a new base-data object of entityName carrying the number from rowProp
		// and, when given, the name from rowNameProp. Objects are cached by number, so rows that
		// share a number receive the same instance; a row with an empty number gets a fresh
		// name-only object that is not cached.
		String rowPropValue = rowData.getString(rowProp);
		if (StringUtils.isEmpty(rowPropValue)) {
			DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject(entityName);
			if (rowNameProp != null) {
				String rowPropNameValue = rowData.getString(rowNameProp);
				entityObj.set("name", rowPropNameValue);
			}
			exportRow.set(setProp, entityObj);
			return;
		}
		DynamicObject cacheMapValue = cacheMap.get(rowPropValue);
		if (cacheMapValue != null) {
			exportRow.set(setProp, cacheMapValue);
		} else {
			DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject(entityName);
			entityObj.set("number", rowPropValue);
			if (rowNameProp != null) {
				String rowPropNameValue = rowData.getString(rowNameProp);
				entityObj.set("name", rowPropNameValue);
			}
			exportRow.set(setProp, entityObj);
			cacheMap.put(rowPropValue, entityObj);
		}
	}

	/**
	 * 导入文件
	 *
	 * @param evt
	 */
	@Override
	public void upload(UploadEvent evt) {
		// Leaves the upload event to the interface's default handling; the import itself runs in
		// afterUpload.
		UploadListener.super.upload(evt);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// Only the first uploaded file is read; any further URLs are ignored.
		Object[] urls = evt.getUrls();
		if (urls != null && urls.length > 0) {
			String fileUrl = urls[0].toString();
			try {
				Date curDate = TimeServiceHelper.now();
				logger.info("异常成本处理引入外部数据-开始：" + curDate);
				loadXLSXFile(fileUrl);
				// Elapsed time is measured from the server time read above and logged with the end
				// message.
				long time = System.currentTimeMillis() - curDate.getTime();
				logger.info("异常成本处理引入外部数据-结束耗时：" + time);
			} catch (IOException e) {
				logger.error("异常成本处理上传外部文件更新失败", e);
				// Stream failures surface as a generic KDException; other errors are already
				// turned into KDBizException inside loadXLSXFile.
				throw new KDException("book close Error");
			}
		}
	}

	/**
	 * 读取 xlsx 文件
	 *
	 * @param fileUrl
	 * @throws IOException
	 */
	private void loadXLSXFile(String fileUrl) throws IOException {
		// 输入流
		InputStream inStream = null;
		// 表头字段名与列索引的映射
		Map<String, Integer> cellIndex = new HashMap<>(16);
		// Imports are refused when any grid row uses the standard cost method; the check looks
		// only at rows now in the grid.
		boolean b = doCheckStandardCostAccount();
		if (b) {
			getView().showErrorNotification(ResManager.loadKDString("不支持引入标准成本法数据，请在管理会计云→标准成本核算→基础数据中维护物料标准成本后重新执行更新操作。","ExpBillCostPlugin_39","fi-cal-formplugin",new Object[0]));
			return;
		}
		try {
			Date curDate = new Date();
			FileService service = FileServiceFactory.getAttachmentFileService();
			// The uploaded file is read back through the attachment file service by its URL.
			inStream = service.getInputStream(fileUrl);
			long time = System.currentTimeMillis() - curDate.getTime();
			logger.info("loadXLSXFile读取文件-耗时：" + time);

			curDate = new Date();
			// 用于存储xlsx 表格数据解析
			CalImportSheetHandler sheetHandler = new CalImportSheetHandler();
			// The whole sheet is parsed into memory by CalImportSheetHandler inside a trace span.
			try (TraceSpan span = Tracer.create(this.getClass().getName(), "loadXLSXFile")) {
				ExcelReader reader = new ExcelReader();
				reader.read(inStream, sheetHandler);
			}

			time = System.currentTimeMillis() - curDate.getTime();
			logger.info("loadXLSXFile解析-耗时：" + time);

			// rowsMap maps a row index to that row's map of column index to cell text.
			Map<Integer, Map<Integer, String>> rowsMap = sheetHandler.getRows();
			// 以导入模板字段名建立列索引
			Map<Integer, String> colIndexFieldNameMap = rowsMap.get(2);
			if (colIndexFieldNameMap == null)
				return;
			for (Map.Entry<Integer, String> colIndexFieldNameEntry : colIndexFieldNameMap.entrySet()) {
				// Keys are stored without dots, so a header "a.b" is looked up as "ab". The
				// lookups below use "entry_id", "actualcost" and "unitactualcost", and a missing
				// one ends as the generic file read error.
				cellIndex.put(colIndexFieldNameEntry.getValue().replace(".", ""), colIndexFieldNameEntry.getKey());
			}
			// Assumes rows are numbered without gaps from 0: 10 parsed rows give a last index of
			// 9, and data rows 4 to 9 are processed.
			int lastRowIndex = rowsMap.size() - 1;
			StringBuilder msg = new StringBuilder();
			int lastColIndex = colIndexFieldNameMap.size();
			// gatherMap comes from the last grid load; without a query there is no map and the
			// import returns without a message.
			HashMap gatherMap = (HashMap) SerializationUtils.fromJsonString(this.getPageCache().get(GATHERDATAMAP),
					HashMap.class);
			if (gatherMap == null)
				return;
			try (TraceSpan span1 = Tracer.create(this.getClass().getName(), "updateViewValue")) {
				// Values are written between beginInit and endInit so propertyChanged does not
				// recompute them; endInit runs in finally even when a line throws.
				getModel().beginInit();
				try {
					// Data starts at row index 4, after the header rows of the template.
					for (int k = 4; k <= lastRowIndex; k++) {
						List valueList = new ArrayList<>(16);
						if (lastRowIndex <= 0) {
							continue;
						} else {
							Map<Integer, String> curRow = rowsMap.get(k);
							// Blank cells become "" so that each list position equals its column
							// index, which the lookups through cellIndex rely on.
							for (int i = 0; i < lastColIndex; i++) {
								String curRowColValue = curRow.get(i);
								// 剔除无值
								if (curRowColValue == null || curRowColValue.equals("")) {
									valueList.add("");
									continue;
								}
								valueList.add(curRowColValue);
							}
							//查找出有效数据 有效则更新实际成本与单位实际成本
							int index = Integer.parseInt(cellIndex.get("entry_id").toString());
							String gatherKey = valueList.get(index).toString();
							if(gatherMap.get(gatherKey) != null) {
								verificateAssign(gatherMap, gatherKey, k, cellIndex, valueList);
							} else {
								// Lines that match no grid row are not fatal; they are collected
								// and reported together by their 1-based row number, so k = 4 is
								// reported as row 5.
								msg.append(ResManager.loadKDString("第", "ExpBillCostPlugin_22", "fi-cal-formplugin",new Object[0])).append(k + 1).append(ResManager.loadKDString("行导入数据不匹配，不能引入；", "ExpBillCostPlugin_23", "fi-cal-formplugin",new Object[0]));
							}
						}
					}
				} finally {
					getModel().endInit();
				}
				// The grid is refreshed once, after all lines are applied.
				getView().updateView(ENTRYENTITY);
				if (msg.length() > 0) {
					getView().showMessage(msg.toString());
				} else {
					getView().showSuccessNotification(ResManager.loadKDString("引入外部数据完成", "ExpBillCostPlugin_32", "fi-cal-formplugin",new Object[0]));
				}
			}
		}catch (KDBizException e) {
			// A rejected line aborts the whole import; the grid is reloaded from the last query so
			// values already written by this import are replaced, then the error reaches the user.
			this.refreshPage();
			throw e;
		}catch (Exception e) {
			// Any other failure, such as a missing column or a row index absent from the sheet, is
			// logged and replaced by a generic file read error.
			logger.error("异常成本处理引入外部数据报错", e);
			throw new KDBizException(ResManager.loadKDString("文件读取错误", "ExpBillCostPlugin_21", "fi-cal-formplugin",new Object[0]));
		}
	}

	/**
	 * 判断实际成本和单位实际成本
	 * @param gatherMap
	 * @param gatherKey
	 * @param k
	 * @param cellIndex
	 * @param valueList
	 */
	@SuppressWarnings("unchecked")
	private void verificateAssign(HashMap gatherMap, String gatherKey, int k, Map<String, Integer> cellIndex, List valueList) {
		// Resolves the grid row of the imported line, then decides by the sign of actual cost
		// times base quantity: negative is rejected, zero falls back to the unit cost column,
		// positive derives the unit cost.
		int rowIndex = (int) gatherMap.get(gatherKey);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
		// Base quantity of that grid row; rows with zero quantity are never in gatherMap, so a
		// zero product here means zero cost.
		BigDecimal qty = entryEntity.get(rowIndex).getBigDecimal(BASEQTY);
		// A blank actual cost cell reads as zero.
		BigDecimal actualcost = getRowCostAmt(ACTUALCOST, ResManager.loadKDString("实际成本","ExpBillCostPlugin_28","fi-cal-formplugin",new Object[0]), cellIndex, valueList, k);
		BigDecimal unitactualcost = BigDecimal.ZERO;
		// Quantity and cost must share a sign: quantity -5 with cost 100 gives -500 and the line
		// is rejected with its 1-based row number.
		if(actualcost.multiply(qty).compareTo(BigDecimal.ZERO) < 0) {
			String content = String.format(ResManager.loadKDString("第%1$s行数据不能引入,请保证数量与实际成本正负方向一致","ExpBillCostPlugin_41","fi-cal-formplugin",new Object[0]),k+1);
			throw new KDBizException(content);
		} else if(actualcost.multiply(qty).compareTo(BigDecimal.ZERO) == 0) {
			unitactualcost = getRowCostAmt(UNITACTUALCOST, ResManager.loadKDString("单位实际成本","ExpBillCostPlugin_29","fi-cal-formplugin",new Object[0]), cellIndex, valueList, k);
			if(unitactualcost.compareTo(BigDecimal.ZERO) < 0) {
				String content = String.format(ResManager.loadKDString("第%1$s行数据不能引入,单位实际成本必须大于等于0","ExpBillCostPlugin_42","fi-cal-formplugin",new Object[0]),k+1);
				throw new KDBizException(content);
			}
			actualcost = unitactualcost.multiply(qty);
		} else {
			// Otherwise unit cost is actual cost over quantity at 10 places, e.g. 100 / 3 gives
			// 33.3333333333.
			unitactualcost = calUnitCostByAct(qty, actualcost);
		}
		// Both values land in the grid row found through gatherMap, not the sheet row.
		getModel().setValue(UNITACTUALCOST, unitactualcost, rowIndex);
		getModel().setValue(ACTUALCOST, actualcost, rowIndex);
	}

	/**
	 *  根据字段名称获取单元格数据
	 *
	 * @param field  字段名称
	 * @param fieldName 字段中文名称
	 * @param cellIndex 字段索引
	 * @param xssfRowValue 当前行数据
	 * @param rowIndex 行索引
	 */
	@SuppressWarnings("rawtypes")
	private BigDecimal getRowCostAmt(String field, String fieldName, Map cellIndex, List xssfRowValue, int rowIndex) {
		// The column index comes from the header map; a key absent from the header fails here,
		// outside the try, and ends as the caller's generic error.
		int index = (int) cellIndex.get(field);
		BigDecimal value = BigDecimal.ZERO;
		try {
			// For the two cost columns a blank cell means zero; for any other field a blank cell
			// is treated as a format error.
			if (UNITACTUALCOST.equals(field) || ACTUALCOST.equals(field)) {
				String cost = xssfRowValue.get(index).toString();
				if (!"".equals(cost)) {
					value = new BigDecimal(xssfRowValue.get(index).toString());
				}
			} else {
				value = new BigDecimal(xssfRowValue.get(index).toString());
			}
		} catch (Exception e) {
			// Non-numeric text throws a KDBizException naming the 1-based row and the field
			// caption.
			String content = String.format(ResManager.loadKDString("第%1$s行 %2$s字段数据值格式错误，必须是数字型内容！","ExpBillCostPlugin_22","fi-cal-formplugin",new Object[0]),rowIndex + 1,fieldName);
			throw new KDBizException(content);
		}
		return value;
	}

	/**
	 * 已知数量和实际成本，计算单位实际成本
	 *
	 * @param qty  基本数量
	 * @param cost 实际成本
	 * @return
	 */
	private BigDecimal calUnitCostByAct(BigDecimal qty, BigDecimal cost) {
		// Unit cost is kept at 10 decimal places, the same precision the ok operation caches for
		// manual edits.
		int precision = 10;
		BigDecimal unitCost = BigDecimal.ZERO;
		// Zero quantity yields a unit cost of 0 instead of a division error; cost 10 and quantity
		// 4 give 2.5000000000.
		if (qty.compareTo(BigDecimal.ZERO) != 0) {
			unitCost = cost.divide(qty, precision, RoundingMode.HALF_UP);
		}
		return unitCost;
	}

	/**
	 * 引入实际成本单价
	 */
	private void clickImportData() {
		// Same standard-cost check as the spreadsheet import, run before the picker opens.
		boolean b = doCheckStandardCostAccount();
		if (b) {
			getView().showErrorNotification(ResManager.loadKDString("不支持引入标准成本法数据，请在管理会计云→标准成本核算→基础数据中维护物料标准成本后重新执行更新操作。","ExpBillCostPlugin_39","fi-cal-formplugin",new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		// Opens the cost price scheme picker modally; its result comes back in closedCallBack
		// under the BTNIMPORTDATA action id.
		showParameter.setFormId("cal_importcostpriceset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		// Only price schemes with price object B bound to this page's entity are offered; the
		// filter travels to the picker as a string in custom params.
		QFilter q = new QFilter("priceobject", "=", "B");
		q.and("entityobject", "=", "cal_in_expbillcost");
		showParameter.getCustomParams().put("costpricefilter", q.toString());

		CloseCallBack callBack = new CloseCallBack(this, BTNIMPORTDATA);
		showParameter.setCloseCallBack(callBack);
		getView().showForm(showParameter);
	}

	/**
	 * 标识是否存在标准成本法单据
	 * @return
	 */
	@SuppressWarnings({"rawtypes" })
	private boolean doCheckStandardCostAccount() {
		// Scans grid rows for an account type equal to the standard cost value and stops at the
		// first hit; rows without an account type are skipped and an empty grid gives false.
		DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
		boolean flag = false;
		if (entity != null) {
			Iterator iterator = entity.iterator();
			while (iterator.hasNext()) {
				DynamicObject row = (DynamicObject) iterator.next();
				String calaccounttype = row.getString("calaccounttype");
				if (calaccounttype == null) {
					continue;
				}
				if (AccountTypeEnum.STANDARDCOST.getValue().equals(calaccounttype)) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Handles only the price-scheme picker's callback with non-null return data; other
		// callbacks pass through to the base class alone.
		super.closedCallBack(closedCallBackEvent);
		String sourceFldKey = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData != null) {
			if (BTNIMPORTDATA.equals(sourceFldKey)) {
				Map<String, Object> param = (Map<String, Object>) returnData;
				// A missing or empty costprice number is passed on as null.
				String costPriceNumber = param.get("costprice") == null ? "" : (String) param.get("costprice");
				try {
					if ("".equals(costPriceNumber)) {
						doImportData(null);
					} else {
						doImportData(costPriceNumber);
					}
				} catch (KDBizException e) {
					// Import errors are shown as a notification instead of propagating out of the
					// callback.
					getView().showErrorNotification(e.getMessage());
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void doImportData(String costPriceNumber) {
		// Fetches prices for the selected rows, or for all rows when none are selected, and writes
		// each row's unit actual cost.
		DynamicObjectCollection entryRows = getModel().getEntryEntity(ENTRYENTITY);

		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		int[] indexs = entryGrid.getSelectRows();
		List<Long> entryIds = new ArrayList<>();
		if (indexs == null || indexs.length == 0) {
			for (DynamicObject row : entryRows) {
				entryIds.add((Long) row.get("entryid"));
			}
		} else {
			for (int index : indexs) {
				entryIds.add((Long) getModel().getValue("entryid", index));
			}
		}

		// Nothing to price when there are no rows.
		if (entryIds.isEmpty()) {
			return;
		}

		QFilter priceSchemeFilter = new QFilter("priceobject", QCP.equals, "B");
		priceSchemeFilter.and("entityobject", QCP.equals, "cal_in_expbillcost");

		// The price lookup is limited to the header's calculation organization and cost account.
		QFilter srcFilter = new QFilter("calorg", QCP.equals,
				((DynamicObject) getModel().getValue("calorg")).getPkValue());
		srcFilter.and("costaccount", QCP.equals, ((DynamicObject) getModel().getValue("costaccount")).getPkValue());
		// The result maps each cost record entry id to its price values; a null result leaves the
		// grid unchanged.
		Map<Long, Map<String, Object>> maps = new CostPriceHelper().getPriceFromCostRecordEntryIds(entryIds,
				priceSchemeFilter, costPriceNumber, srcFilter);
		if (maps != null) {
			int n = entryRows.size();
			// Rows are matched by their hidden entryid; rows without a price keep their values.
			for (int i = 0; i < n; i++) {
				Long entryid = (Long) getModel().getValue("entryid", i);
				Map<String, Object> map = maps.get(entryid);
				if (map != null) {
					// Written outside beginInit, so propertyChanged recomputes actual cost from
					// the new unit cost for every updated row.
					getModel().setValue("unitactualcost", map.get("unitactualcost"), i);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		// Every operation needs a cost account; this throws before any branch runs.
		checkAcctIsNull();
		String opKey = event.getOperateKey();
		// expreview submits the selected rows, expreviewall submits the whole grid.
		if ("expreview".equals(opKey)) {
			dojob();
		} else if ("expreviewall".equals(opKey)) {
			doJobAll();
		} else if ("ok".equals(opKey)) { // 查询
			// The query operation: required header fields are validated before anything is read.
			beforeOKcheck();
			Map<String, Object> retValue = new HashMap<>();
			DynamicObject entity = getModel().getDataEntity();
			// Currency comes from the calculation policy of the header cost account.
			String policyID = entity.getDynamicObject(COSTACCOUNT).getString("calpolicy.id");
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
			DynamicObject currency = obj.getDynamicObject("currency");

			loadCurrency(currency);
			// Amount precision follows the currency and unit price precision is fixed at 10;
			// propertyChanged reads both to round manual edits.
			getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
			getPageCache().put(PRICE_PRECISION, "10");

			// Builds the filter and starts the background load; the grid fills later through
			// onProgress.
			retValue.put("filter", buildFilter());
			queryDataByFilter(retValue);
			Container panel = getControl("filterpanel");
			panel.setCollapse(true); // 前端折叠筛选面板
		} else if ("viewlog".equals(opKey)) {
			viewLog();
		}
	}

	/**
	 * Collects the distinct materials of the given rows and asks CostElementHelper for their cost
	 * elements under the cost account's cost type in the header's calculation organization.
	 */
	private Map<String, Long[]> buildCostDetailMap(DynamicObjectCollection entityColl) {
		Set<Long> materialIdSet = new HashSet<>(32);
		long costTypeId = getCostTypeId();
		for (DynamicObject entryDyc : entityColl) {
			materialIdSet.add(entryDyc.getLong("materialid"));
		}
		DynamicObject calorgObj = (DynamicObject) getModel().getValue(CALORG);
		Map<String, Long[]> cosTypeMaterialMap = CostElementHelper.getCostElementsByMaterial(calorgObj.getLong("id"),
				new Long[] { costTypeId }, materialIdSet.toArray(new Long[materialIdSet.size()]));
		return cosTypeMaterialMap;

	}

	private Long getCostTypeId() {
		// Cost type id of the header cost account, used for cost elements and passed to the task.
		DynamicObject costTypeDynamic = (DynamicObject) getModel().getValue(COSTACCOUNT);
		return costTypeDynamic.getLong("costtype_id");
	}

	private StringBuilder check(List<Map<String, Object>> paramList) {
		// Prunes one page's parameter list in place and returns the reasons. Rows whose cost
		// record is a sales outbound record with vouchers are removed; when the queried period is
		// before the cost account's current period every row except initial standard sales
		// outbound bills is removed. paramList must hold at least one row, since bill status is
		// read from the first.
		Set<Long> entryIdSet = new HashSet<>(50);
		Set<Long> bizBillIdSet = new HashSet<>(50);
		for (Map<String, Object> paramMap : paramList) {
			long entryId = (long) paramMap.get("entryid");
			long bizBillId = (long) paramMap.get("bizbillid");
			bizBillIdSet.add(bizBillId);
			entryIdSet.add(entryId);
		}
		// Finds sales outbound cost records already turned into vouchers among this page's entries
		// and bills.
		QFilter q = new QFilter("entry.id", "in", entryIdSet);
		q.and("bizentityobject", "=", "im_saloutbill");
		q.and("isvoucher", "=", '1');// 是否生成凭证
		q.and("bizbillid", "in", bizBillIdSet);
		StringBuilder errMsg = new StringBuilder(50);
		Set<Long> errEntryIdSet = new HashSet<>(16);
		String billStatus = paramList.get(0).get(BILLSTATUS) == null ? null : (String) paramList.get(0).get(BILLSTATUS);
		// With bill status C only audited entries count.
		if (billStatus != null && "C".equals(billStatus)) {
			QFilter billStatusf = new QFilter("entry.entrystatus", "=", "C");
			q.and(billStatusf);
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
				"billno,entry.id", new QFilter[] { q }, null)) {
			// One message line per matching record row, and its entry id marks the parameter row
			// for removal.
			for (Row row : dataSet) {
				String billNo = row.getString("billno");
				errMsg.append(ResManager.loadKDString("业务对象为销售出库单的成本记录", "ExpBillCostPlugin_3", "fi-cal-formplugin",new Object[0]));
				errMsg.append(billNo);
				errMsg.append(ResManager.loadKDString("，存在已生成凭证的子单", "ExpBillCostPlugin_4", "fi-cal-formplugin",new Object[0]));
				errMsg.append('\n');
				errEntryIdSet.add(row.getLong("entry.id"));
			}
		}

		if (!errEntryIdSet.isEmpty()) {
			// Walks backwards so removing by index does not shift rows not yet visited.
			for (int i = paramList.size() - 1; i >= 0; i--) {
				Map<String, Object> paramMap = paramList.get(i);
				long entryId = (long) paramMap.get("entryid");
				if (errEntryIdSet.contains(entryId)) {
					paramList.remove(i);
				}
			}
		}

		DynamicObject info = (DynamicObject) getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
		// Throws when the cost account has no current period.
		if (period == null) {
			String content = String.format(ResManager.loadKDString("成本账簿:%1$s未结束初始化","ExpBillCostPlugin_43","fi-cal-formplugin",new Object[0]),info.getString("number"));
			throw new KDBizException(content);
		}
		int year = period.getInt("periodyear");
		int number = period.getInt("periodnumber");
		// Periods are compared as year times 100 plus period number, so a later year always
		// compares greater whatever its period, as long as period numbers stay below 100.
		int periodNumBefore = year * 100 + number;
		int periodNumAfter = getAfterPeriod(periodNumBefore);
		// A queried period earlier than the current one means past data.
		if (periodNumAfter < periodNumBefore) {
			for (int i = paramList.size() - 1; i >= 0; i--) {
				Map<String, Object> paramMap = paramList.get(i);
				String billNumber = (String) paramMap.get("billtype");
				Boolean isinitbill = (Boolean) paramMap.get("isinitbill");
				String billnum = (String) paramMap.get("billnum");
				// Initial bills of type im_SalOutBill_STD_BT_S stay in the page even for a past
				// period.
				if ("im_SalOutBill_STD_BT_S".equals(billNumber) && isinitbill) {
					continue;
				}
				errMsg.append(ResManager.loadKDString("\r\n单据：", "ExpBillCostPlugin_5", "fi-cal-formplugin",new Object[0]));
				errMsg.append(billnum);
				errMsg.append(ResManager.loadKDString("为往期数据，不允许修改", "ExpBillCostPlugin_6", "fi-cal-formplugin",new Object[0]));
				paramList.remove(i);

			}
		}
		return errMsg;
	}

	private int getAfterPeriod(Integer periodNumBefore) {
		// Returns the header's year times 100 plus period; without a cost account it returns the
		// given value, so callers see equal periods and treat the data as current.
		DynamicObject entity = getModel().getDataEntity();
		DynamicObject info = entity.getDynamicObject(COSTACCOUNT);

		if (info == null) {
			return periodNumBefore;
		}
		int yearNum = entity.getInt(YEAR);
		int periodNum = entity.getInt(PERIODNUM);
		int periodNumAfter = yearNum * 100 + periodNum;
		return periodNumAfter;
	}

	private void loadCurrency(DynamicObject currency) {
		// Sets currency without raising propertyChanged, then refreshes the field.
		getModel().beginInit();
		getModel().setValue("currency", currency);
		getModel().endInit();
		getView().updateView("currency");
	}

	private void queryDataByFilter(Map<String, Object> retValue) {
		if (retValue == null) {
			return;
		}
		QFilter filter = (QFilter) retValue.get("filter");
		// The filter is serialized before loadDataByFilter adds bill status and account type
		// conditions, so refreshPage re-adds them from the header values current at that time.
		getPageCache().put(QFILTER, filter.toSerializedString());
		this.loadDataByFilter(filter);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		// Row index of the first change; grid branches use it, header branches ignore it.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// Manual actual cost edit: the cost takes the sign of the quantity and unit cost is
		// derived, so quantity -4 with 10 entered gives cost -10 and unit cost 2.5.
		if (ACTUALCOST.equals(propertyName)) {
			BigDecimal qty = new BigDecimal(getModel().getValue(BASEQTY, rowIndex).toString());
			BigDecimal cost = new BigDecimal(getModel().getValue(ACTUALCOST, rowIndex).toString());
			cost = cost.abs();
			if (qty.compareTo(BigDecimal.ZERO) < 0) {
				cost = cost.negate();
			}
			// Set by the ok operation; grid rows exist only after it has run.
			int precision = Integer.parseInt(this.getPageCache().get(PRICE_PRECISION));
			BigDecimal unitCost = BigDecimal.ZERO;
			if (qty.compareTo(BigDecimal.ZERO) != 0) {
				unitCost = cost.divide(qty, precision, BigDecimal.ROUND_HALF_UP);
			}
			// Both fields are written together so the edit and its derived value stay consistent
			// without re-entering this handler.
			updateActually(cost, unitCost, rowIndex);
		} else if (UNITACTUALCOST.equals(propertyName)) {
			BigDecimal qty = new BigDecimal(getModel().getValue(BASEQTY, rowIndex).toString());
			BigDecimal unitCost = new BigDecimal(getModel().getValue(UNITACTUALCOST, rowIndex).toString());
			unitCost = unitCost.abs();
			int precision = Integer.parseInt(this.getPageCache().get(AMT_PRECISION));
			BigDecimal cost = unitCost.multiply(qty).setScale(precision, RoundingMode.HALF_UP);
			updateActually(cost, unitCost, rowIndex);
		} else if (COSTACCOUNT.equals(propertyName)) {
			// 如果成本账簿改变，查询币别设值
			costAccountChange();
		} else if (YEAR.equals(propertyName) || PERIODNUM.equals(propertyName)) {
			// Year or period edit: the review buttons are disabled when the chosen period is
			// before the cost account's current period, and enabled otherwise.
			if (!isPeriodChange) {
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
						this.getView().setEnable(Boolean.FALSE, "btnreview");
						this.getView().setEnable(Boolean.FALSE, "btnreviewall");
					} else {
						this.getView().setEnable(Boolean.TRUE, "btnreview");
						this.getView().setEnable(Boolean.TRUE, "btnreviewall");
					}
				}

			}
		} else if (MATERIALFROM.equals(propertyName)) {
			materialFromChange();
		} 
		
		// A second chain independent of the one above, so a property is checked against both.
		if (CALORG.equals(propertyName)) {
			calorgChange();
		} else if (BILLTYPEFILTER.equals(propertyName)) {
			// 调整业务类型
			getModel().beginInit();
			getModel().setValue(BDBIZTYPE, null);
			getModel().setValue(INVSCHEME, null);
			changeBillType();
			getModel().endInit();
			getView().updateView(BDBIZTYPE);
			getView().updateView(INVSCHEME);
		} else if (BDBIZTYPE.equals(propertyName)) {
			// Business type changed: inventory scheme is cleared, since its list depends on the
			// business type.
			getModel().beginInit();
			getModel().setValue(INVSCHEME, null);
			getModel().endInit();
			getView().updateView(INVSCHEME);
		} else if (BIZTYPEFILTER.equals(propertyName)) {
			// In/out filter changed: changeBizType runs when no account type is set, and once for
			// each non-standard type selected; changeBillType then settles the gift filter state.
			String accountTypes = (String) getModel().getValue(ACCOUNTTYPE);
			if (accountTypes == null || accountTypes.length() == 0) {
				changeBizType();
			} else {
				String[] split = accountTypes.split(",");
				for (String accountTypeValue : split) {
					if (!StringUtils.isEmpty(accountTypeValue)
							&& !AccountTypeEnum.STANDARDCOST.getValue().equals(accountTypeValue)) {
						changeBizType();
					}
				}
			}
			changeBillType();
		} else if (BILLSTATUS.equals(propertyName)) {
			// Bill status and account type edits both rebuild the account type options, told apart
			// by the property name.
			billStatusConnectAccountType(propertyName);
		} else if (ACCOUNTTYPE.equals(propertyName)) {
			billStatusConnectAccountType(propertyName);
		} else if (STORAGEORGUNITFILTER.equals(propertyName)) {
			// 调整仓库
			getModel().setValue(WAREHOUSE, null);
		} else if (WAREHOUSE.equals(propertyName)) {
			// 调整仓位
			getModel().setValue(LOCATUINFILTER, null);
		}
	}

	/**
	 * 调整出入库类型
	 */
	private void changeBillType() {
		// Enables the gift filter when every selected bill type belongs to im_ospurinbill or the
		// in/out filter is OUT; the value is true only for OUT, and when the filter is disabled
		// its value is false.
		boolean flag = false;
		DynamicObjectCollection dynamicObjects = getModel().getDataEntity()
				.getDynamicObjectCollection("billtypefilter");
		List<String> numberList = new ArrayList<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			numberList.add(dynamicObject.getDynamicObject("fbasedataid").getString("number"));
		}
		if (!numberList.isEmpty()) {
			QFilter filter = new QFilter("billformid", QCP.equals, "im_ospurinbill");
			filter.and("number", QCP.in, numberList);
			DynamicObjectCollection collections = QueryServiceHelper.query("bos_billtype", "id",
					new QFilter[] { filter });
			// Every selected number must be found as an im_ospurinbill bill type, so 2 selected
			// and 2 found sets the flag while 2 selected and 1 found does not.
			if (numberList.size() == collections.size()) {
				flag = true;
			}
		}
		String bizType = (String) getModel().getValue(BIZTYPEFILTER);
		if (flag || "OUT".equals(bizType)) {
			getView().setEnable(trueValue, "ispresentfilter");
			if (!"OUT".equals(bizType)) {
				getModel().setValue("ispresentfilter", falseValue);
			} else {
				getModel().setValue("ispresentfilter", trueValue);
			}
		} else {
			getView().setEnable(falseValue, "ispresentfilter");
			getModel().setValue("ispresentfilter", falseValue);
		}
		getView().updateView("ispresentfilter");
	}

	/**
	 * 调整出入库
	 */
	private void changeBizType() {
		// OUT ticks and enables the gift filter; any other value clears and disables it.
		String bizType = (String) getModel().getValue(BIZTYPEFILTER);
		if ("OUT".equals(bizType)) {
			getModel().setValue("ispresentfilter", trueValue);
			getView().setEnable(trueValue, "ispresentfilter");
		} else {
			getModel().setValue("ispresentfilter", falseValue);
			getView().setEnable(falseValue, "ispresentfilter");
		}
	}

	private void updateActually(BigDecimal cost, BigDecimal unitCost, int rowIndex) {
		// Writes both cost fields of one row without raising propertyChanged, then refreshes only
		// those two cells.
		getModel().beginInit();
		getModel().setValue(ACTUALCOST, cost, rowIndex);
		getModel().setValue(UNITACTUALCOST, unitCost, rowIndex);
		getModel().endInit();
		getView().updateView(ACTUALCOST, rowIndex);
		getView().updateView(UNITACTUALCOST, rowIndex);
	}

	/**
	 * 核算组织值改变事件
	 */
	private void calorgChange() {
		// Calculation org change: mirrors the org into mainorg, picks its cost account, clears the
		// storage org, owner, warehouse and location filters and recomputes currency and period.
		DynamicObject calorgObj = (DynamicObject) getModel().getValue(CALORG);
		getModel().setValue("mainorg", calorgObj);
		// Without an org only mainorg is refreshed and the dependent filters keep their values.
		if (calorgObj == null) {
			getView().updateView("mainorg");
			return;
		}

		// 2.获取成本账簿
		Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calorgObj.getLong("id"));

		if (costAccountid != null) {
			getModel().setValue(COSTACCOUNT, costAccountid);
		} else {
			getModel().setValue(COSTACCOUNT, null);
		}

		getView().updateView("mainorg");
		getView().updateView(COSTACCOUNT);
		// 3.清空库存组织
		getModel().setValue(STORAGEORGUNITFILTER, null);
		// 4.清空货主
		getModel().setValue(OWNERFILTER, null);
		// 5.仓库
		getModel().setValue(WAREHOUSE, null);
		// 6.仓位
		getModel().setValue(LOCATUINFILTER, null);
		costAccountChange();

	}

	private void loadDataByFilter(final QFilter filters) {
		// Starts the progress bar and runs the query on a pool thread with the request context.
		// The thread only leaves a cache id, or an error text prefixed with exPreStr, in the page
		// cache under cacheId; onProgress picks it up.
		EstimateAdjustInPurValidator validator = new EstimateAdjustInPurValidator();
		ProgressBar bar = this.getView().getControl("progressbarap");
		bar.setPercent(0);
		bar.start();
		ThreadPools.executeOnceIncludeRequestContext(this.getClass().getName() + "loadDataByFilter", () -> {
			DataSet detailDataset = null;
			try {
				detailDataset = buildDetailData(filters);
				Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
				String billStatus = (String) map.get(BILLSTATUS);
				// 仅保留业务单据已审核的数据
				if (billStatus != null && billStatus.length() != 0) {
					// The audited-bill filter applies only when a bill status is chosen.
					detailDataset = filterCal_BillAudit(detailDataset);
				}
				int year = getModel().getValue(YEAR) == null ? 0 : (int) getModel().getValue(YEAR);
				int period = getModel().getValue(PERIODNUM) == null ? 0 : (int) getModel().getValue(PERIODNUM);
				// The validator's period filter runs only when both year and period are set.
				if (year > 0 && period > 0) {
					detailDataset = validator.filterQueryData(detailDataset, year * 100 + period);
				}

				// A copy is read to cache the business bill ids, leaving the original unread for
				// caching.
				DataSet copy = detailDataset.copy();
				cacheQueryAndRefreshBizBillId(copy);
				CacheHint cacheHint = new CacheHint();
				Integer timeoutMin = CalDbParamServiceHelper.getInteger(CalDbParamConstant.EXPCOST_DATASET_TIMEOUT);
				// The cached result expires after the number of minutes set by a database
				// parameter.
				cacheHint.setTimeout(timeoutMin.intValue(), TimeUnit.MINUTES);

				CachedDataSet cache = detailDataset.cache(cacheHint);
				String cacheId = cache.getCacheId();
				this.getPageCache().put("cacheId", cacheId);
			} catch (Throwable e) {
				// On failure the stack trace text goes to the page cache with the error prefix so
				// the polling side can show it.
				this.getPageCache().put("cacheId", exPreStr
						+ ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
				logger.error("异常成本处理查询失败", e);
			}finally {
				if (detailDataset != null) {
					// The source DataSet is closed once its cache exists or the load has failed.
					detailDataset.close();
				}
			}
		});
	}

	/**
	 * 仅保留业务单据已审核的数据
	 * @param detailDataset
	 * @return
	 */
	private DataSet filterCal_BillAudit(DataSet detailDataset) {
		// Keeps only rows whose business bill is audited: ids are grouped per business entity,
		// each entity is queried for those ids with bill status C, and the dataset is filtered to
		// the ids found.
		Map<String, Set<Long>> tableNameAndIds = new HashMap<>(16);
		// Reads a copy so the returned dataset is still unread.
		for (Row row : detailDataset.copy()) {
			String tableName = row.getString("bizentityobject");
			Long preId = row.getLong("bizbillid");
			if (!tableNameAndIds.containsKey(tableName)) {
				Set<Long> ids = new HashSet<>(16);
				ids.add(preId);
				tableNameAndIds.put(tableName, ids);
				continue;
			}
			Set<Long> ids = tableNameAndIds.get(tableName);
			ids.add(preId);
		}
		// 按业务单据实体构建查询已审核单据的输入
		List<OrmInput> orm = new ArrayList<>(16);
		for (Map.Entry<String, Set<Long>> entry : tableNameAndIds.entrySet()) {
			String tableName = entry.getKey();
			Set<Long> ids = entry.getValue();
			QFilter q = new QFilter("id",QCP.in,ids);
			q.and(new QFilter("billstatus", QCP.equals, "C"));
			// One query input per business entity, so rows from two entities produce two inputs
			// combined into one dataset.
			orm.add(new OrmInput(this.getClass().getName(), tableName, "id,billstatus", new QFilter[] { q }));
		}
		// 得到已审核业务单据的ID
		Set<Long> legalPreIds = new HashSet<>(16);
		if (orm.size() != 0) {
			DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(orm.toArray(new OrmInput[orm.size()]));
			for (Row row : dataSet) {
				Long preId = row.getLong("id");
				legalPreIds.add(preId);
			}
		}
		// 仅保留业务单据已审核的成本记录
		detailDataset = legalPreIds.size() > 0 ? detailDataset.filter(new QFilter("bizbillid", QCP.in, legalPreIds).toString())
				: detailDataset.filter(QFilter.of("1!=1").toString());
		return detailDataset;
	}

	private DataSet buildDetailData(QFilter filters) {
		// Chooses the detail columns, adds bill status and account type conditions, gathers
		// matching entry ids without split ancestors, then loads cost records in batches of at
		// most BATCH_SIZE entry ids.
		StringBuilder fields = new StringBuilder();
		fields.append("id,calbillid,bizbillid,isinitbill,");
		fields.append("calorg.id,calorg.name,storageorgunit.id,storageorgunit.name,storageorgunit.number as storageorgunitnumber,");
		fields.append(
				"costaccount.id,costaccount.name,costaccount.calsystem.id,costaccount.calsystem.name,costaccount.calpolicy.id,costaccount.calpolicy.name,");
		fields.append(
				"billtype,billno,calbilltype,billstatus,bizdate,bookdate,localcurrency,localcurrency.priceprecision,localcurrency.amtprecision,");
		fields.append(
				"entry.material.id,entry.material.name,entry.material.number as materialnumber,entry.material.modelnum,");
		fields.append("entry.assist,entry.lot as lot,entry.project,entry.project.number as projectnumber,entry.ispresent,");
		fields.append("entry.owner.id as ownerid,");
		fields.append("entry.warehouse.id,entry.warehouse.name,entry.warehouse.number as warehousenumber,");
		fields.append("entry.location.id,entry.location.name,entry.location.number as locationnumber,");
		fields.append(
				"entry.baseunit.id,entry.baseunit.name,entry.baseunit.number as baseunitnumber,entry.baseqty,entry.unitactualcost,entry.actualcost,");
		fields.append("entry.manufacturecost,entry.resource,entry.id,entry.calentryid,entry.bizbillentryid,");
		fields.append("entry.fee,entry.processcost");
		boolean trigger = false;
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		String[] accountTypes = (String[]) map.get(ACCOUNTTYPE);
		// With a bill status chosen, the standard cost, account type and bill status columns are
		// added; trigger keeps the account type block from adding them a second time.
		if (billStatus != null && billStatus.length() != 0) {
			trigger = true;
			fields.append(",bizentityobject,");
			fields.append("entry.standardcost as standardcost,");
			fields.append("entry.unitstandardcost as unitstandardcost,");
			fields.append("entry.accounttype as calaccounttype,");
			fields.append("billstatus as calbillstatus");
			QFilter billStatusf;
			// Status B selects entries with status B, and also ERROR calculation status when the
			// split-in-time parameter is on; any other status, or none, selects entries with
			// status C.
			if ("B".equals(billStatus)) {
				billStatusf = new QFilter("entry.entrystatus", "=", "B");
				boolean isSplitBySn = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL);
				if (isSplitBySn) {
				    billStatusf.and(new QFilter("entry.ecalstatus", QCP.equals, CalStatusEnum.ERROR.getValue()));
				}
			} else {
				billStatusf = new QFilter("entry.entrystatus", "=", "C");
			}
			// Conditions are added to the caller's filter object itself.
			filters.and(billStatusf);
		} else {
			QFilter billStatusf = new QFilter("entry.entrystatus", "=", "C");
			filters.and(billStatusf);
		}
		if (accountTypes == null || accountTypes.length == 0) {
		} else {
			if (!trigger) {
				fields.append(",bizentityobject,");
				fields.append("entry.standardcost as standardcost,");
				fields.append("entry.unitstandardcost as unitstandardcost,");
				fields.append("entry.accounttype as calaccounttype,");
				fields.append("billstatus as calbillstatus");
			}
			DynamicObject dataEntity = getModel().getDataEntity();
			boolean isLessPrice = dataEntity.getBoolean("islessprice");
			// Starts false so each account type adds its condition with OR; a regular type and
			// standard cost with islessprice give (regular and unit actual cost <= 0) or (standard
			// and unit standard cost <= 0).
			QFilter cur = QFilter.of("1!=1");
			for (String accountTypeVal : accountTypes) {
				QFilter q = new QFilter("entry.accounttype", "in", accountTypeVal);
				if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountTypeVal)) {
					if (isLessPrice) {
						q.and(new QFilter("entry.unitstandardcost", "<=", 0));
					}
				} else {
					if (isLessPrice) {
						q.and(new QFilter("entry.unitactualcost", "<=", 0));
					}
				}
				cur.or(q);
			}
			filters.and(cur);
		}
		Set<Long> entryIdSet = getEntryidSet(filters);
		List<Set<Long>> batchList = getBatchIdList(entryIdSet);
		List<OrmInput> billIOs = new ArrayList<>(16);
		if (batchList != null && batchList.size() > 0) {
			for (Set<Long> entryIdSetSplit : batchList) {
				QFilter entryIdf = new QFilter("entry.id", QCP.in, entryIdSetSplit);
				OrmInput billIO = new OrmInput(this.getClass() + "buildDetailData", "cal_costrecord", fields.toString(),
						new QFilter[] { entryIdf });
				billIOs.add(billIO);
			}
		} else {
			// With no ids a never-matching input is still used, so the dataset keeps its columns
			// while being empty.
			QFilter entryIdf = QFilter.of("1 <> 1");
			OrmInput billIO = new OrmInput(this.getClass() + "buildDetailData", "cal_costrecord", fields.toString(),
					new QFilter[] { entryIdf });
			billIOs.add(billIO);
		}
		Algo algo = Algo.create(this.getClass().getName());
		DataSet rs = algo.createDataSet(billIOs.toArray(new OrmInput[billIOs.size()]));
		return rs;
	}

	/**
	 * 根据过滤条件查询分录ID，并剔除已拆分生成子成本记录的分录
	 *
	 * @param filters 过滤条件
	 * @return 										分录ID
	 */
	private Set<Long> getEntryidSet(QFilter filters) {
		// Streams matching entry ids; whenever a chunk exceeds the QUERY_IN_SPRITSIZE parameter it
		// is cleaned by removeSpritedEntryids and added, so a limit of 1000 gives chunks of 1001
		// ids and a final smaller one.
		Set<Long> entryidSet = new HashSet<>(16);
		DataSet idSet1DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter", "cal_costrecord",
				"id,entry.id", new QFilter[] { filters }, "");
		Set<Long> tempEntryidSet = new HashSet<>(16);
		for (Row row : idSet1DataSet) {
			Long entryid = row.getLong("entry.id");
			tempEntryidSet.add(entryid);
			if(tempEntryidSet.size() > CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE)) {
				removeSpritedEntryids(tempEntryidSet);
				entryidSet.addAll(tempEntryidSet);
				tempEntryidSet = new HashSet<>(16);
			}
		}
		if(tempEntryidSet.size() > 0) {
			removeSpritedEntryids(tempEntryidSet);
			entryidSet.addAll(tempEntryidSet);
		}
		return entryidSet;
	}

	private void removeSpritedEntryids(Set<Long> entryidSet) {
		// Removes in place the entry ids that are ancestors of split-created purchase cost records
		// with write-off status A, write-off type B and neither charge-off flag set.
		if (!entryidSet.isEmpty()) {
			QFilter q = new QFilter("entry.ancestorentryid", "in", entryidSet);
			q.and("issplitcreate", "=", '1');
			q.and("writeoffstatus", "=", 'A');
			q.and("writeofftype", "=", 'B');
			// 除去核销暂估单子成本记录
			q.and("ischargeoffed", "=", false);
			q.and("ischargeoff", "=", false);
			String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
			q.and("bizentityobject", "in", purBitype);
			DataSet idSet2DataSet = QueryServiceHelper.queryDataSet(this.getClass() + "loadDataByFilter",
					"cal_costrecord", "id,entry.ancestorentryid", new QFilter[] { q }, "");
			Set<Long> entryidSet2 = new HashSet<>(16);
			for (Row row : idSet2DataSet) {
				Long ancestorentryid = row.getLong("entry.ancestorentryid");
				entryidSet2.add(ancestorentryid);
			}
			if (!entryidSet2.isEmpty()) {
				entryidSet.removeAll(entryidSet2);
			}
		}
	}

	private void loadRowData(DataSet gatherDataset) {
		// Replaces the grid with the dataset rows, skipping rows already grouped when moving-add
		// average or FIN_FOUT is chosen, and stores the entry id to row index map used by imports.
		IDataModel dataModel = this.getModel();
		AbstractFormDataModel model = ((AbstractFormDataModel) dataModel);
		getModel().beginInit();
		// Existing grid rows are deleted first, so each load replaces the grid instead of
		// appending.
		model.deleteEntryData(ENTRYENTITY);
		TableValueSetter vs = getTableValueSetter();
		// 已分组处理过的分录ID，用于过滤移动平均、财务核算法等
		Set<Long> illegalBizBillIds = new HashSet<>(16);
		// 是否为移动平均或者财务核算
		boolean isMoveOrFIFO = false;
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String[] accountTypes = (String[]) map.get(ACCOUNTTYPE);
		if (accountTypes != null) {
			Set<String> accountTypeValues = new HashSet<>(Arrays.asList(accountTypes));
			if (accountTypeValues.contains(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue())
					|| accountTypeValues.contains(AccountTypeEnum.FIN_FOUT.getValue())) {
				isMoveOrFIFO = true;
				Set<Long> bizBillIds = new HashSet<>(16);
				Map<String, Set<Long>> form2BizbillIdMap = new HashMap<>(16);
				// Reads a copy to collect business bill ids per entity; null ids become 0.
				for (Row row : gatherDataset.copy()) {
					Long bizbillId = row.getLong("bizbillid") == null ? 0 : Long.parseLong(row.getLong("bizbillid").toString());
					String bizentityobject = row.getString("bizentityobject");
					bizBillIds.add(bizbillId);
					if (StringUtils.isNotEmpty(bizentityobject)) {
						Set<Long> bizbillids = form2BizbillIdMap.computeIfAbsent(bizentityobject, k -> new HashSet<>(16));
						bizbillids.add(bizbillId);
					}
				}
				boolean newGroupModel = AcctGroupModelHelper.isNewGroupModel();
				String selectField;
				// Group record table and column depend on the group model; in the business group
				// model calentryid is aliased to the same column name.
				if (newGroupModel) {
					selectField = "entryentity.calentryid";
				} else {
					selectField = "entryentity.billentryid";
				}
				DataSet dataSet = null;
				if (AcctGroupModelHelper.isBizGroupModel()) {
					dataSet = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(form2BizbillIdMap);
					dataSet = dataSet.filter("type = '1'").select("calentryid as entryentity.calentryid");
				} else {
					String tableName = newGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";
					QFilter[] q = new QFilter[] { new QFilter("entryentity.bizbillid", QCP.in, bizBillIds),
							new QFilter("entryentity.type", QCP.equals, "1") };
					dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), tableName, selectField, q, null);
				}
				for (Row row : dataSet) {
					// Cal entry ids of group records of type 1 mark rows to leave out.
					illegalBizBillIds.add(row.getLong(selectField));
				}
			}
		}

		// 行索引，用于导入数据。当所有行一并查出时，可用当前循环序号代替，无需muti map
		int rowIndex = 0;
		Map<String, Integer> gaterhMap = new HashMap<>(50);
		Row row = null;
		while (gatherDataset.hasNext()) {
			row = gatherDataset.next();
			if (isMoveOrFIFO) {
				// 是移动平均、财务核算就需要过滤
				if (illegalBizBillIds.contains(row.getLong("entry.calentryid"))) {
					// Skipped rows take no grid position and no row index.
					continue;
				}
			}
			loadRowData(row, vs);
			int rowCount = vs.getCount();
			// Rows are flushed to the grid every BATCHSIZE rows, each time with a fresh setter.
			if (rowCount >= BATCHSIZE) {
				model.batchCreateNewEntryRow(ENTRYENTITY, vs);
				vs = getTableValueSetter();
			}
			BigDecimal baseqty = row.getBigDecimal("entry.baseqty");
			// Zero-quantity rows still take a grid position but get no map entry, so imports
			// cannot target them; quantities 5, 0, 3 give entries for positions 0 and 2.
			if(baseqty.compareTo(BigDecimal.ZERO) == 0) {
				rowIndex++;
				continue;
			}
			String gatherKey = row.getString("entry.id");
			gaterhMap.put(gatherKey, rowIndex);

			rowIndex++;
		}

		int rowCount = vs.getCount();
		if (rowCount > 0) {
			model.batchCreateNewEntryRow(ENTRYENTITY, vs);
		}
		getModel().endInit();
		// Stored as JSON, with entry ids as string keys.
		this.getPageCache().put(GATHERDATAMAP, SerializationUtils.toJsonString(gaterhMap));
		this.getView().updateView(ENTRYENTITY);
	}

	/**
	 * 初始化批量更新对象
	 * @return TableValueSetter
	 */
	private TableValueSetter getTableValueSetter() {
		// Field order here must match the value order in loadRowData(Row, TableValueSetter) one
		// for one; both use the same conditions for the optional columns.
		TableValueSetter vs = new TableValueSetter();
		vs.addField("billtype");
		vs.addField("billnum");
		vs.addField("biztype");
		vs.addField("bizdate");
		vs.addField("bookdate");
		vs.addField("isinitbill");
		vs.addField("storageorgunit");
		vs.addField("material");
		vs.addField("materialentry");
		vs.addField("materialid");
		vs.addField("materialname");
		vs.addField("owner");
		vs.addField("auxproperty");
		vs.addField("lot");
		vs.addField("project");
		vs.addField("ispresent");
		vs.addField("warehouseentry");
		vs.addField("location");
		vs.addField("baseunit");
		vs.addField(BASEQTY);
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);

		vs.addField("actualcost");
		// Standard cost columns only when standard cost is among the chosen account types.
		if (getChosenAccountType(new ArrayList<>(16)).contains(AccountTypeEnum.STANDARDCOST.getValue())) {
		vs.addField("unitstandardcost");
		vs.addField("standardcost");
		}
		// Account type column when a bill status or any account type is chosen.
		if (billStatus != null || (accountType != null && accountType.length != 0)) {
			vs.addField("calaccounttype");
		}
		vs.addField(UNITACTUALCOST);
		vs.addField("fee");
		vs.addField("processcost");
		// 暂时加隐藏字段
		vs.addField("entryid");
		vs.addField("costrecordid");
		vs.addField("costaccountid");
		vs.addField("bizentryid");

		vs.addField("ownernumber");
		vs.addField("warehousenumber");
		vs.addField("locationnumber");
		vs.addField("storageorgunitnumber");
		vs.addField("calbillstatus");
		vs.addField("bizentityobject");
		vs.addField("bizbillid");
		vs.addField("costrecordhead"); // 成本记录ID
		vs.addField("costrecordentry"); // 成本记录分录ID
		return vs;
	}

	/**
	 * 获取勾选的计价方法、需要展示的单价
	 * @param container
	 * @return
	 */
	private List<String> getChosenAccountType(List<String> container) {
		// Returns a new list of the chosen account types, or the passed container when none is
		// chosen.
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);
		if (accountType != null) {
			container = new ArrayList<>(Arrays.asList(accountType));
		}
		return container;
	}

	/**
	 * 加载成本流水分录
	 *
	 * @param row 成本流水数据集
	 * @param vs 批量更新对象
	 */
	private void loadRowData(Row row, TableValueSetter vs) {
		// Fills one grid row in the field order of getTableValueSetter; optional values are added
		// under the same conditions as there, so no column shifts.
		String biztype = getBizType(row);
		List<String> fields = vs.getFields();
		Object[] container = new Object[fields.size()];
		int index = 0;
		container[index++] = row.get("billtype");
		container[index++] = row.get("billno");
		container[index++] = biztype;
		container[index++] = row.get("bizdate");
		container[index++] = row.get("bookdate");
		container[index++] = row.get("isinitbill");
		container[index++] = row.get("storageorgunit.name");
		// material shows the number, while materialentry and materialid both take the material id.
		container[index++] = row.get("materialnumber");
		container[index++] = row.get("entry.material.id");
		container[index++] = row.get("entry.material.id");
		container[index++] = row.get("entry.material.name");
		// Owner name and number come from cached organization records.
		container[index++] = getOwnerByCache(row.getLong("ownerid"), "name");
		container[index++] = row.get("entry.assist");
		container[index++] = row.get("lot");
		container[index++] = row.get("projectnumber");
		container[index++] = row.get("entry.ispresent");
		container[index++] = row.get("entry.warehouse.name");
		container[index++] = row.get("entry.location.name");
		container[index++] = row.get("entry.baseunit.id");
		container[index++] = row.getBigDecimal("entry.baseqty");
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		// 获取计价方法
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);
		container[index++] = row.getBigDecimal("entry.actualcost");
		// 设置单位标准成本、标准成本
		if (getChosenAccountType(new ArrayList<>(16)).contains(AccountTypeEnum.STANDARDCOST.getValue())) {
		container[index++] = row.getBigDecimal("unitstandardcost");
		container[index++] = row.getBigDecimal("standardcost");
		}
		if (billStatus != null || (accountType != null && accountType.length != 0)) {
			container[index++] = row.get("calaccounttype");
		}
		container[index++] = row.getBigDecimal("entry.unitactualcost");
		container[index++] = row.get("entry.fee");
		container[index++] = row.get("entry.processcost");
		// 暂时加隐藏字段
		container[index++] = row.get("entry.id");
		container[index++] = row.get("id");

		container[index++] = row.get("costaccount.id");
		container[index++] = row.get("entry.bizbillentryid");

		container[index++] = getOwnerByCache(row.getLong("ownerid"), "number");
		container[index++] = row.get("warehousenumber");
		container[index++] = row.get("locationnumber");
		container[index++] = row.get("storageorgunitnumber");
		container[index++] = row.get("calbillstatus");

		container[index++] = row.get("bizentityobject");
		container[index++] = row.get("bizbillid");
		container[index++] = row.get("id");
		// Last position, so index is not advanced.
		container[index] = row.get("entry.id");
		vs.addRow(container);
	}
	/**
	 * 获取单据类型
	 *
	 * @param row 成本流水数据集
	 * @return
	 */
	private String getBizType(Row row) {
		// IN and OUT become localized captions, other values pass through, and a null calbilltype
		// fails.
		String biztype = row.get("calbilltype").toString();
		biztype = biztype.equals("IN")
				? ResManager.loadKDString("入库", "ExpBillCostPlugin_8", "fi-cal-formplugin",new Object[0])
				: (biztype.equals("OUT") ? ResManager.loadKDString("出库", "ExpBillCostPlugin_9", "fi-cal-formplugin",new Object[0]) : biztype);
		return biztype;
	}
	private String getOwnerByCache(Long ownerid, String colName) {
		// No owner id, or 0, gives null.
		if (null == ownerid || ownerid == 0L) {
			return null;
		}
		String ownerkey = ownerid.toString();
		DynamicObject owner = ownerMap.get(ownerkey);
		// Each owner is loaded once per plugin instance and kept in ownerMap.
		if (null == owner) {
			owner = BusinessDataServiceHelper.loadSingle(ownerid, "bos_org", "id,name,number");
			ownerMap.put(ownerkey, owner);
		}
		String ownerCol = owner.get(colName).toString();
		return ownerCol;
	}

	private void addF7Listener(BeforeF7SelectListener f7Listener, String... f7Name) {
		for (String str : f7Name) {
			BasedataEdit f7Control = this.getView().getControl(str);
			// Keys without a BasedataEdit control on the form are skipped.
			if (null != f7Control) {
				f7Control.addBeforeF7SelectListener(f7Listener);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// New page: default org and cost account, filter panel expanded, islessprice ticked.
		super.afterCreateNewData(e);
		// 1.获取当前登陆人
		// 2.获取当前登录组织
		// 3.获取核算组织
		initCalorgAndCostAccount();
		Container panel = this.getControl("filterpanel");
		// 前端展开筛选面板
		panel.setCollapse(falseValue);
		getModel().setValue("islessprice", '1');
	}

	private void initCalorgAndCostAccount() {
		// 1.获取当前登陆人
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// 2.获取当前登录组织
		Long userOrgId = RequestContext.get().getOrgId();
		// 3.获取核算组织
		Long calOrgId = OrgHelper.getCalOrgByUserOrg(userId, userOrgId, "cal_in_expbillcost");
		// The calculation org is derived from the user and the login org for this page; null or 0
		// leaves the header empty.
		if (calOrgId != null && calOrgId != 0L) {
			// 注意filter和bind顺序
			// 1.核算组织
			getModel().setValue(CALORG, calOrgId);
			getModel().setValue("mainorg", calOrgId);
			// 2.成本账簿
			Long costAccountid = PeriodHelper.getCostAccountByCalOrgAndSysctrlentity(calOrgId);
			if (costAccountid != null) {
				// Setting the cost account also fills currency and period through
				// costAccountChange.
				getModel().setValue(COSTACCOUNT, costAccountid);
				costAccountChange();
			}
		}
	}

	public void beforeF7Select(BeforeF7SelectEvent event) {
		String sourceID = event.getProperty().getName();
		// Narrows each F7 list by the values already on the header.
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		if (COSTACCOUNT.equals(sourceID)) {
			DynamicObject calOrg = getModel().getDataEntity().getDynamicObject(CALORG);
			// A cost account can only be picked after a calculation org.
			if (calOrg == null) {
				throw new KDBizException(ResManager.loadKDString("请先录入 \"核算组织\"。", "ExpBillCostPlugin_10", "fi-cal-formplugin",new Object[0]));
			}
			Set<Long> endInitCostAccountIds = PeriodHelper.getEndInitCostAccountByCalOrg(calOrg.getLong("id"));
			// id = -1 matches nothing, so without end-initialized accounts the list is empty;
			// otherwise only enabled, end-initialized accounts of the org are offered.
			QFilter qf = new QFilter("id", "=", -1L);
			if (endInitCostAccountIds != null && !endInitCostAccountIds.isEmpty()) {
				qf = new QFilter("id", "in", endInitCostAccountIds);
				qf.and("enable", "=", "1");
			}
			showParameter.getListFilterParameter().setFilter(qf);

		} else if (STORAGEORGUNITFILTER.equals(sourceID)) {
			// 根据核算组织过滤库存组织
			DynamicObject calOrg = getModel().getDataEntity().getDynamicObject(CALORG);
			List<Long> storageOrgIdList = new ArrayList<>();
			// Storage orgs are those belonging to the calculation org; existing list filters are
			// replaced.
			if (null != calOrg) {
				storageOrgIdList = OrgHelper.getStorageOrgUnitByCalOrg(calOrg.getLong("id"));
			}
			QFilter qf = new QFilter("id", "in", storageOrgIdList);
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			qFilters.clear();
			qFilters.add(qf);
		} else if (WAREHOUSE.equals(sourceID)) {
			DynamicObjectCollection storageOrgs = getModel().getDataEntity()
					.getDynamicObjectCollection(STORAGEORGUNITFILTER);
			List<Long> ids = new ArrayList<>();
			// Warehouses of every selected storage org, looked up by org number.
			if (storageOrgs != null && storageOrgs.size() > 0) {
				for (DynamicObject org : storageOrgs) {
					String orgNumber = org.getDynamicObject("fbasedataid").getString("number");
					Long[] tid = SCMHelper.getAllWarehouseIDs(orgNumber);
					if (tid != null && tid.length > 0) {
						for (Long id : tid) {
							ids.add(id);
						}
					}
				}
			}

			QFilter qf = new QFilter("id", "in", ids);
			showParameter.setUseOrgId(0L);
			List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
			qFilters.clear();
			qFilters.add(qf);
		} else if (LOCATUINFILTER.equals(sourceID)) {
			DynamicObjectCollection warehouses = getModel().getDataEntity().getDynamicObjectCollection(WAREHOUSE);
			List<Long> ids = new ArrayList<>();
			if (warehouses != null && warehouses.size() > 0) {
				for (DynamicObject warehs : warehouses) {
					DynamicObject warehousesCol = warehs.getDynamicObject("fbasedataid");
					// Locations are gathered from each selected warehouse.
					getLoactionIds(warehousesCol, ids);
				}
			}
			QFilter qf = new QFilter("id", "in", ids);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (OWNERFILTER.equals(sourceID)) {
			DynamicObject costAccount = (DynamicObject) getModel().getValue(COSTACCOUNT);
			// Owners come from the cost account's accounting system; without an account, id = -1
			// shows none.
			QFilter q = new QFilter("id", "=", -1L);
			if (costAccount != null) {
				q = new QFilter("id", "in", AccountingSysHelper.getOwners(costAccount.getLong("id")));
			}
			((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(q);
		} else if (CALORG.equals(sourceID)) {
			long userId = Long.parseLong(RequestContext.get().getUserId());
			// Only orgs the user holds the checked permission for on this page; a null list leaves
			// the F7 unfiltered.
			List<Long> calorgList = PermissionHelper.getUserPermOrgs(userId, "cal_in_expbillcost",
					"47150e89000000ac");
			if (calorgList != null) {
				QFilter qf = new QFilter("id", "in", calorgList);
				showParameter.getListFilterParameter().setFilter(qf);
			}
		} else if (BILLTYPEFILTER.equals(sourceID)) {
			// Bill types come from the billtypematch setting.
			List<Long> numList = CostRecordQFilterHelper.getMatchBilltype("billtypematch");
			QFilter qf = new QFilter("id", QCP.in, numList);
			showParameter.getListFilterParameter().setFilter(qf);
		} else if (BDBIZTYPE.equals(sourceID)) {
			// Business types offered are the union of the allowed and default business types in
			// every selected bill type's parameters; a missing default adds 0.
			DynamicObjectCollection billType = getModel().getDataEntity().getDynamicObjectCollection(BILLTYPEFILTER);
			Set<Object> pkSet = getMulDataPK(billType);
			Set<Long> bizTypeIds = new HashSet<>();
			for (Object o : pkSet) {
				Map<Long, JSONObject> bizTypeMap = getBizTypeByBillTypeparameterId(Long.valueOf(o.toString()));
				for (JSONObject value : bizTypeMap.values()) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = value.toJavaObject(Map.class);
					Set<Long> biztypeids = map.get("biztypeids") == null ? new HashSet<>() : (Set<Long>) map.get("biztypeids");
					long defaultbiztypeid = map.get("defaultbiztypeid") == null ? 0L : Long.parseLong((String)map.get("defaultbiztypeid"));
					bizTypeIds.addAll(biztypeids);
					bizTypeIds.add(defaultbiztypeid);
				}
			}
			QFilter qFilter = new QFilter("id", QCP.in, bizTypeIds);
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else if (INVSCHEME.equals(sourceID)) {
			// Inventory schemes must be enabled, belong to the selected bill types' forms and
			// match the selected business types; empty selections add no condition.
			DynamicObjectCollection billType = getModel().getDataEntity().getDynamicObjectCollection(BILLTYPEFILTER);
			Set<Object> pkSet = getMulDataPK(billType);
			Set<String> bizTypeNumber = getBizTypeBybillType(pkSet);
			DynamicObjectCollection bizType = (DynamicObjectCollection) getModel().getValue(BDBIZTYPE);
			QFilter qFilter = new QFilter("enable", QCP.equals, trueValue);
			if (!bizTypeNumber.isEmpty()) {
				qFilter.and("billform", QCP.in, bizTypeNumber);
			}
			Set<Object> bizTypIdSet = getMulDataPK(bizType);
			if (!bizTypIdSet.isEmpty()) {
				qFilter.and("bitypeentry.biztype", QCP.in, bizTypIdSet);
			}
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else if (MATERIALFROM.equals(sourceID) || MATERIALTO.equals(sourceID)) {
			// Material ranges use the shared report F7 filter.
			ReportF7Helper.beforeF7Select4Material(event);
		}
	}

	/**
	 * 根据ID查询业务类型
	 * @param billTypeId billTypeId
	 * @return Map
	 */
	public Map<Long, JSONObject> getBizTypeByBillTypeparameterId(Long billTypeId) {
		// Reads the bill type parameter JSON from the basedata route and returns, keyed by the
		// given id, a JSON object with biztypeids (enabled business types listed in entryentity)
		// and defaultbiztypeid (the row flagged isdefault, kept only if enabled).
		StringBuilder sql = new StringBuilder();
		sql.append(SQL).append(billTypeId);
		Map<Long, JSONObject> result = new HashMap<>();
		DataSet ds = DB.queryDataSet("getBizTypeByBillTypeparameterId", DBRoute.basedata, sql.toString());
		for (Row row : ds) {
			String fdata = row.getString("FDATA");
			if (!StringUtils.isEmpty(fdata)) {
				Map<String, Object> map = JSON.parseObject(fdata, Map.class);
				// Without entryentity an empty object is returned at once.
				if(map.get("entryentity") == null) {
					result.put(billTypeId, new JSONObject());
					return result;
				}
				JSONArray arrays = JSON.parseArray(map.get("entryentity").toString());
				if (map != null && arrays != null && arrays.size() > 0) {
					JSONObject rs = new JSONObject();
					JSONArray bizTypes = new JSONArray();
					for (Object obj : arrays) {
						JSONObject data = JSONObject.parseObject(obj.toString());
						// The last row with isdefault "true" becomes the default.
						if ("true".equals(data.getString("isdefault"))) {
							rs.put("defaultbiztypeid", data.getString("biztypenumber_id"));
						}
						// Rows with no or zero business type id are ignored.
						if (data.getLong("biztypenumber_id") != null && data.getLong("biztypenumber_id") != 0L) {
							bizTypes.add(data.getLong("biztypenumber_id"));
						}
					}
					if (bizTypes.size() > 0) {
						// Keeps only enabled business types.
						Map<Object, DynamicObject> bts = BusinessDataServiceHelper.loadFromCache("bd_biztype",
								new QFilter[] { new QFilter("enable", "=", '1'), new QFilter("id", "in", bizTypes) });
						if (bts != null && bts.size() > 0) {
							Set<Long> ids = new HashSet<>(bts.size());
							for (Map.Entry<Object, DynamicObject> m : bts.entrySet()) {
								ids.add(Long.parseLong(m.getKey().toString()));
							}
							rs.put("biztypeids", ids);
							// A default that is not enabled is dropped; when no listed type is
							// enabled the default is dropped as well.
							if (!StringUtils.isEmpty(rs.getString("defaultbiztypeid"))
									&& !ids.contains(Long.parseLong(rs.getString("defaultbiztypeid")))) {
								rs.remove("defaultbiztypeid");
							}
						} else {
							rs.remove("defaultbiztypeid");
						}
					}
					result.put(billTypeId, rs);
				}
			}
		}
		return result;
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Polled by the progress bar; the page-cache entry written by the background query decides
		// what happens.
		String cacheId = this.getPageCache().get("cacheId");
		if (progressEvent.getProgress() == 0) {
			// Starts at 15 so the bar shows movement while the query runs.
			progressEvent.setProgress(15);
		}
		if (!StringUtils.isEmpty(cacheId)) {
			ProgressBar bar = this.getView().getControl("progressbarap");
			bar.stop();
			// An error text from the background thread is shown, the bar completed and the entry
			// removed.
			if(cacheId.contains(exPreStr)) {
				progressEvent.setProgress(100);
				getView().showErrorNotification(cacheId.replace(exPreStr, ""));
				this.getPageCache().remove("cacheId");
				return;
			}
			progressEvent.setProgress(70);
			try {
				// Rebuilds a DataSet from the cached result.
				DataSet gatherDataset = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(this.getClass().getName()),
						true);
				getModel().beginInit();
				loadRowData(gatherDataset);
				getModel().endInit();
				getView().updateView("entryentity");
				// Column visibility follows the current bill status and account types.
				setBillStatusAccountTypeVisable();
				Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
				String[] accountTypes = map.get(ACCOUNTTYPE) == null ? new String[] {} : (String[]) map.get(ACCOUNTTYPE);
				// With standard cost chosen, both actual cost cells are locked on every row.
				for (String accountType : accountTypes) {
					if(AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
						DynamicObjectCollection entity = getModel().getEntryEntity("entryentity");
						int row = entity.size();
						for(int i = 0; i < row; i++) {
							getView().setEnable(Boolean.FALSE, i, UNITACTUALCOST);
							getView().setEnable(Boolean.FALSE, i, ACTUALCOST);
						}
						break;
					}
				}
			} catch (Throwable e) {
				getView().showErrMessage("", ExceptionUtils.getExceptionStackTraceMessage(new Exception(e)));
			} finally {
				// Removing cacheId in finally means each result is loaded once, even when loading
				// fails.
				this.getPageCache().remove("cacheId");
				progressEvent.setProgress(100);
			}

		}
	}

	private Set<String> getBizTypeBybillType(Set<Object> pkSet) {
		// Bill form numbers of the selected bill types, used to narrow inventory schemes.
		DynamicObjectCollection biztypeCollect = QueryServiceHelper.query("bos_billtype",
				"billformid.number", new QFilter("id", QCP.in, pkSet).toArray());
		Set<String> bizTypeNumber = new HashSet<>();
		for (DynamicObject dynamic : biztypeCollect) {
			String number = dynamic.getString("billformid.number");
			bizTypeNumber.add(number);
		}
		return bizTypeNumber;
	}

	/**
	 * 发出物料值改变事件
	 */
	private void materialFromChange() {
		// One starting material copies to the end material; several clear and lock it; none clears
		// it and unlocks it.
		DynamicObjectCollection materialFrom = getModel().getDataEntity().getDynamicObjectCollection(MATERIALFROM);
		int size = materialFrom.size();
		getModel().beginInit();
		if (size > 1) {
			getModel().setValue(MATERIALTO, null);
			getView().setEnable(falseValue, "materialto");
		} else {
			if (materialFrom.size() == 1) {
				getModel().setValue("materialto",
						((DynamicObject) materialFrom.get(0)).getDynamicObject("fbasedataid").getPkValue());
			} else {
				getModel().setValue("materialto", null);
			}
			getView().setEnable(trueValue, "materialto");
		}
		getModel().endInit();
		getView().updateView("materialto");
	}

	private void costAccountChange() {
		// Recomputes currency and current period from the cost account; without an account or a
		// current period, year and period are cleared.
		DynamicObject info = (DynamicObject) getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		getModel().setValue("currency", null);

		if (info == null) {
			costAcountChangePeroid();
			return;
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency",
				new QFilter("id", QCP.equals, info.getDynamicObject("calpolicy").getPkValue())
						.toArray());
		// Currency comes from the policy; the policy query must return a row.
		getModel().setValue("currency", ((DynamicObject) coll.get(0)).get("currency"));

		DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
		if (period == null) {
			costAcountChangePeroid();
			return;
		}
		int year = period.getInt("periodyear");
		int number = period.getInt("periodnumber");
		// Year and period are written without raising propertyChanged; since they now equal the
		// current period, the comparison below finds them equal and enables the review buttons.
		getModel().beginInit();
		getModel().setValue(YEAR, year);
		getModel().setValue(PERIODNUM, number);
		getView().updateView(YEAR);
		getView().updateView(PERIODNUM);
		int periodNumBefore = year * 100 + number;
		int periodNumAfter = getAfterPeriod(periodNumBefore);
		if (periodNumAfter < periodNumBefore) {
			this.getView().setEnable(Boolean.FALSE, "btnreview");
			this.getView().setEnable(Boolean.FALSE, "btnreviewall");
		} else {
			this.getView().setEnable(Boolean.TRUE, "btnreview");
			this.getView().setEnable(Boolean.TRUE, "btnreviewall");
		}
		getModel().endInit();
	}

	private void costAcountChangePeroid() {
		// Clears year and period without raising propertyChanged.
		getModel().beginInit();
		getModel().setValue(YEAR, null);
		getModel().setValue(PERIODNUM, null);
		getView().updateView(YEAR);
		getView().updateView(PERIODNUM);
		getModel().endInit();
	}

	private void beforeOKcheck() {
		// Checks the required header fields in order and throws for the first missing one; a batch
		// size of 0 counts as missing.
		Object calOrg = getModel().getValue(CALORG);
		Object costaccount = getModel().getValue(COSTACCOUNT);
		Object year = getModel().getValue(YEAR);
		Object number = getModel().getValue(PERIODNUM);
		Object batchqty = getModel().getValue("batchqty");
		if (calOrg == null) {
			throw new KDBizException(ResManager.loadKDString("\"核算组织\" 不能为空。", "ExpBillCostPlugin_11", "fi-cal-formplugin",new Object[0]));
		} else if (costaccount == null) {
			throw new KDBizException(ResManager.loadKDString("\"成本账簿\" 不能为空。", "ExpBillCostPlugin_12", "fi-cal-formplugin",new Object[0]));
		} else if (year == null) {
			throw new KDBizException(ResManager.loadKDString("\"会计年度\" 不能为空。", "ExpBillCostPlugin_13", "fi-cal-formplugin",new Object[0]));
		} else if (number == null) {
			throw new KDBizException(ResManager.loadKDString("\"会计期间\" 不能为空。", "ExpBillCostPlugin_14", "fi-cal-formplugin",new Object[0]));
		} else if (batchqty == null || ((int) getModel().getValue("batchqty")) == 0) {
			throw new KDBizException(ResManager.loadKDString("\"分批数量\" 不能为空。", "ExpBillCostPlugin_15", "fi-cal-formplugin",new Object[0]));
		}
	}

	private QFilter buildFilter() {
		// Turns the header into the cost record query: org, account, period, every chosen optional
		// filter, split and voucher exclusions, and fixed rules on cost accounts, business types
		// and inventory schemes.
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObject calOrg = dataEntity.getDynamicObject(CALORG);
		DynamicObject costAccountInfo = dataEntity.getDynamicObject(COSTACCOUNT);

		// 获取业务类型
		DynamicObjectCollection bdBizType = dataEntity.getDynamicObjectCollection(BDBIZTYPE);
		// 获取库存事务类型
		DynamicObjectCollection invScheme = dataEntity.getDynamicObjectCollection(INVSCHEME);
		// 获取货主
		DynamicObjectCollection ownerFilter = dataEntity.getDynamicObjectCollection(OWNERFILTER);
		// 获取库存组织
		DynamicObjectCollection storageorgunitFilter = dataEntity.getDynamicObjectCollection(STORAGEORGUNITFILTER);
		// 获取仓库
		DynamicObjectCollection warehouse = dataEntity.getDynamicObjectCollection("warehouse");
		// 获取仓位
		DynamicObjectCollection locationFilter = dataEntity.getDynamicObjectCollection(LOCATUINFILTER);
		// 获取出入库类型
		DynamicObjectCollection billTypeFilter = dataEntity.getDynamicObjectCollection(BILLTYPEFILTER);
		// 获取出入库
		String biztypeFilter = dataEntity.getString(BIZTYPEFILTER);
		// 获取单据编号
		String billNoStr = dataEntity.getString("billnos");
		// billnos_tag is used when billnos is empty.
		if (StringUtils.isEmpty(billNoStr)) {
			billNoStr = dataEntity.getString("billnos_tag");
		}
		Set<String> billNos = new HashSet<>(16);
		// 获取单据编号
		if (StringUtils.isNotEmpty(billNoStr)) {
			// Bill numbers are split on whitespace or line breaks, so "A1 A2\nA3" gives three
			// numbers.
			billNos.addAll(Arrays.asList(billNoStr.split("\\s+|[\\r\\n]+")));
		}
		// 物料从
		DynamicObjectCollection materialFrom = dataEntity.getDynamicObjectCollection(MATERIALFROM);
		// 物料到
		DynamicObject materialTo = dataEntity.getDynamicObject(MATERIALTO);
		// 批次
		String lotFilter = dataEntity.getString("lotfilter");
		// 项目
		DynamicObjectCollection projectFilter = dataEntity.getDynamicObjectCollection("projectfilter");
		// 库存类型
		DynamicObjectCollection invType = dataEntity.getDynamicObjectCollection("invtype");
		// 库存状态
		DynamicObjectCollection invstatus = dataEntity.getDynamicObjectCollection("invstatus");
		// 包含赠品
		boolean ispresentFilter = dataEntity.getBoolean("ispresentfilter");
		// 是否仅期初单据
		boolean onlyIsInitBill = dataEntity.getBoolean(ONLYISINITBILL);

		// Throws when no account type is chosen.
		this.validateAccountType();

		QFilter filter = new QFilter(CALORG, QCP.equals, calOrg.getPkValue());
		filter.and(new QFilter(COSTACCOUNT, QCP.equals, costAccountInfo.getPkValue()));

		DynamicObject info = dataEntity.getDynamicObject(COSTACCOUNT);
		int yearNum = dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIODNUM);

		String policyID = info.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		// The period comes from the year and number under the policy's period type.
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null,
				policyInfo.getDynamicObject("periodtype").getLong("id"));

		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin",new Object[0]));
		}
		// Only initial bills: booked up to the period end and in this or an earlier period;
		// otherwise the exact period, booked inside it, and no initial bills.
		if (onlyIsInitBill) {
			filter.and(new QFilter("isinitbill", QCP.equals, '1'));
			filter.and("bookdate", "<=", period.getDate("enddate"));
			filter.and("period", "<=", period.get("id"));
		} else {
			filter.and("period", QCP.equals, period.get("id"));
			filter.and(new QFilter("isinitbill", QCP.equals, '0'));
			filter.and("bookdate", ">=", period.getDate("beginDate"));
			filter.and("bookdate", "<=", period.getDate("enddate"));
		}
		// Each optional filter adds a condition only when a value is chosen.
		if (!bdBizType.isEmpty()) {
			filter.and("biztype", QCP.in, getMulDataPK(bdBizType));
		}

		if (!invScheme.isEmpty()) {
			filter.and("invscheme", QCP.in, getMulDataPK(invScheme));
		}
		if (ownerFilter.size() > 0) {
			Set<Object> pkSet = getMulDataPK(ownerFilter);
			filter.and(new QFilter("entry.owner", QCP.in, pkSet));
		}
		if (storageorgunitFilter.size() > 0) {
			Set<Object> pkSet = getMulDataPK(storageorgunitFilter);
			filter.and(new QFilter("storageorgunit", QCP.in, pkSet));
		}
		if (warehouse.size() > 0) {
			Set<Object> pkSet = getMulDataPK(warehouse);
			filter.and(new QFilter("entry.warehouse", QCP.in, pkSet));
		}
		if (locationFilter.size() > 0) {
			Set<Object> pkSet = getMulDataPK(locationFilter);
			filter.and(new QFilter("entry.location", QCP.in, pkSet));
		}

		if (billTypeFilter.size() > 0) {
			Set<Object> pkSet = getMulDataPK(billTypeFilter);
			filter.and(new QFilter("billtype", QCP.in, pkSet));
		}
		// ALL adds no in/out condition.
		if (!"ALL".equals(biztypeFilter)) {
			filter.and(new QFilter("calbilltype", QCP.equals, biztypeFilter));
		}
		if (!billNos.isEmpty()) {
			filter.and(new QFilter("billno", QCP.in, billNos));
		}

		String matProp = "entry.material";
		MatFromToFilter mft = new MatFromToFilter();
		QFilter matFilter = mft.getMatFilter(materialFrom, materialTo, matProp);
		filter.and(matFilter);

		if (StringUtils.isNotBlank(lotFilter)) {
			// A comma list matches any lot, so "L1,L2" gives in [L1, L2]; a single value matches
			// exactly.
			if (lotFilter.contains(",")) {
				filter.and(new QFilter("entry.lot", QCP.in, lotFilter.split(",")));
			} else {
				filter.and(new QFilter("entry.lot", QCP.equals, lotFilter));
			}
		}
		if (projectFilter.size() > 0) {
			Set<Object> projectSet = getMulDataPK(projectFilter);
			filter.and(new QFilter("entry.project", QCP.in, projectSet));
		}
		if (invType.size() > 0) {
			Set<Object> pkSet = getMulDataPK(invType);
			filter.and(new QFilter("entry.invtype", QCP.in, pkSet));
		}
		if (invstatus.size() > 0) {
			Set<Object> pkSet = getMulDataPK(invstatus);
			filter.and(new QFilter("entry.invstatus", QCP.in, pkSet));
		}
		// Gift rows are excluded unless the gift filter is ticked.
		if (!ispresentFilter) {
			filter.and(new QFilter("entry.ispresent", QCP.equals, '0'));
		}

		// 采购入库类业务对象仅查非拆分生成的记录
		String[] purBitype = CostRecordQFilterHelper.getBiztype("purbiztype");
		QFilter purInQ = new QFilter("bizentityobject", QCP.in, purBitype);
		purInQ.and("issplitcreate", QCP.equals, '0');

		// 销售出库
		String[] outSpliteBiztype = CostRecordQFilterHelper.getBiztype("outsplitebiztype");
		QFilter saleOutQ = new QFilter("bizentityobject", QCP.in, outSpliteBiztype);
		saleOutQ.and("issplitcreate", QCP.equals, '0');

		// 委外入库
		String[] omBitype = CostRecordQFilterHelper.getBiztype("ominbiztype");
		QFilter omInQ = new QFilter("bizentityobject", QCP.in, omBitype);
		omInQ.and("issplitcreate", QCP.equals, '0');

		Object[] allBizType = ArrayUtils.addAll(purBitype, outSpliteBiztype);
		allBizType = ArrayUtils.addAll(allBizType, omBitype);
		QFilter otherQ = new QFilter("bizentityobject", QCP.not_in, allBizType);

		filter.and(purInQ.or(saleOutQ).or(otherQ).or(omInQ));

		// 是否生成凭证
		QFilter voucherQ = CostRecordQFilterHelper.getNoVoucherQFilterByIsVoucher();
		filter.and(voucherQ);

		filter.and(CostRecordQFilterHelper.getBizEntityTypeQFilter());

		// Skips cost accounts using standard cost and business types that do not update balances.
		filter.and("costaccount.enablestandardcost", QCP.equals, false);
		filter.and("biztype", QCP.not_in, CommonSettingHelper.getNotUpdBalBizType());

		/** 前向累积的入库类型 */
		filter.and("entry.invtype.isforwardamount", QCP.equals, true);
		/** 前向累积的库存事务 */
		filter.and("invscheme.isforwardamount", QCP.equals, true);
		String billStatus = dataEntity.getString(BILLSTATUS);
		// Charged-off records are kept only for bill status B; charge-off records are always
		// excluded.
		if (!"B".equals(billStatus)) {
			filter.and("ischargeoffed", "=", false);
		}

		filter.and("ischargeoff", "=", false);
		filter.and("invscheme.zerocost", QCP.equals, false);

		return filter;
	}

	private void validateAccountType() {
		// Throws when no account type is chosen.
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);
		if (accountType == null || accountType.length == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择计价方法进行查询", "ExpBillCostPlugin_37", "fi-cal-formplugin",new Object[0]));
		}
	}

	private Map<String, Object> getBillStatusAndAccountType(DynamicObject dataEntity) {
		// Splits the comma-separated account type value and drops empty parts, so ",X,Y," gives
		// [X, Y]; an empty value gives null rather than an empty array.
		Map<String, Object> map = new HashMap<>(16);
		String billStatus = dataEntity.getString(BILLSTATUS);
		String accountTypeValue = dataEntity.getString(ACCOUNTTYPE);
		String[] accountType = null;
		if (accountTypeValue != null && accountTypeValue.length() != 0) {
			String[] str = accountTypeValue.split(",");
			List<String> container = new ArrayList<>(16);
			for (String value : str) {
				if (value == null || value.length() == 0) {
					continue;
				}
				container.add(value);
			}
			accountType = container.toArray(new String[container.size()]);
		}
		map.put(BILLSTATUS, billStatus);
		map.put(ACCOUNTTYPE, accountType);
		return map;
	}

	private Set<Object> getMulDataPK(DynamicObjectCollection mulColls) {
		// Primary keys of the base data chosen in a multi-select field.
		Set<Object> pkSet = new HashSet<>(10);
		int size = mulColls.size();
		for (int i = 0; i < size; i++) {
			Object pk = ((DynamicObject) mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
			pkSet.add(pk);
		}
		return pkSet;
	}

	private List<Long> getLoactionIds(DynamicObject warehousesCol, List<Long> ids) {
		// Adds the locations of one warehouse, looked up by its masterid, to ids and returns the
		// same list.
		if (warehousesCol == null) {
			return ids;
		}
		QFilter filter = new QFilter("id", "=", Long.parseLong(warehousesCol.getString("masterid")));
		DynamicObjectCollection locationCol = QueryServiceHelper.query("bd_warehouse", "entryentity.location.id",
				new QFilter[] { filter });
		for (DynamicObject object : locationCol) {
			ids.add(object.getLong("entryentity.location.id"));
		}

		return ids;
	}

	private void refreshPage() {
		// Re-runs the stored query; nothing happens before the first one.
		String str = getPageCache().get(QFILTER);
		if (null != str) {
			QFilter filter = QFilter.fromSerializedString(str);
			// Still requires an account type, since the header may have changed since the query.
			this.validateAccountType();
			loadDataByFilter(filter);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// The gift filter starts locked, cached bill ids are dropped and account type options
		// start as for a first load.
		super.afterBindData(e);
		getView().setEnable(falseValue, "ispresentfilter");
		this.getPageCache().remove(CACHEBIZID);
		this.billStatusConnectAccountType("FIRST");
	}

	/**
	 * 根据单据状态调整计价方法
	 * @param op
	 */
	@SuppressWarnings("unchecked")
	public void billStatusConnectAccountType(String op) {
		// Rebuilds the account type options for the current bill status and, on first load or a
		// status change, picks the default; all writes happen between beginInit and endInit.
		getModel().beginInit();
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);
		String billStatus = (String) map.get(BILLSTATUS);
		List<ComboItem> propertyItems = new ArrayList<>(16);
		List<String> accountTypeContainer = new ArrayList<>(16);

		// Status B offers moving-add average, standard cost and FIN_FOUT; C offers add average,
		// special and FIN_FOUT_PERIOD; no status offers all seven listed.
		if (billStatus != null && "B".equals(billStatus)) {
			accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.STANDARDCOST.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
		} else if (billStatus != null && "C".equals(billStatus)) {
			accountTypeContainer.add(AccountTypeEnum.ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.SPECIAL_ACCT.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
		} else {
			accountTypeContainer.add(AccountTypeEnum.ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.MOVE_WEIGHTED_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			accountTypeContainer.add(AccountTypeEnum.STANDARDCOST.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
			accountTypeContainer.add(AccountTypeEnum.SPECIAL_ACCT.getValue());
			accountTypeContainer.add(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
		}

		// 初始化
		if ("FIRST".equals(op) || BILLSTATUS.equals(op)) {
			// On first load or a status change the selection is cleared, and status B narrows the
			// options to moving-add average and FIN_FOUT.
			getModel().setValue(ACCOUNTTYPE, null);
			if ("B".equals(billStatus)) {
				accountTypeContainer = new ArrayList<>(16);
				accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
				accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
			}
		}

		// 单据状态为B时，按已选计价方法调整可选项
		if (ACCOUNTTYPE.equals(op)) {
			// Under status B an account type edit narrows options: a selection without standard
			// cost keeps the two non-standard ones, a selection starting with standard cost keeps
			// only standard cost, and three selected are reset to the two non-standard ones.
			if ("B".equals(billStatus)) {
				if (accountType != null) {
					List<String> accountTypeList = new ArrayList<>(Arrays.asList(accountType));
					if (accountTypeList.size() >= 1) {
						if (!accountTypeList.contains(AccountTypeEnum.STANDARDCOST.getValue())) {
							accountTypeContainer = new ArrayList<>(16);
							accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
							accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
						}
					}
				}
				if (accountType != null && accountType.length != 0&&AccountTypeEnum.STANDARDCOST.getValue().equals(accountType[0])) {
						accountTypeContainer = new ArrayList<>(16);
						accountTypeContainer.add(AccountTypeEnum.STANDARDCOST.getValue());
				}

				if (accountType != null && accountType.length ==3) {
					getModel().setValue(ACCOUNTTYPE, AccountTypeEnum.MOVE_ADD_AVERAGE.getValue()+ ","+ AccountTypeEnum.FIN_FOUT.getValue());
					accountType = new String[] { ACCOUNTTYPE,AccountTypeEnum.MOVE_ADD_AVERAGE.getValue()+ ","+ AccountTypeEnum.FIN_FOUT.getValue() };
					accountTypeContainer = new ArrayList<>(16);
					accountTypeContainer.add(AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
					accountTypeContainer.add(AccountTypeEnum.FIN_FOUT.getValue());
				}
			}
		}

		if (accountTypeContainer.size() > 0) {
			// Options follow the enum order, not the container order.
			for (AccountTypeEnum accountTypeEnum : AccountTypeEnum.values()) {
				if (accountTypeContainer.contains(accountTypeEnum.getValue())) {
					ComboItem comboItem = new ComboItem();
					comboItem.setValue(accountTypeEnum.getValue());
					comboItem.setCaption(new LocaleString(accountTypeEnum.getDesEveryTime()));
					comboItem.setItemVisible(true);
					propertyItems.add(comboItem);
				}
			}

		}

		if (propertyItems.size() != 0) {
			ComboEdit ruleEdit = this.getControl(ACCOUNTTYPE);
			ruleEdit.setComboItems(propertyItems);
		}
		if ("FIRST".equals(op) || BILLSTATUS.equals(op)) {
			if (accountType == null || accountType.length == 0) {
				getModel().setValue(ACCOUNTTYPE, null);
			}
			// Defaults: status B selects moving-add average, C selects add average.
			if ("B".equals(billStatus)) {
				getModel().setValue(ACCOUNTTYPE, AccountTypeEnum.MOVE_ADD_AVERAGE.getValue());
			}
			if ("C".equals(billStatus)) {
				getModel().setValue(ACCOUNTTYPE, AccountTypeEnum.ADD_AVERAGE.getValue());
			}
		}
		String accountTypes = (String) getModel().getValue(ACCOUNTTYPE);
		if (accountTypes == null || accountTypes.length() == 0) {

		} else {
			String[] split = accountTypes.split(",");
			for (String accountTypeValue : split) {
				if (StringUtils.isEmpty(accountTypeValue)) {
					continue;
				}
				// A standard cost selection unlocks the gift filter.
				if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountTypeValue)) {
					getView().setEnable(trueValue, "ispresentfilter");
				}
			}
		}
		getModel().endInit();
		getView().updateView(ACCOUNTTYPE);
		getView().updateView("ispresentfilter");
	}

	/**
	 * 全部审核逻辑
	 */
	private void doJobAll() {
		// Submits every grid row after the same checks as dojob.
		DynamicObjectCollection entityColl = getModel().getEntryEntity("entryentity");
		if (entityColl.size() == 0) {
			getView().showMessage(ResManager.loadKDString("请先筛选更新数据", "ExpBillCostPlugin_0", "fi-cal-formplugin",new Object[0]));
			return;
		}

		if (!doCheck(entityColl)) {
			return;
		}

		this.dispatchByBatch(entityColl);
		getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示", "ExpBillCostPlugin_19", "fi-cal-formplugin",new Object[0]));

	}

	/**
	 * 勾选行审核逻辑
	 */
	private void dojob() {
		// Submits only the selected rows.
		DynamicObjectCollection entityColl = getModel().getEntryEntity(ENTRYENTITY);
		DynamicObjectCollection selectEntryDycs = new DynamicObjectCollection();

		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		int[] indexs = entryGrid.getSelectRows();

		for (int index : indexs) {
			selectEntryDycs.add(entityColl.get(index));
		}

		if (selectEntryDycs.size() == 0) {
			getView().showMessage(ResManager.loadKDString("请先筛选更新数据", "ExpBillCostPlugin_0", "fi-cal-formplugin",new Object[0]));
			return;
		}
		if (!doCheck(selectEntryDycs)) {
			return;
		}
		this.dispatchByBatch(selectEntryDycs);
		getView().showMessage(ResManager.loadKDString("已提交至后台任务，请留意系统提示", "ExpBillCostPlugin_19", "fi-cal-formplugin",new Object[0]));
	}

	/**
	 * 校验任务规则
	 *
	 * @param entityColl 待执行的数据
	 * @return 是否校验通过
	 */
	private boolean doCheck(DynamicObjectCollection entityColl) {
		// Confirms every row's entry still exists, and is audited when status C is chosen;
		// otherwise the user is told to refresh. Business bill ids of the whole grid are cached
		// either way for linkPage.
		boolean result = true;
		Set<Long> entryIdsSet = new HashSet<>(16);
		Set<Long> allEntryIdsSet = new HashSet<>(16);
		// 审核之前判断，所选待审核的分录是否已查后删，如果删除的话，以给出提示，重新查询
		for (DynamicObject entryDyc : entityColl) {
			entryIdsSet.add(entryDyc.getLong("entryid"));
		}
		QFilter filter = new QFilter("entry.id",QCP.in,entryIdsSet);
        Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
        String billStatus = (String) map.get(BILLSTATUS);
		if (billStatus != null && "C".equals(billStatus)) {
			filter.and("billstatus", QCP.equals, "C");
		}
		DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord", "entry.id", filter.toArray());
		for (DynamicObject dynamicObject : costRecords) {
			Long entryId = dynamicObject.getLong("entry.id");
			allEntryIdsSet.add(entryId);
		}
		// Three rows of which only two entries are found fails the check.
		if (!allEntryIdsSet.containsAll(entryIdsSet)) {
			getView().showMessage(ResManager.loadKDString("存在核算成本记录已删除或非审核状态，请刷新界面后重新更新。",
					"ExpBillCostTask_10", "fi-cal-formplugin",new Object[0]));
			result = false;
		}
		cacheBizBillId(getModel().getEntryEntity(ENTRYENTITY));
		return result;
	}

	/**
	 * 查询成本流水缓存业务单据信息
	 */
	private void cacheQueryAndRefreshBizBillId(DataSet dataSet) {
		// Stores the business bill ids of the query result after a leading 0, so the list is never
		// empty; linkPage drops the 0.
		if (dataSet != null) {
			List<Long> preIds = new ArrayList<>(16);
			preIds.add(0L);
			for (Row row : dataSet) {
				preIds.add(row.getLong("bizbillid"));
			}
			this.getPageCache().put(CACHEBIZID, SerializationUtils.toJsonString(preIds));
		}
	}

	/**
	 * 缓存业务单据信息
	 *
	 * @param entityColl 待执行的数据
	 */
	private void cacheBizBillId(DynamicObjectCollection entityColl) {
		// Same list as above, built from the grid rows instead of the query result.
		List<Long> preIds = new ArrayList<>(16);
		preIds.add(0L);
		for (DynamicObject entryDyc : entityColl) {
			preIds.add(entryDyc.getLong("bizbillid"));
		}
		this.getPageCache().put(CACHEBIZID, SerializationUtils.toJsonString(preIds));
	}

	/**
	 * 根据前端勾选的实体数据，按批量处理数进行分批
	 *
	 * @param entityColl 前端勾选的实体数据
	 */
	private void dispatchByBatch(DynamicObjectCollection entityColl) {
		// Splits rows into pages of batchqty and schedules one task per page; a value of 0 or less
		// makes one page.
		Integer batch = (Integer) getModel().getValue("batchqty");// 获取界面输入的批次数量
		if (batch <= 0) {
			batch = entityColl.size();
		}
		// Pages round up: 250 rows at 100 give 3 pages covering positions 0-99, 100-199 and
		// 200-249.
		int pages = entityColl.size() / batch;// 计算页数
		Set<Integer> curOpPages = new HashSet<>(16);
		if (entityColl.size() % batch != 0) {
			pages++;
		}
		for (int i = 0; i < pages; i++) {
			curOpPages.add(i + 1);
		}
		// Key of page id plus current milliseconds; the set of page numbers 1 to n is stored in
		// the app cache under it and the key is passed to each task.
		String curOpPageIdTimeKey = getView().getPageId();
		curOpPageIdTimeKey += System.currentTimeMillis();
		IAppCache appCache = AppCache.get("cal");
		appCache.put(curOpPageIdTimeKey, curOpPages);
		DynamicObject costAccount = (DynamicObject) getModel().getValue(COSTACCOUNT);
		// Read once and shared by every page.
		boolean isCostRecordDetail = ParamsHelper.getCostElementByCostAccount(costAccount.getLong("id"));
		List<String> taskIds = new ArrayList<>(16);
		for (int pageIndex = 1; pageIndex <= pages; pageIndex++) {
			int pageStart = (pageIndex - 1) * batch;
			int pageEnd = pageIndex * batch - 1;
			// The last page ends at the last row.
			if (pageEnd >= entityColl.size() - 1) {
				pageEnd = entityColl.size() - 1;
			}
			// 调用计算任务的入参
			List<Map<String, Object>> paramList = buildCalInStrParamsBatch(pageStart, pageEnd, entityColl);
			// 获取成本要素
			Map<String, Long[]> cosTypeMaterialMap = buildCostDetailMap(entityColl);
			// 检查不能重复生成凭证的单据
			StringBuilder errMsg = check(paramList);
			// 构建任务参数
			Map<String, Object> jobParams = buildTaskParam(paramList, isCostRecordDetail, cosTypeMaterialMap, errMsg);
			jobParams.put("CUROPPAGEIDTIMEKEY", curOpPageIdTimeKey);
			jobParams.put("PAGEINDEX", pageIndex);
			// Batch string of batch size, page and page count, e.g. "100-[2/3]".
			String batchStr = String.format("%s-[%s/%s]", batch, pageIndex, pages);
			jobParams.put("BATCHSTR", batchStr);
			jobParams.put("BILLSTATUS", getModel().getValue("billstatus"));
			String taskId = dispatchTask(batchStr, jobParams, curOpPageIdTimeKey);
			taskIds.add(taskId);
		}

		// Task ids are kept for viewLog.
		this.getPageCache().put(TASKIDS_CACHE, JSONObject.toJSONString(taskIds));

	}

	/**
	 * 分批中调度“核算成本”参数
	 *
	 * @param batchStr 【批次编号】i-【总页数】n
	 * @param jobParams 任务调度参数，包含PARAMLIST、COSTYPEMATERIALMAP、isCostRecordDetail、ERRMSG、costaccount
	 * @param curOpPageIdTimeKey 缓存，page id+时间戳
	 * @return taskId，异常成本处理任务ID
	 */
	private String dispatchTask(String batchStr, Map<String, Object> jobParams, String curOpPageIdTimeKey) {
		// Schedules one business job that runs ExpBillCostTask in the user's language, named after
		// the cost account and batch, and returns its id.
		JobInfo job = new JobInfo();
		job.setRunByLang(Lang.get());
		DynamicObject costAccount = (DynamicObject) getModel().getValue(COSTACCOUNT);
		String content = String.format(ResManager.loadKDString("异常成本处理-成本账簿编码:%1$s,成本账簿名称:%2$s","ExpBillCostPlugin_44","fi-cal-formplugin",new Object[0]),costAccount.getString("number"),costAccount.getString("name"));
		String opName = content;
		job.setName(opName + "-" + batchStr);
		// 任务定义ID
		job.setTaskDefineId("2TEEAQXS80X3");
		job.setJobType(JobType.BIZ);
		job.setParams(jobParams);
		// 任务应用ID
		job.setAppId("cal");
		// 任务实现类
		job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.ExpBillCostTask");

		String taskid = JobClient.dispatch(job);
		return taskid;
	}

	/**
	 * 获取分批界面参数中的批量数量、字段值
	 *
	 * @param paramList 计算任务的入参
	 * @param isCostRecordDetail   是否成本记录到明细
	 * @param cosTypeMaterialMap   物料成本要素
	 * @param errMsg               校验信息
	 * @return 任务调度参数
	 */
	private Map<String, Object> buildTaskParam(List<Map<String, Object>> paramList, boolean isCostRecordDetail,
			Map<String, Long[]> cosTypeMaterialMap, StringBuilder errMsg) {
		// Lists, maps and flags are stored as JSON strings, the remaining values as they are.
		Map<String, Object> jobParams = new HashMap<>(16);
		DynamicObject costAccount = (DynamicObject) getModel().getValue(COSTACCOUNT);
		jobParams.put("PARAMLIST", SerializationUtils.toJsonString(paramList));
		jobParams.put("COSTYPEMATERIALMAP", SerializationUtils.toJsonString(cosTypeMaterialMap));
		jobParams.put("ISCOSTRECORDDETAIL", SerializationUtils.toJsonString(isCostRecordDetail));
		jobParams.put("COSTTYPEID", SerializationUtils.toJsonString(getCostTypeId()));
		jobParams.put("ERRMSG", errMsg.toString());
		jobParams.put("COSTACCOUNT", costAccount.getLong("id"));
		// Marks this page as the cost source.
		jobParams.put("COSTSRC", CostSrcEnum.EXPBILL.getValue());
		jobParams.put("YEAR", getModel().getValue("YEAR"));
		jobParams.put("PERIODNUM", getModel().getValue("PERIODNUM"));
		// The submitting user.
		jobParams.put("USERID", Long.parseLong(RequestContext.get().getUserId()));
		return jobParams;
	}

	/**
	 * 构建核算成本入参
	 *
	 * @param pageStart 本批第一条位置
	 * @param pageEnd 本批最后一条位置
	 * @param entryDycs 成本流水数据
	 * @return 核算成本入参
	 */
	private List<Map<String, Object>> buildCalInStrParamsBatch(int pageStart, int pageEnd,
			DynamicObjectCollection entryDycs) {
		// Copies rows pageStart to pageEnd, both inclusive, into plain maps for the task.
		List<Map<String, Object>> retValue = new ArrayList<>(50);
		for (int index = pageStart; index <= pageEnd; index++) {
			DynamicObject entity = entryDycs.get(index);
			Map<String, Object> map = new HashMap<>(16);
			map.put(UNITACTUALCOST, entity.getBigDecimal(UNITACTUALCOST));
			map.put(ACTUALCOST, entity.getBigDecimal(ACTUALCOST));
			map.put("resource", entity.getBigDecimal("resource"));
			map.put("manufacturecost", entity.getBigDecimal("manufacturecost"));
			map.put("material", entity.getLong("materialid"));
			map.put("entryid", entity.getLong("entryid"));
			map.put("fee", entity.getBigDecimal("fee"));
			map.put("processcost", entity.getBigDecimal("processcost"));
			// Bill type is passed by number, which check compares with im_SalOutBill_STD_BT_S.
			map.put("billtype", entity.getDynamicObject("billtype").getString("number"));
			map.put(BASEQTY, entity.getBigDecimal(BASEQTY));
			map.put("costaccountid", entity.getLong("costaccountid"));
			map.put("bizentryid", entity.getLong("bizentryid"));
			map.put("isinitbill", entity.getBoolean("isinitbill"));
			map.put("billnum", entity.getString("billnum"));
			map.put("costrecordid", entity.getLong("costrecordid"));
			// Bill status and account type come from the hidden calculated columns.
			map.put("billstatus", entity.getString("calbillstatus"));
			map.put("accounttype", entity.getString("calaccounttype"));
			map.put("bizentityobject", entity.getString("bizentityobject"));
			map.put("bizbillid", entity.getLong("bizbillid"));
			retValue.add(map);
		}
		return retValue;
	}

	/**
	 * 后台调度异常成本处理任务日志
	 */
	private void viewLog() {
		// Opens the scheduler task list linked to the last submitted task ids, or reports that
		// there is no progress.
		String taskIdsStr = this.getPageCache().get(TASKIDS_CACHE);
		if (StringUtils.isNotEmpty(taskIdsStr)) {
			@SuppressWarnings("unchecked")
			List<String> taskIds = (List<String>) SerializationUtils.fromJsonString(taskIdsStr, ArrayList.class);
			LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
			for (String taskId : taskIds) {
				linkQueryPkIdCollection.addLinkQueryPkId(taskId);
			}
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setShowFilter(false);
			showParameter.setShowQuickFilter(false);
			showParameter.setBillFormId("sch_task");
			showParameter.setAppId("cal");
			showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		} else {
			getView().showMessage(ResManager.loadKDString("暂无进度", "ExpBillCostPlugin_38", "fi-cal-formplugin",new Object[0]));
			return;
		}
	}

	/**
	 * 单据状态变动时，动态显示或隐藏计价方法分录字段
	 */
	private void setBillStatusAccountTypeVisable() {
		// Shows the account type column under the same condition that adds it in
		// getTableValueSetter, and the standard cost columns only when the chosen types include
		// "D".
		Map<String, Object> map = getBillStatusAndAccountType(getModel().getDataEntity());
		String billStatus = (String) map.get(BILLSTATUS);
		String[] accountType = (String[]) map.get(ACCOUNTTYPE);
		if (billStatus == null && (accountType == null || accountType.length == 0)) {
			getView().setVisible(Boolean.FALSE, "calaccounttype");
		} else {
			getView().setVisible(Boolean.TRUE, "calaccounttype");
		}

		if (!getChosenAccountType(new ArrayList<>(16)).contains("D")) {
			getView().setVisible(Boolean.FALSE, "unitstandardcost");
			getView().setVisible(Boolean.FALSE, "standardcost");

		} else {
			getView().setVisible(Boolean.TRUE, "unitstandardcost");
			getView().setVisible(Boolean.TRUE, "standardcost");

		}
	}

	/**
	 * 获取实体字段
	 *
	 * @return String
	 */
	@SuppressWarnings("unused")
	private String getCostReorcdFields() {
		// Joins every field key of cal_costrecord with commas, then appends entry.seq.
		String costRecordEntity = "cal_costrecord";
		StringBuilder fields = new StringBuilder();
		MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(costRecordEntity);
		Set<String> selectorsSet = calEntityType.getAllFields().keySet();
		for (String o : selectorsSet) {
			fields.append(o).append(',');
		}
		fields.append("entry.seq");
		return fields.toString();
	}

	/**
	 * 判断当前成本账簿是否为空
	 */
	private void checkAcctIsNull() {
		// Throws when the header has no cost account.
		DynamicObject info = getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
		if (info == null) {
			throw new KDBizException(ResManager.loadKDString("成本账簿不能为空。", "InitCalBillEditPlugin_11", "fi-cal-formplugin",new Object[0]));
		}
	}

	/**
	 * 将ids按BATCH_SIZE（100000）分组，处理成多个集合。
	 * @param ids 成本流水ids。
	 * @return 分组后的集合。
	 */
	private List<Set<Long>> getBatchIdList(Set<Long> ids) {
		// Splits ids in iteration order into sets of BATCH_SIZE, so 250000 ids give sets of
		// 100000, 100000 and 50000; no ids give an empty list.
		List<Set<Long>> balIdsArray = new ArrayList<>(16);
		Set<Long> balIds = null;
		long index = 0;
		for (Long id : ids) {
			if (index % BATCH_SIZE == 0) {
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
