/*
 * Collects the field pairs of one rule and sorts them into header and entry maps by the
 * calculation field's path. It also holds optional owner and accounting organization fields. Both
 * maps keep insertion order.
 */
package kd.fi.cal.business.process.inner;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一条核算单生成规则的字段映射：核算单表头字段、分录字段各自对应的业务单据字段，以及货主、核算组织字段。
 */
public class FieldMappingResult {

    /** 核算单表头字段 -> 业务单据字段 */
    private final Map<Field, Field> headmap = new LinkedHashMap<>(16);

    /** 核算单分录字段 -> 业务单据字段 */
    private final Map<Field, Field> entrymap = new LinkedHashMap<>(16);

    private Field ownerField;

    private Field calOrgField;

    /**
     * 按核算单字段是否在分录上，记入表头或分录映射
     */
    public void addMapping(Field calField, Field bizField) {
        // A path equal to the bare property has no entry prefix, so the field is a header field.
        // Adding the same calculation field again replaces its business field.
        if (calField.getTotalkey().equals(calField.getProperty())) {
            headmap.put(calField, bizField);
        } else {
            entrymap.put(calField, bizField);
        }
    }

    public Map<Field, Field> getHeadmap() {
        return headmap;
    }

    public Map<Field, Field> getEntrymap() {
        return entrymap;
    }

    /**
     * @return 映射用到的全部业务单据字段（不重复）
     */
    public Collection<Field> getBizFieldSet() {
        // Header fields come first, and duplicates collapse by path through Field.equals.
        Set<Field> bizFields = new LinkedHashSet<>(headmap.values());
        bizFields.addAll(entrymap.values());
        return bizFields;
    }

    public Field getOwnerField() {
        return ownerField;
    }

    public void setOwnerField(Field ownerField) {
        this.ownerField = ownerField;
    }

    public boolean hasOwnerField() {
        return ownerField != null;
    }

    public Field getCalOrgField() {
        return calOrgField;
    }

    public void setCalOrgField(Field calOrgField) {
        this.calOrgField = calOrgField;
    }
}
