// Stand-in of the host platform: JSON (de)serialization with fastjson.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SerializationUtils {
    /** A DynamicObject is written as its data: property name -> value (basedata: the referenced object, an entry: its rows). */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj, Collections.newSetFromMap(new IdentityHashMap<>())));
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

    /** Values with their DynamicObjects turned into maps; an object already being written is written as its id. */
    private static Object plain(Object value, Set<Object> path) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            if (!path.add(obj)) {
                return obj.getPkValue();
            }
            Map<String, Object> data = new LinkedHashMap<>();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                data.put(p.getName(), plain(obj.get(p.getName()), path));
            }
            path.remove(obj);
            return data;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item, path));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue(), path));
            }
            return map;
        }
        return value;
    }
}
