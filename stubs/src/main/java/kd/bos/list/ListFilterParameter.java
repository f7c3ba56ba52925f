// Stand-in of the host platform: the filters of a list to show.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    @Override
    public String toString() {
        List<String> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter.toString());
        }
        for (QFilter f : qFilters) {
            all.add(String.valueOf(f));
        }
        return String.join(" and ", all);
    }
}
