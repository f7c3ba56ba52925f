// Stand-in of the host platform: a bill with its row and bill index, as operations hand it around.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final int billIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex, int billIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.billIndex = billIndex;
    }
}
