/*
 * Decides, for each group of source (type "0") and destination rows, whether the group is
 * upgraded, and emits one flat row per kept record. The constructor fixes a map from cost account
 * to current period. When no map is supplied, it builds one from every cost account's current
 * period. reduce filters rows by group type and inventory-scheme flags, adds up quantities and
 * flags, and buffers the rows. It emits the buffered rows only when every group-level check
 * passes. getCurrentRow fills each output array in the column order that getResultRowMeta
 * declares, so the two must change together.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;

public class BizGroupRecordBuilderFunction extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = -6405236007665408923L;

	/**
	 * Form ids checked in reduce: a destination row on one of these under the standard-cost
	 * account type turns on the opposite-sign quantity check.
	 */
	private final static List<String> mdcbill=Arrays.asList("im_mdc_mftproorder", "im_mdc_mftfeedorder", "im_mdc_mftreturnorder");

	/**
	 * Maps cost account id to current period id. Rows whose cost account is missing from it are
	 * skipped in reduce.
	 */
	private Map<Long,Long> currentPeriodMap;

	/**
	 * costcolumn and costfields are copied unchanged into every output row, at positions 3 and 4.
	 */
	private String costcolumn;

	private String costfields;

	public BizGroupRecordBuilderFunction(final Map<Long, Long> currentPeriodMap, final String costcolumn, final String costfields) {
		// A null or empty map makes the constructor load all cal_bd_costaccount ids and their
		// current periods. Accounts with no current period map to 0L, so their rows are compared
		// against 0 instead of being skipped.
		if(currentPeriodMap==null || currentPeriodMap.isEmpty()){
			Set<Long> allCostaccountIds =new HashSet<>(16);
			try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
					"id", null, null)) {
				for (Row row : ds) {
					Long costAccountId = row.getLong("id");
					allCostaccountIds.add(costAccountId);
				}
			}
			final Map<Long, DynamicObject> currentPeriodDynMap = PeriodHelper.getCurrentPeriods(allCostaccountIds);
			this.currentPeriodMap = new HashMap<>(16);
			for (final Long allCostaccountId : allCostaccountIds) {
				final DynamicObject periodDyn = currentPeriodDynMap.get(allCostaccountId);
				Long periodid = 0L;
				if (periodDyn != null) {
					periodid = periodDyn.getLong("id");
				}
				this.currentPeriodMap.put(allCostaccountId, periodid);
			}
		}else{
			this.currentPeriodMap = currentPeriodMap;
		}


		this.costcolumn = costcolumn;
		this.costfields = costfields;
	}

	@Override
	public void reduce(final Iterator<Row> iterator, final Collector collector) {
		boolean isDestMdcStandard = false;
		BigDecimal srcqty = BigDecimal.ZERO;
		BigDecimal destqty = BigDecimal.ZERO;
		boolean hasSrc = false;
		boolean hasDest = false;
		boolean hasCurrentPeriod = false;
		boolean isingroup = false;
		Set<Long> costAccountIds = new HashSet<>(4);
		List<Object[]> result=new ArrayList<>(4);

		// Turns false once any row in the group has a null or zero costrecordentryid, even a row
		// later filtered out, because this check runs first. Every emitted row then gets
		// iscompleted false.
		boolean noAbsense = true;

		while (iterator.hasNext()) {
			Row row = iterator.next();
			Long costRecordEntryId = row.getLong("costrecordentryid");
			if (costRecordEntryId==null || costRecordEntryId.compareTo(0L) == 0) {
				noAbsense = false;
			}
			String setGroupType = row.getString("bgsetting.grouptype");
			Boolean invSchemeOutUpdate = row.getBoolean("invscheme.isoutupdate");
			Boolean invSchemeInUpdate = row.getBoolean("invscheme.isinupdate");
			String bizObject = row.getString("bizentityobject");
			// These four bill forms count as if both outbound and inbound update were ticked,
			// whatever the scheme says.
			if ("im_adjustbill".equals(bizObject) || "im_assembbill".equals(bizObject)
					|| "im_disassemblebill".equals(bizObject) || "im_locationtransfer".equals(bizObject)) {
				invSchemeOutUpdate = true;
				invSchemeInUpdate = true;
			}
			String calBilltype = row.getString("calbilltype");
			String type=row.getString("type");
			// 顺序：1.先判断分组类型 2.分组类型为打通时，看出入库勾选情况 3.分组类型为分开时，看billtype
			boolean mulBillOut=(setGroupType.equals("A") || setGroupType.equals("B")) // 分组类型为打通时
					&& (invSchemeOutUpdate == null || invSchemeOutUpdate)  // 出库已勾选
					&& "OUT".equals(calBilltype); // 出库单据
			boolean mulBillIn=(setGroupType.equals("A") || setGroupType.equals("B")) // 分组类型为打通时
					&& invSchemeOutUpdate != null && !invSchemeOutUpdate  // 出库未勾选
					&& invSchemeInUpdate // 入库额已勾选
					&& "IN".equals(calBilltype); // 入库单据
			// Group type "C" keeps only outbound source rows and inbound destination rows.
			boolean singleBill=setGroupType.equals("C") &&
					("0".equals(type)&&"OUT".equals(calBilltype)  // 分组类型为分开时 出库
					|| "1".equals(type)&&"IN".equals(calBilltype)); // 分组类型为分开时 入库
			boolean needCollect = mulBillOut || mulBillIn || singleBill;
			if(!needCollect) {
				continue;
			}
			String bizentityobject=row.getString("bizentityobject");
			String accounttype=row.getString("accounttype");
			// Stays true once any collected destination row is a standard-cost MDC bill.
			isDestMdcStandard = isDestMdcStandard || ( "1".equals(type) && AccountTypeEnum.STANDARDCOST.getValue().equals(accounttype)
					&& mdcbill.contains(bizentityobject));
			// 计算源单和目标单数量
			BigDecimal qty = row.getBigDecimal("baseqty");
			// Quantities are added before the current-period lookup. A row dropped there for a
			// missing period still counts toward srcqty or destqty.
			if ("0".equals(type)) {
				srcqty = srcqty.add(qty);
			} else {
				destqty = destqty.add(qty);
			}
			// Overwritten on each row, so the multi-account check after the loop uses the last
			// collected row's value.
			isingroup = row.getBoolean("isingroup");
			StringBuilder groupid=new StringBuilder();
			Long id = row.getLong("id");
			Long groupsetting = row.getLong("groupsetting");
			Long booktype = row.getLong("booktype");
			Long costaccount = row.getLong("costaccount");

			// Builds "id#groupsetting#booktype", for example 5#7#9. When the row is not in a
			// group, "#costaccount" is added, giving 5#7#9#3.
			groupid.append(id);
			groupid.append("#");
			groupid.append(groupsetting);
			groupid.append("#");
			groupid.append(booktype);
			if(!isingroup) {
				//1. 如果成本域组为打通，不按核算维度打通
				//2. 如果成本域组为分开，按核算维度分开，即不参与市场类型的打通
				//拼接核算维度
				groupid.append("#");
				groupid.append(costaccount);

			}
			Long period = row.getLong("period");
			Long curperiod = currentPeriodMap.get(costaccount);
			if(curperiod==null) continue;
			// A row is before the period when its period id is lower than the current one. At
			// least one row at or after the current period is needed for output.
			boolean isBeforePeriod = period.compareTo(curperiod) < 0;
			if (!isBeforePeriod) {// 升级至非期初
				hasCurrentPeriod = true;
			}
			costAccountIds.add(costaccount);

			// 数量权重
			BigDecimal weight = BigDecimal.ONE;
			if ("0".equals(type)) {
				hasSrc = true;
			} else {
				hasDest = true;
				// 成本占比
				weight = row.getBigDecimal("weight").abs();
				if (weight.compareTo(BigDecimal.ZERO) == 0) {
					weight = qty.abs();
				}
			}
			//可直接使用的对象数组。
			Object[] values= getCurrentRow(row, groupid.toString(), isBeforePeriod, weight);
			result.add(values);
		}
		// MDC标准成本目标单与源单数量方向相反时不升级
		boolean isMdcReturn = isDestMdcStandard && srcqty.signum() * destqty.signum() < 0;
		if (isMdcReturn){
			return;
		}
		// 如果不是协同但是组内却含多个核算维度的一律不升级
		if (!isingroup && costAccountIds.size() > 1) {
			return;
		}

		// 既有源单也有目标单且存在非期初数据时才升级
		if (hasCurrentPeriod && hasSrc && hasDest) {
			for (Object[] objects : result) {
				// Index 2 is iscompleted. It stays true only when the row's own flag is true and
				// no row lacked a cost record entry.
				objects[2]=noAbsense && (boolean)objects[2];
				collector.collect(objects);
			}
		}
	}

	/**
	 * baseqty fills both the baseqty and occupiedqty columns, and groupno starts at 0L.
	 */
	private Object[] getCurrentRow(Row row, String groupid, boolean isBeforePeriod, BigDecimal weight) {
		Object[] values = new Object[]{row.getLong("id"), row.getLong("groupsetting"),
				row.getBoolean("iscompleted"),
				costcolumn, costfields, row.getString("groupvalue"),
				row.getString("type"), row.getLong("bizbillid"),
				row.getString("billno"), row.getLong("booktype"),
				row.getBoolean("isingroup"), row.getLong("calbillid"),
				row.getLong("calentryid"), row.getLong("costrecordentryid"),
				row.getLong("costaccount"), row.getLong("material"),
				row.getDate("bookdate"), row.getLong("period"),
				row.getDate("periodenddate"), row.getBigDecimal("baseqty"),
				row.getBigDecimal("baseqty"), weight,0L,
				isBeforePeriod, groupid, row.getString("billstatus")};
		return values;
	}

	/**
	 * Declares 26 columns whose order and types must match the array built in getCurrentRow.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return new RowMeta(new Field[]{
				new Field("id", DataType.LongType),
				new Field("groupsetting", DataType.LongType),
				new Field("iscompleted", DataType.BooleanType),
				new Field("costcolumn", DataType.StringType),
				new Field("costfields", DataType.StringType),
				new Field("groupvalue", DataType.StringType),
				new Field("type", DataType.StringType),
				new Field("bizbillid", DataType.LongType),
				new Field("billno", DataType.StringType),
				new Field("booktype", DataType.LongType),
				new Field("isingroup", DataType.BooleanType),
				new Field("calbillid", DataType.LongType),
				new Field("calentryid", DataType.LongType),
				new Field("costrecordentryid", DataType.LongType),
				new Field("costaccount", DataType.LongType),
				new Field("material", DataType.LongType),
				new Field("bookdate", DataType.DateType),
				new Field("period", DataType.LongType),
				new Field("periodenddate", DataType.DateType),
				new Field("baseqty", DataType.BigDecimalType),
				new Field("occupiedqty", DataType.BigDecimalType),
				new Field("weight", DataType.BigDecimalType),
				new Field("groupno", DataType.LongType),
				new Field("isbeforeperiod", DataType.BooleanType),
				new Field("groupid", DataType.StringType),
				new Field("billstatus", DataType.StringType)
		});
	}

}
