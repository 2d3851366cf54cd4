/*
 * Stand-in for the host program's messaging API (the host can't be had here): a message as one
 * connection receives it.
 */
package se.pelrabex.extensions.messaging;

import java.util.Map;

import se.pelrabex.extensions.store.MTUserHeader;

public class Message {

    private final MTUserHeader sender;
    private final Map<String, String> values;
    private final boolean broadcast;

    Message(MTUserHeader sender, Map<String, String> values, boolean broadcast) {
        this.sender = sender;
        this.values = values;
        this.broadcast = broadcast;
    }

    public MTUserHeader getSender() {
        return sender;
    }

    /**
     * True when the message was sent to no one in particular.
     */
    public boolean isBroadcast() {
        return broadcast;
    }

    public String getDefaultValue() {
        return getValue(MessageService.DEFAULT_VALUE);
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
