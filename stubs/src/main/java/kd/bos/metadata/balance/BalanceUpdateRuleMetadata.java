// Stand-in of the host platform: a balance update rule as loaded by BalanceUpdateRuleReader.
package kd.bos.metadata.balance;

public class BalanceUpdateRuleMetadata {

    private final BalanceUpdateRuleElement ruleElement;

    public BalanceUpdateRuleMetadata(BalanceUpdateRuleElement ruleElement) {
        this.ruleElement = ruleElement;
    }

    public BalanceUpdateRuleElement getRuleElement() {
        return ruleElement;
    }
}
