// Stand-in of the host platform: base data an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /**
     * The base data rows matching the filter that the org may use: when the entity has a
     * "createorg" field, the rows created by that org; otherwise all matching rows.
     */
    public static DynamicObjectCollection queryBaseData(String entityNumber, Long orgId, QFilter filter, String selectFields) {
        QFilter q = filter == null ? null : filter.copy();
        if (orgId != null && EntityMetadataCache.getDataEntityType(entityNumber).findProperty("createorg") != null) {
            QFilter orgFilter = new QFilter("createorg", "=", orgId);
            q = q == null ? orgFilter : q.and(orgFilter);
        }
        return QueryServiceHelper.query(entityNumber, selectFields, q == null ? new QFilter[0] : q.toArray());
    }
}
