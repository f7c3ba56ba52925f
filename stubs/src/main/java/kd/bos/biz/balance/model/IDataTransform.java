// Stand-in of the host platform: a step of the balance update that changes the source data.
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;

public interface IDataTransform {

    DataSet doTransform(DataSet srcData);
}
