// Stand-in of the host platform: turns a filter condition of an entity into QFilters.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private UserService userService;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /** Joins the rows left to right with and/or; "in"/"not in" take all values, the others the first. */
    public void buildFilter() {
        filter = null;
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType().trim().toLowerCase();
            List<Object> values = row.getValue() == null ? new ArrayList<>() : row.getValue();
            Object value;
            if ("in".equals(cp) || "not in".equals(cp)) {
                value = values;
            } else {
                value = values.isEmpty() ? null : values.get(0);
            }
            QFilter q = new QFilter(row.getFieldName(), cp, value);
            if (filter == null) {
                filter = q;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(q);
            } else {
                filter.and(q);
            }
        }
    }

    /** The built filter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return filter;
    }

    /** The built filter in a new list (empty when the condition has no rows). */
    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>(1);
        if (filter != null) {
            list.add(filter);
        }
        return list;
    }
}
