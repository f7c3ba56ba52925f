// Stand-in of the host platform: a plain property; the base of every property (fields, entries).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    protected final String name;
    protected String alias = "";
    protected LocaleString displayName;
    protected IDataEntityType parent;

    public DynamicProperty(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The value of a new object. */
    public Object getDefaultValue() {
        return null;
    }

    /** The value as stored in an object of this type. */
    public Object normalize(Object value) {
        return value;
    }

    public Object getValue(DynamicObject obj) {
        return obj.containsValue(name) ? obj.getValueDirect(name) : getDefaultValue();
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.setValueDirect(name, normalize(value));
    }

    @Override
    public String toString() {
        return name;
    }
}
