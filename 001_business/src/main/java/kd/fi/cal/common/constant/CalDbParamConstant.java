/*
 * Collects the names under which calculation database parameters are looked up; no values or
 * defaults are held here. Each string is the exact lookup key, so changing even one character of a
 * value makes the constant point at a different parameter. The type in each comment says how the
 * stored value is read. The batch, timeout, split and size entries are numbers that bound work in
 * the code that reads them.
 */
package kd.fi.cal.common.constant;

/**
 * 核算数据库参数的参数名，值由 CalDbParamServiceHelper 按参数名读取。
 */
public class CalDbParamConstant {

    /**
     * The constructor is private and uncalled here, so the class cannot be instantiated from
     * outside and serves only as a holder of static constants.
     */
    private CalDbParamConstant() {
    }

    /** 账簿级成组关系新模式（boolean，升级任务置为 true） */
    public static final String ACCOUNTGROUP_NEWMODEL = "accountgroup_newmodel";

    /** 排序重算每批成本域数（int） */
    public static final String AUTOSORT_BATCHSIZE = "autosort_batchsize";

    /** 排序锁的超时时间（int） */
    public static final String AUTOSORT_REDIS_EXPIRE_TIME = "autosort_redis_expire_time";

    /** 成本调整单是否按成本项目子分录显示（String，"0" 时按要素控制可见性） */
    public static final String BILL_SHOW_SUBELEMENTENTRY = "bill_show_subelemententry";

    /** 业务成组模型（boolean，升级业务成组关系任务置为 true） */
    public static final String BIZGROUP_MODEL = "bizgroup_model";

    /** 业务成组缓存超时秒数（int） */
    public static final String BIZGROUP_CACHE_TIMEOUT = "bizgroup_cache_timeout";

    /** 即时核算最长超时分钟数（int） */
    public static final String CALINTIME_MAXTIMEOUT_MIN = "calintime_maxtimeout_min";

    /** 即时核算失败后不再计算的次数（int） */
    public static final String CALINTIME_NOCALTIMES = "calintime_nocaltimes";

    /** 即时核算每次失败累加的超时分钟数（int） */
    public static final String CALINTIME_TIMEOUT_MIN = "calintime_timeout_min";

    /** 成本域成组后是否排序（boolean） */
    public static final String DAILY_SORT = "daily_sort";

    /** 即时核算按分录拆分（boolean） */
    public static final String ENTRY_SPLIT_INTIME_CAL = "entry_split_intime_cal";

    /** 异常成本处理查询结果缓存超时分钟数（int） */
    public static final String EXPCOST_DATASET_TIMEOUT = "expcost_dataset_timeout";

    /** 生成账簿级成组关系每批数量（int） */
    public static final String GENACTGROUP_BATCHSIZE = "genactgroup_batchsize";

    /** 取价按库存组织拆分（boolean） */
    public static final String GET_PRICE_INVORG_SPLIT = "get_price_invorg_split";

    /** 入库汇总核算查询结果缓存超时分钟数（int） */
    public static final String INCAL_DATASET_TIMEOUT = "incal_dataset_timeout";

    /** 即时核算排序方式（String，"B" 按操作时间） */
    public static final String INTIME_CAL_ORDER = "intime_cal_order";

    /** 成本域是否需要后置成组（boolean） */
    public static final String NEED_AFTER_GROUP = "need_after_group";

    /** 新费用分摊生成调整单每批数量（int） */
    public static final String NEW_FEESHARE_ADJ_BATCHSIZE = "new_feeshare_adj_batchsize";

    /** in 查询拆分大小（int） */
    public static final String QUERY_IN_SPRITSIZE = "query_in_spritsize";

    /** 按记账日期分段查询的天数（int） */
    public static final String SPILT_BOOKDATE_SIZE = "spilt_bookdate_size";
}
