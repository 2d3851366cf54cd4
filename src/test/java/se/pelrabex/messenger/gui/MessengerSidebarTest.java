/*
 * Drives real Swing frames and dialogs over the in-memory broker. Each Peer connects a new user
 * and opens a repository, and activate binds and shows a sidebar. The tests then send synthetic
 * mouse and key events and read back lists, dialogs and popups. All component access goes through
 * onEdt, which runs work on the event thread and waits for it, and waitFor polls for work that
 * finishes later. Dialogs and popups are found by scanning every window, so tearDown disposes them
 * all between tests.
 */
package se.pelrabex.messenger.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import se.pelrabex.extensions.messaging.MessageBroker;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.messenger.Babel;

/**
 * Runs the plug-in as its host does, with the stand-ins of stubs/: every user has a connection to
 * one broker, a store and an activated sidebar shown in a frame.
 */
public class MessengerSidebarTest {

    /**
     * JUnit makes a fresh instance for every test method, so each test has its own broker, peer
     * list and id counter.
     */
    private final MessageBroker broker = new MessageBroker();
    /**
     * Every Peer adds itself here, so tearDown can deactivate those still activated.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Ids start at 1 and go up per Peer; MTUserHeader equality goes by id, so two peers are always
     * different users even with the same name.
     */
    private long lastId;

    @After
    public void tearDown() throws Exception {
        // Sidebars are deactivated before windows are disposed; connections are not closed, and
        // the broker is dropped with this test instance.
        for (Peer peer : peers) {
            if (peer.sidebar != null) {
                peer.deactivate();
            }
        }
        // Window.getWindows includes the chat and broadcast dialogs the sidebars opened; left
        // visible, one of them could be picked up by dialog(title) in a later test.
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    public void sidebarServesTheHost() throws Exception {
        // Ada and Bo differ only in the admin flag, so the enabled state of the broadcast button
        // is tied to MTUserHeader.isAdmin.
        MessengerSidebar ada = new Peer("Ada Admin", true, 1).activate().sidebar;
        MessengerSidebar bo = new Peer("Bo Berg", false, 1).activate().sidebar;

        assertEquals("Messenger", ada.getTitle());
        assertEquals(32, ada.getIcon().getIconWidth());
        assertEquals(24, ada.getMediumIcon().getIconWidth());
        assertEquals(16, ada.getSmallIcon().getIconWidth());
        assertSame(ada, ada.getContent());
        assertNotNull(find(ada, JLabel.class, "Logged in users"));
        assertTrue(find(ada, JButton.class, "Broadcast message").isEnabled());
        assertFalse(find(bo, JButton.class, "Broadcast message").isEnabled());
    }

    /**
     * Ada is an admin on repository 1, Bo shares repository 1 and Cy is alone on 2; Ada lists both
     * others, Bo lists only Ada and Cy lists no one. The expected names are in name order,
     * although Cy was activated before Bo.
     */
    @Test
    public void usersListFollowsAnnouncementsAndRefreshes() throws Exception {
        Peer ada = new Peer("Ada Admin", true, 1).activate();
        Peer cy = new Peer("Cy Carlsson", false, 2).activate();
        Peer bo = new Peer("Bo Berg", false, 1).activate();
        assertEquals(Arrays.asList("Bo Berg", "Cy Carlsson"), ada.listed());
        assertEquals(Arrays.asList("Ada Admin"), bo.listed());
        assertEquals(Arrays.asList(), cy.listed());

        // Bo picks Cy up at once, but Cy's own list stays empty until the next login makes it
        // refresh.
        cy.store.openRepository(new MTRepositoryHeader(1));
        assertEquals(Arrays.asList("Ada Admin", "Cy Carlsson"), bo.listed());

        // A user logging in makes everyone ask for a refresh, so Cy now lists its new repository.
        new Peer("Dan Dahl", false, 2);
        // Dan is never activated and appears in neither list.
        assertEquals(Arrays.asList("Ada Admin", "Bo Berg"), cy.listed());
        assertEquals(Arrays.asList("Ada Admin", "Cy Carlsson"), bo.listed());
    }

    @Test
    public void peerIsDroppedWhenItLeavesTheRepositoryOrTheService() throws Exception {
        Peer ada = new Peer("Ada Admin", true, 1).activate();
        Peer bo = new Peer("Bo Berg", false, 1).activate();
        Peer cy = new Peer("Cy Carlsson", false, 1).activate();

        cy.store.closeRepository();
        assertEquals(Arrays.asList("Ada Admin"), bo.listed());
        assertEquals(Arrays.asList("Bo Berg", "Cy Carlsson"), ada.listed());

        bo.service.close();
        assertEquals(Arrays.asList("Cy Carlsson"), ada.listed());
    }

    @Test
    public void chatOpensByDoubleClickOrPopupAndKeepsItsHistory() throws Exception {
        Peer ada = new Peer("Ada Admin", true, 1).activate();
        new Peer("Bo Berg", false, 1).activate();

        MessageDialog chat = ada.doubleClick("Bo Berg");
        assertTrue(chat.isVisible());
        type(chat, "hello", 0);
        onEdt(() -> chat.setVisible(false));

        JList<?> list = find(ada.sidebar, JList.class, null);
        onEdt(() -> {
            // This is a button-3 press with the popup-trigger flag set, unlike rightClick, which
            // sends a click with the flag cleared.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true,
                    MouseEvent.BUTTON3));
        });
        click(popupItems(), "Chat");
        assertSame(chat, dialog("Bo Berg"));
        assertTrue(chat.isVisible());
        assertEquals("Ada Admin: hello", history(chat));
    }

    @Test
    public void enterSendsTheTypedTextToThePeer() throws Exception {
        Peer ada = new Peer("Ada Admin", true, 1).activate();
        new Peer("Bo Berg", false, 1).activate();
        MessageDialog chat = ada.doubleClick("Bo Berg");

        type(chat, "", 0);
        assertEquals("", history(chat));
        type(chat, "hi", InputEvent.SHIFT_DOWN_MASK);
        assertEquals("", history(chat));
        assertEquals("hi\n", find(chat, JTextArea.class, null).getText());

        // setText replaces the "hi\n" left by the Shift press, so the line sent is just "hi".
        type(chat, "hi", 0);
        assertEquals("Ada Admin: hi", history(chat));
        assertEquals("", find(chat, JTextArea.class, null).getText());
        // The empty input sent nothing before it, so the peer's new window holds just this line.
        waitFor(() -> dialog("Ada Admin") != null);
        assertEquals("Ada Admin: hi", history(dialog("Ada Admin")));
    }

    @Test
    public void broadcastReachesEveryPeer() throws Exception {
        Peer ada = new Peer("Ada Admin", true, 1).activate();
        new Peer("Bo Berg", false, 1).activate();
        // Cy is on another repository and still receives the broadcast.
        new Peer("Cy Carlsson", false, 2).activate();

        onEdt(() -> find(ada.sidebar, JButton.class, "Broadcast message").doClick());
        MessageDialog broadcast = dialog("Broadcast message");
        assertNotNull(find(broadcast, JLabel.class, "Broadcast message."));
        type(broadcast, "all", 0);

        // Three dialogs carry this title: Ada's own, where she typed, and the ones opened for Bo
        // and Cy. All of them show the same line.
        waitFor(() -> dialogs("Broadcast message").size() == 3);
        for (MessageDialog received : dialogs("Broadcast message")) {
            assertEquals("Ada Admin broadcasted: all", history(received));
        }
    }

    @Test
    public void peerLeavingLocksTheChatUntilItIsBack() throws Exception {
        Peer ada = new Peer("Ada Admin", true, 1).activate();
        Peer bo = new Peer("Bo Berg", false, 1).activate();
        MessageDialog chat = ada.doubleClick("Bo Berg");
        JTextArea input = find(chat, JTextArea.class, null);

        // Only Bo's sidebar is deactivated and his connection stays open, so the broker never
        // sends userRemoved; the notices in Ada's chat come from the sidebars themselves.
        bo.deactivate();
        assertTrue(history(chat).endsWith("Bo Berg: has left the chat."));
        assertFalse(input.isEnabled());
        assertFalse(input.isEditable());

        // activate builds a new sidebar for Bo, and the existing chat is unlocked again rather
        // than replaced.
        bo.activate();
        assertTrue(history(chat).endsWith("Bo Berg: is back in the chat."));
        assertTrue(input.isEnabled());
        assertTrue(input.isEditable());
    }

    @Test
    public void historyMenuOffersClearCopyAndSelectAll() throws Exception {
        Peer ada = new Peer("Ada Admin", true, 1).activate();
        new Peer("Bo Berg", false, 1).activate();
        MessageDialog chat = ada.doubleClick("Bo Berg");
        JTextPane history = find(chat, JTextPane.class, null);

        // With an empty history, a right-click shows no popup.
        rightClick(history);
        assertNull(visiblePopup());

        type(chat, "hello", 0);
        rightClick(history);
        List<JMenuItem> items = popupItems();
        assertEquals(Arrays.asList("Clear", "Select All"), texts(items));

        // select(0, 3) marks characters 0 to 2 of "Ada Admin: hello", which is "Ada", and Copy
        // then puts that on the system clipboard.
        onEdt(() -> history.select(0, 3));
        rightClick(history);
        items = popupItems();
        assertEquals(Arrays.asList("Clear", "Copy", "Select All"), texts(items));
        click(items, "Copy");
        assertEquals("Ada", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // The item list taken before Copy is reused here; it still holds the same components from
        // that popup.
        click(items, "Select All");
        assertEquals("Ada Admin: hello", history.getSelectedText());
        click(items, "Clear");
        assertEquals("", history(chat));
    }

    @Test
    public void deactivateDropsThisUserAndClosesItsChats() throws Exception {
        Peer ada = new Peer("Ada Admin", true, 1).activate();
        Peer bo = new Peer("Bo Berg", false, 1).activate();
        MessageDialog chat = ada.doubleClick("Bo Berg");

        // Ada was the only user Bo listed, so his list becomes empty, and her open chat is
        // disposed, not just hidden.
        ada.deactivate();
        assertEquals(Arrays.asList(), bo.listed());
        assertFalse(chat.isDisplayable());

        // Ada no longer listens, so a message to her opens no window.
        bo.service.publish("/mt/chat/message", "ping", ada.user);
        // publish runs the listeners on this thread before it returns, so no waiting is needed.
        // Ada's connection is still open, so it is her missing subscription that stops the
        // message.
        assertNull(dialog("Bo Berg"));
    }

    @Test
    public void babelServesTheBundleOfTheCurrentLocale() {
        Babel babel = Babel.getInstance();
        Locale locale = babel.getLocale();
        try {
            babel.setLocale(Locale.ROOT);
            assertEquals(Locale.ROOT, babel.getLocale());
            assertEquals("Conversation with Bo Berg",
                    String.format(babel.getString("MessageDialog.conversation"), "Bo Berg"));
            babel.getString("MessengerSidebar.unknown");
            fail();
        } catch (MissingResourceException expected) {
        } finally {
            babel.setLocale(locale);
        }
    }

    /**
     * A logged-in user of the host: its connection, its store with a repository open, and its
     * sidebar while activated.
     */
    private class Peer {

        final MTUserHeader user;
        final MessageService service;
        final MTStore store = new MTStore();
        /**
         * This is null while the peer is not activated, and tearDown relies on that.
         */
        MessengerSidebar sidebar;

        /**
         * Connecting sends userAdded to every earlier connection. The repository is opened before
         * activate binds the store, so this peer's sidebar hears no repositoryOpened for it.
         */
        Peer(String name, boolean admin, long repository) {
            user = new MTUserHeader(++lastId, name, admin);
            service = broker.connect(user);
            store.openRepository(new MTRepositoryHeader(repository));
            peers.add(this);
        }

        /**
         * Each call makes a new sidebar, so activating again after deactivate gives a fresh
         * component. Binding and activate run on the test thread; the frame is built and shown on
         * the event thread, and the call returns only once setVisible has run.
         */
        Peer activate() throws Exception {
            sidebar = new MessengerSidebar();
            sidebar.bindMessageService(service);
            sidebar.bindStore(store);
            sidebar.activate(null);
            onEdt(() -> {
                JFrame frame = new JFrame(user.getFullName());
                frame.add(sidebar.getContent());
                frame.pack();
                frame.setVisible(true);
            });
            return this;
        }

        /**
         * The empty task returns only after the events already queued, including any that
         * deactivate posted, have run, because the event queue handles them in order.
         */
        void deactivate() throws Exception {
            sidebar.deactivate(null);
            sidebar = null;
            onEdt(() -> { });
        }

        /**
         * Reads the list model on the event thread; its rows are MTUserHeader values.
         */
        List<String> listed() throws Exception {
            return onEdt(() -> {
                JList<?> list = find(sidebar, JList.class, null);
                List<String> names = new ArrayList<>();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    names.add(((MTUserHeader) list.getModel().getElementAt(i)).getFullName());
                }
                return names;
            });
        }

        /**
         * Selects the named row, sends a double click (click count 2, button 1), and then returns
         * the visible dialog titled with that name, or null.
         */
        MessageDialog doubleClick(String name) throws Exception {
            // Returning null makes this lambda a Callable, so the nested listed() runs inline on
            // the event thread instead of calling invokeAndWait from it.
            onEdt(() -> {
                JList<?> list = find(sidebar, JList.class, null);
                list.setSelectedIndex(listed().indexOf(name));
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false,
                        MouseEvent.BUTTON1));
                return null;
            });
            return dialog(name);
        }
    }

    /**
     * Must be called off the event thread, since invokeAndWait throws an Error when called on it.
     */
    private static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /**
     * Runs the task at once when already on the event thread; otherwise it waits for the task to
     * run there.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return task.call();
        }
        // The list carries the result out of the lambda. A checked exception is wrapped in a
        // RuntimeException, which invokeAndWait rethrows as an InvocationTargetException.
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(task.call());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return result.get(0);
    }

    /**
     * For work handed to a chat's sending thread: asks the event thread until the condition
     * holds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each check is one round trip to the event thread, with no sleep in between; fail throws,
        // which ends the loop once 5000 ms have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /**
     * Depth-first search that returns the first match; a null text matches any component of the
     * type. textOf knows only JLabel and JButton, so a text filter never matches any other type,
     * menu items included.
     */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(Component component) {
        return component instanceof JLabel ? ((JLabel) component).getText()
                : component instanceof JButton ? ((JButton) component).getText() : null;
    }

    /**
     * Only visible dialogs with exactly this title count, so hidden or disposed ones are skipped.
     */
    private static List<MessageDialog> dialogs(String title) throws Exception {
        return onEdt(() -> {
            List<MessageDialog> dialogs = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                if (window instanceof MessageDialog && window.isVisible()
                        && title.equals(((MessageDialog) window).getTitle())) {
                    dialogs.add((MessageDialog) window);
                }
            }
            return dialogs;
        });
    }

    /**
     * Returns the first match in Window.getWindows order, or null when no such dialog is visible.
     */
    private static MessageDialog dialog(String title) throws Exception {
        List<MessageDialog> dialogs = dialogs(title);
        return dialogs.isEmpty() ? null : dialogs.get(0);
    }

    private static String history(MessageDialog dialog) throws Exception {
        return onEdt(() -> find(dialog.getContentPane(), JTextPane.class, null).getText());
    }

    /**
     * Types the text into the chat's input and presses Enter with the given modifiers.
     */
    private static void type(MessageDialog dialog, String text, int modifiers) throws Exception {
        // Only a KEY_PRESSED event is sent, carrying Enter's key code and a newline character.
        onEdt(() -> {
            JTextArea input = find(dialog.getContentPane(), JTextArea.class, null);
            input.setText(text);
            input.dispatchEvent(new KeyEvent(input, KeyEvent.KEY_PRESSED, 0, modifiers,
                    KeyEvent.VK_ENTER, '\n'));
        });
    }

    /**
     * Hides any popup already showing, so that visiblePopup afterwards finds only what this click
     * opened. The event is a button-3 click with the popup-trigger flag cleared.
     */
    private static void rightClick(JComponent component) throws Exception {
        JPopupMenu open = visiblePopup();
        onEdt(() -> {
            if (open != null) {
                open.setVisible(false);
            }
            component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1,
                    false, MouseEvent.BUTTON3));
        });
    }

    /**
     * Searches every window, since a popup may sit in a frame's layered pane or in a window of its
     * own.
     */
    private static JPopupMenu visiblePopup() throws Exception {
        return onEdt(() -> {
            for (Window window : Window.getWindows()) {
                JPopupMenu popup = find(window, JPopupMenu.class, null);
                if (popup != null && popup.isVisible()) {
                    return popup;
                }
            }
            return null;
        });
    }

    /**
     * A popup must be showing: with none, visiblePopup gives null and this throws a
     * NullPointerException. Children that are not menu items are skipped.
     */
    private static List<JMenuItem> popupItems() throws Exception {
        List<JMenuItem> items = new ArrayList<>();
        for (Component item : visiblePopup().getComponents()) {
            if (item instanceof JMenuItem) {
                items.add((JMenuItem) item);
            }
        }
        return items;
    }

    private static List<String> texts(List<JMenuItem> items) {
        List<String> texts = new ArrayList<>();
        for (JMenuItem item : items) {
            texts.add(item.getText());
        }
        return texts;
    }

    /**
     * Clicks the first item with that text; an unknown text gives index -1, and get then throws
     * inside the event-thread task.
     */
    private static void click(List<JMenuItem> items, String text) throws Exception {
        onEdt(() -> items.get(texts(items).indexOf(text)).doClick());
    }
}
