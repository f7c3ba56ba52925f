// Stand-in of the host platform: listener of clicks on a control (plug-ins register with addClickListeners).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
