package kd.fi.cal.formplugin.calculate.in;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener,
		ProgresssListener {

	private String GATHERKEY = "gatherid";
	private String GATHERDATAMAP = "gatherDataMap";
	private String sumType = null;
	private String COSTACCOUNT ="costaccountfilter" ;
	private String[] FIX_COL = {"material", "baseunit"};
	private static String REAL_COLS = "realCols";
	private static String CALRANGE = "calrange";
	private static String GROUP_COL_ALL = "group_key_all";
	private List<String> extendFields = new ArrayList<>(16);
	private static final Log logger = LogFactory.getLog(CalculateInCostPlugin.class);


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
				// The range column is appended after removeUnnecessary runs, so that call can
				// never strip it.
				if(isGroup){
					chosenGroupCol.add(CALRANGE);
				}
				// The marker tokens are dropped only after their expanded columns were added, so
				// they never reach setValue as field names.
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
					// Owner is paired with its owner type, which is set first on the same row.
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
		// A zero base quantity leaves the unit cost at zero instead of dividing; a null quantity
		// or cost from the row would throw here. Example: cost 100 over quantity 3 at precision 10
		// gives 33.3333333333.
		if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
			unitCost = actualCost.divide(baseQty, pricePrecision, RoundingMode.HALF_UP);
		}
		this.getModel().setValue("unitactualcost", unitCost, rowIndex);
		this.getModel().setValue("gatherid", row.get("gatherid"), rowIndex);
		// The returned gather id becomes the key in the gather map, so every row must carry a
		// non-null gatherid or this throws.
		return row.get("gatherid").toString();
	}

	private String getConcatStr() {
		StringBuilder retValue = new StringBuilder();
		List<String> gatherFields = getGatherFieldsNew();
		for (int i = 0; i < gatherFields.size(); i++) {
			if (i != 0) {
				retValue.append(",'#',");
			}
			// Each field is cast to text and joined with a '#' separator, for example two fields
			// give Cast(a as String),'#',Cast(b as String).
			retValue.append("Cast(").append(gatherFields.get(i)).append(" as String)");
		}
		return retValue.toString();
	}

	private List getGatherFieldsNew() {
		// Reads the cache key "mulsumtype" in lower case, while the row loader reads "mulsumType";
		// the two keys are distinct entries.
		String groupCol = this.getPageCache().get("mulsumtype");
		// A set keeps each key once even when a group expansion and the fixed columns overlap, but
		// its order is not fixed, so the concatenated key order can differ between calls.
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
				// Owner type is left out of the gather key, though the row loader still writes it
				// next to owner.
				gatherKeyList.remove("ownertype");
			}
		}

		return new ArrayList<>(gatherKeyList);
	}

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

        // Under group summing the visible set is rebuilt from the fixed columns plus the cached
        // real key columns, discarding what the loop collected; the cache entry must then hold a
        // JSON list.
        if(isGroup){
            visibleColList.clear();
            visibleColList.addAll(new ArrayList<>(Arrays.asList(FIX_COL)));
            String realKeyCols = this.getPageCache().get(REAL_COLS);
            List<String> realKeyColsList = SerializationUtils.fromJsonStringToList(realKeyCols, String.class);
            visibleColList.addAll(realKeyColsList);
        }

		List<String> curVisibleColList = new ArrayList<>(visibleColList);
		for (String s : visibleColList) {
			// Base data columns also show their name and number sub columns, and item class
			// columns their type column.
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
		// Columns are hidden after the visible ones are shown, so a column in both lists ends up
		// hidden.
		List fields = getUnEnableColumnBySumTypeNew(visibleColList);
		String[] f = new String[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			f[i] = fields.get(i).toString();
		}
		this.getView().setVisible(Boolean.FALSE, f);
		this.getView().updateView("entryentity");
	}

	private List<String> getUnEnableColumnBySumTypeNew(List<String> chosenGroups) {
		List<String> chosenGroupColList = new ArrayList<>(chosenGroups);
		List<String> unMatchList = new ArrayList<>();
		List<String> matchReferenceList = new ArrayList<>() ;
		// Quantity and cost columns are always treated as chosen, so they are never hidden.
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

		// Name and number columns of chosen base data fields are taken back out of the hidden
		// list, keeping them visible.
		if (!unMatchList.isEmpty() && !matchReferenceList.isEmpty()) {
			unMatchList.removeAll(matchReferenceList) ;
		}
		return unMatchList;
	}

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
			// Expansion is checked against the whole set after each token, so it runs again for
			// every later token once a marker has been seen; adding the same columns again has no
			// effect on a set.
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
			// The gather id joins the group key only when some key was chosen; an empty choice
			// falls through to the fixed material and unit grouping below.
			groupKeyList.add(GATHERKEY);
		}
		// 获取除汇总外的 key列
		Set<String> groupKeysForCostPrice = new HashSet<>(groupKeyList);
		// The cached key list excludes the gather id so it lists only business columns.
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
			// GROUP_COL_ALL is cached in both branches so later steps always find the grouping
			// columns used.
			String groupKeys = SerializationUtils.toJsonString(groupKeysForCostPrice);
			this.getPageCache().put(GROUP_COL_ALL, groupKeys);
		}
		return detailDataSet;
	}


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

	private Long getCostAccountId() {
		Object value = this.getModel().getValue(COSTACCOUNT);
		// With no cost account chosen the id falls back to 0.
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
		// The copies overwrite arrays already split from the same strings, so the result is
		// unchanged; the range column sits between the division fields and the dimensions.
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
		// Only enabled ranges in status C of this cost account are loaded.
		QFilter filter = new QFilter("costaccount", "=", costAccount);
		filter.and("enable", "=", "1");
		filter.and("status", "=", "C");
		Set<Long> emptyEntryRangeIds = new HashSet<>(16);
		Map<Object, DynamicObject> calRangeMap = BusinessDataServiceHelper.loadFromCache("cal_bd_calrange", filter.toArray());
		for (DynamicObject rangDyc : calRangeMap.values()) {
			DynamicObjectCollection entryDycs = rangDyc.getDynamicObjectCollection("entry");
			// A range with no entries is collected; ranges with entries are skipped.
			if (entryDycs.isEmpty()) {
				emptyEntryRangeIds.add(rangDyc.getLong("id"));
			}
		}
		return emptyEntryRangeIds;
	}

	private void loadRowData(DataSet gatherDataset) {
		// Existing rows are cleared first so the gather map indexes only rows created in this
		// load.
		this.getModel().deleteEntryData("entryentity");
		Map gaterhMap = new HashMap<>();
		// Unit cost is rounded to 10 decimal places.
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
			// Later gather ids that repeat overwrite the earlier row index in the map.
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
		// Only the first uploaded file is read; an empty upload does nothing.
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
				// The IOException is logged and replaced by a generic error without a cause.
				throw new KDException("book close Error");
			}
		}
	}

	private BigDecimal getRowCostAmt(String field, String fieldName, Map cellIndex, List xssfRowValue, int rowIndex) {
		// The field must have a column index in the header map, or unboxing null throws.
		int index = (Integer) cellIndex.get(field);
		BigDecimal value = BigDecimal.ZERO;
		try {
			// Fields other than the two cost columns must parse as numbers; an empty cost cell is
			// read as zero.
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
}
