/*
 * Runs in-time cost calculation for the materials named in the task parameters. It parses the ids,
 * removes materials still in failure back-off, and loads their buffer pool records. The buffer
 * pool manager marks those records and returns an entry-to-bill id map that is handed on to each
 * calculation. The records are then grouped by main entity over three bill entities, and a
 * separate calculation manager runs for each group that has records, all sharing one log manager.
 * Failed materials are only gathered for the final log line.
 */
package kd.fi.cal.formplugin.setting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeBufferPoolManager;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeErrorDomainManager;
import kd.fi.cal.business.calculate.out.calintime.CalInTimeManager;
import kd.fi.cal.business.calculate.out.calintime.CalLogManager;

/**
 * 即时核算任务：参数 matIdStrs（逗号分隔的物料id）。
 * 跳过仍在失败退避时间内的物料，把同一分录既有审核又有反审核的缓冲数据标为作废，
 * 然后按缓冲池中这些物料的单据和分录，每个单据实体各做一次即时核算。
 */
public class CalInTimeTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalInTimeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Set<Long> matIds = new HashSet<>(16);
        String matIdStrs = (String) params.get("matIdStrs");
        // A missing parameter leaves the set empty, and the task returns below without loading
        // anything.
        if (matIdStrs != null) {
            for (String matIdStr : matIdStrs.split(",")) {
                // Blank pieces, such as those from a trailing comma, are skipped; a non-numeric
                // piece throws NumberFormatException and ends the task.
                if (!matIdStr.trim().isEmpty()) {
                    matIds.add(Long.valueOf(matIdStr.trim()));
                }
            }
        }
        //失败物料退避
        matIds.removeAll(new CalInTimeErrorDomainManager().getNoCalMatIds());
        // Stops when no materials were given or all of them were excluded by the back-off.
        if (matIds.isEmpty()) {
            return;
        }
        // Only buffer records of the remaining materials are loaded.
        DynamicObject[] bufferDycs = BusinessDataServiceHelper.load("cal_bufferpool",
                "material,billid,entryid,actionname,entity,issucess,ismaterialtrans", new QFilter("material", "in", matIds).toArray());
        Map<Long, Long> noCalEidBillIdMap = new CalInTimeBufferPoolManager().markCancel(Arrays.asList(bufferDycs));
        Set<Long> errorMatIds = new HashSet<>(16);
        CalLogManager logManager = new CalLogManager();
        //管理器按缓冲数据的实体核算，故每个单据实体（子实体并入主实体）各核算一次
        for (String entity : new String[]{"cal_initbill", "cal_costrecord", "cal_costadjustbill"}) {
            Set<Long> ids = new HashSet<>(16);
            Set<Long> entryIds = new HashSet<>(16);
            boolean matTrans = false;
            for (DynamicObject bufferDyc : bufferDycs) {
                if (entity.equals(CalIntimeBufferPoolHelper.mainEntity(bufferDyc.getString("entity")))) {
                    ids.add(bufferDyc.getLong("billid"));
                    entryIds.add(bufferDyc.getLong("entryid"));
                    // If any record in the group has ismaterialtrans set, the whole group is
                    // calculated with matTrans true.
                    matTrans |= bufferDyc.getBoolean("ismaterialtrans");
                }
            }
            // Entities with no buffer records are skipped, so no manager is built for them.
            if (ids.isEmpty()) {
                continue;
            }
            // Each manager gets all remaining materials, together with only this entity's bill and
            // entry ids.
            CalInTimeManager manager = new CalInTimeManager(matIds, matTrans);
            manager.setIds(ids);
            manager.setEntryIds(entryIds);
            // Each manager receives its own copy of the map, so no two managers share one map
            // instance.
            manager.setNoCalEidBillIdMap(new HashMap<>(noCalEidBillIdMap));
            manager.setLogManager(logManager);
            manager.calculate();
            // Failed materials from all groups are merged for the log line; nothing else here acts
            // on them.
            errorMatIds.addAll(manager.getAllErrorMatIds());
        }
        logger.info("即时核算完成，物料：" + matIds + "，失败物料：" + errorMatIds + "，" + logManager.getInfo());
    }
}
