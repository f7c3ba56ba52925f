/*
 * Pairs an error type with its message, both fixed when the object is constructed.
 */
package kd.fi.cal.common.model;

/**
 * 同步业务单据生成核算记录时的错误信息
 */
public class SynBillErrInfo {

    /** 错误类型 */
    private final String errorType;

    private final String errorMsg;

    /**
     * Both values are stored exactly as given, null included.
     */
    public SynBillErrInfo(String errorType, String errorMsg) {
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
