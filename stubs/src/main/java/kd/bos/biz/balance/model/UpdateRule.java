// Stand-in of the host platform: a balance update rule, as the balance update hands it to plug-ins.
package kd.bos.biz.balance.model;

public class UpdateRule {

    /** The entity whose data the rule writes into the balance. */
    private final String entityNumber;

    public UpdateRule(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
