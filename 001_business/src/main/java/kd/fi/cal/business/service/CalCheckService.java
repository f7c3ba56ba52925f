package kd.fi.cal.business.service;

/**
 * 存货核算的检查修复服务（服务名 CalCheckService）：核算的修复任务发现成本记录与其他应用的数据不一致时调用，
 * 如核销记录已不存在的拆单 A 记录的反核销（PURUNWRITEOFF、SALEUNWRITEOFF）。
 * 与业务服务 CalBizService 一样执行业务链、记业务日志，只是取服务类型 C（检查修复）配置的业务链。
 */
public class CalCheckService extends CalBizService {

    /**
     * 检查修复的服务类型
     */
    public static final String CHECK_SERVICE_TYPE = "C";

    @Override
    protected String getServiceType() {
        // Only the chain lookup changes; logging, retry handling and lock release are inherited.
        return CHECK_SERVICE_TYPE;
    }
}
