/*
 * Keeps a sorted Swing list of chat users, built from presence messages exchanged on one control
 * channel. The constructor subscribes a listener, asks every client to republish its availability,
 * then announces its own availability with the current repository id. Incoming "available"
 * messages add the sender, filtered by repository for non-admins, and "disconnected" messages
 * remove it. Each add or remove is also passed to the ChatModel. The user list is guarded by
 * synchronizing on itself, and message-driven changes are posted to the Swing event thread.
 * dispose announces "disconnected" and detaches the three listeners the constructor registered.
 */
package se.pelrabex.messenger.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.messaging.MessageServiceListener;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.messenger.ChatModel;

public class UsersListModel extends AbstractListModel {

    /**
     * The single channel carries the plain-string commands "refresh-users" and "disconnected", and
     * map payloads whose "default.value" is "available".
     */
    private static final String CHANNEL_CONTROL = "/mt/chat/control";
    private final MTStore store;
    private final MessageService messageService;
    private final ChatModel chatModel;

    private final MessageListener userListener;
    private final List<MTUserHeader> users = new ArrayList<MTUserHeader>();
    private final MessageServiceListener serviceListener;
    private final MTRepositoryStateListener repoListener;
    /**
     * Set once the service reports it is closing; after that, publishAvailability sends nothing.
     */
    private boolean closed = false;

    public UsersListModel(
            MTStore store,
            MessageService messageService,
            ChatModel chatModel) {
        this.store = store;
        this.messageService = messageService;
        this.chatModel = chatModel;
        // The listener is subscribed before "refresh-users" is published so that the availability
        // replies from other clients reach it.
        messageService.subscribe(CHANNEL_CONTROL, userListener = new UserListener());
        messageService.publish(CHANNEL_CONTROL, "refresh-users");
        messageService.addMessageServiceListener(serviceListener = new MessageServiceListener() {
            @Override
            public void userAdded(MTUserHeader user) {
                // A new user is not added directly. The refresh request makes clients republish
                // their availability, and the listener filters those replies.
                messageService.publish(CHANNEL_CONTROL, "refresh-users");
            }

            @Override
            public void userRemoved(MTUserHeader user) {
                removeUser(user);
            }

            @Override
            public void serviceClosing() {
                closed = true;
            }
        });
        store.addRepositoryStateListener(repoListener = new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                publishAvailability(repository);
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                publishAvailability(null);
            }
        });
        // Announces presence at construction. If publishAvailability is given null, the payload
        // carries no repo-id.
        publishAvailability(store.getCurrentRepository());
    }

    @Override
    public int getSize() {
        synchronized (users) {
            return users.size();
        }
    }

    @Override
    public Object getElementAt(int index) {
        synchronized (users) {
            return users.get(index);
        }
    }

    public void dispose() {
        // Peers that receive "disconnected" remove this sender from their lists.
        messageService.publish(CHANNEL_CONTROL, "disconnected");
        messageService.unsubscribe(CHANNEL_CONTROL, userListener);
        messageService.removeMessageServiceListener(serviceListener);
        store.removeRepositoryStateListener(repoListener);
    }

    /**
     * The chat model is told about every call, even for a user already listed, while the list
     * ignores duplicates. The index is the sorted position: with Alice and bob listed, adding carl
     * sorts to Alice, bob, carl, so the interval fired is 2..2.
     */
    private void addUser(MTUserHeader user) {
        chatModel.addUser(user);
        synchronized (users) {
            if (!users.contains(user)) {
                users.add(user);
                sortUsers();
                int index = users.indexOf(user);
                fireIntervalAdded(this, index, index);
            }
        }
    }

    /**
     * indexOf gives -1 for a user not in the list, so only the chat model is updated and no event
     * fires.
     */
    private void removeUser(MTUserHeader user) {
        chatModel.removeUser(user);
        synchronized (users) {
            int index = users.indexOf(user);
            if (index >= 0) {
                users.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }
    }

    private void sortUsers() {
        synchronized (users) {
            Collections.sort(users, new Comparator<MTUserHeader>() {
                @Override
                public int compare(MTUserHeader o1, MTUserHeader o2) {
                    // The comparison ignores case, so "bob" sorts after "Alice" even though
                    // lowercase letters follow uppercase ones in plain ordering.
                    return o1.getFullName().compareToIgnoreCase(o2.getFullName());
                }
            });
        }
    }

    /**
     * Without a repository no repo-id is sent, so non-admin receivers take the else branch and
     * remove this user.
     */
    private void publishAvailability(MTRepositoryHeader repo) {
        if (!closed) {
            Map<String, String> payload = new HashMap<String, String>();
            payload.put("default.value", "available");
            if (repo != null) {
                payload.put("repo-id", Long.toString(repo.getID()));
            }
            messageService.publish(CHANNEL_CONTROL, payload);
        }
    }

    private class UserListener implements MessageListener {

        @Override
        public void onMessage(Message message) {
            // Messages without a sender skip presence handling but can still trigger the refresh
            // reply below.
            if (message.getSender() != null) {
                final MTUserHeader user = message.getSender();
                if ("disconnected".equals(message.getDefaultValue())) {
                    // List changes are posted to the Swing event dispatch thread, so the fire*
                    // events reach the list's listeners on that thread.
                    SwingUtilities.invokeLater(() -> {
                        removeUser(user);
                    });
                } else if ("available".equals(message.getDefaultValue())) {
                    // Admins list every available user regardless of repository.
                    if (messageService.me().isAdmin()) {
                        SwingUtilities.invokeLater(() -> {
                            addUser(user);
                        });
                    } else {
                        // Non-admins only list users working in the same repository
                        Optional.ofNullable(store.getCurrentRepository())
                            .ifPresent(myRepo -> {
                                String otherRepo = message.getValue("repo-id");
                                // A sender with no repo-id or a different id is removed, which
                                // covers a peer whose repository closed. If this client has no
                                // open repository, the Optional is empty and the message is
                                // ignored.
                                if (otherRepo != null && myRepo.getID() == Long.parseLong(otherRepo)) {
                                    SwingUtilities.invokeLater(() -> {
                                        addUser(user);
                                    });
                                } else {
                                    SwingUtilities.invokeLater(() -> {
                                        removeUser(user);
                                    });
                                }
                            });
                    }
                }
            }
            // Any refresh request, including one with no sender, is answered by republishing this
            // client's availability.
            if ("refresh-users".equals(message.getDefaultValue())) {
                publishAvailability(store.getCurrentRepository());
            }
        }

    }

}
