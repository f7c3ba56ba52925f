// Stand-in of the host platform: the field mappings of a balance update rule.
package kd.bos.metadata.balance.policy;

import java.util.List;

public class BalanceFieldMapPolicy {

    private final List<BalanceFieldMapItem> items;

    public BalanceFieldMapPolicy(List<BalanceFieldMapItem> items) {
        this.items = items;
    }

    public Iterable<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return items;
    }
}
