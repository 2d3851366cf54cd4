/*
 * Starts three demo users in the order the sidebar needs. Each user connects to the shared broker,
 * opens a repository in a fresh store, binds both to a new sidebar and activates it, and only then
 * is the frame built on the event thread. Ada and Bo share repository 1 while Cy is on repository
 * 2, and only Ada is an admin.
 */
package se.pelrabex.messenger.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.messaging.MessageBroker;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * Plays the host program with the stand-ins of stubs/: three users logged in to one in-memory
 * broker, each with a repository open and a messenger sidebar in a frame of its own.
 */
public class MessengerExample {

    public static void main(String[] args) {
        MessageBroker broker = new MessageBroker();
        start(broker, new MTUserHeader(1, "Ada Admin", true), 1, 0);
        start(broker, new MTUserHeader(2, "Bo Berg", false), 1, 1);
        start(broker, new MTUserHeader(3, "Cy Carlsson", false), 2, 2);
    }

    private static void start(MessageBroker broker, final MTUserHeader user, long repositoryId,
            final int column) {
        // Each later connect calls userAdded on the connections made before it, so Ada's
        // connection hears of Bo and Cy, while Cy's hears of no one.
        final MessageService messageService = broker.connect(user);
        MTStore store = new MTStore();
        store.openRepository(new MTRepositoryHeader(repositoryId));

        // The host binds the services and activates the component off the event thread.
        final MessengerSidebar sidebar = new MessengerSidebar();
        sidebar.bindMessageService(messageService);
        sidebar.bindStore(store);
        sidebar.activate(null);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final JFrame frame = new JFrame(user.getFullName() + " - " + sidebar.getTitle());
                // Closing is left to the window listener below, so the frame goes away only after
                // the sidebar is deactivated and the connection closed.
                frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                frame.add(sidebar.getContent());
                frame.pack();
                // The frame is packed before this, so getWidth is the packed width; with a
                // 300-pixel frame, column 2 starts at x 600.
                frame.setLocation(column * frame.getWidth(), 0);
                // Closing the frame ends the sidebar and logs the user out.
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        sidebar.deactivate(null);
                        messageService.close();
                        frame.dispose();
                    }
                });
                frame.setVisible(true);
            }
        });
    }
}
