/*
 * Stand-in for the host program's messaging service (the host can't be had here): one logged-in
 * user's connection to the in-memory MessageBroker. Messages are delivered on the publishing
 * thread, never back to the sender.
 */
package se.pelrabex.extensions.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTUserHeader;

public class MessageService {

    static final String DEFAULT_VALUE = "default.value";

    private final MessageBroker broker;
    private final MTUserHeader me;
    private final Map<String, List<MessageListener>> subscriptions = new ConcurrentHashMap<>();
    private final List<MessageServiceListener> serviceListeners = new CopyOnWriteArrayList<>();

    MessageService(MessageBroker broker, MTUserHeader me) {
        this.broker = broker;
        this.me = me;
    }

    public MTUserHeader me() {
        return me;
    }

    public void subscribe(String channel, MessageListener listener) {
        subscriptions.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unsubscribe(String channel, MessageListener listener) {
        subscriptions.getOrDefault(channel, Collections.emptyList()).remove(listener);
    }

    public void addMessageServiceListener(MessageServiceListener listener) {
        serviceListeners.add(listener);
    }

    public void removeMessageServiceListener(MessageServiceListener listener) {
        serviceListeners.remove(listener);
    }

    public void publish(String channel, String value) {
        publish(channel, value, null);
    }

    /**
     * A null recipient means everyone.
     */
    public void publish(String channel, String value, MTUserHeader recipient) {
        publish(channel, Collections.singletonMap(DEFAULT_VALUE, value), recipient);
    }

    public void publish(String channel, Map<String, String> values) {
        publish(channel, values, null);
    }

    private void publish(String channel, Map<String, String> values, MTUserHeader recipient) {
        if (!isOpen()) {
            return;
        }
        Message message = new Message(me, new HashMap<>(values), recipient == null);
        for (MessageService other : broker.connections) {
            if (other != this && (recipient == null || recipient.equals(other.me))) {
                for (MessageListener listener : other.subscriptions.getOrDefault(channel,
                        Collections.emptyList())) {
                    listener.onMessage(message);
                }
            }
        }
    }

    /**
     * The host's side: logs the user out. Its own listeners are told serviceClosing, the other
     * connections' userRemoved, and from then on it neither sends nor receives.
     */
    public void close() {
        if (broker.connections.remove(this)) {
            for (MessageServiceListener listener : serviceListeners) {
                listener.serviceClosing();
            }
            for (MessageService other : broker.connections) {
                other.userRemoved(me);
            }
        }
    }

    private boolean isOpen() {
        return broker.connections.contains(this);
    }

    void userAdded(MTUserHeader user) {
        for (MessageServiceListener listener : serviceListeners) {
            listener.userAdded(user);
        }
    }

    void userRemoved(MTUserHeader user) {
        for (MessageServiceListener listener : serviceListeners) {
            listener.userRemoved(user);
        }
    }
}
