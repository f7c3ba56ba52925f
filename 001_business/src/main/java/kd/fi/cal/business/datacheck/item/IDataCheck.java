package kd.fi.cal.business.datacheck.item;

import java.util.List;

import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;

/**
 * 数据检查项：数据检查运行时由公共无参构造创建，按检查方案的参数采集异常。
 * 返回 null 表示没有采集到异常。
 */
public interface IDataCheck {

    /**
     * 按一组参数采集异常
     */
    List<ExceptionObj> collectExceptionObj(DataCheckParam param);

    /**
     * 按多组参数采集异常
     */
    List<ExceptionObj> collectExceptionObj(List<DataCheckParam> params);
}
