// Stand-in of the host platform: what list to show: the bill it lists, filters, linked keys, F7 options.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private LinkQueryPkIdCollection linkQueryPkIdCollection;
    private boolean showApproved;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private boolean showUsed;
    private boolean f7ClickByFilter;
    private long useOrgId;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    public void addLinkQueryPkId(Object pkId) {
        if (linkQueryPkIdCollection == null) {
            linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        }
        linkQueryPkIdCollection.addLinkQueryPkId(pkId);
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    @Override
    public String toString() {
        String filter = listFilterParameter.toString();
        return "list of " + billFormId + (filter.isEmpty() ? "" : " where " + filter)
                + (linkQueryPkIdCollection == null ? "" : " ids " + linkQueryPkIdCollection)
                + (getCustomParams().isEmpty() ? "" : " " + getCustomParams())
                + " (" + getOpenStyle().getShowType() + ")";
    }
}
