// Stand-in of the host platform: the type of a DynamicObject: a name and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /** Properties by lower-case name, plus extra names (such as "material_id") that are not listed. */
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
        byName.put(property.getName().toLowerCase(), property);
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this);
        }
    }

    /** A property reachable by name but not listed among the properties. */
    public void addHiddenProperty(IDataEntityProperty property) {
        byName.put(property.getName().toLowerCase(), property);
    }

    /** The property of this type with the given name (case-insensitive), or null. */
    public IDataEntityProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    @Override
    public String toString() {
        return name;
    }
}
