// Stand-in of the host platform: JSON to and from Java objects, with fastjson.
package kd.bos.config.client.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    public static <T> T cast(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }
}
