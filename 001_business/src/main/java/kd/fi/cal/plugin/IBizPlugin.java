package kd.fi.cal.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务插件：取价方案或成组设置里按类名配置的扩展处理。
 * 类需要公共的无参构造方法，调用方按类名反射创建。
 */
public interface IBizPlugin {

    /**
     * @param params 调用方传入的参数
     * @param bills  调用方传入的单据，可以为 null
     * @return 调用方约定的结果，例如分录id到单价的映射
     */
    Object doPlugin(Map<String, Object> params, DynamicObject[] bills);
}
