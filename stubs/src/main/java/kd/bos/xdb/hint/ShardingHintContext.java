// Stand-in of the host platform: sharding hints for a table; accepted only, as one store holds all.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext();
    }

    public static ShardingHintContext createAndSet(String table, HintCondition condition) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public static class ShardingHintCondition {
        public ShardingHintCondition(String field, FilterType type, Object value) {
        }
    }
}
