/*
 * Holds one message's fields as plain properties with no validation. Every rule on ids, status
 * values and type strings rests with the code that fills the bean.
 */
package org.belrito.iris.datamodel.db;

/**
 * A message of one of the user's conversations, as UMS keeps it (the JSON names are the field
 * names) and the database stores it. The window id names the conversation: the other side of a
 * chat or SMS, the room of a group chat, the broadcast's own id. Status 1 is unread, 2 read; the
 * user's own messages are read. A conversation row of the list is its latest message, with its
 * view type (2 a joined room, 1 any other) and whether the row is selected.
 */
public class MessageBean {

    /**
     * No equals or hashCode is defined, so two beans with the same msgId are still different keys
     * in sets and maps.
     */
    private String msgId;
    private String windowId;
    /** chat, groupchat, groupbroadcast, groupalert, groupalias or SMS */
    private String type;
    private String from;
    private String to;
    private String body;
    private long time;
    /**
     * Stored as given; nothing here limits it to the status values named above.
     */
    private int msgStatus;
    /** Whether the user sent the message. */
    private boolean sender;
    /** The other side: the recipient of the user's own messages, else the sender. */
    private String contactId;
    /**
     * transient keeps this field and selected out of Java serialization, so a deserialized bean
     * holds 0 and false here. They carry view state only.
     */
    private transient int messageViewType;
    private transient boolean selected;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    /**
     * Named isSender rather than getSender, following the bean convention for boolean properties.
     */
    public boolean isSender() {
        return sender;
    }

    public void setSender(boolean sender) {
        this.sender = sender;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public int getMessageViewType() {
        return messageViewType;
    }

    public void setMessageViewType(int messageViewType) {
        this.messageViewType = messageViewType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
