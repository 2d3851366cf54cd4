/*
 * Stand-in for the host's messaging server (it can't be had here): an in-memory broker that the
 * connections in one JVM share.
 */
package se.pelrabex.extensions.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTUserHeader;

public class MessageBroker {

    final List<MessageService> connections = new CopyOnWriteArrayList<>();

    /**
     * Logs the user in; every other connection's service listeners are told userAdded.
     */
    public MessageService connect(MTUserHeader user) {
        MessageService connection = new MessageService(this, user);
        for (MessageService other : connections) {
            other.userAdded(user);
        }
        connections.add(connection);
        return connection;
    }
}
