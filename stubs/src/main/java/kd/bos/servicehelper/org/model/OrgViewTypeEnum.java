// Stand-in of the host platform: the org views (trees) an org can belong to.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    /** Business units (the units that keep books, store goods, ...). */
    IS_ORGUNIT("orgunit"),
    /** Administrative orgs (departments). */
    IS_ADMINISTRATIVE("administrative");

    /** The view as written in bos_org_structure.view. */
    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
