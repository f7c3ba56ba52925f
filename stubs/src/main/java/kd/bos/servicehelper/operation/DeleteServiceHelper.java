// Stand-in of the host platform: deletes entity objects (with their entry rows).
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(String entityName, QFilter[] filters) {
        EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName),
                ORM.create().queryPrimaryKeys(entityName, filters, null, -1));
    }

    public static void delete(MainEntityType type, Object[] ids) {
        EntityStore.delete(type, Arrays.asList(ids));
    }
}
