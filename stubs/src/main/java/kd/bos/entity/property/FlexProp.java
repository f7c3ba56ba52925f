// Stand-in of the host platform: a flex (auxiliary property) field: the id of its value row.
package kd.bos.entity.property;

public class FlexProp extends LongProp {
    public FlexProp(String name) {
        super(name);
    }
}
