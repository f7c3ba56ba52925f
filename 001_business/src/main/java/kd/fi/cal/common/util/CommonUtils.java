/*
 * Groups static helpers for costing: the shared database route for "cal", a query path for an
 * entity field, stack-trace text, error text from an operation result, and comma trimming. The
 * methods share no state apart from the route constant.
 */
package kd.fi.cal.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 核算通用工具
 */
public class CommonUtils {

    /**
     * A single route instance is created once and returned on every call.
     */
    private static final DBRoute CAL_ROUTE = new DBRoute("cal");

    private CommonUtils() {
    }

    /**
     * 核算库的路由
     */
    public static DBRoute getCalDBRouteKey() {
        return CAL_ROUTE;
    }

    /**
     * 字段在实体中的查询路径：分录上的字段加上分录名，如 entryentity.material；表头字段或找不到的字段原样返回
     */
    public static String getFieldPath(String entity, String field) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty property = entityType.findProperty(field);
        // Only the property's immediate parent name is prefixed. For example, a field on
        // entryentity gives "entryentity.material", while a header field or an unknown field is
        // returned unchanged.
        if (property != null && property.getParent() instanceof EntryType) {
            return property.getParent().getName() + "." + field;
        }
        return field;
    }

    /**
     * 异常的堆栈文本
     */
    public static String getLogMessage(Exception e) {
        // Integer.MAX_VALUE means the trace is never cut.
        return getLogMessage(e, Integer.MAX_VALUE);
    }

    /**
     * 异常的堆栈文本，最多 length 个字符
     */
    public static String getLogMessage(Throwable e, int length) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        String message = writer.toString();
        // A 25-character trace with length 10 gives its first 10 characters. A negative length
        // makes substring throw StringIndexOutOfBoundsException.
        return message.length() > length ? message.substring(0, length) : message;
    }

    /**
     * 操作结果的错误信息，操作成功且没有错误时为空串
     */
    public static String getOpErrorMsg(OperationResult result) {
        StringBuilder msg = new StringBuilder();
        if (result == null) {
            return msg.toString();
        }
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        if (errors != null) {
            for (IOperateInfo error : errors) {
                // Each error is cast to OperateInfo, so any other IOperateInfo implementation
                // throws ClassCastException. The messages are joined with no separator.
                msg.append(((OperateInfo) error).getMessage());
            }
        }
        // The result's own message is used only when no error produced text and the operation
        // failed. A successful result with no errors therefore gives "".
        if (msg.length() == 0 && !result.isSuccess() && result.getMessage() != null) {
            msg.append(result.getMessage());
        }
        return msg.toString();
    }

    /**
     * 去掉首尾的逗号，如 ",a,b," 得到 "a,b"；null 得到空串
     */
    public static String trimComma(String str) {
        if (str == null) {
            return "";
        }
        int start = 0;
        int end = str.length();
        // For ",,a,b," start moves to 2 and end moves back to 5, which gives "a,b". Commas inside
        // the string are kept, and a string made only of commas gives "".
        while (start < end && str.charAt(start) == ',') {
            start++;
        }
        while (end > start && str.charAt(end - 1) == ',') {
            end--;
        }
        return str.substring(start, end);
    }
}
