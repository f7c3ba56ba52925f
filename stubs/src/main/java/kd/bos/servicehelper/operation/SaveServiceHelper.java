// Stand-in of the host platform: saves entity objects (insert or update, entries included).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {
    /** Returns the saved objects; new objects and entry rows have their ids set. */
    public static Object[] save(DynamicObject[] objs) {
        return EntityStore.save(objs);
    }
}
