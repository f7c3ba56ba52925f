// Stand-in of the host platform: a field whose entity is chosen by another field: the id.
package kd.bos.entity.property;

public class ItemClassProp extends LongProp {
    public ItemClassProp(String name) {
        super(name);
    }
}
