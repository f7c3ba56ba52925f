// Stand-in of the host platform: the fields of a DataSet's rows.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Field names are looked up case-insensitively; the first field of a name wins. */
public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The field of that name; an unknown name throws. */
    public Field getField(String name) {
        return fields[require(name)];
    }

    int indexOf(String name) {
        Integer i = index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    int require(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + this);
        }
        return i;
    }

    int size() {
        return fields.length;
    }

    /** The stored value of column i read as the field's type. */
    Object value(Object[] raw, int i) {
        return fields[i].getDataType().convert(raw[i]);
    }

    /** A RowMeta with its own Field objects, so type changes on it do not reach this one. */
    RowMeta copy() {
        Field[] c = new Field[fields.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = new Field(fields[i].getName(), fields[i].getDataType());
        }
        return new RowMeta(c);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
