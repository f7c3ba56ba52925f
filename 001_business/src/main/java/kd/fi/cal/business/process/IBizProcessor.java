package kd.fi.cal.business.process;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务链处理器。业务链（cal_actionchain）按类名创建处理器，再把本步骤的业务单据交给它。
 */
public interface IBizProcessor {

    /**
     * @param params   接口参数
     * @param bizBills 本步骤要处理的业务单据
     */
    void doProcessor(Map params, DynamicObject[] bizBills);
}
