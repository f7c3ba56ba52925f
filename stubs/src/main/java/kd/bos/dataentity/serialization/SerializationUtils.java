// Stand-in of the host platform: JSON (de)serialization with fastjson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return (T) JSON.parseObject(json, clazz);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List fromJsonStringToList(String json, Class clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseArray(json, clazz);
    }
}
