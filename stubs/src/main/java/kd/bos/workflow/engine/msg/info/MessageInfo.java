// Stand-in of the host platform: a message for the message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {

    private List<Long> userIds;
    private String notifyType;
    private String title;
    private String content;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private LocaleString messageTag;

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }

    /** A copy, so that a message kept after sending does not change when the sender reuses it. */
    public MessageInfo copy() {
        MessageInfo c = new MessageInfo();
        c.userIds = userIds == null ? null : new ArrayList<>(userIds);
        c.notifyType = notifyType;
        c.title = title;
        c.content = content;
        c.messageTitle = messageTitle;
        c.messageContent = messageContent;
        c.messageTag = messageTag;
        return c;
    }

    /** The message as one line: users, channel, tag, title and content (set parts only). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("to ").append(userIds).append(" via ").append(notifyType);
        if (messageTag != null) {
            sb.append(" [").append(messageTag).append(']');
        }
        if (title != null) {
            sb.append(" title: ").append(title);
        }
        if (messageTitle != null) {
            sb.append(" title: ").append(messageTitle);
        }
        if (content != null) {
            sb.append(" content: ").append(content);
        }
        if (messageContent != null) {
            sb.append(" content: ").append(messageContent);
        }
        return sb.toString();
    }
}
