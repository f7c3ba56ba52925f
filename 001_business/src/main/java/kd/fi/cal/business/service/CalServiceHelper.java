/*
 * Runs a configured chain of processor classes over a batch of business bills and collects
 * per-bill error messages. getServiceSetting reads the ordered implementation class names for a
 * service type and action from cal_actionchain. doBizChain creates each processor by reflection,
 * gives it the shared CalProcessContext and runs it. Before each later step it drops the bills
 * that the previous step reported as errors. handleErrorMsg builds the ErrorMsg entries, one per
 * bill, or a single one when there are no bills.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.process.AbstractBizProcessor;
import kd.fi.cal.business.process.ErrorMsg;
import kd.fi.cal.business.process.IBizProcessor;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;

public class CalServiceHelper {

    private static final Log logger = LogFactory.getLog(CalServiceHelper.class);
    private CalProcessContext calProcessContext = null;
    /**
     * 根据服务类型和业务类型执行业务链
     *
     * @param serviceType 服务类型
     * @param actionName    操作名称
     * @param params     接口参数
     * @param bizBills     业务单据集合
     */
    public static List<ErrorMsg> doBizChain(final String serviceType,final String actionName, Map params, DynamicObject[]  bizBills) throws Exception {
        // A fresh instance is created here, so its calProcessContext stays null. Callers that need
        // a context call setCalProcessContext and then doBizChainNew.
        return new CalServiceHelper().doBizChain(getServiceSetting(serviceType, actionName), params, bizBills, actionName);
    }

    /**
     *业务链处理
     */
    public List<ErrorMsg> doBizChainNew(final String serviceType,final String actionName, Map params, DynamicObject[]  bizBills) throws Exception {
        return doBizChain(getServiceSetting(serviceType, actionName), params, bizBills, actionName);
    }

    /**
     * 执行业务链
     *
     * @param implClassList 业务链实现类数组
     * @param params     接口参数
     * @param bizBills     业务单据集合
     * @param actionName    操作名称
     */
    public List<ErrorMsg> doBizChain(List<String> implClassList, Map params, DynamicObject[] bizBills,String actionName) throws Exception {
        // errList stays null until a step sets it. If every processor is found, the result is the
        // list from the last processor's getErrors.
        List<ErrorMsg> errList = null;
        Map<String, DLock> lockMap = null;

        // Errors raised here for audit and unaudit are tagged with error type "4". For other
        // actions the type is left unset.
        boolean auditOrUnaudit = ActionEnum.AUDIT.getValue().equals(actionName) || ActionEnum.UN_AUDIT.getValue().equals(actionName);
        for (int i = 0; i < implClassList.size(); i++) {
            String className = implClassList.get(i);
            AbstractBizProcessor process = (AbstractBizProcessor) getProcessByName(className);
            if (process == null) {
                // This is a fresh list, so errors from earlier steps are not part of the result.
                // Every remaining bill gets the missing-processor message, and the chain stops.
                errList = new ArrayList<>();
                String msg = String.format(ResManager.loadKDString("找不到处理器：%1$s", "CalServiceHelper_0", "fi-cal-business", new Object[0]), className);
                if (auditOrUnaudit){
                    handleErrorMsg(errList, bizBills, msg, "4");
                }else {
                    handleErrorMsg(errList, bizBills, msg);
                }
                break;
            } else {
                //处理上个步骤的失败数据，不在本次处理链中处理
                if (errList != null && errList.size() > 0) {
                    // If no bills are left after earlier filtering, the chain ends and the
                    // previous step's errors are returned.
                    if (bizBills == null || bizBills.length <= 0) {
                        break;
                    }
                    // Earlier errors are handed to this processor before it runs.
                    process.addErrors(errList);
                    List<DynamicObject> list = new ArrayList<>();
                    // Example: with bills of ids 1, 2 and 3 and an error for id 2, the next step
                    // gets only bills 1 and 3. Null array entries are dropped as well.
                    for (int j = 0; j < bizBills.length; j++) {
                        if (bizBills[j] == null) {
                            continue;
                        }
                        boolean isErrBill = false;
                        for (ErrorMsg msg : errList) {
                            if (msg.getId().equals(bizBills[j].getLong("id"))) {
                                isErrBill = true;
                                break;
                            }
                        }
                        if (!isErrBill) {
                            list.add(bizBills[j]);
                        }
                    }
                    bizBills = list.toArray(new DynamicObject[0]);
                }
                long startTime = System.currentTimeMillis();
                process.setCalProcessContext(calProcessContext);
                // Each processor runs in its own trace span named after its class. An exception
                // from doProcessor closes the span and propagates out of doBizChain, so no error
                // list is returned.
                try(TraceSpan traceSpan = Tracer.create("CalServiceHelper." + className, className)) {
                    process.doProcessor(params, bizBills);
                }
                logger.info(process.getClass().getName() + "耗时：" + (System.currentTimeMillis() - startTime) + "ms");

                // This step's errors decide which bills the next step skips. They are also the
                // result if this is the last step.
                errList = process.getErrors();
            }
        }
        // When no chain is configured, every bill gets the "not configured" error.
        if (implClassList.size() == 0) {
            errList = new ArrayList<>();
            if (auditOrUnaudit) {
                handleErrorMsg(errList, bizBills, ResManager.loadKDString("没有配置该接口", "CalServiceHelper_1", "fi-cal-mservice", new Object[0]), "4");
            }else {
                handleErrorMsg(errList, bizBills, ResManager.loadKDString("没有配置该接口", "CalServiceHelper_1", "fi-cal-mservice", new Object[0]));
            }
        }
        return errList;
    }

    /**
     * The class is loaded by its fully qualified name and built with its no-argument constructor.
     * Reflection exceptions propagate to the caller.
     */
    public static IBizProcessor getProcessByName(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Class<IBizProcessor> process = (Class<IBizProcessor>) Class.forName(className);
        return process.newInstance();
    }

    /**
     * 获取业务链处理器
     *
     * @param serviceType 服务类型
     * @param actionName 操作名称
     */
    public static List<String> getServiceSetting(final String serviceType,final String actionName) {
        // Rows are ordered by entry.exeseq, so the processors run in their configured sequence.
        String fields = "entry.exeseq,entry.implclass";
        QFilter settingFilter = new QFilter("servicetype", "=", serviceType);
        settingFilter.and(new QFilter("actionname", "=", actionName));
        // For audit with service type "B" under the new plan, only the setting numbered
        // SYNC_CALBILL_AUDIT_NEW_SYS is used. Otherwise the entries of every matching setting are
        // returned.
        if (ActionEnum.AUDIT.getValue().equals(actionName) && "B".equals(serviceType)){  //判断新老系统
            Boolean useNewPlan = CommonSettingHelper.isUseNewPlan();
            if (useNewPlan){ //true 新系统单据
                settingFilter.and(new QFilter("settingnum", "=", "SYNC_CALBILL_AUDIT_NEW_SYS"));
            }
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("CalServiceHelper.getServiceSetting." + serviceType + actionName, "cal_actionchain", fields, new QFilter[]{settingFilter}, "entry.exeseq");
        List<String> implList = new ArrayList<>(32);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String implClassStr = row.get("entry.implclass").toString();
            implList.add(implClassStr);
        }
        return implList;
    }


    /**
     * 统一的异常消息处理
     */
    public static void handleErrorMsg(List<ErrorMsg> errList, DynamicObject[] bizBills, String errorMsg) {
        handleErrorMsg(errList, bizBills, errorMsg, null);
    }
    /**
     * 统一的异常消息处理
     *
     * @param errType  异常类型
     */
    public static void handleErrorMsg(List<ErrorMsg> errList, DynamicObject[] bizBills, String errorMsg, String errType) {
        // Each bill gets its own message carrying the bill and its id. With null or empty bills,
        // one message without an id is added, so the failure is still reported.
        if (bizBills != null && bizBills.length > 0) {
            for (DynamicObject bizBill : bizBills) {
                ErrorMsg msg = new ErrorMsg();
                if (StringUtils.isNotEmpty(errType)) {
                    msg.setErrorType(errType);
                }
                msg.setErrorMsg(errorMsg);
                msg.setObject(bizBill);
                msg.setId(bizBill.getLong("id"));
                errList.add(msg);
            }
        } else {
            ErrorMsg msg = new ErrorMsg();
            if (StringUtils.isNotEmpty(errType)) {
                msg.setErrorType(errType);
            }
            msg.setErrorMsg(errorMsg);
            errList.add(msg);
        }
    }

    public void setCalProcessContext(CalProcessContext calProcessContext) {
        this.calProcessContext = calProcessContext;
    }

}
