/*
 * Static accessors over the "cal" application cache, with one key for the batch size, stored as an
 * Integer, and one for progress, stored as JSON text holding percent and text. Both getters return
 * defaults when nothing valid is stored, so readers never see null.
 */
package kd.fi.cal.business.balance.recal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 余额重算的共享缓存（核算应用缓存）：每批处理的数量，重算进度（百分比 percent 和说明 text）。
 * 重算面板写入每批数量、读取进度，后台重算写入进度。
 */
public class CalBalReCalCache {

    private static final String APP_ID = "cal";

    private static final String KEY_BATCH_COUNT = "cal_recal_batchcount";

    private static final String KEY_PERCENT = "cal_recal_percent";

    /** 未设置每批数量时的默认值 */
    static final int DEFAULT_BATCH_COUNT = 1000;

    private static IAppCache cache() {
        return AppCache.get(APP_ID);
    }

    public static void setBatchCount(int batchCount) {
        // Stores any value unchecked; zero or negative values are masked later by getBatchCount.
        cache().put(KEY_BATCH_COUNT, Integer.valueOf(batchCount));
    }

    /**
     * 每批处理的数量，未设置或不大于 0 时取默认值
     */
    public static int getBatchCount() {
        Integer batchCount = cache().get(KEY_BATCH_COUNT, Integer.class);
        // An absent value, 0, or -5 each gives 1000; a stored 500 gives 500.
        return batchCount == null || batchCount.intValue() <= 0 ? DEFAULT_BATCH_COUNT : batchCount.intValue();
    }

    public static void setReCalPercent(int percent, String text) {
        JSONObject data = new JSONObject();
        data.put("percent", Integer.valueOf(percent));
        data.put("text", text);
        // Each call overwrites the previous progress, stored as a JSON string that getReCalPercent
        // parses back.
        cache().put(KEY_PERCENT, data.toJSONString());
    }

    /**
     * 当前进度：percent 百分比，text 说明；还没有进度时为 0 和空说明
     */
    public static JSONObject getReCalPercent() {
        String data = cache().get(KEY_PERCENT, String.class);
        // Before any progress is written, a new object with percent 0 and empty text is returned
        // instead of null.
        if (data == null) {
            JSONObject empty = new JSONObject();
            empty.put("percent", Integer.valueOf(0));
            empty.put("text", "");
            return empty;
        }
        return JSON.parseObject(data);
    }
}
