// Stand-in of the host platform: the "empty" filter value (null, '' or ' ').
package kd.bos.orm.query;

public enum QEmptyValue {
    value
}
