// Stand-in of the host platform: a basedata field: the id of a row of another entity.
package kd.bos.entity.property;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;

public class BasedataProp extends FieldProp {
    /** Types of referenced entities whose ids are text (only the id is known). */
    private static final Map<String, MainEntityType> TEXT_ID_TYPES = new ConcurrentHashMap<>();

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The hidden "name_id" property that reads and writes the id. */
    public DynamicProperty createIdProperty() {
        return new DynamicProperty(name + "_id") {
            @Override
            public Object getValue(DynamicObject obj) {
                Object raw = obj.getValueDirect(name);
                Object pk = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
                return isTextId(pk) ? pk : getId(obj);
            }

            @Override
            public void setValue(DynamicObject obj, Object value) {
                BasedataProp.this.setValue(obj, value);
            }
        };
    }

    /** The id held by the object (null when none). */
    public Long getId(DynamicObject obj) {
        Object raw = obj.getValueDirect(name);
        Long id = LongProp.toLong(raw);
        return id == null || id == 0L ? null : id;
    }

    /** The referenced object, read from the store the first time it is asked for. */
    @Override
    public Object getValue(DynamicObject obj) {
        Object raw = obj.getValueDirect(name);
        if (raw == null || raw instanceof DynamicObject) {
            return raw;
        }
        if (isTextId(raw)) {
            DynamicObject ref = new DynamicObject(TEXT_ID_TYPES.computeIfAbsent(baseEntityId, k -> {
                MainEntityType t = new MainEntityType(k);
                t.addProperty(new TextProp("id"));
                return t;
            }));
            ref.set("id", raw);
            obj.setValueDirect(name, ref);
            return ref;
        }
        long id = LongProp.toLong(raw);
        if (id == 0L) {
            return null;
        }
        DynamicObject ref = EntityStore.loadReference(baseEntityId, id);
        if (ref != null) {
            obj.setValueDirect(name, ref);
        }
        return ref;
    }

    @Override
    public Object normalize(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (isTextId(value)) {
            return ((String) value).trim();
        }
        Long id = LongProp.toLong(value);
        return id == 0L ? null : id;
    }

    /** Whether the value is a text id, such as the entity number that identifies an entity object. */
    static boolean isTextId(Object value) {
        if (!(value instanceof String)) {
            return false;
        }
        String s = ((String) value).trim();
        return !s.isEmpty() && !s.matches("-?\\d+(\\.\\d*)?");
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    @Override
    public String getSqlDefault() {
        return "0";
    }

    @Override
    public Object toDbValue(Object value) {
        Long id = LongProp.toLong(value);
        return id == null ? 0L : id;
    }

    @Override
    public Object fromDbValue(Object value) {
        return normalize(value);
    }
}
