/*
 * Fires named costing events. fire loads the plugin class names registered for an event type,
 * makes each class by reflection and calls doPlugin with a parameter map. The two public entry
 * points, exception-cost processing and receipt summary costing, both go through fire.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.model.CalculateInParams;
import kd.fi.cal.plugin.IBizPlugin;

/**
 * 核算自定义事件：把事件参数交给注册在 cal_customevent 上的扩展插件（eventtype 事件、plugin 插件类），
 * 插件类实现 IBizPlugin，参数放在 doPlugin 的 Map 里。没有注册插件的事件什么也不做。
 */
public class CalCustomEventCallHelper {

    private static final Log log = LogFactory.getLog(CalCustomEventCallHelper.class);

    /** 异常成本处理后事件 */
    private static final String EXCEPTION_COST_EVENT = "calexceptioncost";
    /** 入库汇总核算后事件 */
    private static final String REC_SUM_EVENT = "calrecsum";

    /**
     * 异常成本处理完成后，参数为异常成本任务的参数
     */
    public static void calExceptionCostEventCall(Map<String, Object> params) {
        fire(EXCEPTION_COST_EVENT, params);
    }

    /**
     * 入库汇总核算更新成本后：paramsList 汇总行，detailMap 汇总行id -> 明细，costAccountId 成本账簿
     */
    public static void calRecSumEventCall(List<CalculateInParams> paramsList, Map<String, List> detailMap,
            Long costAccountId) {
        // These three keys are the names plugins read from the map.
        Map<String, Object> params = new HashMap<>(4);
        params.put("paramsList", paramsList);
        params.put("detailMap", detailMap);
        params.put("costAccountId", costAccountId);
        fire(REC_SUM_EVENT, params);
    }

    private static void fire(String eventType, Map<String, Object> params) {
        DynamicObjectCollection plugins = QueryServiceHelper.query("cal_customevent", "plugin",
                new QFilter("eventtype", "=", eventType).toArray(), "id");
        for (DynamicObject row : plugins) {
            String pluginClass = row.getString("plugin");
            log.info("CalCustomEventCallHelper-" + eventType + ":" + pluginClass);
            // An exception thrown by one plugin propagates and stops the plugins after it.
            getPlugin(pluginClass).doPlugin(params, null);
        }
    }

    private static IBizPlugin getPlugin(String className) {
        try {
            // The class needs an accessible no-argument constructor; reflective failures are
            // rethrown as KDBizException carrying only the message.
            return (IBizPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
