// Stand-in of the host platform: a form or list view opened from its metadata; fires its plug-ins' events and records what it shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Opens a form or list from its metadata JSON, makes its plug-ins by reflection and fires their
 * events in list order, and records what it would show as text lines that takeShown returns;
 * unlike the platform's view, which renders messages, dialogs and forms in the user's browser,
 * this stub only appends lines and remembers the last shown form and open confirmations, so tests
 * drive it through click, confirm, closeShown, importData and progress.
 */
public class FormView implements IFormView, IDataModelListener {

    private final String formId;
    private final FormShowParameter showParameter;
    private final IFormView parentView;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final PageCache pageCache = new PageCache();
    private final JSONObject form;
    private final boolean list;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Set<ItemClickListener>> itemListeners = new HashMap<>();
    private final Map<String, Object[]> confirms = new HashMap<>();
    private final List<String> shown = Collections.synchronizedList(new ArrayList<>());
    private FormShowParameter lastShown;

    private FormView(String formId, FormShowParameter showParameter, IFormView parentView, boolean list) {
        this.formId = formId;
        this.showParameter = showParameter;
        this.parentView = parentView;
        this.list = list;
        JSONObject meta = EntityMetadataCache.getMetadataJson(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        JSONObject f = meta.getJSONObject("form");
        this.form = f == null ? new JSONObject() : f;
        showParameter.setFormId(formId);
        showParameter.setAppId(form.getString("app"));
        this.model = list ? null : new FormDataModel(EntityMetadataCache.getDataEntityType(formId));
        if (model != null) {
            model.setListener(this);
        }
        List<Object> names = form.getJSONArray(list ? "listPlugins" : "plugins");
        for (Object name : names == null ? new ArrayList<>() : names) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in can't be made: " + name, e);
            }
        }
    }

    /** A form (new data, or the bill with the primary key) with its plug-ins; open() fires the open events. */
    public static FormView create(String formId, Object pkId, IFormView parentView) {
        FormShowParameter param;
        if (pkId == null) {
            param = new FormShowParameter();
        } else {
            BillShowParameter b = new BillShowParameter();
            b.setPkId(pkId);
            b.setStatus(OperationStatus.EDIT);
            param = b;
        }
        return new FormView(formId, param, parentView, false);
    }

    /** The list of an entity with the list plug-ins its metadata names; open() fires the open events. */
    public static FormView createList(String formId, IFormView parentView) {
        return new FormView(formId, new FormShowParameter(), parentView, true);
    }

    /** Opens the view: preOpenForm, initialize, registerListener, then (not for a list) new or loaded data and binding. */
    public void open() {
        show("open " + (list ? "list of " : "") + formId + " with " + plugins.size() + " plug-in(s)");
        fire(p -> p.preOpenForm(new PreOpenFormEventArgs(showParameter)));
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        if (list) {
            return;
        }
        Object pkId = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (pkId == null) {
            newData();
        } else {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pkId, formId);
            if (data == null) {
                throw new IllegalArgumentException("no " + formId + " with id " + pkId);
            }
            model.setDataEntity(data);
            fire(p -> p.afterLoadData(new EventObject(this)));
        }
        bindData();
    }

    private void newData() {
        model.createNewData();
        String mainOrg = form.getString("mainOrg");
        JSONObject rows = form.getJSONObject("entryRows");
        model.beginInit();
        if (mainOrg != null) {
            // A bill's main org field starts as the user's current org.
            model.setValue(mainOrg, RequestContext.get().getOrgId());
        }
        if (rows != null) {
            for (String entry : rows.keySet()) {
                for (int i = 0; i < rows.getIntValue(entry); i++) {
                    model.createNewEntryRow(entry);
                }
            }
        }
        model.endInit();
        fire(p -> p.afterCreateNewData(new EventObject(this)));
    }

    private void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).bindData();
            }
        }
        if (model != null) {
            model.setDataChanged(false);
        }
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : plugins) {
            event.accept(p);
        }
    }

    /** The event goes to the plug-in a callback names, else to every plug-in. */
    private void fireTo(Object plugin, Consumer<AbstractFormPlugin> event) {
        if (plugin instanceof AbstractFormPlugin) {
            event.accept((AbstractFormPlugin) plugin);
        } else {
            fire(event);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    /** A grid whose rows are deleted keeps no selection. */
    @Override
    public void entryDataDeleted(String entryName) {
        Control grid = controls.get(entryName);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(new int[0]);
        }
    }

    // What the view shows.

    public void show(String line) {
        shown.add(line);
    }

    /** The lines shown since the last call. */
    public List<String> takeShown() {
        synchronized (shown) {
            List<String> lines = new ArrayList<>(shown);
            shown.clear();
            return lines;
        }
    }

    @Override
    public void showMessage(String msg) {
        show("message: " + msg);
    }

    @Override
    public void showErrMessage(String msg, String title) {
        show("error message: " + msg + (title == null ? "" : " (" + title + ")"));
    }

    @Override
    public void showErrorNotification(String msg) {
        show("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        show("success: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        show("tip: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        String id = listener == null ? "" : listener.getCallBackId();
        confirms.put(id, new Object[]{listener, options, customValue});
        show("confirm " + id + " (" + options + "): " + msg);
    }

    @Override
    public void showForm(FormShowParameter param) {
        // The platform's view opens the form on the client; this stub only keeps the parameter for
        // closeShown and records a line.
        lastShown = param;
        show("show " + param);
    }

    @Override
    public void download(String url) {
        // The platform's view starts a download of the url in the browser; this stub only records
        // a line.
        show("download: " + url);
    }

    @Override
    public void setEnable(boolean enable, String... keys) {
        // The platform's view locks or unlocks the fields on the client; this stub only records a
        // line.
        show("enable " + enable + ": " + String.join(", ", keys));
    }

    @Override
    public void setEnable(boolean enable, int rowIndex, String... keys) {
        show("enable " + enable + " row " + rowIndex + ": " + String.join(", ", keys));
    }

    @Override
    public void setVisible(boolean visible, String... keys) {
        show("visible " + visible + ": " + String.join(", ", keys));
    }

    public void setMustInput(boolean mustInput, String key) {
        show("must input " + mustInput + ": " + key);
    }

    /**
     * The platform's view pushes the model's values to the client here; in this stub the body is
     * empty.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    // The view's parts.

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /**
     * The control with the key: one the metadata's "controls" names (progressbar, container,
     * filtergrid, entrygrid, button), the edit of a field, the grid of an entry, else a button.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::makeControl);
    }

    private Control makeControl(String key) {
        JSONObject declared = form.getJSONObject("controls");
        String kind = declared == null ? null : declared.getString(key);
        if (kind != null) {
            switch (kind) {
                case "progressbar":
                    return new ProgressBar(key, this);
                case "container":
                    return new Container(key, this);
                case "filtergrid":
                    return new FilterGrid(key, this);
                case "entrygrid":
                    return new EntryGrid(key, this);
                default:
                    return new Button(key, this);
            }
        }
        if (model != null && model.isEntry(key)) {
            return new EntryGrid(key, this);
        }
        IDataEntityProperty prop = model == null ? null : model.getProperty(key);
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            return new BasedataEdit(key, this, prop);
        }
        if (prop instanceof ComboProp) {
            return new ComboEdit(key, this, prop);
        }
        if (prop != null) {
            return new Control(key, this);
        }
        return new Button(key, this);
    }

    /** The form's plug-ins, in the order their events fire. */
    public List<AbstractFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    @Override
    public void addItemClickListener(String toolbarKey, ItemClickListener listener) {
        itemListeners.computeIfAbsent(toolbarKey, k -> new LinkedHashSet<>()).add(listener);
    }

    // What a user does.

    /** A user clicks a control (its click listeners hear it) or a toolbar item (item click listeners, and a list's plug-ins). */
    public void click(String key) {
        Control c = getControl(key);
        if (c.hasClickListeners()) {
            c.click();
            return;
        }
        Set<ItemClickListener> listeners = new LinkedHashSet<>();
        for (Set<ItemClickListener> s : itemListeners.values()) {
            listeners.addAll(s);
        }
        if (list) {
            listeners.addAll(plugins);
        }
        if (listeners.isEmpty()) {
            show("nothing listens to " + key);
        }
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(new BeforeItemClickEvent(this, key));
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(this, key));
        }
    }

    /** The user answers a confirmation: yes (Yes or OK) or no (No, or Cancel for OK/Cancel). */
    public void confirm(String callBackId, boolean yes) {
        Object[] c = confirms.remove(callBackId);
        if (c == null) {
            throw new IllegalArgumentException("no open confirmation " + callBackId);
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) c[0];
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : c[1] == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result.name(), (String) c[2]);
        fireTo(listener == null ? null : listener.getPlugin(), p -> p.confirmCallBack(e));
    }

    /** The form this view showed last closes, returning the data (null when cancelled). */
    public void closeShown(Object returnData) {
        FormShowParameter shownForm = lastShown;
        lastShown = null;
        CloseCallBack callBack = shownForm == null ? null : shownForm.getCloseCallBack();
        if (callBack == null) {
            throw new IllegalStateException("no shown form waits to close");
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        fireTo(callBack.getPlugin(), p -> p.closedCallBack(e));
    }

    /**
     * Imports objects (field -> value; an entry -> list of rows), as the host's import does:
     * initImportData (plug-ins may change the rows), then for each object new data marked as
     * imported, its values (no change events; an entry's rows replace the blank ones), afterImportData, and save.
     */
    @SuppressWarnings("unchecked")
    public void importData(List<Map<String, Object>> rows) {
        fire(p -> p.initImportData(new InitImportDataEventArgs(this, rows)));
        for (Map<String, Object> row : rows) {
            model.setFromImport(true);
            newData();
            model.beginInit();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (model.isEntry(e.getKey())) {
                    // The file's rows take the place of the blank rows new data starts with.
                    model.deleteEntryData(e.getKey());
                    for (Object r : (List<Object>) e.getValue()) {
                        int i = model.createNewEntryRow(e.getKey());
                        for (Map.Entry<String, Object> f : ((Map<String, Object>) r).entrySet()) {
                            model.setValue(f.getKey(), f.getValue(), i);
                        }
                    }
                } else if (model.getProperty(e.getKey()) != null) {
                    model.setValue(e.getKey(), e.getValue());
                }
            }
            model.endInit();
            fire(p -> p.afterImportData(new ImportDataEventArgs(this, row)));
            invokeOperation("save");
            model.setFromImport(false);
        }
    }

    /** One tick of every started progress bar. */
    public void progress() {
        boolean any = false;
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                any = true;
                kd.bos.form.control.events.ProgressEvent e = ((ProgressBar) c).tick();
                show("progress " + c.getKey() + ": " + e.getProgress() + "%" + (e.getText() == null ? "" : " " + e.getText()));
            }
        }
        if (!any) {
            show("no progress bar runs");
        }
    }

    /** The form closes: its plug-ins hear beforeClosed. */
    public void close() {
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
    }

    /**
     * Runs an operation: beforeDoOperation (a plug-in may cancel), the host's part for a stored
     * bill (save, or submit/unsubmit/audit/unaudit/delete through the operation service; refresh
     * and new), then afterDoOperation with the result.
     */
    @Override
    public void invokeOperation(String operateKey) {
        FormOperate op = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            show("operation " + operateKey + " cancelled");
            return;
        }
        OperationResult result = execute(op);
        if (!result.isSuccess()) {
            show("operation " + operateKey + " failed: " + result.getMessage());
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
    }

    private OperationResult execute(FormOperate op) {
        String key = op.getOperateKey();
        boolean stored = model != null && model.getDataEntityType().getAlias() != null
                && !model.getDataEntityType().getAlias().isEmpty();
        OperationResult result = new OperationResult();
        if (!stored) {
            return result;
        }
        DynamicObject data = model.getDataEntity();
        switch (key) {
            case "save":
                SaveServiceHelper.save(new DynamicObject[]{data});
                model.setDataChanged(false);
                return result;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
                return OperationServiceHelper.executeOperate(key, formId, new Object[]{data}, op.getOption());
            case "refresh":
                Object pk = data.getPkValue();
                if (pk != null && !Long.valueOf(0L).equals(pk)) {
                    model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, formId));
                }
                bindData();
                return result;
            case "new":
                newData();
                bindData();
                return result;
            default:
                return result;
        }
    }
}
