// Stand-in of the host platform: the type of an entity (bill or basedata) from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
        displayName = new LocaleString(name);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** This entity and all its entries and subentries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(name, this);
        addEntries(this, map);
        return map;
    }

    private static void addEntries(EntityType type, Map<String, EntityType> map) {
        for (EntryProp p : type.getCollectionProperties()) {
            if (!(p instanceof MulBasedataProp)) {
                map.put(p.getName(), p.getItemType());
                addEntries(p.getItemType(), map);
            }
        }
    }

    /** The fields of this entity and of all its entries and subentries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                map.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return map;
    }
}
