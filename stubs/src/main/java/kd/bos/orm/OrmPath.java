// Stand-in of the host platform: a query property path ("entry.material.number") resolved by metadata.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.BigIntProp;

class OrmPath {
    final String text;
    /** From the main entity down to the level that holds the first field. */
    final List<EntityType> levels = new ArrayList<>();
    /** The field at that level, then the field read in each referenced basedata row. */
    final List<FieldProp> chain = new ArrayList<>();

    OrmPath(MainEntityType main, String text) {
        this.text = text;
        String[] segs = text.trim().split("\\.");
        EntityType level = main;
        levels.add(main);
        int i = 0;
        while (i < segs.length) {
            IDataEntityProperty p = level.getProperty(segs[i]);
            if (!(p instanceof EntryProp)) {
                break;
            }
            level = ((EntryProp) p).getItemType();
            levels.add(level);
            i++;
        }
        if (i == segs.length) {
            throw new RuntimeException("'" + text + "' names an entry of " + main.getName() + ", not a field");
        }
        EntityType cur = level;
        for (; i < segs.length; i++) {
            FieldProp f = field(cur, segs[i]);
            if (f == null) {
                throw new RuntimeException("Unknown property '" + segs[i] + "' in '" + text + "' (entity "
                        + main.getName() + ", at " + cur.getName() + ")");
            }
            chain.add(f);
            if (i < segs.length - 1) {
                if (!(f instanceof BasedataProp)) {
                    throw new RuntimeException("'" + text + "': " + f.getName() + " is not a basedata field");
                }
                cur = EntityMetadataCache.getDataEntityType(((BasedataProp) f).getBaseEntityId());
            }
        }
    }

    /** A field of the type; "x_id" is the basedata field x (its value is the id). */
    private static FieldProp field(EntityType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof FieldProp) {
            return (FieldProp) p;
        }
        if (name.toLowerCase().endsWith("_id")) {
            p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return (FieldProp) p;
            }
        }
        return null;
    }

    EntityType level() {
        return levels.get(levels.size() - 1);
    }

    FieldProp last() {
        return chain.get(chain.size() - 1);
    }

    DataType dataType() {
        FieldProp f = last();
        if (f instanceof BooleanProp) {
            return DataType.BooleanType;
        }
        if (f instanceof DecimalProp) {
            return DataType.BigDecimalType;
        }
        if (f instanceof IntegerProp) {
            return DataType.IntegerType;
        }
        if (f instanceof BasedataProp && ((BasedataProp) f).isTextId()) {
            return DataType.StringType;
        }
        if (f instanceof LongProp || f instanceof BigIntProp || f instanceof BasedataProp) {
            return DataType.LongType;
        }
        if (f instanceof DateTimeProp) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }
}
