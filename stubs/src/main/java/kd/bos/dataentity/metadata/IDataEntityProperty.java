// Stand-in of the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The column of the property ("" when it has none). */
    String getAlias();

    LocaleString getDisplayName();

    /** The entity type that owns the property. */
    IDataEntityType getParent();
}
