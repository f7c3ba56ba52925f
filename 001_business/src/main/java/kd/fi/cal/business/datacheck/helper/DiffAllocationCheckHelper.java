/*
 * Builds query field paths and the shared filter used by the difference-allocation data checks,
 * reading entity metadata to decide which fields need an entry prefix. getCommonFilter calls
 * getSelectFieldsStr with type 0 for each filter field. getAllValidCostAccount stands alone and
 * returns the ids of cost accounts that pass its status and enable conditions.
 */
package kd.fi.cal.business.datacheck.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;

public class DiffAllocationCheckHelper {

    /**
     * Splits the comma-separated fields and skips any name the entity's metadata does not know. A
     * field whose parent is an EntryType gets its entry name as a prefix. With type 1 each path
     * also gets the alias preFlag+field. Example: for "costaccount,qty" with preFlag "a_", type 1,
     * and qty in an entry named E, the result is "costaccount as a_costaccount,E.qty as a_qty".
     */
    public static String getSelectFieldsStr(String billEntityNumber, String fields, String preFlag, Integer type) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        StringBuilder sb = new StringBuilder();
        for (String field : fields.split(",")) {
            IDataEntityProperty property = entityType.findProperty(field);
            if (property != null) {
                IDataEntityType parentProp = property.getParent();
                boolean isEntryProp = parentProp instanceof EntryType;
                sb.append(',');
                if (isEntryProp) {
                    sb.append(parentProp.getName());
                    sb.append('.');
                }
                sb.append(field);
                if (type == 1) {
                    sb.append(" as ");
                    sb.append(preFlag);
                    sb.append(field);
                }
            }
        }

        // Every kept field is preceded by a comma, so dropping the first character removes the
        // leading one.
        return sb.substring(1);
    }

    /**
     * 获取所有开启且启用的成本账簿
     */
    public static Set<Long> getAllValidCostAccount() {
        // Only cost accounts with status "C" that are also enabled are loaded, and only their ids.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", true);
        DynamicObject[] costAccountCol = BusinessDataServiceHelper.load("cal_bd_costaccount", "id", filter.toArray());
        Set<Long> costAccount = new HashSet<>(costAccountCol.length);
        for (DynamicObject costAccountObj : costAccountCol) {
            costAccount.add(costAccountObj.getLong("id"));
        }

        return costAccount;
    }

    /**
     * Starts from a cost-account condition, or from id = -1 when no account is given. It then ANDs
     * an "in" condition for each dimension in param that is non-null and non-empty. Each field
     * path comes from getSelectFieldsStr with type 0, so entry fields get their entry prefix but
     * no alias.
     */
    public static QFilter getCommonFilter(String entityNum, DataCheckParam param, Long costAccount) {
        QFilter filter = null;
        if (costAccount == null) {
            filter = new QFilter("id", "=", -1);
        } else {
            filter = new QFilter(getSelectFieldsStr(entityNum, "costaccount", "", 0), "=", costAccount);
        }
        if (param.getStorageOrgUnit() != null && !param.getStorageOrgUnit().isEmpty()) {
            filter.and(getSelectFieldsStr(entityNum, "storageorgunit", "", 0), "in", param.getStorageOrgUnit());
        }  if(param.getMaterial() != null && !param.getMaterial().isEmpty()) {
            filter.and(getSelectFieldsStr(entityNum, "material", "", 0), "in", param.getMaterial());
        }  if(param.getWarehouse() != null && !param.getWarehouse().isEmpty()) {
            filter.and(getSelectFieldsStr(entityNum, "warehouse", "", 0), "in", param.getWarehouse());
        }  if(param.getLocation() != null && !param.getLocation().isEmpty()) {
            filter.and(getSelectFieldsStr(entityNum, "location", "", 0), "in", param.getLocation());
        }  if(param.getInvtype() != null && !param.getInvtype().isEmpty()) {
            filter.and(getSelectFieldsStr(entityNum, "invtype", "", 0), "in", param.getInvtype());
        }  if(param.getInvstatus() != null && !param.getInvstatus().isEmpty()) {
            filter.and(getSelectFieldsStr(entityNum, "invstatus", "", 0), "in", param.getInvstatus());
        }
        if(param.getProject() != null && !param.getProject().isEmpty()) {
            filter.and(getSelectFieldsStr(entityNum, "project", "", 0), "in", param.getProject());
        }
        return filter;
    }
}
