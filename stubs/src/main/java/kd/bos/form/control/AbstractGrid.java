// Stand-in of the host platform: a grid control.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class AbstractGrid extends Control {

    public AbstractGrid(String key, FormView view) {
        super(key, view);
    }

    /** Makes a column of the grid required or not. */
    public void setMustInput(String fieldKey, Boolean mustInput) {
        view.setMustInput(Boolean.TRUE.equals(mustInput), fieldKey);
    }
}
