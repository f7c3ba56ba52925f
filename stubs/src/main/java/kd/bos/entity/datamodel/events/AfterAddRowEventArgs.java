// Stand-in of the host platform: event after rows were added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs {

    private final String entryName;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(String entryName, RowDataEntity[] rowDataEntities) {
        this.entryName = entryName;
        this.rowDataEntities = rowDataEntities;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
