// Stand-in of the host platform: a flex (auxiliary property) field: like a basedata field, it holds the object
// of its value row (its id in the column; "name_id" gives the id).
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    /** The entity of the value rows when the metadata names none. */
    private static final String DEFAULT_ENTITY = "bd_flexauxprop";

    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId == null ? DEFAULT_ENTITY : baseEntityId);
    }
}
