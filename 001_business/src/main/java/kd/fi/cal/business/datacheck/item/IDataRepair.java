/*
 * Declares the repair step that receives a check's collected exceptions for handling.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.List;

import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * 可修复的数据检查项：用户要求修复时，数据检查运行把采集到的异常交给它处理。
 */
public interface IDataRepair {

    void dealExceptionObj(List<ExceptionObj> exceptionList);
}
