// Stand-in of the host platform: rows of values (by field) to add to an entry at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    public List<String> getFields() {
        return fields;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public int getCount() {
        return rows.size();
    }

    public Object get(String field, int row) {
        return rows.get(row)[fields.indexOf(field)];
    }

    public void set(String field, Object value, int row) {
        rows.get(row)[fields.indexOf(field)] = value;
    }
}
