/*
 * Drives one in-time cost calculation run for a set of material ids inside a new transaction.
 * calculate calls doCalculate; when not in material-transaction mode and some materials fail, it
 * removes them from the set and runs doCalculate again on the rest, and any throwable marks the
 * transaction for rollback and is rethrown. Each doCalculate builds a fresh CalInTimeContext,
 * loads buffer-pool rows into it through cacheBillId, then runs accounting, error recording, entry
 * and head status updates, log handling, after-handling and buffer cleanup in that order, writing
 * each step to logManager. setLogManager must be called first, since doCalculate uses logManager
 * without a null check.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CalBufferPoolEnum;

public class CalInTimeManager {
	
	private final boolean matTrans;
	private Set<Long> matIds;
	private Set<Long> ids;
	private Set<Long> entryIds;
	/**
	 * Accumulate across both passes of calculate, unlike the per-pass context.
	 */
	private Set<Long> allErrorMatIds = new HashSet<>(16);
	private Set<Long> allErroEids = new HashSet<>(16);
	private CalInTimeContext calInTimeContext = null;
	/**
	 * Not cleared between passes, so the second pass's context also receives cancelled entries
	 * cached in the first.
	 */
	private Map<Long,Long> noCalEidBillIdMap = new HashMap<>(16);//单据取消的分录
	private CalLogManager logManager;

	public CalInTimeManager(Set<Long> matIds,boolean matTrans) {
		this.matIds = matIds;
		this.matTrans = matTrans;
	}

	public void calculate() {
		/*
		 * 新事务中核算，出错回滚；
		 * 非物料事务时剔除错误物料后重算
		 */
		try(TXHandle t = TX.requiresNew()){
			try {
				Set<Long> errorMatIds = this.doCalculate();
				// The second pass's error materials are not checked; only the first result
				// triggers a retry.
				if(!matTrans && errorMatIds.size() > 0) {
					//剔除错误物料
					this.matIds.removeAll(errorMatIds);
					//剩余物料再次核算
					this.doCalculate();
				}
			}catch(Throwable e) {
				t.markRollback();
				throw e;
			}
		}
	}

	public Set<Long> doCalculate() {
		this.calInTimeContext = new CalInTimeContext();
		calInTimeContext.setMatTrans(matTrans);
		calInTimeContext.setMatIds(matIds);
		calInTimeContext.setSrcIds(ids);
		calInTimeContext.setSrcEntryIds(entryIds);

		//未找到任何物料 直接返回无错误物料
		if(matIds.isEmpty()) {
			// Returns the same empty set, which callers read as no error materials.
			return matIds;
		}

		CalInTimeBufferPoolManager bufferPoolManager = new CalInTimeBufferPoolManager(calInTimeContext);
		bufferPoolManager.setFilterTimes(true);
		DataSet bufferDs = bufferPoolManager.getBufferDs(calInTimeContext.getMatIds(),calInTimeContext.getSrcIds(),calInTimeContext.getSrcEntryIds());

		//缓存缓冲池中的单据和分录
		try {
			cacheBillId(bufferDs);
		} finally {
			// Closed in finally so the buffer data set is released even if caching throws.
			bufferDs.close();
		}
		logManager.appenInfo("getBufferDs");
		logManager.appenInfo(calInTimeContext);
		//核算及更新来源单据
		CalInTimeAcctHandle acctHandle = new CalInTimeAcctHandle(calInTimeContext);
		acctHandle.handle();

		logManager.appenInfo("acctHandle");
		logManager.appenInfo(calInTimeContext);
		//记录核算问题
		Set<Long> errorMatIds = acctHandle.getErrorMatIds();
		CalInTimeErrorDomainManager errorDomainManager = new CalInTimeErrorDomainManager();
		// When any material fails, the posted and reversed maps are emptied so later steps treat
		// no bill as successfully calculated.
		if(errorMatIds.size() > 0) {
			//清空核算成功信息
			calInTimeContext.getPosIdEidsMap().clear();
			calInTimeContext.getRevIdEidsMap().clear();
			errorDomainManager.recordError(errorMatIds);
			allErrorMatIds.addAll(errorMatIds);
			allErroEids.addAll(calInTimeContext.getErrorEidBillIdMap().keySet());
		}
		logManager.appenInfo("recordError");
		// 更新分录状态
		CalInTimeBillStatusManager billStatusManager = new CalInTimeBillStatusManager(calInTimeContext);
		billStatusManager.updateEntryStatus();
		logManager.appenInfo("updateEntryStatus");
		logManager.appenInfo(calInTimeContext);
		//1.对于成功的单据缓冲池处理
		bufferPoolManager.updateBufferPoolSucess();
		logManager.appenInfo("updateEntryStatus");
		//收集完成的单据
		Set<Long> posIds = bufferPoolManager.getFinishBill(true);
		Set<Long> revIds = bufferPoolManager.getFinishBill(false);
		logManager.appenInfo("getFinishBill");
		//2.存货核算相关单据更新状态
		billStatusManager.updateHeadStatus(posIds,revIds);
		logManager.appenInfo("updateHeadStatus");
		//日志处理
		CalInTimeLogHandle calInTimeLogHandle = new CalInTimeLogHandle(calInTimeContext);	
		calInTimeLogHandle.handle();
		//成功记录的日志状态更新
		calInTimeLogHandle.setCalProcessLogSucess(posIds,revIds);
		logManager.appenInfo("calInTimeLogHandle");

        // 更新计算结果到单据
        CalInTimeAfterHandle afterHandle = new CalInTimeAfterHandle(calInTimeContext);
        afterHandle.afterCalInTime(posIds,revIds);
        logManager.appenInfo("afterCalInTime");

		//清除缓冲池
		bufferPoolManager.clearBufferPool();
		logManager.appenInfo("clearBufferPool");
		//清除无单据记录
		bufferPoolManager.clearNoBillData(this.matIds);
		logManager.appenInfo("clearNoBillData");
		//成功物料消除实时异常
		if(errorMatIds.isEmpty()) {
			errorDomainManager.clearErrorInfo(this.matIds);
		}
		logManager.appenInfo("clearNoBillData");
		return errorMatIds;
	}

	/**
	 * 缓存过滤业务数据id
	 * @param bufferDs
	 */
	private void cacheBillId(DataSet bufferDs) {
		Map<Long, Long> costRecIdBizBillIdMap = new HashMap<>(16);
		Map<Long,Long> omInEidBillIdMap = calInTimeContext.getOmInEidBillIdMap();
		for(Row row :bufferDs) {
			String entity = row.getString("entity");
			// Sub-entity names are mapped to their main entity; an empty entity leaves the current
			// entity from an earlier row unchanged.
			if("cal_costrecord_subentity".equals(entity)) {
				entity = "cal_costrecord";
			}else if("cal_costadjust_subentity".equals(entity)) {
				entity = "cal_costadjustbill";
			}
			if(!StringUtils.isEmpty(entity)) {
				calInTimeContext.setCurEntity(entity);
			}
			String actionName = row.getString("actionname");
			Long billId = row.getLong("billid");
			Long entryId = row.getLong("entryid");

			// Cancelled cost-record entries are collected for the log handler's deletion of their
			// detail rows.
			if("cal_costrecord".equals(entity) && CalBufferPoolEnum.CANCEL.getValue().equals(row.getString("issucess"))) {
				this.noCalEidBillIdMap.put(entryId, billId);
			}
			//存货核算单据id
			costRecIdBizBillIdMap.put(billId, row.getLong("bizbillid"));

			if(ActionEnum.AUDIT.getValue().equals(actionName)) {
				Map<Long, Set<Long>> posIdEidsMap = calInTimeContext.getPosIdEidsMap();

				Set<Long> entryIds = posIdEidsMap.computeIfAbsent(billId, k ->  new HashSet<Long>(16));
				entryIds.add(entryId);
			}else if(ActionEnum.MATERIALWRITEOFF.getValue().equals(actionName)) {
				Map<Long, Set<Long>> posIdEidsMap = calInTimeContext.getPosIdEidsMap();
				Set<Long> entryIds = posIdEidsMap.computeIfAbsent(billId, k ->  new HashSet<Long>(16));
				entryIds.add(entryId);
				omInEidBillIdMap.put(entryId, billId);
			}else if(ActionEnum.UN_AUDIT.getValue().equals(actionName)) {
				Set<Long> entryIds = calInTimeContext.getRevIdEidsMap().computeIfAbsent(billId, k ->  new HashSet<Long>(16));
				entryIds.add(entryId);
			}
			//需要删除成本调整id
			if(row.getBoolean("isdeletebill")) {
				calInTimeContext.getNeedDelCostAdjustIds().add(billId);
			}
		}
		// 计算分组增加了的总成本
		CalInTimeWfGroupHandle handle = new CalInTimeWfGroupHandle();
		handle.setOmInEidBillIdMap(omInEidBillIdMap);
		handle.handle();
		calInTimeContext.getTotalAddedGroupCost().putAll(handle.getTotalAddedGroupCost());
		//缓存单据取消的分录
		calInTimeContext.getNoCalEidBillIdMap().putAll(noCalEidBillIdMap);
		calInTimeContext.setCostRecIdBizBillIdMap(costRecIdBizBillIdMap);
	}

	public void setIds(Set<Long> ids) {
		this.ids = ids;
	}

	public Set<Long> getIds() {
		return ids;
	}

	public void setEntryIds(Set<Long> entryIds) {
		this.entryIds = entryIds;
	}

	public Set<Long> getEntryIds() {
		return entryIds;
	}

	public Set<Long> getAllErrorMatIds() {
		return allErrorMatIds;
	}

	public void setNoCalEidBillIdMap(Map<Long, Long> noCalEidBillIdMap) {
		this.noCalEidBillIdMap = noCalEidBillIdMap;
	}

	public void setLogManager(CalLogManager logManager){
		this.logManager = logManager;
	}

	public Set<Long> getAllErroEids() {
		return allErroEids;
	}
}
