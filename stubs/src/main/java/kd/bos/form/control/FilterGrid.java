// Stand-in of the host platform: a filter grid: the entity and columns it filters and the condition a user set.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {

    private String entityNumber;
    private List<?> filterColumns = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    public FilterGrid(String key, FormView view) {
        super(key, view);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @SuppressWarnings("rawtypes")
    public void setFilterColumns(List filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** Sets the condition shown in the grid. */
    public void SetValue(FilterCondition condition) {
        state.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public static class FilterGridState {

        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
