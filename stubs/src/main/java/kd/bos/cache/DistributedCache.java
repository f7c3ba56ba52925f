// Stand-in of the host platform: a shared key-value cache (the host keeps it in redis), here a map within the process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributedCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    /** The value of the key, or null. */
    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
