package kd.fi.cal.formplugin.calculate.in;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostRecordQFilterHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.formplugin.queryscheme.SchemeSettingPlugin;

public class CalculateInCostPlugin extends SchemeSettingPlugin implements UploadListener, BeforeF7SelectListener, ProgresssListener{
	
	 	private String AMT_PRECISION = "amtPrecision";
	    private String CALORG = "calorgfilter";
		private String COSTACCOUNT = "costaccountfilter";
		private String WAREHOUSE = "warehousefilter";
		private String BIZTYPE = "biztypefilter";
		private String YEAR = "year";
		private String PERIOD_NUM = "periodnum";
		private String STORAGEORGUNITFILTER = "storageorgunitfilter";
		private String BILLTYPE = "billtypefilter";
	    private String BDBIZTYPE = "bdbiztypefilter";
	    private String INVSCHEME = "invschemefilter";
	    
	    private void costAccountChange(){
	    	// Clears currency first so a cleared or changed cost account never keeps the previous
	    	// account's currency; with no account, year, period and dates are cleared too.
	    	DynamicObject info = (DynamicObject)this.getModel().getDataEntity().getDynamicObject(COSTACCOUNT);
			this.getModel().setValue("currency",null);
	        if(info == null){
	            costAcountChangePeroid();
	            return;
	        }
	        
	        // Assumes the cost account always has a calc policy and the query returns one row; an
	        // empty result throws on get(0).
	        DynamicObjectCollection coll = QueryServiceHelper.query("cal_bd_calpolicy", "id,currency", new QFilter[]{new QFilter("id","=",((DynamicObject)info.getDynamicObject("calpolicy")).getPkValue())});
	        this.getModel().setValue("currency",((DynamicObject)coll.get(0)).get("currency"));
	        
	        
	        //获取当前业务期间
	        DynamicObject period = PeriodHelper.getCurrentPeriod(info.getLong("id"));
	        // With no current period for this account the period fields are emptied, which later
	        // makes beforeOKcheck reject the form.
	        if(period == null){
	            costAcountChangePeroid();
	            return;
	        }
	        //获取实际会计年度
	        int year = period.getInt("periodyear");
	        int number = period.getInt("periodnumber");
	        Date startTime = period.getDate("begindate");
	        Date endTime = period.getDate("enddate");
	        
	        
	        // Values are set between beginInit and endInit so these writes do not raise field
	        // change events; the views are refreshed by hand because of that.
	        this.getModel().beginInit();
	        this.getModel().setValue(YEAR, year);
	        this.getModel().setValue(PERIOD_NUM, number);
	        this.getModel().setValue("starttime", startTime);
	        this.getModel().setValue("endtime", endTime);
	        this.getView().updateView(YEAR);
	        this.getView().updateView(PERIOD_NUM);
	        this.getView().updateView("starttime");
	        this.getView().updateView("endtime");
	        // Encodes year and period as one sortable number, e.g. year 2023 period 5 gives
	        // 2023*100+5 = 202305; periods must stay below 100 for the ordering to hold.
	        int periodNumBefore = year*100+number;
	        int periodNumAfter = getAfterPeriod(periodNumBefore);
	        // When the next period computed by getAfterPeriod comes out earlier than the current
	        // one, both calculate buttons are disabled; otherwise they are re-enabled, so each
	        // change of cost account resets them.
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
	     * Empties year, period and date range inside an init block so no change handlers fire,
	     * then refreshes the four controls.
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
	     * Only the "OUT" business direction allows gifts, and then gifts are included by default;
	     * any other value locks the gift checkbox off. A null value leaves the checkbox as it was.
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
    private void initUIData(){
		
    	this.getModel().setValue("ispresent",Boolean.valueOf(false));
		this.getView().setEnable(Boolean.valueOf(false), new String[]{"ispresent"});
	}
	
	/**
	 * Defaults the calc org from the current user and org; a null or zero result leaves the form
	 * untouched.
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
		// Reads the model rather than costAccountid so a value already on the form is still used
		// to load currency and precision when no default account was found.
		Object costAccountVal = this.getModel().getValue(COSTACCOUNT);
		
		if(costAccountVal != null){
			DynamicObject costAccount = (DynamicObject) costAccountVal;
			String policyID = costAccount.getString("calpolicy.id");
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(policyID,
					"cal_bd_calpolicy");
			DynamicObject currency = obj.getDynamicObject("currency");
			loadHeadData(currency);
			// Amount precision is cached as a string on the page so later handlers can read it
			// without reloading the policy.
			this.getPageCache().put(AMT_PRECISION, String.valueOf(currency.getInt("amtprecision")));
		}

	}

	/**
	 * Throws on the first empty required field in this fixed order, so the user sees one message
	 * at a time.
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
		// A batch quantity of zero is rejected like an empty one; the cast assumes the field holds
		// an Integer.
		if(batchqty == null || (Integer)batchqty == 0){
			throw new KDBizException(
	                ResManager.loadKDString("\"分批数量\" 不能为空。", "ExpBillCostPlugin_15", "fi-cal-formplugin",new Object[0]));
		}

	}
	
	
	
	/**
	 * Builds the cost record query for the form: base org, account and date range, then each
	 * optional multi-select adds an "in" condition only when it has entries, so an empty selection
	 * means no restriction.
	 */
	private QFilter buildFilter(){
		
		
		DynamicObject dataEntity =  this.getModel().getDataEntity();
		DynamicObject calOrg = (DynamicObject)dataEntity.getDynamicObject(CALORG);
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
		
		
		// calOrg and costAccountInfo are dereferenced without checks, so beforeOKcheck must run
		// first.
		QFilter filter = getBaseFilter(calOrg.getLong("id"),costAccountInfo.getLong("id"),starttime,endtime);
		int yearNum =  dataEntity.getInt(YEAR);
		int periodNum = dataEntity.getInt(PERIOD_NUM);
		String policyID = costAccountInfo.getString("calpolicy.id");
		DynamicObject policyInfo = BusinessDataServiceHelper.loadSingle(policyID, "cal_bd_calpolicy");
		// The period is looked up again from year and period number under the policy's period
		// type, so a hand-edited year or number that matches no period stops the query here.
		DynamicObject period = PeriodHelper.getPeriodByNumber(yearNum, periodNum, null, policyInfo.getDynamicObject("periodtype").getLong("id"));
		if(period == null){
			throw new KDBizException(
	                ResManager.loadKDString("没有此期间，请检查期间设值是否合理。", "ExpBillCostPlugin_35", "fi-cal-formplugin",new Object[0]));
		}
		filter.and("period", "=", period.get("id"));
		filter.and("isinitbill", "=", Character.valueOf('0'));
		if (!bdBizType.isEmpty()) {
			filter.and("biztype", "in", getMulDataPK(bdBizType));
		}
		if (!invScheme.isEmpty()) {
			filter.and("invscheme", "in", getMulDataPK(invScheme));
		}
		if(StringUtils.isNotBlank(lotfilter)){
			// Lot numbers are entered as one comma-separated string; each piece is matched as is,
			// without trimming.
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
		// The material range filter is always added; its result for an empty range comes from
		// MatFromToFilter.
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
		filter.and(purInQ.or(saleOutQ).or(otherQ).or(omInQ));
		filter.and("isvoucher", "=", Character.valueOf('0'));
		filter.and(CostRecordQFilterHelper.getBizEntityTypeQFilter());
		// Records booked under moving average, FIFO-like or standard cost accounting are excluded,
		// as are accounts with standard cost enabled.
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
		// The user's conditions from the dynamic filter grid are ANDed last; a null result adds
		// nothing.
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
	 * Both date bounds are inclusive, so records booked on starttime or endtime are included.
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
			// Each multi-select row holds its referenced record under "fbasedataid"; a row without
			// it would throw here.
			Object pk = ((DynamicObject)mulColls.get(i)).getDynamicObject("fbasedataid").getPkValue();
			pkSet.add(pk);
		}
		return pkSet;
	}
}
