// Stand-in of the host platform: the edit control of a basedata field; opening its picker (F7) asks the listeners for the list's filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends Control {

    private final IDataEntityProperty property;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, FormView view, IDataEntityProperty property) {
        super(key, view);
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** A user opens the picker of the field (in an entry row, or -1): returns the list it shows. */
    public ListShowParameter showF7(int row) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        if (property instanceof BasedataProp) {
            param.setBillFormId(((BasedataProp) property).getBaseEntityId());
        } else if (property instanceof MulBasedataProp) {
            param.setBillFormId(((MulBasedataProp) property).getBaseEntityId());
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, row, param);
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(e);
        }
        return param;
    }
}
