// Stand-in of the host platform: a multi-select basedata field: rows with "fbasedataid".
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class MulBasedataProp extends EntryProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, EntityType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
