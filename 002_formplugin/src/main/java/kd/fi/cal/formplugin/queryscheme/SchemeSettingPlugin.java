/*
 * Lets a form store and reload its filter conditions as named schemes per user. After an
 * operation, the operation key picks one of three paths. Saving serializes header fields and entry
 * rows to JSON and writes them into the scheme found by form, user and name, or into a new one.
 * Selecting parses that JSON back into the model between beginInit and endInit. Adding resets
 * fields to their defaults. toContentValue and toFieldValue convert values in both directions so
 * that base data, multi-select base data and dates survive the JSON round trip. Saving and adding
 * both read the removeEntities list from the page cache.
 */
package kd.fi.cal.formplugin.queryscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 查询方案设置插件：表单的过滤条件按名称保存为当前用户的查询方案（cal_queryscheme），选择方案时带回条件，新增方案时恢复初始条件。
 * <p>操作：savescheme 保存（名称取 schemename）、selscheme 选择（方案取 scheme）、addscheme 新增；
 * 页面缓存 removeEntities 列出不随方案保存的分录（逗号分隔），由子类在操作前放入。
 * 子类在 afterSelScheme、afterAddScheme 中按带回或恢复的条件刷新界面。
 */
public class SchemeSettingPlugin extends AbstractFormPlugin {

    /** 方案名称字段 */
    private static final String SCHEME_NAME = "schemename";
    /** 方案选择字段 */
    private static final String SCHEME = "scheme";
    private static final String SCHEME_ENTITY = "cal_queryscheme";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The base handling runs first; operation keys other than the three below cause nothing
        // further here.
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if ("savescheme".equals(opKey)) {
            saveScheme();
        } else if ("selscheme".equals(opKey)) {
            selScheme();
        } else if ("addscheme".equals(opKey)) {
            addScheme();
        }
    }

    /**
     * 选择方案后：子类按带回的条件刷新界面
     */
    protected void afterSelScheme() {
    }

    /**
     * 新增方案后：子类设置初始条件
     */
    protected void afterAddScheme() {
    }

    /**
     * 保存方案：同一表单、同一用户下同名的方案被覆盖
     */
    private void saveScheme() {
        String name = (String) getModel().getValue(SCHEME_NAME);
        // A blank name stops the save with a tip, and nothing is written.
        if (StringUtils.isBlank(name)) {
            getView().showTipNotification(ResManager.loadKDString("请录入方案名称。", "SchemeSettingPlugin_0", "fi-cal-formplugin", new Object[0]));
            return;
        }
        String formId = getView().getFormShowParameter().getFormId();
        // The request context gives the user id as a string; it is parsed to long for the filter
        // and the stored user field.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter filter = new QFilter("formid", "=", formId);
        filter.and("user", "=", userId);
        filter.and("name", "=", name);
        // If a scheme with this form, user and name is found, its content is replaced instead of a
        // second scheme of that name being created.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(SCHEME_ENTITY, "id,name,formid,user,content", filter.toArray());
        if (scheme == null) {
            scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME_ENTITY);
            scheme.set("name", name);
            scheme.set("formid", formId);
            scheme.set("user", userId);
        }
        // Content is rebuilt from the current model on every save.
        scheme.set("content", getContent().toJSONString());
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // The saved scheme is set as the selected one inside init, then only the scheme field is
        // refreshed on the view.
        getModel().beginInit();
        getModel().setValue(SCHEME, scheme.getPkValue());
        getModel().endInit();
        getView().updateView(SCHEME);
        getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。", "SchemeSettingPlugin_1", "fi-cal-formplugin", new Object[0]));
    }

    /**
     * 选择方案：方案中的条件带回表单（不触发值改变事件），再通知子类
     */
    private void selScheme() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        if (scheme == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择方案。", "SchemeSettingPlugin_2", "fi-cal-formplugin", new Object[0]));
            return;
        }
        // The content is the JSON written by getContent: a field name maps to its value, and an
        // entry name maps to an array of row objects.
        JSONObject content = JSON.parseObject(scheme.getString("content"));
        getModel().beginInit();
        for (Map.Entry<String, Object> field : content.entrySet()) {
            IDataEntityProperty property = getModel().getProperty(field.getKey());
            // Entry properties other than multi-select base data are restored row by row. The
            // current rows are deleted first, so the scheme's rows replace them rather than being
            // added to them.
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                getModel().deleteEntryData(field.getKey());
                for (Object row : (JSONArray) field.getValue()) {
                    int rowIndex = getModel().createNewEntryRow(field.getKey());
                    for (Map.Entry<String, Object> rowField : ((JSONObject) row).entrySet()) {
                        // Each value of a stored row is set on the row index just created for it.
                        getModel().setValue(rowField.getKey(), toFieldValue(getModel().getProperty(rowField.getKey()), rowField.getValue()), rowIndex);
                    }
                }
            } else if (property != null) {
                // Reached only for keys that match a property; keys with no matching property on
                // the form are skipped.
                getModel().setValue(field.getKey(), toFieldValue(property, field.getValue()));
            }
        }
        // The scheme's name is also set, so a later save with that name overwrites this scheme.
        getModel().setValue(SCHEME_NAME, scheme.getString("name"));
        getModel().endInit();
        getView().updateView();
        afterSelScheme();
    }

    /**
     * 新增方案：条件恢复为字段的默认值，再由子类设置初始条件
     */
    private void addScheme() {
        List<String> removeEntities = getRemoveEntities();
        getModel().beginInit();
        for (IDataEntityProperty property : getModel().getDataEntity().getDataEntityType().getProperties()) {
            String name = property.getName();
            // id is skipped so the form's primary key is left as it is.
            if ("id".equals(name)) {
                continue;
            }
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                // Entries listed in removeEntities keep their rows; every other entry is cleared.
                if (!removeEntities.contains(name)) {
                    getModel().deleteEntryData(name);
                }
            } else if (property instanceof FieldProp) {
                // Plain fields go back to their declared default values.
                getModel().setValue(name, ((FieldProp) property).getDefValue());
            } else if (property instanceof MulBasedataProp) {
                // Multi-select base data is cleared by setting null.
                getModel().setValue(name, null);
            }
        }
        getModel().endInit();
        getView().updateView();
        afterAddScheme();
    }

    /**
     * 表单的条件：表头字段，和 removeEntities 以外的分录行
     */
    private JSONObject getContent() {
        List<String> removeEntities = getRemoveEntities();
        JSONObject content = new JSONObject();
        DynamicObject data = getModel().getDataEntity();
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            String name = property.getName();
            // The scheme picker, the scheme name and id are kept out of the content, so selecting
            // a scheme never overwrites them.
            if (SCHEME.equals(name) || SCHEME_NAME.equals(name) || "id".equals(name)) {
                continue;
            }
            if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                if (removeEntities.contains(name)) {
                    continue;
                }
                JSONArray rows = new JSONArray();
                for (DynamicObject row : data.getDynamicObjectCollection(name)) {
                    JSONObject rowContent = new JSONObject();
                    for (IDataEntityProperty rowProperty : row.getDataEntityType().getProperties()) {
                        // Only field and multi-select base data values of a row are stored; other
                        // row properties are skipped.
                        if (rowProperty instanceof FieldProp || rowProperty instanceof MulBasedataProp) {
                            rowContent.put(rowProperty.getName(), toContentValue(row.get(rowProperty.getName())));
                        }
                    }
                    rows.add(rowContent);
                }
                content.put(name, rows);
            } else if (property instanceof FieldProp || property instanceof MulBasedataProp) {
                content.put(name, toContentValue(data.get(name)));
            }
        }
        return content;
    }

    private List<String> getRemoveEntities() {
        String removeEntities = getPageCache().get("removeEntities");
        // A missing or empty cache value gives an empty list. Names are split on commas without
        // trimming, so "a, b" yields "a" and " b".
        return StringUtils.isEmpty(removeEntities) ? new ArrayList<>(0) : Arrays.asList(removeEntities.split(","));
    }

    /**
     * 存入方案的值：基础资料为 id，多选基础资料为 id 列表，日期为毫秒数
     */
    private static Object toContentValue(Object value) {
        if (value instanceof DynamicObject) {
            // Base data is stored as its primary key.
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>(16);
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Multi-select values are rows whose fbasedataid holds the base data; rows without
                // one are skipped and the rest are stored as a list of ids.
                DynamicObject baseData = row.getDynamicObject("fbasedataid");
                if (baseData != null) {
                    ids.add(baseData.getPkValue());
                }
            }
            return ids;
        }
        if (value instanceof Date) {
            // Dates become epoch milliseconds, which toFieldValue turns back into a Date when the
            // target is a date-time property.
            return ((Date) value).getTime();
        }
        return value;
    }

    private static Object toFieldValue(IDataEntityProperty property, Object value) {
        // A number is turned back into a Date only for a date-time property; for any other field
        // it stays a number.
        if (property instanceof DateTimeProp && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof JSONArray) {
            // JSON arrays, such as multi-select id lists, are copied into a plain ArrayList before
            // they are set on the model.
            return new ArrayList<>((JSONArray) value);
        }
        return value;
    }
}
