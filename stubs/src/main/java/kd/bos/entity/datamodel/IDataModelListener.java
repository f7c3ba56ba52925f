// Stand-in of the host platform: hears the changes of a data model (the view, which tells its plug-ins).
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelListener {

    void propertyChanged(PropertyChangedArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    /** The rows of the entry were deleted (e.g. to be loaded again). */
    void entryDataDeleted(String entryName);
}
