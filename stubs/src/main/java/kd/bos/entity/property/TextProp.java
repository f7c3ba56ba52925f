// Stand-in of the host platform: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name);
        defValue = "";
    }

    @Override
    public Object normalize(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }
}
