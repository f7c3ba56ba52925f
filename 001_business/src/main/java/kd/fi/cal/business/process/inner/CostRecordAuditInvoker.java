/*
 * After cost records are audited, and only when the real-time calculation parameter is on, writes
 * one buffer-pool row per cost record entry with the audit action, then starts one real-time
 * calculation task for the materials involved. A map set beforehand can override the business bill
 * id written into each row; without an entry in it, the id stored on the cost record is used.
 */
package kd.fi.cal.business.process.inner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CalBufferPoolEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 核算成本记录审核后推进下一环节：开启实时核算（参数 ENTRY_SPLIT_INTIME_CAL）时，
 * 把审核的成本记录分录放入实时核算缓冲池（动作为审核），并按物料触发实时核算任务。
 */
public class CostRecordAuditInvoker {

    private static final Log logger = LogFactory.getLog(CostRecordAuditInvoker.class);

    private static final String COST_RECORD = "cal_costrecord";

    /**
     * Maps cost record id to business bill id. It is never null, because the setter swaps a null
     * argument for an empty map, so the lookup in invoke needs no null check.
     */
    private Map<Long, Long> costRecIdBizBillIdMap = new HashMap<>(16);

    /**
     * @param costRecIdBizBillIdMap 成本记录id -> 业务单据id
     */
    public void setCostRecIdBizBillIdMap(Map<Long, Long> costRecIdBizBillIdMap) {
        this.costRecIdBizBillIdMap = costRecIdBizBillIdMap == null ? new HashMap<>(16) : costRecIdBizBillIdMap;
    }

    /**
     * @param costRecordIds 已审核的成本记录id
     */
    public void invoke(Set<Long> costRecordIds) {
        if (costRecordIds == null || costRecordIds.isEmpty()) {
            return;
        }
        // Boolean.TRUE.equals treats a missing or null parameter the same as false, so nothing is
        // buffered unless the parameter is explicitly true.
        if (!Boolean.TRUE.equals(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL))) {
            return;
        }
        List<DynamicObject> bufferDycs = new ArrayList<>(16);
        Set<Long> matIds = new HashSet<>(16);
        // Selecting entry fields makes the query return one row per entry. A record with three
        // entries yields three buffer rows that share billid and bookdate but have distinct
        // entryid values.
        for (DynamicObject row : QueryServiceHelper.query(COST_RECORD,
                "id,bookdate,bizbillid,entry.id,entry.material,entry.bizbillentryid",
                new QFilter("id", "in", costRecordIds).toArray())) {
            long costRecordId = row.getLong("id");
            Long bizBillId = costRecIdBizBillIdMap.get(costRecordId);
            DynamicObject buffer = BusinessDataServiceHelper.newDynamicObject("cal_bufferpool");
            buffer.set("material", row.getLong("entry.material"));
            buffer.set("billid", costRecordId);
            buffer.set("entryid", row.getLong("entry.id"));
            buffer.set("actionname", ActionEnum.AUDIT.getValue());
            buffer.set("actiontime", TimeServiceHelper.now());
            buffer.set("ismaterialtrans", Boolean.FALSE);
            buffer.set("entity", COST_RECORD);
            buffer.set("isdeletebill", Boolean.FALSE);
            buffer.set("bookdate", row.getDate("bookdate"));
            buffer.set("issucess", CalBufferPoolEnum.CALING.getValue());
            // Example: if the map holds 1001 -> 5005, the row for cost record 1001 gets 5005 even
            // when the record itself stores a different bizbillid.
            buffer.set("bizbillid", bizBillId == null ? row.getLong("bizbillid") : bizBillId);
            buffer.set("bizbillentryid", row.getLong("entry.bizbillentryid"));
            buffer.set("caltimes", 0);
            bufferDycs.add(buffer);
            matIds.add(row.getLong("entry.material"));
        }
        if (bufferDycs.isEmpty()) {
            return;
        }
        // The rows are saved before the task is dispatched. matIds is a set, so a material that
        // appears in several entries is passed only once.
        SaveServiceHelper.save(bufferDycs.toArray(new DynamicObject[0]));
        String taskId = new CalInTimeBufferPoolManager().dispatchTask(matIds);
        logger.info("CostRecordAuditInvoker-实时核算任务：" + taskId + "，物料：" + matIds);
    }
}
