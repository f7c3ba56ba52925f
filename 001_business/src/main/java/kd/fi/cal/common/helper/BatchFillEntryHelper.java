/*
 * Copies the current entry row's values down into every row below it on a form. When
 * needFillFields is set, only those fields are copied and they overwrite; otherwise each plain
 * field except id and seq is copied, and only into empty cells. The field set lives on the
 * instance, so set it before batchFill; it stays in force for later calls.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 分录批量填充：把当前行的值填到它下面的各行。
 * 设置了需要填充的字段时，这些字段直接覆盖；没有设置时填充当前行的所有字段，但只填下面各行中为空的值。
 */
public class BatchFillEntryHelper {

    private Set<String> needFillFields;

    public void setNeedFillFields(Set<String> needFillFields) {
        this.needFillFields = needFillFields;
    }

    public void batchFill(IFormView view, String entryKey) {
        IDataModel model = view.getModel();
        int curRow = model.getEntryCurrentRowIndex(entryKey);
        int rowCount = model.getEntryRowCount(entryKey);
        // Stops when no row is selected or the current row is the last. With 5 rows and current
        // row 4 nothing happens; with current row 2, rows 3 and 4 are filled.
        if (curRow < 0 || curRow >= rowCount - 1) {
            return;
        }
        DynamicObject srcRow = model.getEntryRowEntity(entryKey, curRow);
        // Only null selects the fill-empty mode; an empty set means overwrite mode with no fields
        // to copy.
        boolean overwrite = needFillFields != null;
        List<String> fields = new ArrayList<>(16);
        if (overwrite) {
            fields.addAll(needFillFields);
        } else {
            for (IDataEntityProperty property : srcRow.getDataEntityType().getProperties()) {
                String name = property.getName();
                if (!"id".equals(name) && !"seq".equals(name)
                        && !(srcRow.get(name) instanceof DynamicObjectCollection)) {
                    fields.add(name);
                }
            }
        }
        for (String field : fields) {
            // Base-data values are passed as their primary key, and the value is worked out once
            // per field rather than once per row.
            Object value = toValue(srcRow.get(field));
            for (int row = curRow + 1; row < rowCount; row++) {
                // In fill-empty mode, null and blank strings count as empty; a zero number or
                // false does not, so those cells are left as they are.
                if (!overwrite && !isEmpty(model.getValue(field, row))) {
                    continue;
                }
                model.setValue(field, value, row);
            }
        }
        // Refreshes the grid so the rows set through the model are shown.
        view.updateView(entryKey);
    }

    private static Object toValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        return false;
    }
}
