// Stand-in of the host platform: the edit control of a combo field: its drop-down items and required flag.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class ComboEdit extends Control {

    private final IDataEntityProperty property;
    private List<ComboItem> comboItems;

    public ComboEdit(String key, FormView view, IDataEntityProperty property) {
        super(key, view);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
        List<String> values = new ArrayList<>();
        for (ComboItem item : items) {
            if (item.isItemVisible()) {
                values.add(item.getValue());
            }
        }
        // This stub only prints the visible values; the platform sends the items to the client's
        // drop-down.
        view.show("items of " + key + ": " + String.join(",", values));
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setMustInput(boolean mustInput) {
        view.setMustInput(mustInput, key);
    }
}
