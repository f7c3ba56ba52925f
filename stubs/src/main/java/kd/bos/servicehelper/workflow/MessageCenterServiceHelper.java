// Stand-in of the host platform: the message centre; sent messages are kept in a list to read back.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendMessage(MessageInfo message) {
        SENT.add(message.copy());
    }

    /** The messages sent so far, oldest first (a copy of the list). */
    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
