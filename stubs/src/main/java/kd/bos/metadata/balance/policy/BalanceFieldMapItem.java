// Stand-in of the host platform: one field mapping of a balance update rule (source to balance field).
package kd.bos.metadata.balance.policy;

public class BalanceFieldMapItem {

    private final String sourceField;
    private final String targetField;
    /** "0": the value is taken from the source field. */
    private final String convertType;

    public BalanceFieldMapItem(String sourceField, String targetField, String convertType) {
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.convertType = convertType;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    public String getConvertType() {
        return convertType;
    }
}
