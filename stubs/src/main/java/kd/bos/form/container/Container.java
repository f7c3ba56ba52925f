// Stand-in of the host platform: a container of controls (a panel).
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {

    private boolean collapse;

    public Container(String key, FormView view) {
        super(key, view);
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
