// Stand-in of the host platform: the data model of a bill.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    /** Whether the data comes from an import. */
    boolean isFromImport();
}
