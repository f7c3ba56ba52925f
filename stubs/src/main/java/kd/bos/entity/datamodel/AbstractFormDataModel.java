// Stand-in of the host platform: the data model of a form over one DynamicObject of the form's entity.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public abstract class AbstractFormDataModel implements IBillModel {

    private final MainEntityType type;
    /** field name -> name of the entity (main or entry) that holds it */
    private final Map<String, String> fieldOwner = new HashMap<>();
    private final Map<String, IDataEntityProperty> fields = new HashMap<>();
    /** entry name -> name of the entity (main or entry) that holds it */
    private final Map<String, String> entryParent = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private IDataModelListener listener;
    private int initLevel;
    private boolean dataChanged;
    private boolean fromImport;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        index(type);
        for (EntityType t : type.getAllEntities().values()) {
            if (t != type && !t.getName().equals(type.getName())) {
                index(t);
            }
        }
    }

    private void index(EntityType t) {
        for (IDataEntityProperty p : t.getProperties()) {
            String name = p.getName();
            if (type.getAllEntities().containsKey(name) && !name.equals(type.getName())) {
                entryParent.put(name, t.getName());
            } else if (!fieldOwner.containsKey(name)) {
                fieldOwner.put(name, t.getName());
                fields.put(name, p);
                if (p instanceof BasedataProp) {
                    // "name_id" reads the id of a basedata field.
                    fieldOwner.putIfAbsent(name + "_id", t.getName());
                }
            }
        }
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public void setListener(IDataModelListener listener) {
        this.listener = listener;
    }

    /** Starts new data: a new object of the form's entity. */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        applyDefaults(dataEntity);
        currentRows.clear();
        dataChanged = false;
    }

    /** Puts the fields' default values (from the metadata) into a new object or row. */
    private static void applyDefaults(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof FieldProp && ((FieldProp) p).getDefValue() != null && !obj.containsValue(p.getName())) {
                obj.set(p.getName(), ((FieldProp) p).getDefValue());
            }
        }
    }

    /** Shows the given object (e.g. a bill read from the store). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }

    @Override
    public boolean isFromImport() {
        return fromImport;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The flag is ignored and the whole object is always returned; in the host, the flag says
     * whether the entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return fields.get(name);
    }

    /** The entry that holds a field, or null for a field of the head. */
    private String getEntryOf(String name) {
        String owner = fieldOwner.get(name);
        return owner == null || !entryParent.containsKey(owner) ? null : owner;
    }

    public boolean isEntry(String name) {
        return entryParent.containsKey(name);
    }

    @Override
    public Object getValue(String name) {
        String entry = getEntryOf(name);
        return getValue(name, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        if (!fieldOwner.containsKey(name)) {
            return null;
        }
        DynamicObject target = target(name, rowIndex);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = getEntryOf(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        if (!fieldOwner.containsKey(name)) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + name);
        }
        DynamicObject target = target(name, rowIndex);
        if (target == null) {
            throw new IllegalArgumentException("no row " + rowIndex + " for field " + name);
        }
        Object old = target.get(name);
        IDataEntityProperty prop = fields.get(name);
        value = fieldValue(prop, value);
        if (prop instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection) && value != null) {
            value = idRows((MulBasedataProp) prop, target, value);
        }
        target.set(name, value);
        Object now = target.get(name);
        if (initLevel > 0 || same(old, now)) {
            return;
        }
        dataChanged = true;
        if (listener != null) {
            int row = getEntryOf(name) == null ? 0 : rowIndex;
            ChangeData change = new ChangeData(row, target, old, now);
            listener.propertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{change}));
        }
    }

    /**
     * The value as the field holds it: text (what a user types, an import file holds) that is empty
     * or "null" is no value, ids of a multi-basedata field are split, a date is parsed; the field's
     * type converts the rest when the value is set.
     */
    private static Object fieldValue(IDataEntityProperty prop, Object value) {
        if (!(value instanceof String) || prop == null || prop instanceof TextProp || prop instanceof ComboProp) {
            return value;
        }
        String s = ((String) value).trim();
        if (s.isEmpty() || "null".equals(s)) {
            return null;
        }
        if (prop instanceof MulBasedataProp) {
            return Arrays.stream(s.split(",")).map(Long::valueOf).toArray();
        }
        if (prop instanceof DateTimeProp) {
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + s);
            }
        }
        return value;
    }

    /** The rows of a multi-basedata field for ids (an array or a collection). */
    private static DynamicObjectCollection idRows(MulBasedataProp prop, DynamicObject owner, Object ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), owner);
        Iterable<?> list = ids instanceof Object[] ? Arrays.asList((Object[]) ids) : (Iterable<?>) ids;
        for (Object id : list) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        return Objects.equals(a, b);
    }

    /** The object that holds the field: the head, or the row of its entry. */
    private DynamicObject target(String name, int rowIndex) {
        String entry = getEntryOf(name);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        String parent = entryParent.get(entryName);
        if (parent == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no entry " + entryName);
        }
        DynamicObject owner;
        if (!entryParent.containsKey(parent)) {
            owner = dataEntity;
        } else {
            int row = getEntryCurrentRowIndex(parent);
            DynamicObjectCollection parentRows = getEntryEntity(parent);
            owner = row >= 0 && row < parentRows.size() ? parentRows.get(row) : null;
        }
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entryName);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        return getEntryEntity(entryName).get(rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        Integer row = currentRows.get(entryName);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryName).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        DynamicObject row = rows.addNew();
        applyDefaults(row);
        int index = rows.size() - 1;
        if (initLevel == 0) {
            dataChanged = true;
            if (listener != null) {
                // The focus is still on the row the user was on; it moves to the new row after the event.
                listener.afterAddRow(new AfterAddRowEventArgs(entryName, new RowDataEntity[]{new RowDataEntity(index, row)}));
            }
        }
        currentRows.put(entryName, index);
        return index;
    }

    /** Adds one row per row of the setter, with its values; no events. */
    public void batchCreateNewEntryRow(String entryName, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        for (int i = 0; i < values.getCount(); i++) {
            DynamicObject row = rows.addNew();
            applyDefaults(row);
            for (String field : values.getFields()) {
                row.set(field, values.get(field, i));
            }
        }
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
        currentRows.remove(entryName);
        dataChanged = true;
        if (listener != null) {
            listener.entryDataDeleted(entryName);
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    /** A user action starts: as in the host, the model is out of init whatever the last action left. */
    public void startUserAction() {
        initLevel = 0;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
