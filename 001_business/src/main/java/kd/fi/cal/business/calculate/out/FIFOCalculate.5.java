package kd.fi.cal.business.calculate.out;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostPriceSourceTypeEnum;
import kd.fi.cal.common.model.CostPriceResultInfo;

public class FIFOCalculate {

	private Map<String, BigDecimal> billGroupMap = new HashMap<>(16);// 调整成本成分映射

	private Map<Long, CostPriceResultInfo> billCostPriceMap = new HashMap<>(16);// 同步价取价结果映射

	private long costAccountId = 0;// 核算体系

	private Long calOrgId = 0L;// 核算组织字段

	private Map<String, DynamicObject> rptMap = new HashMap<>();// 成本计算单

	private Set<DynamicObject> insertBalSet = new HashSet<>();

	private boolean isCalByCostElement = false; // 是否按成本项目核算

	private Map<Long, BigDecimal[]> materialCostMap = new HashMap<>(); // 材料成本

	private Map<Long, BigDecimal[]> feeMap = new HashMap<>(); // 费用

	private Map<Long, BigDecimal[]> processCostMap = new HashMap<>(); // 加工费

	private Map<Long, BigDecimal[]> manufactureCostMap = new HashMap<>(); // 制造费用

	private Map<Long, BigDecimal[]> resourceMap = new HashMap<>(); // 资源损耗

	private List<Object[]> updateCostPricesParams = new ArrayList<>(16);

	// 即时 成本
	private String realTimePriceName = ResManager.loadKDString("即时成本", "FIFOCalculate_9", "fi-cal-business",
			new Object[0]);
	// 零成本
	private String zeroCostPriceName = ResManager.loadKDString("零成本", "FIFOCalculate_10", "fi-cal-business",
			new Object[0]);
	// 赠品
	private String presentPriceName =
			ResManager.loadKDString("赠品", "MoveAddAverageCalculate4Sync_0", "fi-cal-business", new Object[0]);

	private static String GROUP_PRICE = "group_price";

	private static String INVENTORY_TRANSACTION_ZEROCOST = "inventory_transaction_zerocost";

	private static String STRATEGY_SYNC_PRICE = "strategy_sync_price";

	private static String BILL_PRICE = "bill_price";

	private static String FIFO_PRICE = "fifo_price";

	private String auditType;

	private Map<Long, Boolean> calOrgPurZeroCostMap = new HashMap<>();// 采购入库零成本生成FIFO余额表

	//写入余额表
	private void insertBalSet(String key, BillInfo billInfo, String[] onFields, long balId) {
		DynamicObject balInfo = BusinessDataServiceHelper.newDynamicObject("cal_balance_fifo");
		// keys[0] is not mapped to a field. onFields[i] takes keys[i + 1], so the key needs at
		// least onFields.length + 1 comma-separated parts.
		String[] keys = key.split(",");
		BigDecimal opType = billInfo.getOpType();
		BigDecimal sign = BigDecimal.ONE;
		String queueType = billInfo.getQueueType();
		if ("1".equals(queueType)) {
			// Queue type "1" flips the sign. Example: qty 10, opType -1 and queue "1" store endqty
			// 10. endunitcost is stored without this sign.
			sign = new BigDecimal("-1");
		}
		balInfo.set("id", balId);
		balInfo.set("costaccount", costAccountId);
		balInfo.set("calorg", calOrgId);
		balInfo.set("currency", billInfo.getCurrencyId());
		balInfo.set("baseunit", billInfo.getBaseUnitId());
		balInfo.set("material", billInfo.getMaterialId());
		balInfo.set("auditdate", billInfo.getAuditDate());
		balInfo.set("billno", billInfo.getBillNo());
		balInfo.set("billentryid", billInfo.getBillEntryId());
		balInfo.set("bizdate", billInfo.getBizDate());
		balInfo.set("endqty", billInfo.getQty().multiply(opType).multiply(sign)); // 数量*操作类型*符号
		balInfo.set("endcost", billInfo.getCost().multiply(opType).multiply(sign));
		balInfo.set("endunitcost", billInfo.getPrice());
		balInfo.set("entryseq", billInfo.getEntrySeq());
		String rptKey = getRptKey(key);
		// rptMap must hold the report for this key, or get returns null and this line throws.
		balInfo.set("calrptid", rptMap.get(rptKey).get("id"));
		int i = 0;
		for (String field : onFields) {
			balInfo.set(field, keys[i + 1]);// 下标从1开始
			i++;
		}
		insertBalSet.add(balInfo);
	}

	private void inBillFetchPrice(List<BillInfo> list, Map<Long, String> detailKeyMap, Map<Long, List<BalInfo>> balMap) {
		// 入库按组->零成本->同步->单据->即时
		BillInfo parentBillInfo = list.get(list.size() - 1);
		// 单据拿成本成分
		fetchPrice(list, detailKeyMap, balMap, GROUP_PRICE);

		// hasPrice looks at the whole list, so one line priced by a source stops every later
		// source that this check guards for all lines.
		if (!hasPrice(list, GROUP_PRICE)) {
			// 先取库存事务的零成本
			fetchPrice(list, detailKeyMap, balMap, INVENTORY_TRANSACTION_ZEROCOST);
		}

		if (!hasPrice(list, GROUP_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
			// 同步价格策略
			fetchPrice(list, detailKeyMap, balMap, STRATEGY_SYNC_PRICE);
		}

		// Bill price is tried even after group or sync pricing. fetchPrice itself skips lines that
		// already carry group, sync or zero-cost types, so bill values never overwrite them.
		if (!hasPrice(list, INVENTORY_TRANSACTION_ZEROCOST)) {
			// 单据价格
			fetchPrice(list, detailKeyMap, balMap, BILL_PRICE);
		}

		// Unboxing needs an entry for calOrgId in calOrgPurZeroCostMap. A missing entry throws
		// NullPointerException.
		boolean purZeroPrice = calOrgPurZeroCostMap.get(calOrgId);
		boolean isPur =
				"im_purinbill".equals(parentBillInfo.getBizEntityObject()) || "im_mdc_ominbill".equals(parentBillInfo.getBizEntityObject())
						|| "im_ospurinbill".equals(parentBillInfo.getBizEntityObject());
		// The && binds tighter than ||, so the last clause reads "not a purchase receipt, or the
		// org allows zero-cost purchase receipts". The default FIFO cost is also skipped once a
		// zero-cost or gift line has set ignoreZeroCost on the parent bill.
		if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE) && !parentBillInfo.isIgnoreZeroCost() && (!isPur || isPur && purZeroPrice)) {
			// 缺省成本：
			//意思就是，如果是采购入库单，要判断核算组织上的【零金额入库成本为零】
			//勾上，就生成，没有勾上，就不需要生成
			fetchPrice(list, detailKeyMap, balMap, FIFO_PRICE);
		}

	}

	private void outBillFetchPrice(List<BillInfo> list, Map<Long, String> detailKeyMap, Map<Long, List<BalInfo>> balMap) {
		// 出库按组->零成本->同步->单据->即时
		fetchPrice(list, detailKeyMap, balMap, GROUP_PRICE);

		if (!hasPrice(list, GROUP_PRICE)) {
			// 先取库存事务的零成本
			fetchPrice(list, detailKeyMap, balMap, INVENTORY_TRANSACTION_ZEROCOST);
		}

		if (!hasPrice(list, GROUP_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
			fetchPrice(list, detailKeyMap, balMap, STRATEGY_SYNC_PRICE);
		}

		if (!hasPrice(list, INVENTORY_TRANSACTION_ZEROCOST)) {
			fetchPrice(list, detailKeyMap, balMap, BILL_PRICE);
		}

		// On outbound bills the FIFO cost is the fallback only when no line got any of the four
		// earlier price types.
		if (!hasPrice(list, GROUP_PRICE, STRATEGY_SYNC_PRICE, BILL_PRICE, INVENTORY_TRANSACTION_ZEROCOST)) {
			// 缺省成本：该成本等于即时成本
			fetchPrice(list, detailKeyMap, balMap, FIFO_PRICE);
		}

	}

	private void fetchPrice(List<BillInfo> list, Map<Long, String> detailKeyMap, Map<Long, List<BalInfo>> balMap,
			String priceType) {
		StringBuilder costPriceSourceSb = new StringBuilder();
		Set<String> costPriceSourceSet = new HashSet<>(16);
		String costPriceSourceStr = null;
		long entryId = 0;
		// The last element of the list is treated as the parent bill that holds shared flags and
		// the cost price source.
		BillInfo parentBillInfo = list.get(list.size() - 1);
		for (BillInfo billInfo : list) {
			String key = detailKeyMap.get(billInfo.getDetailId());
			// After the loop entryId holds the last line's entry id. That id is the one queued in
			// updateCostPricesParams.
			entryId = billInfo.getBillEntryId();
			List<BalInfo> balList = balMap.get(billInfo.getDetailId());
			if (isDetail(key)) {
				BigDecimal[] costs = {BigDecimal.ZERO, BigDecimal.ZERO};
				if (GROUP_PRICE.equals(priceType)) {
					costs = fetchGroupPrice(billInfo);
				} else if (INVENTORY_TRANSACTION_ZEROCOST.equals(priceType)) {
					// 库存事务零成本或赠品
					BillInfo parentBill = list.get(list.size() - 1);
					if (billInfo.isInvTxZeroCost() || parentBill.isPresent() && "0".equals(parentBill.getQueueType())) {
						// Marking the parent stops the inbound FIFO default from later pricing
						// this bill.
						parentBill.setIgnoreZeroCost(Boolean.TRUE);
						costs[0] = BigDecimal.ZERO;
						costs[1] = BigDecimal.ZERO;
						billInfo.addPriceType(INVENTORY_TRANSACTION_ZEROCOST);
						if (parentBill.isPresent() && "0".equals(parentBill.getQueueType())) {
							billInfo.addPriceTypeName(presentPriceName);
						} else if (billInfo.isInvTxZeroCost()) {
							billInfo.addPriceTypeName(zeroCostPriceName);
						}
					}
				} else if (STRATEGY_SYNC_PRICE.equals(priceType)) {
					costs = fetchSyncPrice(billInfo);
				} else if (BILL_PRICE.equals(priceType)) {
					if (billInfo.getPriceTypes().contains(GROUP_PRICE) || billInfo.getPriceTypes().contains(STRATEGY_SYNC_PRICE)
							|| billInfo.getPriceTypes().contains(INVENTORY_TRANSACTION_ZEROCOST)) {
						// Lines already priced by group, sync or zero cost keep their cost. Bill
						// price must not replace it.
						continue;
					}
					costs = fetchBillPrice(billInfo);
				} else if (FIFO_PRICE.equals(priceType)) {
					costs = fetchFIFOPrice(billInfo, balList);
				}
				// Costs are written only when the fetch tagged the line with this type. Otherwise
				// the line keeps its current cost and price, and the zero defaults are discarded.
				if (billInfo.getPriceTypes().contains(priceType)) {
					billInfo.setCost(costs[0]);
					billInfo.setPrice(costs[1]);
					if (GROUP_PRICE.equals(priceType)) {
						costPriceSourceSet.add(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
					} else if (STRATEGY_SYNC_PRICE.equals(priceType)) {
						costPriceSourceSet.add(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
					} else if (BILL_PRICE.equals(priceType) || INVENTORY_TRANSACTION_ZEROCOST.equals(priceType)) {
						costPriceSourceSet.add(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
					} else if (FIFO_PRICE.equals(priceType)) {
						costPriceSourceSet.add(CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
					}
				}
			}
		}

		// HashSet order is not fixed, so the joined source string may list sources in any order.
		// The trailing comma is cut below.
		if (!costPriceSourceSet.isEmpty()) {
			for (String costPriceSource : costPriceSourceSet) {
				costPriceSourceSb.append(costPriceSource);
				costPriceSourceSb.append(",");
			}
		}

		if (costPriceSourceSb.length() > 0) {
			costPriceSourceStr = costPriceSourceSb.substring(0, costPriceSourceSb.length() - 1);
			// 最后的取价规范
			String designated = "0";
			String costPriceSource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costPriceSourceStr);
			CostPriceSourceTypeEnum costPriceSourceTypeEnum = CostPriceSourceTypeEnum.getEnumByValue(costPriceSource);
			if (costPriceSourceTypeEnum != null) {
				designated = costPriceSourceTypeEnum.getDesignated();
			}
			String costPriceSourceStrs = CostPriceSourceTypeEnum.getCostPriceSourceValue(costPriceSourceStr);
			if (StringUtils.isNotEmpty(costPriceSourceStrs)) {
				String costpricesource = parentBillInfo.getCostpricesource();
				boolean isUpdateFromExpCalcute = CostPriceSourceTypeEnum.isUpdateFromExpCalcute(auditType, costpricesource);
				// When isUpdateFromExpCalcute is true, the earlier cost price source is kept and
				// nothing is queued.
				if (!isUpdateFromExpCalcute) { // 不是费用调整单 重新赋值
					updateCostPricesParams.add(new Object[] {costPriceSourceStrs, designated, entryId});
					parentBillInfo.setCostpricesource(costPriceSourceStr);
				}
			}
		}
	}

	private BigDecimal[] fetchGroupPrice(BillInfo billInfo) {
		int pricePrecision = 10;
		BigDecimal billQty = billInfo.getQty();
		long subElementId = billInfo.getCostSubElementId();
		long entryId = billInfo.getBillEntryId();
		long calEntryId = billInfo.getCalEntryId();
		BigDecimal actualCost = null;
		BigDecimal unitCost = null;
		BigDecimal queueSign = billInfo.getSignnum();
		// Example: qty -5 and queueSign -1 give sign 1. A group amount of -100 then becomes
		// material cost 100*1*-1 = -100. The map stores {100, 20}, where 20 = |-100 / -5|.
		BigDecimal sign = new BigDecimal(billQty.signum()).multiply(queueSign);//数量符号*调整成分金额转逻辑符号
		if (isCalByCostElement) {
			// The key is costAccountId|calEntryId|subElementId. The per-component branch below
			// appends the component name to costAccountId|calEntryId instead.
			actualCost = billGroupMap.get(costAccountId + "|" + calEntryId + "|" + subElementId);
		} else {
			String costAccountKey = costAccountId + "|" + calEntryId;
			BigDecimal materialCost = billInfo.getMaterialCost();
			BigDecimal fee = billInfo.getFee();
			BigDecimal processCost = billInfo.getProcessCost();
			BigDecimal manufactureCost = billInfo.getManufactureCost();
			BigDecimal resource = billInfo.getResource();
			boolean isGroup = false;
			BigDecimal gmaterialCost = billGroupMap.get(costAccountKey + "|" + "materialcost");
			if(gmaterialCost != null){
				materialCost = gmaterialCost.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				// billQty must be non-zero here, or divide throws ArithmeticException. Unit costs
				// are kept unsigned at 10 decimals.
				BigDecimal unitMaterialCost = gmaterialCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				materialCostMap.put(entryId,new BigDecimal[] {gmaterialCost.abs().multiply(sign), unitMaterialCost});
			}
			BigDecimal gfee = billGroupMap.get(costAccountKey + "|" + "fee");
			if(gfee != null){
				fee = gfee.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				BigDecimal unitFee = gfee.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				feeMap.put(entryId,new BigDecimal[] {gfee.abs().multiply(sign), unitFee});
			}
			BigDecimal gprocessCost = billGroupMap.get(costAccountKey + "|" + "processcost");
			if(gprocessCost != null){
				processCost = gprocessCost.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				BigDecimal unitProcessCost = gprocessCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				processCostMap.put(entryId,new BigDecimal[] {gprocessCost.abs().multiply(sign), unitProcessCost});
			}
			BigDecimal gmanufactureCost = billGroupMap.get(costAccountKey + "|" + "manufacturecost");
			if(gmanufactureCost != null){
				manufactureCost = gmanufactureCost.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				BigDecimal unitManufactureCost = gmanufactureCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				manufactureCostMap.put(entryId,new BigDecimal[] {gmanufactureCost.abs().multiply(sign), unitManufactureCost});
			}
			BigDecimal gresource = billGroupMap.get(costAccountKey + "|" + "resource");
			if(gresource != null){
				resource = gresource.abs().multiply(sign).multiply(queueSign);
				isGroup = true;
				BigDecimal unitResource = gresource.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
				resourceMap.put(entryId,new BigDecimal[] {gresource.abs().multiply(sign), unitResource});
			}
			// Components with no group amount keep the bill's own value in the sum.
			if(isGroup) {
				actualCost = materialCost.add(fee).add(processCost).add(manufactureCost).add(resource);
			}
		}
		if (actualCost != null) {
			unitCost = actualCost.divide(billQty, pricePrecision, RoundingMode.HALF_UP).abs();
			billInfo.addPriceType(GROUP_PRICE);
		}
		return new BigDecimal[] {actualCost, unitCost};
	}

	private BigDecimal[] fetchSyncPrice(BillInfo billInfo) {
		int amtPrecision = billInfo.getAmtPrecision();
		BigDecimal billQty = billInfo.getQty();
		long subElementId = billInfo.getCostSubElementId();
		long entryId = billInfo.getBillEntryId();
		BigDecimal actualCost = null;
		BigDecimal unitCost = null;
		CostPriceResultInfo result = billCostPriceMap.get(entryId);
		if (result != null) {
			unitCost = result.getCostSubElementUnitcostMap().get(subElementId);
			// A zero unit cost counts as no sync price, so the next source is tried.
			if (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0) {
				// Example: unit cost 2.5, qty 3 and amount precision 2 give 7.50.
				actualCost = unitCost.multiply(billQty).setScale(amtPrecision, RoundingMode.HALF_UP);
				String srcBillno = result.getSrcBillno();
				if (StringUtils.isNotEmpty(srcBillno)) {
					billInfo.addPriceTypeName(result.getSrcPriceName() + srcBillno);// 取价名称+来源单据编号
				} else {
					billInfo.addPriceTypeName(result.getSrcPriceName());
				}
				billInfo.addPriceType(STRATEGY_SYNC_PRICE);
			}
		}
		return new BigDecimal[] {actualCost, unitCost};
	}

	private BigDecimal[] fetchBillPrice(BillInfo billInfo) {
		BigDecimal billCost = billInfo.getCost();
		BigDecimal billPrice = billInfo.getPrice();
		BigDecimal actualCost = null;
		BigDecimal unitCost = null;
		// Bill cost and price both zero means no bill price. Either one non-zero takes both as
		// they are.
		if (billCost.compareTo(BigDecimal.ZERO) != 0 || billPrice.compareTo(BigDecimal.ZERO) != 0) {
			actualCost = billCost;
			unitCost = billPrice;
			billInfo.addPriceType(BILL_PRICE);
		}
		return new BigDecimal[] {actualCost, unitCost};
	}

	private BigDecimal[] fetchFIFOPrice(BillInfo billInfo, List<BalInfo> balList) {
		BigDecimal actualCost = null;
		BigDecimal unitCost = null;
		List<BigDecimal> list = getFIFOPrice(billInfo, balList);
		actualCost = list.get(0);
		unitCost = list.get(1);
		// A zero FIFO result is not tagged, so fetchPrice leaves the line's cost untouched.
		if ((actualCost != null && actualCost.compareTo(BigDecimal.ZERO) != 0)
				|| (unitCost != null && unitCost.compareTo(BigDecimal.ZERO) != 0)) {
			billInfo.addPriceTypeName(realTimePriceName);
			billInfo.addPriceType(FIFO_PRICE);
		}
		return new BigDecimal[] {actualCost, unitCost};
	}

	/**
	 * Returns true if any line carries any of the given types, not only when every line does.
	 */
	private boolean hasPrice(List<BillInfo> list, String... priceType) {
		for (BillInfo info : list) {
			for (String type : priceType) {
				if (info.getPriceTypes().contains(type)) {
					return true;
				}
			}
		}
		return false;
	}
}
