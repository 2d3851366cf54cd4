/*
 * Shows the logged-in users as a side panel with a broadcast button and opens chat windows through
 * ChatModel. Its methods follow the OSGi component lifecycle: the bind methods store the message
 * service and the store, activate builds the chat model and the users list model from them and
 * then builds the Swing UI on the event thread, and deactivate disposes both models. A double left
 * click on a user, or the popup's chat entry, opens a chat with the selected user; the broadcast
 * button opens the broadcast window and is enabled only for admins.
 */
package se.pelrabex.messenger.gui;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.messenger.Babel;
import se.pelrabex.messenger.ChatModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class MessengerSidebar extends JPanel implements Sidebar {

    /**
     * Set and cleared by the bind and unbind callbacks; AtomicReference makes a value written on
     * one thread visible when activate reads it on another.
     */
    private final AtomicReference<MessageService> messageService = new AtomicReference<>();
    private final AtomicReference<MTStore> store = new AtomicReference<>();

    private UsersListModel usersModel;

    private ChatModel chatModel;

    public String getID() {
        return "se.pelrabex.messenger.sidebar";
    }

    public SidebarSettings getSettings() {
        return null;
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("MessengerSidebar.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/messages.png"));
    }

    @Override
    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/messages.png"));
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/messages.png"));
    }

    @Override
    public JComponent getContent() {
        return this;
    }

    /**
     * Does nothing; the models are disposed in deactivate.
     */
    public void dispose() {
    }

    /**
     * Both services must already be bound, because the models are built from them at once.
     * invokeAndWait blocks until init has run on the event thread, so activate returns with the
     * panel complete; an exception from init or an interrupt is only logged.
     */
    protected void activate(ComponentContext ctx) {
        this.chatModel = new ChatModel(messageService.get(), store.get());
        this.usersModel = new UsersListModel(store.get(), messageService.get(), chatModel);

        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            });
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Disposes the models built in activate; the Swing components are left as they are.
     */
    protected void deactivate(ComponentContext ctx) {
        usersModel.dispose();
        chatModel.dispose();
    }

    protected void bindMessageService(MessageService messageService) {
        this.messageService.set(messageService);
    }

    protected void unbindMessageService(MessageService messageService) {
        // Clears the reference whatever instance is passed, and likewise in unbindStore.
        this.messageService.set(null);
    }

    protected void bindStore(MTStore store) {
        this.store.set(store);
    }

    protected void unbindStore(MTStore store) {
        this.store.set(null);
    }

    /**
     * Runs on the event thread after initComponents. It swaps the placeholder list model for
     * usersModel, enables broadcasting only for admins and installs the chat popup.
     */
    private void init() {
        initComponents();

        jScrollPane1.setBorder(null);

        // Needs a bound message service; the local user's admin flag decides whether the broadcast
        // button can be used.
        btnBroadcast.setEnabled(messageService.get().me().isAdmin());
        btnBroadcast.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/message.png")));
        lstUsers.setModel(usersModel);
        lstUsers.setCellRenderer(new UIListCellRenderer() {
            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                // The cast expects usersModel to hold MTUserHeader values; each row shows a
                // 14-point name with the user's 24-pixel avatar.
                MTUserHeader user = (MTUserHeader) value;
                label.setFont(label.getFont().deriveFont(14f));
                label.setIcon(user.getAvatar24());
                label.setText(user.getFullName());
            }
        });

        // One popup serves every click; its action opens a chat with whichever user is selected at
        // the moment it is chosen.
        final JPopupMenu popupMenu = new JPopupMenu();

        popupMenu.add(new AbstractAction(Babel.getInstance().getString("MessengerSidebar.chat"),
                new HiDpiIcon(URLS.createURL("icon:t16/user_message.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                chatModel.openChat((MTUserHeader) lstUsers.getSelectedValue());
            }
        });

        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two events carries it.
        lstUsers.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    maybeShowPopup(evt);
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    maybeShowPopup(evt);
                }
            }

            // Only show the popup when clicking on the selected entry
            private void maybeShowPopup(MouseEvent evt) {
                // locationToIndex returns the nearest row even below the last entry; with row 2
                // selected, a right click on row 3 compares 3 with 2 and shows nothing.
                if (!lstUsers.isSelectionEmpty() && lstUsers.locationToIndex(evt.getPoint()) == lstUsers.getSelectedIndex()) {
                    popupMenu.show(lstUsers, evt.getX(), evt.getY());
                }
            }
        });
    }

    /**
     * Builds the components and layout; the list model set here is a placeholder that init
     * replaces with usersModel.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        lstUsers = new JList<MTUserHeader>();
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        btnBroadcast = new JButton();

        lstUsers.setModel(new AbstractListModel() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return strings.length;
            }

            @Override
            public Object getElementAt(int i) {
                return strings[i];
            }
        });
        // Single selection means getSelectedValue identifies exactly one user for the chat
        // actions.
        lstUsers.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstUsers.setToolTipText(Babel.getInstance().getString("MessengerSidebar.logged_in_users"));
        // This listener handles double clicks; the popup listener is added separately in init.
        lstUsers.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstUsersMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(lstUsers);

        jLabel1.setFont(new Font("Tahoma", Font.PLAIN, 15));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText(Babel.getInstance().getString("MessengerSidebar.logged_in_users"));

        btnBroadcast.setText(Babel.getInstance().getString("MessengerSidebar.broadcast_message"));
        btnBroadcast.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBroadcastActionPerformed(evt);
            }
        });
        jPanel1.add(btnBroadcast);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Horizontally the list prefers 281 pixels and can grow, while the label and button panel
        // stretch to the same width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
                );
        // Vertically the label sits above an 18-pixel gap, the list prefers 254 pixels and takes
        // any extra height, and the button panel keeps its preferred height at the bottom.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 254, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
                );
    }

    private void lstUsersMouseClicked(MouseEvent evt) {
        // Only a double click with the left button opens a chat; the first click of the pair has
        // already selected the row under the pointer.
        if (evt.getButton() == MouseEvent.BUTTON1 && evt.getClickCount() == 2) {
            MTUserHeader user = (MTUserHeader) lstUsers.getSelectedValue();
            chatModel.openChat(user);
        }
    }

    private void btnBroadcastActionPerformed(ActionEvent evt) {
        // ChatModel reuses an existing broadcast window rather than opening a second one.
        chatModel.openBroadcastChat();
    }

    private JButton btnBroadcast;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    /**
     * Declared as a raw JList, so values read from it are cast to MTUserHeader where used.
     */
    private JList lstUsers;
}
