// Stand-in of the host platform: reads a balance update rule (entity bal_balanceupdaterule) from the store.
package kd.bos.metadata.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceUpdateRuleReader {

    /** The rule of the id with its field mappings (entry "fieldmap"); the flag is not used here. */
    public BalanceUpdateRuleMetadata loadMeta(String ruleId, boolean flag) {
        List<BalanceFieldMapItem> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bal_balanceupdaterule",
                "fieldmap.sourcefield,fieldmap.targetfield,fieldmap.converttype",
                new QFilter("id", "=", Long.valueOf(ruleId)).toArray(), "fieldmap.seq")) {
            String target = row.getString("fieldmap.targetfield");
            if (target == null || target.isEmpty()) {
                continue;
            }
            String source = row.getString("fieldmap.sourcefield");
            items.add(new BalanceFieldMapItem(source == null || source.isEmpty() ? null : source, target,
                    row.getString("fieldmap.converttype")));
        }
        return new BalanceUpdateRuleMetadata(new BalanceUpdateRuleElement(new BalanceFieldMapPolicy(items)));
    }
}
