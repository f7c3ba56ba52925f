/*
 * Splits a batch call into per-bill calls and records each failure instead of stopping. Inherited
 * errors from addErrors and this step's own errors go into one instance list. getErrors returns
 * that live list, not a copy. setCalProcessContext must run before addLock, because addLock writes
 * into the context's lock map.
 */
package kd.fi.cal.business.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cal.business.service.CalProcessContext;
import kd.fi.cal.common.model.SynBillErrInfo;

/**
 * 业务链处理器的基类。
 * 业务链调用整批的 doProcessor，基类逐张调用单张的 doProcessor；单张失败记为该单据的错误，其余单据继续处理。
 * 子类覆盖其中之一即可。错误列表包含前面步骤传下来的错误，业务链用它替换自己的错误列表。
 */
public abstract class AbstractBizProcessor implements IBizProcessor {

    private static final Log logger = LogFactory.getLog(AbstractBizProcessor.class);

    protected CalProcessContext calProcessContext;

    /**
     * This is an instance list, so one processor object keeps collecting errors across every batch
     * call made on it.
     */
    private final List<ErrorMsg> errors = new ArrayList<>(16);

    @Override
    public void doProcessor(Map params, DynamicObject[] bizBills) {
        // A null batch does nothing. Null entries are skipped and recorded nowhere.
        if (bizBills == null) {
            return;
        }
        for (DynamicObject bizBill : bizBills) {
            if (bizBill == null) {
                continue;
            }
            try {
                doProcessor(params, bizBill);
            } catch (Exception e) {
                logger.error(getClass().getName() + "-处理业务单据失败：" + bizBill.getPkValue(), e);
                ErrorMsg msg = new ErrorMsg();
                msg.setId(bizBill.getLong("id"));
                msg.setObject(bizBill);
                msg.setErrorMsg(getErrorMsg(e));
                // Only a business exception whose error code has a code sets an error type; any
                // other failure leaves the type null.
                if (e instanceof KDBizException) {
                    ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                    if (errorCode != null && errorCode.getCode() != null) {
                        msg.setErrorType(String.valueOf(errorCode.getCode()));
                    }
                }
                errors.add(msg);
            }
        }
    }

    /**
     * 处理一张业务单据，默认不做处理
     */
    public void doProcessor(Map params, DynamicObject bizBill) {
    }

    public void setCalProcessContext(CalProcessContext calProcessContext) {
        // Must be set before addLock is called, since addLock reads the lock map from this
        // context.
        this.calProcessContext = calProcessContext;
    }

    /**
     * 加入前面步骤的错误
     */
    public void addErrors(List<ErrorMsg> errList) {
        // A null list is ignored.
        if (errList != null) {
            errors.addAll(errList);
        }
    }

    /**
     * @return 前面步骤的错误加上本步骤的错误
     */
    public List<ErrorMsg> getErrors() {
        return errors;
    }

    /**
     * 记录一张业务单据的错误
     */
    protected void addErrorMsg(Long bizBillId, SynBillErrInfo errInfo) {
        ErrorMsg msg = new ErrorMsg();
        msg.setId(bizBillId);
        // A null errInfo still records the bill id, with a null type and null message.
        msg.setErrorType(errInfo == null ? null : errInfo.getErrorType());
        msg.setErrorMsg(errInfo == null ? null : errInfo.getErrorMsg());
        errors.add(msg);
    }

    /**
     * 登记处理器加的锁，由业务链的调用方在链结束后释放
     */
    protected void addLock(String lockKey, DLock lock) {
        calProcessContext.getLockMap().put(lockKey, lock);
    }

    protected String getErrorMsg(Exception e) {
        // Uses toString when the exception has no message, so the stored message is never null.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
