// Stand-in of the host platform: a filter condition as a filter grid keeps it (stored as JSON).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows read left to right: {"filterRow": [{"fieldName": "billstatus", "compareType": "=",
 * "value": ["C"]}, {"logic": "or", "fieldName": "entry.material", "compareType": "in", "value": [1, 2]}]}.
 */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** One condition: a property path, a QFilter compare type and its values. */
    public static class SimpleFilterRow {

        /** "and" (default) or "or": how the row joins the rows before it. */
        private String logic;
        private String fieldName;
        /** A QFilter compare type: "=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in", "like", "is null", "is not null". */
        private String compareType;
        private List<Object> value = new ArrayList<>();

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value;
        }
    }
}
