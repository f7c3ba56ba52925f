/*
 * Rebuilds business group records for chosen bills. It first finds bill ids per form from bill
 * numbers or a start book date, through cal_calbillrule field mappings. It then deletes existing
 * cost-domain groups and group records, recreates records through the inventory service, and
 * updates cost-domain groups. Deletion runs with recreate true, removing every entry of matching
 * records. It must therefore come before creation, or the new entries would be removed. The result
 * joins the ids returned by the delete step and the create step.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.calculate.billgroup.CostDomainGroupHelper;

/**
 * 业务成组类辅助类
 */
public class BizGroupRecordHelper {

	private static Log log = LogFactory.getLog(BizGroupRecordHelper.class);

	private CostDomainGroupHelper costDomainGroupHelper;

	public BizGroupRecordHelper() {
		//成本域拼装类
		costDomainGroupHelper = new CostDomainGroupHelper();
	}


	/**
	 * 成组关系重生成
	 * 1. 根据业务单据formid 获取注册界面上对应明细的单号
	 * 2. 通过对应的上方查找到的信息，以及单据日期（如果有）构建单据查询条件，查找库存事务处理单的id
	 * @param formids
	 * @param billnos
	 * @param startBookDate
	 * @return Set<业务单据id>
	 */
	public Set<Long> reCreateBizGroupRecord(Set<String> formids, Set<String> billnos, Date startBookDate) {
		// Gives an empty map when no enabled rule yields a filter. The later steps then get no
		// bills.
		Map<String, Set<Long>> formId2BizbillidMap = getFormId2BizbillidMapByBillnoBookdate(formids, billnos, startBookDate);
		//1. 删除业务成组关系
		Set<Long> allDelBizBillIds = deleteBizGroupRecordUpdateCostDomin(formId2BizbillidMap, true);
		//2. 重新生成业务成组关系
		Set<Long> allCreateBizBillids = createBizGroupRecord(formId2BizbillidMap);
		//3. 更新成本域组
		updateCostDomin(formId2BizbillidMap);

		// A bill only seen on existing records, or only created, still appears in the result.
		Set<Long> allGroupBizBillIds = new HashSet<>(16);
		allGroupBizBillIds.addAll(allDelBizBillIds);
		allGroupBizBillIds.addAll(allCreateBizBillids);
		return allGroupBizBillIds;
	}

	/**
	 * 更新成本域组
	 * @param formId2BizbillidMap
	 */
	private void updateCostDomin(Map<String, Set<Long>> formId2BizbillidMap) {
		//创建/更新成本域组
		costDomainGroupHelper.insertAndUpdateCostDomainGroupByBizBill(formId2BizbillidMap);
	}

	/**
	 * 重新生成
	 * @param formId2BizbillidMap
	 * @return
	 */
	private Set<Long> createBizGroupRecord(Map<String, Set<Long>> formId2BizbillidMap) {
		// Each form runs in its own new transaction and calls createRecord twice, first with true,
		// then with false. A failure rolls back that form's calls and is rethrown, while forms
		// already handled stay committed.
		Set<Long> allCreateBizBillIds = new HashSet<>(16);
		for (Map.Entry<String, Set<Long>> setEntry : formId2BizbillidMap.entrySet()) {
			String entity = setEntry.getKey();
			Set<Long> bizBillIds = setEntry.getValue();
			try (TXHandle tx = TX.requiresNew()) {
				try {
					log.info("调用库存接口生成成组关系");
					Set<Long> ids1 = (Set<Long>)
						DispatchServiceHelper.invokeBizService("scmc", "im",
							"BizGroupRecordService",
							"createRecord",
							new Object[]{Collections.singletonMap(entity, bizBillIds), true});
					Set<Long> ids2 = (Set<Long>)
						DispatchServiceHelper.invokeBizService("scmc", "im",
							"BizGroupRecordService",
							"createRecord",
							new Object[]{Collections.singletonMap(entity, bizBillIds), false});
					allCreateBizBillIds.addAll(ids1);
					allCreateBizBillIds.addAll(ids2);
				} catch (Exception e) {
					tx.markRollback();
					throw e;
				}
			} catch (Exception ex) {
				log.error("调用库存接口生成成组关系失败", ex);
				throw ex;
			}
		}
		return allCreateBizBillIds;
	}

	/**
	 * 仅删除
	 * @param formId2BizbillidMap
	 * @param recreate
	 * @return Set<删除的业务单据>
	 */
	public Set<Long> deleteBizGroupRecordUpdateCostDomin(Map<String, Set<Long>> formId2BizbillidMap, boolean recreate) {
		//1. 删除成本域组
		costDomainGroupHelper.deleteAndUpdateCostDomainGroupByBizBill(formId2BizbillidMap);
		//2. 删除业务成组
		Set<Long> allDelBizBillIds = BizGroupRecordDelete4Cal.deleteRecord(formId2BizbillidMap, recreate);
		// Cost-domain groups are handled before the group records are trimmed.
		return allDelBizBillIds;
	}

	/**
	 * 拼装
	 * @param formids
	 * @param billnos
	 * @param startBookDate
	 * @return
	 */
	private Map<String, Set<Long>> getFormId2BizbillidMapByBillnoBookdate(Set<String> formids, Set<String> billnos, Date startBookDate) {
		// Only enabled rules are read. When formids is null or empty, rules for every source bill
		// are read. Only the billno and bookdate field mappings are kept.
		QFilter settingFilter = new QFilter("enable", "=", "1");
		if (formids != null && !formids.isEmpty()) {
			settingFilter.and("sourcebill", "in", formids);
		}
		settingFilter.and("fieldmap.calfield", "in", new String[]{"billno", "bookdate"});
		Map<String, Map<String, String>> calBillRuleMap = new HashMap<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
			"sourcebill,fieldmap.calfield,fieldmap.sourcefield", settingFilter.toArray(), null)) {
			for (Row row : dataSet) {
				String sourcebill = row.getString("sourcebill");
				String calfield = row.getString("fieldmap.calfield");
				String sourcefield = row.getString("fieldmap.sourcefield");
				// Rules with an empty field on either side are skipped. A form left with no
				// mapping gets no query.
				if (!StringUtils.isEmpty(calfield) && !StringUtils.isEmpty(sourcefield)) {
					Map<String, String> map = calBillRuleMap.computeIfAbsent(sourcebill, k -> new HashMap<>(4));
					map.put(calfield, sourcefield);
				}
			}
		}
		List<Input> inputs = new ArrayList<>(16);
		for (Map.Entry<String, Map<String, String>> mapEntry : calBillRuleMap.entrySet()) {
			String formid = mapEntry.getKey();
			Map<String, String> fieldMap = mapEntry.getValue();
			QFilter filter1 = null;
			// Bill numbers take precedence. When billnos is given, a form without a billno mapping
			// is skipped even if startBookDate is set. With neither input, no form is queried.
			if (billnos != null && !billnos.isEmpty()) {
				if (fieldMap.containsKey("billno")) {
					filter1 = new QFilter(fieldMap.get("billno"), "in", billnos);
				}
			} else if (startBookDate != null && fieldMap.containsKey("bookdate")) {
				filter1 = new QFilter(fieldMap.get("bookdate"), ">=", startBookDate);
			}
			if (filter1 != null) {
				// For forms whose id contains "im_mdc_", the query also requires
				// billtype.billformid to equal the form id.
				if (formid.contains("im_mdc_")) {
					filter1.and("billtype.billformid", "=", formid);
				}
				// Each query selects its form id as a literal column, so rows in the combined
				// DataSet can be sorted back by form.
				Input input = new OrmInput(this.getClass().getName(), formid, "'" + formid + "' as formid,id", filter1.toArray());
				inputs.add(input);
			}
		}
		Map<String, Set<Long>> map = new HashMap<>(16);
		if (!inputs.isEmpty()) {
			// All inputs are read as one DataSet with the same two columns, formid and id. Ids are
			// gathered into one set per form id.
			try (DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]))) {
				for (Row row : dataSet) {
					String formid = row.getString("formid");
					Long id = row.getLong("id");
					Set<Long> ids = map.computeIfAbsent(formid, k -> new HashSet<>());
					ids.add(id);
				}
			}
		}
		return map;
	}

}
