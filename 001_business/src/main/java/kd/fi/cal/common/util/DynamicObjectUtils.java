/*
 * Provides static DynamicObject helpers. copy recursively copies the fields of one entity into
 * another and skips the primary key. mapsToDycs builds new entities from maps and splits each
 * map's keys into header fields and entry rows. setFields is the row-level helper for mapsToDycs.
 */
package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 动态实体工具
 */
public class DynamicObjectUtils {

    private static final String PK = "id";

    private DynamicObjectUtils() {
    }

    /**
     * 把 src 的字段值复制到 dest（两边都有的字段），分录逐行新增复制；主键 id 不复制，由保存或调用方重新赋值
     */
    public static void copy(DynamicObject src, DynamicObject dest) {
        // A field is copied only when its name exists in both types. Fields that exist only in the
        // source are skipped.
        DataEntityPropertyCollection destProps = dest.getDataEntityType().getProperties();
        for (IDataEntityProperty property : src.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (PK.equals(name) || !destProps.containsKey(name)) {
                continue;
            }
            Object value = src.get(name);
            if (value instanceof DynamicObjectCollection) {
                // Rows are appended with addNew, so rows that dest already has are kept and the
                // copied rows follow them. Each row is copied recursively, which also skips each
                // row's id.
                DynamicObjectCollection destRows = dest.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, destRows.addNew());
                }
            } else {
                // Any other value, including a referenced DynamicObject, is passed to dest.set as
                // it is, without recursion.
                dest.set(name, value);
            }
        }
    }

    /**
     * 每个 map 生成一个 entity 的实体：fields 中的键赋值到表头，entryKeys 中的键是分录，其值为分录行 map 的列表
     */
    @SuppressWarnings("unchecked")
    public static Object[] mapsToDycs(List<Map<String, Object>> maps, String entity, Set<String> fields,
            String[] entryKeys) {
        // A null entryKeys is treated as having no entry keys.
        Set<String> entries = new HashSet<>(Arrays.asList(entryKeys == null ? new String[0] : entryKeys));
        List<DynamicObject> dycs = new ArrayList<>(maps == null ? 0 : maps.size());
        // A null list of maps gives an empty array.
        if (maps == null) {
            return dycs.toArray(new DynamicObject[0]);
        }
        for (Map<String, Object> map : maps) {
            DynamicObject dyc = BusinessDataServiceHelper.newDynamicObject(entity);
            for (Map.Entry<String, Object> field : map.entrySet()) {
                String key = field.getKey();
                // Entry keys are checked first, so a key found both in entryKeys and in fields is
                // treated as an entry. An entry key whose value is not a List is ignored.
                if (entries.contains(key)) {
                    if (field.getValue() instanceof List) {
                        DynamicObjectCollection rows = dyc.getDynamicObjectCollection(key);
                        for (Map<String, Object> rowMap : (List<Map<String, Object>>) field.getValue()) {
                            // Row columns are filtered by the same fields set as the header, so
                            // row fields must also be listed in fields to be set.
                            setFields(rows.addNew(), rowMap, fields);
                        }
                    }
                } else if (fields.contains(key)) {
                    dyc.set(key, field.getValue());
                }
            }
            // An entity is added even when none of its map keys matched, so the output always has
            // one element per map.
            dycs.add(dyc);
        }
        return dycs.toArray(new DynamicObject[0]);
    }

    private static void setFields(DynamicObject dyc, Map<String, Object> map, Set<String> fields) {
        for (Map.Entry<String, Object> field : map.entrySet()) {
            if (fields.contains(field.getKey())) {
                dyc.set(field.getKey(), field.getValue());
            }
        }
    }
}
