// Stand-in of the host platform: the content of a balance update rule.
package kd.bos.metadata.balance;

import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;

public class BalanceUpdateRuleElement {

    private final BalanceFieldMapPolicy fieldMapPolicy;

    public BalanceUpdateRuleElement(BalanceFieldMapPolicy fieldMapPolicy) {
        this.fieldMapPolicy = fieldMapPolicy;
    }

    public BalanceFieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
