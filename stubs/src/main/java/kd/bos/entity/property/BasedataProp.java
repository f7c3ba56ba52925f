// Stand-in of the host platform: a basedata field: the id of a row of another entity.
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;
    private Boolean textId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** Whether the referenced entity's id is text (its metadata says "idType": "text", e.g. bos_entityobject). */
    public boolean isTextId() {
        if (textId == null) {
            JSONObject json = EntityMetadataCache.getMetadataJson(baseEntityId);
            textId = json != null && "text".equals(json.getString("idType"));
        }
        return textId;
    }

    private String textOf(Object value) {
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? null : s;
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
        Object raw = obj.getValueDirect(name);
        if (isTextId()) {
            return textOf(raw);
        }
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
        if (isTextId()) {
            DynamicObject ref = EntityStore.loadReference(baseEntityId, raw.toString());
            if (ref != null) {
                obj.setValueDirect(name, ref);
            }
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
        if (isTextId()) {
            return textOf(value);
        }
        Long id = LongProp.toLong(value);
        return id == 0L ? null : id;
    }

    @Override
    public String getSqlType() {
        return isTextId() ? "VARCHAR(255)" : "BIGINT";
    }

    @Override
    public String getSqlDefault() {
        return isTextId() ? "''" : "0";
    }

    @Override
    public Object toDbValue(Object value) {
        if (isTextId()) {
            String s = textOf(value);
            return s == null ? "" : s;
        }
        Long id = LongProp.toLong(value);
        return id == null ? 0L : id;
    }

    @Override
    public Object fromDbValue(Object value) {
        return normalize(value);
    }
}
