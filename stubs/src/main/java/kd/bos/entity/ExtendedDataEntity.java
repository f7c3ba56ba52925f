// Stand-in of the host platform: a bill with its row and bill index, as operations hand it around.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Our code only makes these and keeps them in sets; nothing reads them back. */
public class ExtendedDataEntity {

    /**
     * This stub drops its arguments; the platform's class keeps the object and both indexes for
     * its getters.
     */
    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex, int billIndex) {
    }
}
