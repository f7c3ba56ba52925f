/*
 * Rewrites the error-detail rows of business logs after one in-time calculation pass, using
 * results held in the shared CalInTimeContext. handle first gathers every database parameter in
 * memory (collectDbParams, which calls getSucessEidWfRecordIdMap), then writeLog2Db applies the
 * delete, the insert and the status updates under a sharding hint built from the collected log
 * ids. setCalProcessLogSucess is a separate public call that sets status A on audit and unaudit
 * logs of finished bills. The instance sets are filled and never cleared, so a second handle call
 * on the same instance would reuse earlier contents.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.IDGenerator;

public class CalInTimeLogHandle {
	
	private final CalInTimeContext calInTimeContext;
	/**
	 * Every log id returned by the business-log query; writeLog2Db passes it as the fid range of
	 * the sharding hint.
	 */
	private final Set<Long> allLogIds = new HashSet<>(16);
	/**
	 * Keyed by cost-record entry id, so if two log rows carry errors for the same entry only the
	 * last row's parameters are inserted; each array follows the insert column order fid,
	 * fentryid, fcostrecordeid, ferrorinfo, ferrorinfo_tag.
	 */
	private final Map<Long, Object[]> eIdInsertEntryLogParamsMap = new HashMap<>(16);
    /**
     * Log ids that hold at least one error entry found in the over-times map; writeLog2Db sets
     * these to status B.
     */
    private Set<Long> overTimesErrorLogIds = new HashSet<>(16);
	/**
	 * Entry ids whose existing detail rows are deleted before the new error rows are inserted.
	 */
	private Set<Long> needDelEids = new HashSet<>(16);
	/**
	 * Write-off log ids with no successful entry mapped to their bill id; writeLog2Db sets these
	 * to status A.
	 */
	private final Set<Long> sucessOmWfLogIds = new HashSet<>(16);

	public CalInTimeLogHandle(CalInTimeContext calInTimeContext) {
		this.calInTimeContext = calInTimeContext;
	}
	
	public void handle() {	
		recordErrorLog();
	}

	/**
	 * 记录错误日志
	 */
	private void recordErrorLog() {
		//收集数据库操作参数
		collectDbParams();
		//执行写入数据库
		writeLog2Db();
	}

	/**
	 * 收集数据库操作参数
	 */
	private void collectDbParams() {
        // Only the keys (entry ids) of this map are used below.
        Map<Long, Long> overTimesEidBillIdMap = calInTimeContext.getOverTimesEidBillIdMap();
		Set<Long> errorEids = new HashSet<>(16); 
		IDGenerator idGenerator = new IDGenerator("t_cal_businesslogentry");
		for(Map<Long,String> entry : calInTimeContext.getErrBizBillIdEidMsgMap().values()) {
			errorEids.addAll(entry.keySet());
		}	
		// Posted entries, cancelled entries and errored entries all lose their old detail rows, so
		// a retried entry ends with only the rows inserted in this pass.
		for(Set<Long> eIds : calInTimeContext.getPosIdEidsMap().values()) {
			needDelEids.addAll(eIds);
		}
		needDelEids.addAll(calInTimeContext.getNoCalEidBillIdMap().keySet());
		needDelEids.addAll(errorEids);
		// Values are business bill ids, except for write-off inbound entries that found a
		// write-off record, whose value is that record's id.
		Map<Long,Long> sucessEIdBizBillIdMap = getSucessEidWfRecordIdMap();
		Map<Long,Set<Long>> bizBillIdEidsMap = new HashMap<Long,Set<Long>>(16);
		// Inverts entry→bill into bill→entries; e.g. {11→7, 12→7} becomes {7→[11,12]}.
		for(Map.Entry<Long,Long> bizBillIdEidsEnt : sucessEIdBizBillIdMap.entrySet()) {	
			Set<Long> eIds = bizBillIdEidsMap.computeIfAbsent(bizBillIdEidsEnt.getValue(), k ->  new HashSet<Long>(16));
			eIds.add(bizBillIdEidsEnt.getKey());
		}
		// Flattens the per-bill error maps; if one entry id appears under two bills, the message
		// from the later bill wins.
		Map<Long,String> allErrorEidMsgMap = new HashMap<>(16);
		for(Map<Long,String> eIdMspEnt : calInTimeContext.getErrBizBillIdEidMsgMap().values()) {
			allErrorEidMsgMap.putAll(eIdMspEnt);
		}
		
		Set<Long> bizBillIds = new HashSet<>(16);
		// Log rows are matched by bizbillid against both successful bill or record ids and errored
		// bill ids.
		bizBillIds.addAll(sucessEIdBizBillIdMap.values());
		bizBillIds.addAll(calInTimeContext.getErrBizBillIdEidMsgMap().keySet());
		QFilter bizBillIdsF = new QFilter("bizbillid","in",bizBillIds);
		QFilter actionNameF = new QFilter("actionname","in",calInTimeContext.getPosOps());
		DataSet businessLogDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_businesslog", "id,entry.costrecordeid eid,bizbillid,actionname", 
				new QFilter[] {bizBillIdsF,actionNameF}, null);
		Map<Long,String> eIdMsgMap = null;
		for(Row row : businessLogDs) {
			allLogIds.add(row.getLong("id"));
			Long bizBillId = row.getLong("bizbillid");
			// Reset per row so a row that matches neither branch cannot reuse the previous row's
			// messages.
			eIdMsgMap = null;
			if(ActionEnum.MATERIALWRITEOFF.getValue().equals(row.getString("actionname")) ) {
				Set<Long> eIds = bizBillIdEidsMap.get(bizBillId);
				// A write-off log with no mapped successful entry counts as succeeded; a log whose
				// mapped entries carry no errors is skipped without being marked.
				if(eIds==null||eIds.isEmpty()) {
					sucessOmWfLogIds.add(row.getLong("id"));
				}else {
					eIdMsgMap = new HashMap<>(16);
					for(Long eId : eIds) {
						String errorMsg = allErrorEidMsgMap.get(eId);
						// 存在错误消息才记录
						if(errorMsg != null) {
							eIdMsgMap.put(eId, errorMsg);
						}
					}
				}
			}else {
				// Non-write-off logs take the error messages of their bill directly.
				eIdMsgMap = calInTimeContext.getErrBizBillIdEidMsgMap().get(bizBillId);
			}

			if(eIdMsgMap==null||eIdMsgMap.isEmpty()) {
				continue;
			}
			
			for(Map.Entry<Long,String> eIdMsgEntry : eIdMsgMap.entrySet()) {
				String errMsg = eIdMsgEntry.getValue();
				String errMsg_tag = eIdMsgEntry.getValue();
				// ferrorinfo holds at most 250 characters while ferrorinfo_tag keeps the full
				// text; e.g. a 300-character message is stored as its first 250 characters plus
				// the whole 300 in the tag column.
				if(errMsg.length() >= 250) {
					errMsg = errMsg.substring(0, 250);
				}
				Object[] params = new Object[] {row.getLong("id"),idGenerator.getId(),eIdMsgEntry.getKey(),errMsg,errMsg_tag};
				eIdInsertEntryLogParamsMap.put(eIdMsgEntry.getKey(), params);
				if(overTimesEidBillIdMap.containsKey(eIdMsgEntry.getKey())) {
					overTimesErrorLogIds.add(row.getLong("id"));
				}
			}
		}
		
	}
	
	/**
	 * 写数据库
	 */
	private void writeLog2Db() {
		// The hint limits routing on t_cal_businesslog to the collected log ids;
		// try-with-resources closes it after all statements run.
		try (ShardingHintContext ctx=ShardingHintContext.create("t_cal_businesslog",
				new ShardingHintContext.ShardingHintCondition[] {
						new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, allLogIds)})) {
			ctx.set();
			DBRoute dbRoute = new DBRoute("cal");
			SqlBuilder sqlBuilder = new SqlBuilder();
			//删除日志明细
			sqlBuilder.append("delete from t_cal_businesslogentry where ");
			// The statement is always built but only executed when there are entries, so an empty
			// IN list is never sent.
			sqlBuilder.appendIn("fcostrecordeid", needDelEids.toArray());

			// Delete runs before the insert so the new rows do not sit beside stale rows for the
			// same entries.
			if(needDelEids.size() > 0) {
				DB.execute(dbRoute, sqlBuilder);
			}
			//写入日志明细
			if(eIdInsertEntryLogParamsMap.size() > 0) {
				DB.executeBatch(dbRoute, "insert into t_cal_businesslogentry(fid,fentryid,fcostrecordeid,ferrorinfo,ferrorinfo_tag) values(?,?,?,?,?)",
						new ArrayList<Object[]>(eIdInsertEntryLogParamsMap.values()));
			}
			//没有错误信息的核销日志 刷新状态变正常
			if(sucessOmWfLogIds.size() > 0) {
				SqlBuilder updateSqlBuilder = new SqlBuilder();
				updateSqlBuilder.append("update t_cal_businesslog set fcalstatus='A' where ");
				updateSqlBuilder.appendIn("fid", sucessOmWfLogIds.toArray());
				updateSqlBuilder.append(" and ");
				// Restricts the A status to write-off logs even though the ids came only from
				// write-off rows.
				updateSqlBuilder.append("factionname=?", ActionEnum.MATERIALWRITEOFF.getValue());
				DB.execute(dbRoute, updateSqlBuilder);
			}
			//超过错误次数，调整为B状态
            if(overTimesErrorLogIds.size() > 0) {
                SqlBuilder updateSqlBuilder = new SqlBuilder();
                updateSqlBuilder.append("update t_cal_businesslog set fcalstatus='B' where ");
                updateSqlBuilder.appendIn("fid", overTimesErrorLogIds.toArray());
                DB.execute(dbRoute, updateSqlBuilder);
            }
		}
	}

	/**
	 * 获取成功业务单eId对应的出入库记录
	 */
	private Map<Long,Long> getSucessEidWfRecordIdMap(){
		// Starts as entry id → business bill id for every cost-record entry found; write-off
		// inbound entries may later be overwritten with a write-off record id.
		Map<Long,Long> sucessEIdBizBillIdMap = new HashMap<>(16);
		Map<Long,Set<Long>> idEidsMap = calInTimeContext.getPosIdEidsMap();
		// A null posted map is treated as empty.
		idEidsMap = idEidsMap == null ? new HashMap<>(16) : idEidsMap;
		Set<Long> entryIds = new HashSet<>(16);
		for(Set<Long> eIds : idEidsMap.values()) {
			entryIds.addAll(eIds);
		}
		//单据id + 单据eid 查询核算记录
		Set<Long> billIds = new HashSet<>(idEidsMap.keySet());
		entryIds.addAll(calInTimeContext.getErrorEidBillIdMap().keySet());
		billIds.addAll(calInTimeContext.getErrorEidBillIdMap().values());
		QFilter idF = new QFilter("id", "in", billIds);
		QFilter entryIdF = new QFilter("entry.id", "in", entryIds);
		String selectFields = "bizbillid,entry.bizbillentryid as bizbillentryid,entry.id as entryid,bizentityobject as entity";
		DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", selectFields,new QFilter[] {idF,entryIdF}, null);
		Set<Long> bizBillIds = new HashSet<>(16);//业务单据集合
		Set<Long> bizBillEids = new HashSet<>(16);//业务单据分录集合

		Map<Long,Long> eIdBizBillEntryIdMap = new HashMap<>(16);
		for(Row row : costRecordDs) {
			Long eId = row.getLong("entryid");
			Long bizBillId = row.getLong("bizbillid");
			bizBillIds.add(bizBillId);
			bizBillEids.add(row.getLong("bizbillentryid"));
			eIdBizBillEntryIdMap.put(eId, row.getLong("bizbillentryid"));
			sucessEIdBizBillIdMap.put(eId, bizBillId);
		}

		// Without any write-off inbound entries the plain entry → bill id map is returned.
		if(calInTimeContext.getOmInEidBillIdMap().isEmpty()){
			// 无核销入库分录,不查询出入库记录
			return sucessEIdBizBillIdMap;
		}
		String wfRecordSels = "id,entry.id as entryid,entry.billid as bizbillid,entry.billentryid bizbillentryid";
		QFilter bizBillIdsF = new QFilter("entry.billid", "in", bizBillIds);
		QFilter bizBillEidsF = new QFilter("entry.billentryid", "in", bizBillEids);
		// Only records whose bill type is one of the context's write-off inbound bill types are
		// read.
		QFilter billTypeF = new QFilter("entry.billtype", "in", calInTimeContext.getOmInBills());

		// 按业务单据、分录及单据类型查询出入库记录
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_mdc_omwrfrecord", wfRecordSels, new QFilter[] {bizBillIdsF,bizBillEidsF,billTypeF}, null);
		Map<Long,Long> bizBillEntryIdWfRecordIdMap = new HashMap<>(16);
		for(Row row : dataSet) {
			bizBillEntryIdWfRecordIdMap.put(row.getLong("bizbillentryid"), row.getLong("id"));
		}
		// Both record sources feed one map; if the same business bill entry appears in both, the
		// im_oswfrecord id is kept because it is put last.
		DataSet inOsDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_oswfrecord", wfRecordSels,
				new QFilter[]{bizBillIdsF,bizBillEidsF,billTypeF}, null);
		for(Row row : inOsDataSet) {
			bizBillEntryIdWfRecordIdMap.put(row.getLong("bizbillentryid"), row.getLong("id"));
		}

		Map<Long,Long> eIdBizBillIdMap = new HashMap<>(16);
		for(Map.Entry<Long,Long> eIdBizBillEntryIdEnt : eIdBizBillEntryIdMap.entrySet()) {
            Long eId = eIdBizBillEntryIdEnt.getKey();
			// 跳过非核销入库分录
            if(!calInTimeContext.getOmInEidBillIdMap().containsKey(eId)){
				continue;
			}
			Long bizBillEntryId = eIdBizBillEntryIdEnt.getValue();
			Long wfRecordId = bizBillEntryIdWfRecordIdMap.get(bizBillEntryId);
            // An entry without a matching record keeps its business bill id as value.
            if(wfRecordId != null){
            	eIdBizBillIdMap.put(eId,wfRecordId);
			}
        }
		//成功的构造
		sucessEIdBizBillIdMap.putAll(eIdBizBillIdMap);
		return sucessEIdBizBillIdMap;
	}
	
	/**
	 * Cost-record ids in both sets contribute their bill id to both the audit and the unaudit
	 * update.
	 */
	public void setCalProcessLogSucess(Set<Long> posIds,Set<Long> revIds) {
		Set<Long> sucessCostRecordIds = new HashSet<>(16);
		sucessCostRecordIds.addAll(posIds);
		sucessCostRecordIds.addAll(revIds);
		if(sucessCostRecordIds.isEmpty()) {
			return;
		}
		
		QFilter idF = new QFilter("id", "in", sucessCostRecordIds);
		String selectFields = "id,bizbillid,entry.bizbillentryid as bizbillentryid,entry.id as entryid,bizentityobject as entity";
		DataSet costRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", selectFields, new QFilter[] {idF}, null);
		Set<Long> posBizBillIds = new HashSet<>(16);
		Set<Long> revBizBillIds = new HashSet<>(16);
		for(Row row : costRecordDs) {
			Long costRecordId = row.getLong("id");
			if(posIds.contains(costRecordId)) {
				posBizBillIds.add(row.getLong("bizbillid"));
			}
			if(revIds.contains(costRecordId)) {
				revBizBillIds.add(row.getLong("bizbillid"));
			}
		}
		updateCalProcessCalStatus(posBizBillIds,ActionEnum.AUDIT.getValue());
		updateCalProcessCalStatus(revBizBillIds,ActionEnum.UN_AUDIT.getValue());
	}
	
	
	/**
	 * Sets status A on every log of the given bills for the given action; an empty set issues no
	 * statement.
	 */
	private void updateCalProcessCalStatus(Set<Long> bizBillIds,String actionName) {
		if(bizBillIds.isEmpty()) {
			return;
		}

		DBRoute dbRoute = new DBRoute("cal");
		SqlBuilder updateSqlBuilder = new SqlBuilder();
		updateSqlBuilder.append("update t_cal_businesslog set fcalstatus='A' where ");
		updateSqlBuilder.appendIn("fbizbillid", bizBillIds.toArray());
		updateSqlBuilder.append(" and ");
		updateSqlBuilder.append("factionname=?", actionName);
		DB.execute(dbRoute, updateSqlBuilder);
	}
}
