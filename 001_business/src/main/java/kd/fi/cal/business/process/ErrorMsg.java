/*
 * Mutable holder for one failed bill: its id, an optional error type code, the message and, where
 * set, the bill itself. Any field may stay null.
 */
package kd.fi.cal.business.process;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务链中一张业务单据的处理失败信息。id 为业务单据id，业务链据此把失败的单据移出后续步骤。
 */
public class ErrorMsg {

    private Long id;

    private String errorType;

    private String errorMsg;

    /**
     * Set only for failures caught in the batch loop; addErrorMsg leaves it null.
     */
    private DynamicObject object;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public DynamicObject getObject() {
        return object;
    }

    public void setObject(DynamicObject object) {
        this.object = object;
    }
}
