// Stand-in of the host platform: another app's manual write-off form, its own plug-in (listed before the apps' extensions): the default write-off type and the query.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * New data starts with the first write-off type (by number) of the group the form is opened for (custom parameter
 * wfGroupNum; without it, of any group). The "query" operation fills entry_a with the bills of the type's first
 * bill (writeoffbillentry) and entry_b with those of its second: a row field "x_a" ("x_b") takes the bill's header or
 * entry field "x" ("billid" the bill's id). The extensions (plug-ins implementing IWfManualExtService) add the
 * filters (addBillFilter) and change the values (dealFieldsValueByBiz) before the rows replace the entry's rows.
 */
public class WfManualFormPlugin extends AbstractFormPlugin {

    private static final String[] ENTRIES = {"entry_a", "entry_b"};

    @Override
    public void afterCreateNewData(EventObject e) {
        Object group = getView().getFormShowParameter().getCustomParam("wfGroupNum");
        QFilter filter = group == null ? null : new QFilter("groupnumber", "=", group);
        DynamicObjectCollection types = QueryServiceHelper.query("msmod_writeofftype", "id",
                filter == null ? null : filter.toArray(), "number", 1);
        if (!types.isEmpty()) {
            getModel().beginInit();
            getModel().setValue("writeofftype", types.get(0).getLong("id"));
            getModel().endInit();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (!"query".equals(e.getOperateKey())) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject type = (DynamicObject) model.getValue("writeofftype");
        if (type == null) {
            throw new KDBizException("请选择核销类型。");
        }
        DynamicObjectCollection bills = BusinessDataServiceHelper.loadSingle(type.getPkValue(), "msmod_writeofftype")
                .getDynamicObjectCollection("writeoffbillentry");
        List<IWfManualExtService> extensions = new ArrayList<>();
        for (AbstractFormPlugin p : ((FormView) getView()).getPlugins()) {
            if (p instanceof IWfManualExtService) {
                extensions.add((IWfManualExtService) p);
            }
        }
        Map<String, Object> pageData = new HashMap<>(4);
        pageData.put("model", model);
        pageData.put("view", getView());
        for (int i = 0; i < ENTRIES.length && i < bills.size(); i++) {
            String entryKey = ENTRIES[i];
            String entity = bills.get(i).getDynamicObject("writeoffbilltype").getString("number");
            List<QFilter> filters = new ArrayList<>();
            for (IWfManualExtService extension : extensions) {
                extension.addBillFilter(entryKey, entity, filters, pageData);
            }
            TableValueSetter rows = queryRows(entity, entryKey, model, filters);
            for (IWfManualExtService extension : extensions) {
                extension.dealFieldsValueByBiz(rows, entryKey);
            }
            model.deleteEntryData(entryKey);
            model.batchCreateNewEntryRow(entryKey, rows);
            getView().showMessage(entity + ": " + rows.getCount() + " row(s) in " + entryKey);
        }
    }

    private static TableValueSetter queryRows(String entity, String entryKey, AbstractFormDataModel model, List<QFilter> filters) {
        MainEntityType billType = EntityMetadataCache.getDataEntityType(entity);
        List<EntryProp> billEntries = billType.getCollectionProperties();
        EntityType billEntry = billEntries.isEmpty() ? null : billEntries.get(0).getItemType();
        String suffix = entryKey.substring(entryKey.length() - 2);
        TableValueSetter rows = new TableValueSetter();
        List<String> selects = new ArrayList<>();
        EntityType rowType = (EntityType) model.getEntryEntity(entryKey).getDynamicObjectType();
        for (IDataEntityProperty field : rowType.getFields().values()) {
            String name = field.getName();
            String billField = name.endsWith(suffix) ? name.substring(0, name.length() - 2) : null;
            if ("billid".equals(billField)) {
                billField = "id";
            } else if (billField != null && billType.getFields().get(billField) == null) {
                billField = billEntry != null && billEntry.getFields().get(billField) != null
                        ? billEntries.get(0).getName() + "." + billField : null;
            }
            if (billField != null) {
                rows.addField(name);
                selects.add(billField + " as " + name);
            }
        }
        for (DynamicObject bill : QueryServiceHelper.query(entity, String.join(",", selects), filters.toArray(new QFilter[0]))) {
            Object[] values = new Object[rows.getFields().size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = bill.get(rows.getFields().get(i));
            }
            rows.addRow(values);
        }
        return rows;
    }
}
