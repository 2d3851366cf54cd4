/*
 * Keeps one chat window per peer user, with the broadcast window under a null key. Outgoing text
 * goes from a window's MessageProducer to a single background thread that publishes it on the chat
 * channel. Incoming messages arrive through the subscribed listener and are handed to the Swing
 * event thread, which opens or raises the matching window before appending the text. dispose
 * closes every window, unsubscribes the listener and stops the sender thread.
 */
package se.pelrabex.messenger;

import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.messaging.Message;
import se.pelrabex.extensions.messaging.MessageListener;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.messenger.gui.MessageDialog;

public class ChatModel {

    private static final String CHANNEL_MESSAGE = "/mt/chat/message";

    /**
     * Keyed by peer user; the broadcast window is stored under the null key, which HashMap
     * permits.
     */
    private final Map<MTUserHeader, MessageDialog> chatDialogs;
    private final MessageService messageService;
    private final MTStore store;
    private final ChatMessageListener messageListener;
    private final ExecutorService messageExecutor;

    public ChatModel(MessageService messageService, MTStore store) {
        this.messageService = messageService;
        this.store = store;
        this.chatDialogs = new HashMap<>();
        // A single thread runs publishes one at a time in the order they were queued, and keeps
        // the publish call off the Swing event thread.
        this.messageExecutor = Executors.newSingleThreadExecutor();
        messageService.subscribe(CHANNEL_MESSAGE, messageListener = new ChatMessageListener());
    }

    public MTUserHeader me() {
        return messageService.me();
    }

    public MTStore getStore() {
        return store;
    }

    public void dispose() {
        for (MessageDialog dialog : chatDialogs.values()) {
            dialog.dispose();
        }
        chatDialogs.clear();
        messageService.unsubscribe(CHANNEL_MESSAGE, messageListener);
        messageExecutor.shutdown();
    }

    /**
     * Only notifies a window that already exists; no window is opened for a user who has just
     * connected.
     */
    public void addUser(MTUserHeader user) {
        MessageDialog dialog = chatDialogs.get(user);
        if (dialog != null) {
            dialog.userReconnected();
        }
    }

    public void removeUser(MTUserHeader user) {
        MessageDialog dialog = chatDialogs.get(user);
        if (dialog != null) {
            dialog.userDisconnected();
        }
    }

    public void openBroadcastChat() {
        openChat(null);
    }

    /**
     * Returns the existing window for the user, or creates and registers one, with null meaning
     * broadcast. A visible window is restored from minimized and brought to the front; a hidden
     * one, whether new or closed earlier, is centered on screen and shown.
     */
    public MessageDialog openChat(MTUserHeader otherUser) {
        MessageDialog dialog = chatDialogs.get(otherUser);

        if (dialog == null) {
            dialog = new MessageDialog(this, otherUser, new MessageProducer() {
                @Override
                public void sendMessage(final String message) {
                    messageExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // otherUser is the value captured from openChat; null addresses the
                            // publish to everyone.
                            messageService.publish(CHANNEL_MESSAGE, message, otherUser);
                        }
                    });
                }
            });
            chatDialogs.put(otherUser, dialog);
        }

        if (dialog.isVisible()) {
            dialog.setState(Frame.NORMAL);
            dialog.toFront();

        } else {
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        }

        return dialog;
    }

    public interface MessageProducer {

        void sendMessage(String message);
    }

    private class ChatMessageListener implements MessageListener {

        @Override
        public void onMessage(Message message) {
            // Message fields are read on the listener's thread; only these final copies are handed
            // to the event thread.
            final MTUserHeader sender = message.getSender();
            final boolean broadcast = message.isBroadcast();
            final String content = message.getDefaultValue();

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // A broadcast goes to the broadcast window and anything else to the sender's
                    // window; openChat creates, shows or raises it before the text is appended.
                    MessageDialog dialog = openChat(broadcast ? null : sender);
                    dialog.messageReceived(sender, content);
                }
            });
        }
    }
}
