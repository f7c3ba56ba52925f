/*
 * Runs a configured business chain for business bills and logs the outcome per bill and action.
 * Every public entry point ends in execute. execute either records the bills as waiting (retry=1)
 * or runs the chain inside a transaction, merges errors per bill id and writes the logs. It then
 * calls itself with retry=1 for bills the chain asked to resubmit, so those bills end up logged as
 * waiting. reExecute rebuilds calls from stored logs and drops the retry flag so the chain really
 * runs. Subclasses can change the chain type through getServiceType.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.ErrorMsg;

/**
 * 存货核算的业务服务（服务名 CalBizService）：库存、应付、应收等应用在业务单据操作后调用。
 * 按操作名称取业务链（cal_actionchain，服务类型 B）配置的处理器，依次处理业务单据；调用方的参数（没有时为空参数）
 * 交给各处理器，同时放入处理上下文。
 * 业务链在一个事务中执行，出现异常时回滚，全部单据记为失败；结束后释放处理器加的锁。
 * 每张业务单据每个操作的结果记入业务日志（cal_businesslog）：成功为 1，失败为错误类型（3、4、5，没有类型为 0）。
 * 失败的日志可以用日志的执行操作（excute）重新执行。
 * 参数 retry=1 表示单据的操作暂时不能完成、稍后再执行：只把单据的日志记为待执行（0），不执行业务链；
 * 处理器要求重新提交的单据也这样处理。
 */
public class CalBizService {

    private static final Log logger = LogFactory.getLog(CalBizService.class);

    /**
     * 业务单据同步的服务类型
     */
    public static final String SERVICE_TYPE = "B";

    private static final String LOG_ENTITY = "cal_businesslog";

    private static final String SUCCESS = "1";

    /**
     * Also used as the log status for waiting bills and for failures whose error carries no type.
     */
    private static final String FAIL = "0";

    /**
     * 执行业务单据的操作，结果记入业务日志
     *
     * @param actionName 操作名称（ActionEnum）
     * @param params     接口参数，可以为空
     * @param bizBills   业务单据
     */
    public void doService(String actionName, Map params, DynamicObject[] bizBills) {
        execute(actionName, params, bizBills);
    }

    /**
     * 按id加载业务单据后执行操作
     *
     * @param bizBillIds   业务单据id
     * @param entityNumber 业务单据实体
     */
    public void doService(String actionName, Map params, Set<Long> bizBillIds, String entityNumber) {
        // The entity's metadata is used for loading, so all ids must belong to entityNumber.
        execute(actionName, params, BusinessDataServiceHelper.load(bizBillIds.toArray(),
                EntityMetadataCache.getDataEntityType(entityNumber)));
    }

    /**
     * 执行业务单据的操作，结果记入业务日志并返回
     *
     * @return 失败的业务单据id -> 错误信息，全部成功时为空
     */
    public Map<Long, String> doServiceSync(String actionName, Map params, DynamicObject[] bizBills) {
        Map<Long, String> result = new LinkedHashMap<>(16);
        // Only failed bills appear here, in the order execute returned them.
        for (Map.Entry<Long, ErrorMsg> entry : execute(actionName, params, bizBills).entrySet()) {
            result.put(entry.getKey(), entry.getValue().getErrorMsg());
        }
        return result;
    }

    /**
     * 重新执行业务日志记录的操作（业务日志的执行操作），结果写回这些日志
     *
     * @param logs 业务日志
     */
    public void reExecute(DynamicObject[] logs) {
        Map<List<String>, List<Long>> groups = new LinkedHashMap<>(16);
        for (DynamicObject log : logs) {
            // Logs are grouped by action, entity and stored parameter text, so each group becomes
            // one execute call with the same parameters. Two logs with identical JSON text share a
            // group.
            List<String> key = Arrays.asList(log.getString("actionname"), log.getString("bizentityobject_id"),
                    log.getString("params"));
            groups.computeIfAbsent(key, k -> new ArrayList<>(16)).add(log.getLong("bizbillid"));
        }
        for (Map.Entry<List<String>, List<Long>> group : groups.entrySet()) {
            List<String> key = group.getKey();
            Map params = StringUtils.isEmpty(key.get(2)) ? null : JSON.parseObject(key.get(2), Map.class);
            if (params != null) {
                // Dropping retry makes the re-run execute the chain instead of marking the bills
                // as waiting again.
                params.remove("retry");
            }
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(group.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(key.get(1)));
            execute(key.get(0), params, bizBills);
        }
    }

    /**
     * @return 业务链（cal_actionchain）的服务类型
     */
    protected String getServiceType() {
        return SERVICE_TYPE;
    }

    /**
     * @return 失败的业务单据id -> 错误
     */
    private Map<Long, ErrorMsg> execute(String actionName, Map params, DynamicObject[] bizBills) {
        Map<Long, ErrorMsg> failures = new LinkedHashMap<>(16);
        if (bizBills == null || bizBills.length == 0) {
            return failures;
        }
        // String.valueOf accepts both the text "1" and the number 1 as the retry flag.
        if (params != null && "1".equals(String.valueOf(params.get("retry")))) {
            List<ErrorMsg> waits = new ArrayList<>(bizBills.length);
            CalServiceHelper.handleErrorMsg(waits, bizBills, ResManager.loadKDString("业务单据的操作暂时不能完成，等待重新执行",
                    "CalBizService_0", "fi-cal-business", new Object[0]), FAIL);
            putFailures(failures, waits);
            writeLogs(actionName, params, bizBills, failures);
            return failures;
        }

        if (params == null) {
            // Parameters default to an empty map, so the context copy and later calls never see
            // null.
            params = new HashMap<>(2);
        }
        CalProcessContext context = new CalProcessContext();
        for (Object key : params.keySet()) {
            context.putCustomerParams(String.valueOf(key), params.get(key));
        }
        CalServiceHelper serviceHelper = new CalServiceHelper();
        serviceHelper.setCalProcessContext(context);
        List<ErrorMsg> errors;
        // try-with-resources closes the transaction handle before the finally block runs. The
        // locks taken by processors are therefore released only after the transaction has
        // committed or rolled back.
        try (TXHandle tx = TX.required()) {
            try {
                errors = serviceHelper.doBizChainNew(getServiceType(), actionName, params, bizBills);
            } catch (Exception e) {
                // On any exception the whole transaction is rolled back, and every bill receives
                // the exception message, or the exception's string form when the message is null.
                tx.markRollback();
                logger.error("CalBizService-业务链执行失败：" + actionName, e);
                errors = new ArrayList<>(bizBills.length);
                CalServiceHelper.handleErrorMsg(errors, bizBills, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            for (DLock lock : context.getLockMap().values()) {
                lock.close();
            }
        }
        putFailures(failures, errors);
        writeLogs(actionName, params, bizBills, failures);

        // Bills the processors flagged for resubmission are passed again with retry=1. That call
        // rewrites their logs as waiting, and its failures are merged in, replacing any earlier
        // entry for the same id.
        List<DynamicObject> retryBills = context.getRetryBillDycs();
        if (!retryBills.isEmpty()) {
            Map<String, Object> retryParams = new HashMap<>(params);
            retryParams.put("retry", "1");
            failures.putAll(execute(actionName, retryParams, retryBills.toArray(new DynamicObject[0])));
        }
        return failures;
    }

    /**
     * 按业务单据id合并错误，同一单据的多条错误信息依次连接
     */
    private void putFailures(Map<Long, ErrorMsg> failures, List<ErrorMsg> errors) {
        if (errors == null) {
            return;
        }
        for (ErrorMsg error : errors) {
            // Errors without a bill id cannot be logged per bill and are ignored.
            if (error.getId() == null) {
                continue;
            }
            ErrorMsg old = failures.putIfAbsent(error.getId(), error);
            // The first ErrorMsg for an id is kept, and later non-empty messages are appended to
            // it without a separator. Example: "A" then "B" yields "AB". This changes the first
            // error object itself.
            if (old != null && old != error && !StringUtils.isEmpty(error.getErrorMsg())) {
                old.setErrorMsg(old.getErrorMsg() == null ? error.getErrorMsg() : old.getErrorMsg() + error.getErrorMsg());
            }
        }
    }

    /**
     * 每张业务单据每个操作一条业务日志：已有的更新，没有的新增；业务日期和记账日期取自业务单据
     */
    private void writeLogs(String actionName, Map params, DynamicObject[] bizBills, Map<Long, ErrorMsg> failures) {
        // The first bill decides the entity used for the lookup and for new logs, so all bills are
        // taken to be of one entity. execute never calls this with an empty array.
        String entityNumber = bizBills[0].getDataEntityType().getName();
        List<Long> bizBillIds = new ArrayList<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            bizBillIds.add(bizBill.getLong("id"));
        }
        QFilter filter = new QFilter("bizbillid", "in", bizBillIds);
        filter.and("bizentityobject", "=", entityNumber);
        filter.and("actionname", "=", actionName);
        Map<Long, DynamicObject> logMap = new HashMap<>(16);
        // Ids are found first and the full logs are loaded by id afterwards. If several logs exist
        // for one bill, the last one loaded is the one updated.
        Object[] logIds = Arrays.stream(BusinessDataServiceHelper.load(LOG_ENTITY, "id", filter.toArray()))
                .map(DynamicObject::getPkValue).toArray();
        for (DynamicObject log : BusinessDataServiceHelper.load(logIds, EntityMetadataCache.getDataEntityType(LOG_ENTITY))) {
            logMap.put(log.getLong("bizbillid"), log);
        }
        boolean hasBillNo = bizBills[0].getDataEntityType().getProperties().containsKey("billno");
        // Missing or empty parameters are stored as an empty string, which reExecute reads back as
        // null.
        String paramStr = params == null || params.isEmpty() ? "" : JSON.toJSONString(params);
        List<DynamicObject> logs = new ArrayList<>(bizBills.length);
        for (DynamicObject bizBill : bizBills) {
            long bizBillId = bizBill.getLong("id");
            DynamicObject log = logMap.get(bizBillId);
            if (log == null) {
                log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
                log.set("bizentityobject", entityNumber);
                log.set("bizbillid", bizBillId);
                log.set("actionname", actionName);
                logMap.put(bizBillId, log);
            }
            if (hasBillNo) {
                log.set("billno", bizBill.getString("billno"));
            }
            ErrorMsg error = failures.get(bizBillId);
            String errorType = error == null ? null : error.getErrorType();
            // Example: no error gives 1; an error with type 4 gives 4; an error with an empty type
            // gives 0.
            log.set("success", error == null ? SUCCESS : StringUtils.isEmpty(errorType) ? FAIL : errorType);
            log.set("errorinfo", error == null ? "" : error.getErrorMsg());
            log.set("params", paramStr);
            logs.add(log);
        }
        // Business and booking dates are filled from the bills just before all logs are saved in
        // one call.
        new LogBizTimeResolver(actionName, logs, bizBills).setBizTime();
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
