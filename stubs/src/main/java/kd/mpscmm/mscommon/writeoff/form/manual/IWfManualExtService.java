// Stand-in of the host platform: another app's interface, an extension of the manual write-off form, implemented by the app that joins it.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;

public interface IWfManualExtService {

    /** Adds the app's filters for the bills of one entry of the write-off form before they are queried. */
    void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap);

    /** Changes the queried values of one entry before they are written to the form. */
    void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String entryKey);
}
