// Stand-in of the host platform: a basedata field: the id of a row of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;
    /** Whether the referenced entity has text ids (read when first needed). */
    private Boolean textId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Whether the referenced entity has text ids: then the field holds a text id. */
    public boolean isTextId() {
        if (textId == null) {
            textId = EntityMetadataCache.hasTextId(baseEntityId);
        }
        return textId;
    }

    /** The id that a value stands for: a Long, a String for text ids, null for none. */
    private Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (isTextId()) {
            String id = value == null ? "" : value.toString().trim();
            return id.isEmpty() ? null : id;
        }
        Long id = LongProp.toLong(value);
        return id == null || id == 0L ? null : id;
    }

    /** The hidden "name_id" property that reads and writes the id. */
    public DynamicProperty createIdProperty() {
        return new DynamicProperty(name + "_id") {
            @Override
            public Object getValue(DynamicObject obj) {
                return getId(obj);
            }

            @Override
            public void setValue(DynamicObject obj, Object value) {
                BasedataProp.this.setValue(obj, value);
            }
        };
    }

    /** The id held by the object (null when none). */
    public Object getId(DynamicObject obj) {
        return idOf(obj.getValueDirect(name));
    }

    /** The referenced object, read from the store the first time it is asked for. */
    @Override
    public Object getValue(DynamicObject obj) {
        Object raw = obj.getValueDirect(name);
        if (raw == null || raw instanceof DynamicObject) {
            return raw;
        }
        Object id = idOf(raw);
        if (id == null) {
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
        return idOf(value);
    }

    @Override
    public String getSqlType() {
        return isTextId() ? "VARCHAR" : "BIGINT";
    }

    @Override
    public String getSqlDefault() {
        return isTextId() ? "''" : "0";
    }

    @Override
    public Object toDbValue(Object value) {
        Object id = idOf(value);
        return id != null ? id : isTextId() ? "" : (Object) 0L;
    }

    @Override
    public Object fromDbValue(Object value) {
        return normalize(value);
    }
}
