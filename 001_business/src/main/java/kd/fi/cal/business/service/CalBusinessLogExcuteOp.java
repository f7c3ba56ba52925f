/*
 * Operation plugin that, when the operation's transaction begins, passes all selected business log
 * entries together to CalBizService.reExecute in one call.
 */
package kd.fi.cal.business.service;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 业务日志（cal_businesslog）的执行操作（excute）：重新执行日志记录的操作，结果写回日志。
 */
public class CalBusinessLogExcuteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        new CalBizService().reExecute(e.getDataEntities());
    }
}
