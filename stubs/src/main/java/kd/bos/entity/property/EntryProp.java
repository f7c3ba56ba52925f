// Stand-in of the host platform: an entry (or subentry) of an entity: a collection of rows.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }

    @Override
    public Object getValue(DynamicObject obj) {
        Object raw = obj.getValueDirect(name);
        if (raw == null) {
            raw = new DynamicObjectCollection(itemType, obj);
            obj.setValueDirect(name, raw);
        }
        return raw;
    }

    @Override
    public void setValue(DynamicObject obj, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
        if (value != null) {
            rows.addAll((DynamicObjectCollection) value);
        }
        obj.setValueDirect(name, rows);
    }
}
