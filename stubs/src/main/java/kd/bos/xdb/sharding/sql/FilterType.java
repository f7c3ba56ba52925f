// Stand-in of the host platform: comparison kinds of sharding hints (nothing is sharded here).
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le, in_range
}
