package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.util.CommonUtils;

public class FIFOCalculate {

	
	private String entityName;
	
	/**
	 * 出入库：入1，出0
	 */
	private String opType;
	
	private long curPeriodId = 0L;
	
	private Date periodBeginDate;
	
	private Long calOrgId = 0L;
	
	/**
	 * key:核算记录分录id , val:关联的上级分录id
	 */
	private Map<Long,Long> costRecordChildMap = new HashMap<>(32);
	
	/**
	 * 成本调整单-出库核算调尾差
	 */
	private DynamicObject costAdjustOutBillType;
	
	private static String GROUP_PRICE = "group_price";

	/**
	 * 同步调用
	 */
	private boolean isSync = false;
	
	/**
	 * 零成本出入库的业务类型
	 */
	private Set<Long> zeroInOutBizTypeIds = new HashSet<>(16);
	
	
	private DynamicObject createCostAdjustHead(DynamicObject loadBill) {
		DynamicObject costAdjustInfo = BusinessDataServiceHelper.newDynamicObject("cal_costadjust_subentity");
		costAdjustInfo.set("cstype", "bd_customer");
		if("cal_costrecord".equals(entityName)) {
			// Cost records carry their amounts in local currency; other bills use the bill
			// currency.
			costAdjustInfo.set("currency", loadBill.get("localcurrency_id"));
		}else {
			costAdjustInfo.set("currency", loadBill.get("currency_id"));
		}
		costAdjustInfo.set("id", Long.valueOf(DB.genLongId("t_cal_costadjustbill")));
		costAdjustInfo.set("biztype", "B");
		costAdjustInfo.set("billstatus", "B");
		costAdjustInfo.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
		costAdjustInfo.set("createtype", CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue());
		costAdjustInfo.set("costaccount", Long.valueOf(loadBill.getLong("costaccount_id")));
		costAdjustInfo.set("calorg", calOrgId);
		costAdjustInfo.set("billtype", costAdjustOutBillType);
		Date date = TimeServiceHelper.now();
		costAdjustInfo.set("createtime", date);
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		costAdjustInfo.set("creator_id", userId);
		costAdjustInfo.set("auditdate", date);
		costAdjustInfo.set("auditor_id", userId);
		// The bill number is taken only after org, bill type and cost account are set on the head,
		// since the whole head is passed in; the dates are filled afterwards.
		String number = BillNoHelper.getBillNo("cal_costadjust_subentity", costAdjustInfo, calOrgId.toString());
		costAdjustInfo.set("billno", number);
		// Init bills have no business date of their own, so period and both dates come from the
		// period start.
		if("cal_initbill".equals(entityName)) {
			costAdjustInfo.set("period", Long.valueOf(curPeriodId));
			costAdjustInfo.set("bizdate", this.periodBeginDate);//初始化的单据取期初时间
			costAdjustInfo.set("bookdate", this.periodBeginDate);
		}else {
			costAdjustInfo.set("adminorg_id", Long.valueOf(loadBill.getLong("adminorg_id")));
			costAdjustInfo.set("bizdate", loadBill.getDate("bizdate"));
			costAdjustInfo.set("bookdate", loadBill.getDate("bookdate"));
		}
		return costAdjustInfo;
	}
	
	private DynamicObject createCostAdjustEntry(DynamicObject loadInfo,DynamicObject loadEntry,
			DynamicObject costAdjustInfo) {
		DynamicObject costAdjustEntry = costAdjustInfo.getDynamicObjectCollection("entryentity").addNew();
		MainEntityType billEntityType= MetadataServiceHelper.getDataEntityType(entityName);
		MainEntityType costAdjustEntityType = MetadataServiceHelper.getDataEntityType("cal_costadjustbill");
		
		long id = DB.genLongId("t_cal_costadjustbillentry");
		costAdjustEntry.set("id",Long.valueOf(id));
		// Cost records keep the storage org on the head; other bills keep it on each entry.
		if("cal_costrecord".equals(entityName)) {
			costAdjustEntry.set("storageorgunit", loadInfo.get("storageorgunit_id"));
		}else {
			costAdjustEntry.set("storageorgunit", loadEntry.get("storageorgunit_id"));
		}
		costAdjustEntry.set("material", loadEntry.get("material_id"));
		costAdjustEntry.set("lot", loadEntry.get("lot"));
		costAdjustEntry.set("warehouse", loadEntry.get("warehouse_id"));
		costAdjustEntry.set("location", loadEntry.get("location_id"));
		costAdjustEntry.set("ownertype", "bos_org");
		costAdjustEntry.set("owner", loadEntry.get("owner_id"));
		costAdjustEntry.set("ecostcenter", loadEntry.get("ecostcenter_id"));
		costAdjustEntry.set("assist", loadEntry.get("assist_id"));
		costAdjustEntry.set("invbilltype", loadInfo.get("billtype_id"));
		costAdjustEntry.set("invbillnum", loadInfo.getString("billno"));
		costAdjustEntry.set("inventryseq", loadEntry.get("seq"));
		costAdjustEntry.set("invbillid", loadInfo.get("id"));
		String entityObject="";
		if(entityName.equals("cal_costrecord")) {
			entityObject = "cal_costrecord_subentity";
		}else {
			entityObject = "cal_costadjust_subentity";
		}
		costAdjustEntry.set("invbizentityobject",entityObject);
		costAdjustEntry.set("invbillentryid", loadEntry.get("id"));
		costAdjustEntry.set("baseunit", loadEntry.get("baseunit_id"));
		costAdjustEntry.set("project", loadEntry.get("project_id"));
		costAdjustEntry.set("invtype", loadEntry.get("invtype_id"));
		costAdjustEntry.set("invstatus", loadEntry.get("invstatus_id"));
		costAdjustEntry.set("mversion", loadEntry.get("mversion_id"));
		costAdjustEntry.set("tracknumber", loadEntry.get("tracknumber"));
		costAdjustEntry.set("configuredcode", loadEntry.get("configuredcode"));
		costAdjustEntry.set("noupdatecalfields", loadEntry.get("noupdatecalfields"));
		CommonSettingHelper.setExFieldValue(costAdjustEntityType,billEntityType,costAdjustEntry,loadEntry);
		return costAdjustEntry;
	}
	
	private DynamicObject createCostAdjustDetail(DynamicObject costAdjustEntry ,BillInfo billInfo,BigDecimal balCost) {
		DynamicObject detailInfo = costAdjustEntry.getDynamicObjectCollection("subentryentity").addNew();
		long id = DB.genLongId("t_cal_costadjust_detail");
		detailInfo.set("id", Long.valueOf(id));
		detailInfo.set("sub_material", Long.valueOf(billInfo.getMaterialId()));
		detailInfo.set("costelement",  Long.valueOf(billInfo.getCostElementId()));
		detailInfo.set("costsubelement", Long.valueOf(billInfo.getCostSubElementId()));
		detailInfo.set("sub_currency", Long.valueOf(billInfo.getCurrencyId()));
		detailInfo.set("sub_adjustamt", balCost);
		// Keeps the entry's adjustamt equal to the sum of its detail amounts.
		costAdjustEntry.set("adjustamt", costAdjustEntry.getBigDecimal("adjustamt").add(balCost));
		return detailInfo;
	}
	
	/**
	 * 将出库行关联点作为第一条
	 * @param costRecordEntryId
	 * @param balList
	 * @return
	 */
	private List<BalInfo> createSortList4CostAdjust(long costRecordEntryId,List<BalInfo> balList){
		// Builds a new list over the same BalInfo objects, so balList keeps its order but quantity
		// or cost changes made through either list show in both.
		List<BalInfo> copyBalList = new ArrayList<>(balList.size());
		for(BalInfo info : balList) {
			copyBalList.add(info);
		}
		int j=-1;
		for(int i=0; i<copyBalList.size(); i++) {
			// A layer matches when it was created by this cost record entry or by the parent entry
			// mapped to it in costRecordChildMap.
			Long ancestorEntryId = costRecordChildMap.get(costRecordEntryId);
			if(costRecordEntryId == copyBalList.get(i).getBillEntryId() || (ancestorEntryId!=null && ancestorEntryId == copyBalList.get(i).getBillEntryId()) ) {//关联的情况
				j = i;
				break;
			}
		}
		// No match, or a match already first, returns the copy in its original order.
		if(j == -1 || j == 0) {
			return copyBalList;
		}
		BalInfo info = copyBalList.get(j);
		BalInfo lastInfo = copyBalList.get(0);
		// Moves the matched layer to index 0 and shifts the layers before it down by one, keeping
		// the rest in FIFO order: [A,B,C,D] with C matched gives [C,A,B,D].
		for(int i=1; i<=j; i++) {
			BalInfo preInfo = copyBalList.get(i);
			copyBalList.set(i, lastInfo);
			lastInfo = preInfo;
		}
		copyBalList.set(0, info);
		return copyBalList;
	}
	
	
	private void handlePrecision(BillInfo billInfo,List<BalInfo> balList){
		int amtPrecision=billInfo.getAmtPrecision();//金额精度
		int qtyPrecision=billInfo.getQtyPrecision();//数量精度
		// Rounds the bill and every layer in place with HALF_UP, e.g. qty 1.005 at precision 2
		// becomes 1.01.
		billInfo.setQty(billInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
		billInfo.setCost(billInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
		for(BalInfo balInfo:balList) {
			balInfo.setQty(balInfo.getQty().setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP));
			balInfo.setCost(balInfo.getCost().setScale(amtPrecision, BigDecimal.ROUND_HALF_UP));
		}
	}
	
	/**
	 * 结存显示串，最多显示5条非零结存
	 * @param balList
	 * @return
	 */
	private Object getBalanceStr(List<BalInfo> balList,int pricePrecision,BillInfo billInfo) {
		int amtPrecision=billInfo.getAmtPrecision();//金额精度
		int qtyPrecision=billInfo.getQtyPrecision();//数量精度
		StringBuilder str = new StringBuilder();
		int max = 5;
		int i=0;
		for(BalInfo balInfo : balList) {
			// Layers with both qty and cost zero are skipped and do not count toward the five
			// shown lines.
			if(balInfo.getQty().signum() == 0 && balInfo.getCost().signum() == 0) {
				continue;
			}
			// A sixth non-zero layer adds "..." instead of its line.
			if(i >= max) {
				str.append("...");
				break;
			}
			str.append(toBigDecimalString(balInfo.getQty())).append(" * ")
			.append(toBigDecimalString(balInfo.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP))).append(" = ")
			.append(toBigDecimalString(balInfo.getCost())).append("\n");
			i++;
		}
		// When no line was written, an empty list shows zeros at each precision; otherwise the
		// last layer is shown even though it is zero.
		if(str.length() <= 0) {
			if(balList.isEmpty()) {
				str.append(BigDecimal.ZERO.setScale(qtyPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" * ")
					.append(BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" = ")
					.append(BigDecimal.ZERO.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).toPlainString()).append("\n");
			}else {
				BalInfo balInfo = balList.get(balList.size()-1);
				str.append(toBigDecimalString(balInfo.getQty())).append(" * ")
				.append(toBigDecimalString(balInfo.getPrice().setScale(pricePrecision, BigDecimal.ROUND_HALF_UP))).append(" = ")
				.append(toBigDecimalString(balInfo.getCost())).append("\n");
			}
		}
		return str.toString();
	}
	
	
	/**
	 * 结存单价，按传入的价格精度计算
	 * @return
	 */
	private BigDecimal getPriceStr(BalInfo balInfo,int pricePrecision) {
		if(balInfo.getCost() == null || BigDecimal.ZERO.compareTo(balInfo.getCost()) == 0) {
			return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
		}else {
			// A zero quantity yields price zero instead of dividing by zero; cost 10 over qty 3 at
			// precision 4 gives 3.3333.
			if(balInfo.getQty().compareTo(BigDecimal.ZERO) == 0) {
				return BigDecimal.ZERO.setScale(pricePrecision, BigDecimal.ROUND_HALF_UP);
			}else {
				BigDecimal price = balInfo.getCost().divide(balInfo.getQty(), pricePrecision, BigDecimal.ROUND_HALF_UP);
				return price;
			}
		}
	}
	
	/**
	 * 出库显示串，数量和金额按出入方向取正负号
	 * @param billInfo
	 * @param isSubEntry
	 * @return
	 */
	private Object getOutStr(BillInfo billInfo,boolean isSubEntry) {
		BigDecimal sign = BigDecimal.ONE;
		// Outbound runs show qty and cost negated.
		if("0".equals(opType)) {//出
			sign = new BigDecimal("-1");
		}
		String queueType = billInfo.getQueueType();
		// Only outbound queue entries produce text; others return null. Sub entries show the
		// amount alone.
		if("1".equals(queueType)) {
			StringBuilder str = new StringBuilder();
			if(!isSubEntry) {
				str.append(toBigDecimalString(billInfo.getQty().multiply(sign))).append(" * ")
				.append(toBigDecimalString(getPriceStr(billInfo))).append(" = ");
			}
			str.append(toBigDecimalString(billInfo.getCost().multiply(sign)));
			return str.toString();
		}
		return null;
	}
	
	private Object getInStr(BillInfo billInfo,boolean isSubEntry) {
		BigDecimal sign = BigDecimal.ONE;
		if("0".equals(opType)) {//出
			sign = new BigDecimal("-1");
		}
		String queueType = billInfo.getQueueType();
		// Mirror of getOutStr for inbound queue entries.
		if("0".equals(queueType)) {
			StringBuilder str = new StringBuilder();
			if(!isSubEntry) {
				str.append(toBigDecimalString(billInfo.getQty().multiply(sign))).append(" * ")
				.append(toBigDecimalString(getPriceStr(billInfo))).append(" = ");
			}
			str.append(toBigDecimalString(billInfo.getCost().multiply(sign)));
			return str.toString();
		}
		return null;
	}
	
	/**
	 * 单据显示单价，按显示价格精度取值
	 * @param billInfo
	 * @return
	 */
	private BigDecimal getPriceStr(BillInfo billInfo) {
		if(billInfo.getCost() == null || BigDecimal.ZERO.compareTo(billInfo.getCost()) == 0) {
			return BigDecimal.ZERO.setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
		}else {
			// A stored non-zero price wins over cost divided by qty.
			if(billInfo.getPrice() != null && BigDecimal.ZERO.compareTo(billInfo.getPrice()) != 0) {
				return billInfo.getPrice().setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
			}
			if(billInfo.getQty().compareTo(BigDecimal.ZERO) == 0) {
				return BigDecimal.ZERO.setScale(billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
			}else {
				BigDecimal price = billInfo.getCost().divide(billInfo.getQty(), billInfo.getDisplayPricePrecision(), BigDecimal.ROUND_HALF_UP);
				return price;
			}
		}
	}
	
	
	/**
	 * 成本调整单的处理逻辑
	 */
	private void calculate4CostAdjust(String key,String[] onFields,BillInfo billInfo,List<BalInfo> balList) {
		boolean isDetail = isDetail(key);
		// An empty balance takes the adjustment as a new layer; otherwise the adjustment is merged
		// into the existing layers.
		if(balList.isEmpty()) {
			this.addBalList(key, billInfo, onFields, balList, isDetail);
		}else {
			this.mergeBalList(billInfo, balList, isDetail);
		}
	}
	
	/**
	 * 核算记录按明细处理：正向加入结存，反向与结存合并
	 */
	private void calculate4CostRecordDetail(String key,String[] onFields,BillInfo billInfo,List<BalInfo> balList) {
		String queueType = billInfo.getQueueType();
		BigDecimal opType = billInfo.getOpType();
		BigDecimal qty = billInfo.getQty();
		// Queue type "0" is inbound and "1" outbound, and qty times opType gives the effective
		// direction. Positive inbound and negative outbound open a new layer; negative inbound and
		// positive outbound consume layers. A zero product falls through both branches and changes
		// nothing.
		if(("0".equals(queueType) && qty.multiply(opType).signum()>0) || ("1".equals(queueType) && qty.multiply(opType).signum()<0)) {
			this.addBalList(key, billInfo, onFields, balList, true);
		}else if(("0".equals(queueType) && qty.multiply(opType).signum()<0) || ("1".equals(queueType) && qty.multiply(opType).signum()>0)) {
			// With nothing to consume, the reversal is kept as its own layer instead of being
			// dropped.
			if(balList.isEmpty()) {
				this.addBalList(key, billInfo, onFields, balList, true);
			}else if("0".equals(queueType) && qty.multiply(opType).signum()<0){
				// An inbound reversal first consumes the layer its own entry created, then the
				// rest in FIFO order.
				List<BalInfo> copyBalList = createSortList4InBill(billInfo,balList);
				this.mergeBalList(billInfo, copyBalList, true);
			}else {
				this.mergeBalList(billInfo, balList, true);
			}
		}
	}
	
	/**
	 * 核算记录不按明细处理：正向加入结存，反向与结存合并
	 */
	private void calculate4CostRecord(String key,BillInfo billInfo,List<BalInfo> balList) {
		String queueType = billInfo.getQueueType();
		BigDecimal opType = billInfo.getOpType();
		BigDecimal qty = billInfo.getQty();
		if(("0".equals(queueType) && qty.multiply(opType).signum()>0) || ("1".equals(queueType) && qty.multiply(opType).signum()<0)) {
			this.addBalList(key, billInfo, null, balList, false);
		}else if(("0".equals(queueType) && qty.multiply(opType).signum()<0) || ("1".equals(queueType) && qty.multiply(opType).signum()>0)) {
			if(balList.isEmpty()) {
				this.addBalList(key, billInfo, null, balList, false);
			}else if("0".equals(queueType) && qty.multiply(opType).signum()<0){
				List<BalInfo> copyBalList = createSortList4InBill(billInfo,balList);
				this.mergeBalList(billInfo, copyBalList, false);
			}else {
				this.mergeBalList(billInfo, balList, false);
			}
		}
	}
	
	/**
	 * 将单据分录对应的结存作为第一条
	 * @param billInfo
	 * @param balList
	 * @return
	 */
	private List<BalInfo> createSortList4InBill(BillInfo billInfo,List<BalInfo> balList){
		List<BalInfo> copyBalList = new ArrayList<>(balList.size());
		for(BalInfo info : balList) {
			copyBalList.add(info);
		}
		int j=-1;
		for(int i=0; i<copyBalList.size(); i++) {
			long entryId = billInfo.getBillEntryId();
			if(entryId == copyBalList.get(i).getBillEntryId() ) {
				j = i;
				break;
			}
		}
		if(j == -1 || j == 0) {
			return copyBalList;
		}
		// Same rotation as in createSortList4CostAdjust: [A,B,C] with C matched gives [C,A,B].
		BalInfo info = copyBalList.get(j);
		BalInfo lastInfo = copyBalList.get(0);
		for(int i=1; i<=j; i++) {
			BalInfo preInfo = copyBalList.get(i);
			copyBalList.set(i, lastInfo);
			lastInfo = preInfo;
		}
		copyBalList.set(0, info);
		return copyBalList;
	}
	
	/**
	 * 单位成本小于等于0的校验；同步调用时返回提示信息，否则抛出异常
	 */
	private String checkBillInfo(BillInfo billInfo) {
		// The opType field uses "0" for outbound; outbound runs skip the unit cost check entirely.
		if("0".equals(opType)) {//不校验出库
			return "";
		}
		// Zero-cost business types with an exactly zero cost are exempt and return null rather
		// than an empty string.
		if(zeroInOutBizTypeIds.contains(billInfo.getBiztypeId()) && billInfo.getCost().compareTo(BigDecimal.ZERO) == 0) {//零成本业务类型
			return null;
		}
		String queueType = billInfo.getQueueType();
		BigDecimal unitActualCost = billInfo.getPrice();
		// Only a non-positive unit price triggers the checks below; a positive price returns "".
		if(unitActualCost.compareTo(BigDecimal.ZERO) == 0 || unitActualCost.signum() < 0) {
			// Group-priced lines are exempt from the non-positive price check.
			if(billInfo.getPriceTypes().contains(GROUP_PRICE)) {
				return "";
			}
			StringBuilder msg = new StringBuilder();
			if("0".equals(queueType)) {
				// Inbound lines warn only when neither present nor set to ignore zero cost.
				if(!billInfo.isPresent() && !billInfo.isIgnoreZeroCost()){//非赠品
					msg.append(ResManager.loadKDString("非赠品行入库单单位成本小于等于0，请确认。建议通过单据录入单价金额或者通过核算配置-成本取价配置单据同步取价，或者采用非即时核算算法：%3$s物料【%1$s（%2$s）】",
							"FIFOCalculate_14", "fi-cal-business", new Object[0]));
				}
			}else if("1".equals(queueType)){//出库
				if(!billInfo.isIgnoreZeroCost() ){
					msg.append(ResManager.loadKDString("单位成本小于等于0，单价异常，核算中止，请核查出库核算报告及单据，确保核算单据数量金额正确：%3$s物料【%1$s（%2$s）】",
							"FIFOCalculate_15", "fi-cal-business", new Object[0]));	
				}
			}
			// Outbound lines that ignore zero cost get their cost price source stored, both in the
			// database by entry id and on billInfo.
			if("1".equals(billInfo.getQueueType()) && billInfo.isIgnoreZeroCost()) {
				List<Object[]> sqlParams = new ArrayList<>(16);
				Long billEntryId = billInfo.getBillEntryId();
				if(billInfo.isInvTxZeroCost()) {
					sqlParams.add(new Object[] { CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()), CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getDesignated(), billEntryId });
					billInfo.setCostpricesource(CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue()));
				}else {
					sqlParams.add(new Object[] { CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue()), CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getDesignated(), billEntryId });
					billInfo.setCostpricesource(CostPriceSourceTypeEnum.getValueStrBySourceValue(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue()));
				}
				if(sqlParams.size() > 0) {
					DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostPriceSourceTypeEnum.getCostpriceSourceSql(), sqlParams);
				}
			}
			if(msg.length() > 0) {
				String costAcctName = getCostAcctIdNameMap().get(billInfo.getCostAccountId());	
				String costAcctNameMsg="";
				if(StringUtils.isNotEmpty(costAcctName)) {
					costAcctNameMsg =ResManager.loadKDString("成本账簿【%1$s】", "CalMoveAddAverageNewProcess_3", "fi-cal-business", new Object[0]);
					costAcctNameMsg=String.format(costAcctNameMsg,costAcctName);
				}
				// Fills the message placeholders: %1$s material number, %2$s material name, %3$s
				// the cost account text, which stays empty when the account has no name.
				String format = String.format(msg.toString(),billInfo.getMaterialNum(),billInfo.getMaterialName(),costAcctNameMsg);
				// Synchronous callers receive the message; all other callers get a KDBizException
				// that stops the run.
				if(isSync) {
					return format;	
				}
				throw new KDBizException(format);
			}
		}
		return "";
	}
}
