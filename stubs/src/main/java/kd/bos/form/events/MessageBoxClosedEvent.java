// Stand-in of the host platform: event with the answer of a confirmation box.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {

    private final String callBackId;
    private final String resultValue;
    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, String resultValue, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.resultValue = resultValue;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The name of the MessageBoxResult: "Yes", "No" or "Cancel". */
    public String getResultValue() {
        return resultValue;
    }

    public Object getCustomVaule() {
        return customVaule;
    }
}
