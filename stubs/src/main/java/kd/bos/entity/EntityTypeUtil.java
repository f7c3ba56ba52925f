// Stand-in of the host platform: the filter columns of an entity (for filter grids).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    /**
     * One map per field of the entity and its entries: "fieldName" (the path a QFilter takes, such
     * as "entry.material"), "caption", "entryEntity" (the entity or entry that owns the field) and
     * "fieldType" (the property class).
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> cols = new ArrayList<>();
        addColumns(type, "", cols);
        return cols;
    }

    /** As getFilterColumns(type); the flag is accepted and changes nothing here. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean flag) {
        return getFilterColumns(type);
    }

    private static void addColumns(EntityType type, String prefix, List<Map<String, Object>> cols) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                Map<String, Object> col = new HashMap<>();
                col.put("fieldName", prefix + p.getName());
                col.put("caption", p.getDisplayName().getLocaleValue());
                col.put("entryEntity", type.getName());
                col.put("fieldType", p.getClass().getSimpleName());
                cols.add(col);
            } else if (p instanceof EntryProp && p.getClass() == EntryProp.class) {
                addColumns(((EntryProp) p).getItemType(), prefix + p.getName() + ".", cols);
            }
        }
    }
}
