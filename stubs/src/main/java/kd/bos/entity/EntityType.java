// Stand-in of the host platform: an entity or entry type read from a metadata file.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityType extends DynamicObjectType {
    /** Table (null or "" when the type is not stored). */
    protected String table;
    protected String idColumn;
    protected String parentColumn;
    protected String seqColumn;

    public EntityType(String name) {
        super(name);
    }

    /** The table of the entity. */
    public String getAlias() {
        return table;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public String getSeqColumn() {
        return seqColumn;
    }

    public void setColumns(String idColumn, String parentColumn, String seqColumn) {
        this.idColumn = idColumn;
        this.parentColumn = parentColumn;
        this.seqColumn = seqColumn;
    }

    /** Whether the ids of this type are text (an entity whose metadata says "idType": "text"). */
    public boolean hasTextId() {
        return getProperty("id") instanceof kd.bos.entity.property.TextProp;
    }

    /** The fields of this type (not its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (p instanceof FieldProp || p instanceof MulBasedataProp) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    /** The entry and multi-basedata properties of this type. */
    public List<EntryProp> getCollectionProperties() {
        List<EntryProp> list = new ArrayList<>();
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                list.add((EntryProp) p);
            }
        }
        return list;
    }

    /** A property of this type or of its entries and subentries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (EntryProp entry : getCollectionProperties()) {
            if (entry instanceof MulBasedataProp) {
                continue;
            }
            p = entry.getItemType().findProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
