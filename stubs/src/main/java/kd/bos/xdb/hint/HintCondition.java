// Stand-in of the host platform: one sharding hint condition (accepted only; nothing to shard).
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    public HintCondition(String field, FilterType type, Object value) {
    }
}
