// Stand-in of the host platform: bill numbers from code rules (bos_coderule: prefix, length, counter).
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    /**
     * The next number of the entity's code rule: its prefix and its counter, raised by one and
     * kept in the store, left-padded with zeros to the rule's length. Null when the entity has no
     * rule. One counter per entity (the bill and the org do not change the number here).
     */
    public static synchronized String getNumber(String entityNumber, DynamicObject bill, Object orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "billentity,prefix,seriallength,serialnumber",
                new QFilter("billentity", "=", entityNumber).toArray());
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serialnumber") + 1;
        rule.set("serialnumber", serial);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        StringBuilder digits = new StringBuilder(String.valueOf(serial));
        while (digits.length() < rule.getInt("seriallength")) {
            digits.insert(0, '0');
        }
        String prefix = rule.getString("prefix");
        return (prefix == null ? "" : prefix) + digits;
    }
}
