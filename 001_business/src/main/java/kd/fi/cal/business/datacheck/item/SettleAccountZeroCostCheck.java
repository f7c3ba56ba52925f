/*
 * Finds cost-record bills in each cost account's current period whose entry unit actual cost is
 * compared against zero with the operator from getErrorFilter. It reports one exception per cost
 * account and bill number. collectExceptionObj(DataCheckParam) takes the cost accounts from the
 * parameter, or from the enabled accounts of the given calculation orgs. It builds one
 * period-bounded ORM input per account and reads all of them as a single Algo data set.
 * getExceptionObj then turns the rows into ExceptionObj entries with a localized message.
 * Subclasses can change the operator, the present filter and the message through the protected
 * hooks.
 */
package kd.fi.cal.business.datacheck.item;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.PeriodHelper;

public class SettleAccountZeroCostCheck extends DataEntityDataCheck{

	@Override
	public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
		List<ExceptionObj> exceptionObjs = new LinkedList<ExceptionObj>();
		Set<Long> accountIdSet = getCostAccountIdSet(param);
		if(accountIdSet == null || accountIdSet.isEmpty()) {
			// Returns null rather than an empty list when no account resolves, so callers must
			// handle null.
			return null;
		}
		Map<Long, DynamicObject> accountPeriodMap = PeriodHelper.getCurrentPeriods(accountIdSet);
		List<OrmInput> accountsIO = new ArrayList<OrmInput>(16);
		// Only accounts that appear in the returned period map get an input.
		for(Map.Entry<Long, DynamicObject> entry: accountPeriodMap.entrySet()) {
			Long costAccountId = entry.getKey();
			QFilter checkQ = getCheckQ(costAccountId, entry.getValue());
			// The material restriction applies only when the check is not for all materials and a
			// non-empty material set is given.
			if (!param.isAllMaterial() && param.getMaterial() != null && !param.getMaterial().isEmpty())
				checkQ.and("entry.material.id", "in", param.getMaterial());
			OrmInput accountIO = new OrmInput(this.getClass().getName(), getDataEntityType(), "id,billno,costaccount.number", new QFilter[]{checkQ});
			accountsIO.add(accountIO);
		}

		Algo algo = Algo.create(this.getClass().getName());
		// All per-account inputs are read as one data set, which is closed in the finally block
		// even if building the exceptions throws.
		DataSet dataSet = algo.createDataSet(accountsIO.toArray(new OrmInput[accountsIO.size()]));
		try {
			if (!dataSet.isEmpty()) {
				exceptionObjs = getExceptionObj(dataSet, getDataEntityType(), exceptionObjs);
			}
		} finally {
			dataSet.close();
		}
		return exceptionObjs;
	}
	private QFilter getCheckQ(Long costAccountId, DynamicObject currentPeriod) {
		Date beginDate = currentPeriod.getDate("begindate");
		Date endDate = currentPeriod.getDate("enddate");
		QFilter q = new QFilter("bookdate", ">=", beginDate);
		q.and("bookdate", "<=", endDate);
		q.and("costaccount", "=", costAccountId);
		// With the default "=" operator this matches entries whose unit actual cost equals 0; an
		// overriding operator compares against 0 instead.
		q.and("entry.unitactualcost", getErrorFilter(), Integer.valueOf(0));
		QFilter presentQ = getPresentQFilter();
		q.and(presentQ);
		Object[] zeroInOutBizTypeIds = CommonSettingHelper.getZeroInOutBizTypeIds();
		if (zeroInOutBizTypeIds.length > 0) {
			q.and("biztype", "not in", zeroInOutBizTypeIds);
		}
		// Keeps gift entries out no matter how the trailing or inside presentQ groups.
		q.and("entry.ispresent", "=", Boolean.valueOf(false));
		q.and("invscheme.zerocost", "=", Boolean.valueOf(false));
		q.and("issplitcreate", "=", Boolean.valueOf(false));
		// Only bills with status C are checked.
		QFilter billStatusf = new QFilter("billstatus", "=", "C");
		q.and(billStatusf);
		// Entries that already carry a cost price source are excluded.
		QFilter costPriceSourceFilter = new QFilter("entry.costpricesource", "=", QEmptyValue.value);
		q.and(costPriceSourceFilter);
		return q;
	}
	protected QFilter getPresentQFilter() {
		QFilter presentQ = new QFilter("entry.ispresent", "=", Boolean.valueOf(false));
		presentQ.and("calbilltype", "=", "IN");
		presentQ.or("calbilltype", "=", "OUT");
		return presentQ;
	}
	protected String getErrorFilter() {
		return "=";
	}
	@Override
	public List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param) {
		return null;
	}

	@Override
	protected String getDataEntityType() {
		return "cal_costrecord_subentity";
	}

	@Override
	protected Set<String> getSelectedFields() {
		return null;
	}
	private List<ExceptionObj> getExceptionObj(DataSet dataSet, String entity, List<ExceptionObj> exceptionObjs) {
		// one exception per cost account and bill number
		Set<String> caBillNoSet = new HashSet<String>(16);
		
		// Rows sharing an account number and bill number, such as two entries of bill X in account
		// A under key "A#X", yield one exception that carries the id of the first row.
		for (Row row : dataSet) {
			StringBuilder sBuilder=null;
			String costAccountNumber = row.getString("costaccount.number");
			String billNo = row.getString("billno");
			if (caBillNoSet.contains(costAccountNumber+"#"+billNo)) {
				continue;
			}
			sBuilder = new StringBuilder();
			// The account number fills {0} in the message, and the bill number is appended after
			// the trailing colon.
			sBuilder.append(MessageFormat.format(getErrorMsg(), costAccountNumber));
			sBuilder.append(billNo);
			ExceptionObj exceptionObj = new ExceptionObj(row.getLong("id"), entity);
			exceptionObj.setDescription(sBuilder.toString());
			exceptionObjs.add(exceptionObj);
			caBillNoSet.add(costAccountNumber+"#"+billNo);
		}
		return exceptionObjs;
	}
	protected String getErrorMsg() {
		return ResManager.loadKDString("成本账簿：{0} 存在（除入库赠品行外）单位实际成本=0的单据：","SettleAccountZeroCostCheck_1","fi-cal-business", new Object[0]);
	}
	private Set<Long> getCostAccountIdSet(DataCheckParam param) {
		Set<Long> accountIdSet = param.getCostAccount();
		Set<Long> orgIdSet = param.getCalorg();
		// Explicit cost accounts take precedence, and the org ids are used only when none are
		// given.
		if (accountIdSet == null || accountIdSet.isEmpty()) {
			if (orgIdSet == null || orgIdSet.isEmpty()) {
				return null;
			}
			QFilter accountQ = new QFilter("calorg", "in", orgIdSet);
			// Only accounts whose enable flag is "1" are collected.
			accountQ.and("enable", "=", "1");
			DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id", accountQ.toArray());
			accountIdSet = new HashSet<Long>(16);
			for (DynamicObject costAccount : costAccounts) {
				accountIdSet.add(costAccount.getLong("id"));
			}
		}
		return accountIdSet;
	}
}
