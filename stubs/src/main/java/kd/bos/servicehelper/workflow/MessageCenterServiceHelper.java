// Stand-in of the host platform: the message centre; a sent message is printed and kept in a list to read back.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendMessage(MessageInfo message) {
        SENT.add(message.copy());
        System.out.println("message sent: " + message);
    }

    /** The messages sent so far, oldest first (a copy of the list). */
    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
