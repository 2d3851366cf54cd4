/*
 * Shows one conversation, or the broadcast conversation when the peer is null, as a read-only
 * history pane above a text input. Enter takes the typed text, appends it to the history as the
 * local user's entry and passes it to the producer supplied by ChatModel; Shift+Enter adds a line
 * break instead. Incoming messages and the peer's disconnect and reconnect notices all pass
 * through the inner history pane, which colors each sender name by whether it is the local user. A
 * right-click popup on the history offers clear, copy and select all.
 */
package se.pelrabex.messenger.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.messenger.Babel;
import se.pelrabex.messenger.ChatModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MessageDialog extends JFrame {

    private final ChatModel model;
    private final MTUserHeader otherUser;
    private final ChatModel.MessageProducer producer;
    private JTextPane historyTextPane;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSplitPane jSplitPane1;
    private JLabel lblHeader;
    private JTextArea txtMessage;

    /**
     * initComponents must run before init, because init attaches listeners, text and icons to the
     * components it creates.
     */
    public MessageDialog(ChatModel model, MTUserHeader otherUser, ChatModel.MessageProducer producer) {
        this.model = model;
        this.otherUser = otherUser;
        this.producer = producer;

        initComponents();
        init();
    }

    /**
     * historyTextPane is declared as JTextPane but is always built as MessageHistoryTextPane in
     * initComponents, so this cast and the others hold.
     */
    public void messageReceived(MTUserHeader sender, String message) {
        ((MessageHistoryTextPane) historyTextPane).appendMessage(sender, message);
    }

    /**
     * The notice is appended as if written by the peer, and input is turned off so nothing can be
     * typed while the peer is gone; userReconnected reverses both steps.
     */
    public void userDisconnected() {
        ((MessageHistoryTextPane) historyTextPane).appendMessage(otherUser,
                Babel.getInstance().getString("MessageDialog.userDisconnected"));
        txtMessage.setEnabled(false);
        txtMessage.setEditable(false);
    }

    public void userReconnected() {
        ((MessageHistoryTextPane) historyTextPane).appendMessage(otherUser,
                Babel.getInstance().getString("MessageDialog.userReconnected"));
        txtMessage.setEnabled(true);
        txtMessage.setEditable(true);
    }

    private boolean isBroadcast() {
        return otherUser == null;
    }

    private void init() {
        // The three items are built once and reused by every popup that the mouse listener below
        // creates.
        final JMenuItem clearMenuItem = new JMenuItem(Babel.getInstance().getString("MessengerDialog.clear"),
                new HiDpiIcon(URLS.createURL("icon:t16/erase.png")));
        final JMenuItem copyMenuItem = new JMenuItem(Babel.getInstance().getString("MessengerDialog.copy"),
                new HiDpiIcon(URLS.createURL("icon:t16/copy.png")));
        final JMenuItem selectAllMenuItem = new JMenuItem(Babel.getInstance().getString("MessengerDialog.selectAll"),
                new HiDpiIcon(URLS.createURL("icon:t16/selection.png")));

        // The accelerators show Ctrl+C and Ctrl+A on the items; the work is done by the action
        // listeners added below.
        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        selectAllMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));

        clearMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Removes from offset 0 for the full length, so a history of 40 characters
                    // loses all 40 and the pane is left empty.
                    historyTextPane.getDocument().remove(0, historyTextPane.getDocument().getLength());
                } catch (BadLocationException ex) {
                    Logger.getLogger(MessageDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        copyMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getSelectedText returns null when nothing is selected, and the clipboard is then
                // left as it was; the selection object serves as both contents and owner.
                String selectedText = historyTextPane.getSelectedText();
                if (selectedText != null) {
                    StringSelection stringSelection = new StringSelection(selectedText);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
                }
            }
        });

        selectAllMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                historyTextPane.selectAll();
            }
        });

        historyTextPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Shown only for a right click on a non-empty history. A new popup is built for
                // each click, and Copy is included only when the caret listener has recorded a
                // selection.
                if (SwingUtilities.isRightMouseButton(me)
                        && historyTextPane.getDocument().getLength() > 0) {
                    JPopupMenu popupMenu = new JPopupMenu();

                    popupMenu.add(clearMenuItem);
                    popupMenu.addSeparator();
                    if (((MessageHistoryTextPane) historyTextPane).isSelected()) {
                        popupMenu.add(copyMenuItem);
                    }
                    popupMenu.add(selectAllMenuItem);
                    popupMenu.show(historyTextPane, me.getX(), me.getY());
                }
            }
        });

        // Enter sends the message, Shift+Enter inserts a line break
        InputMap inputMap = txtMessage.getInputMap();
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK);
        // Binding plain Enter to "send" replaces the text area's default behaviour of inserting a
        // line break.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "send");
        // Shift+Enter maps to "enter", whose action appends a line break at the end of the text.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK), "enter");

        Action sendAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Empty input is ignored. The local echo is appended before the input is cleared,
                // and sendMessage only queues the publish on ChatModel's thread, so the window
                // does not wait for the network.
                if (txtMessage.getText().length() > 0) {
                    String message = txtMessage.getText();
                    ((MessageHistoryTextPane) historyTextPane).appendMessage(model.me(), message);
                    txtMessage.setText("");
                    txtMessage.setCaretPosition(0);
                    producer.sendMessage(message);
                }
            }
        };

        Action enterAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                txtMessage.append("\n");
            }
        };

        ActionMap actionMap = txtMessage.getActionMap();
        actionMap.put("send", sendAction);
        actionMap.put("enter", enterAction);

        // The broadcast window uses a fixed header with a trailing period; a direct chat fills the
        // conversation format string with the peer's full name and shows the peer's 24-pixel
        // avatar.
        if (isBroadcast()) {
            lblHeader.setText(String.format("%s.", Babel.getInstance().getString("MessageDialog.broadcast_message")));
            lblHeader.setIcon(new HiDpiIcon(URLS.createURL("icon:t48/messages.png")));
            setTitle(Babel.getInstance().getString("MessageDialog.broadcast_message"));
        } else {
            lblHeader.setText(String.format(Babel.getInstance().getString("MessageDialog.conversation"),
                    otherUser.getFullName()));
            lblHeader.setIcon(otherUser.getAvatar24());
            setTitle(otherUser.getFullName());
        }

        // Several icon sizes let the platform pick the closest match for each place where the
        // window icon appears.
        List<Image> images = new ArrayList<Image>();
        images.add(new HiDpiIcon(URLS.createURL("icon:t16/messages.png")).getImage());
        images.add(new HiDpiIcon(URLS.createURL("icon:t24/messages.png")).getImage());
        images.add(new HiDpiIcon(URLS.createURL("icon:t32/messages.png")).getImage());
        images.add(new HiDpiIcon(URLS.createURL("icon:t48/messages.png")).getImage());
        setIconImages(images);
    }

    /**
     * Builds the components and a fixed layout with the header label above a vertical split. The
     * window is not resizable, so the size computed by pack stays as it is.
     */
    private void initComponents() {
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        txtMessage = new javax.swing.JTextArea();
        jScrollPane2 = new javax.swing.JScrollPane();
        // Built as the inner subclass; the casts elsewhere depend on this.
        historyTextPane = new MessageHistoryTextPane();
        lblHeader = new javax.swing.JLabel();

        setResizable(false);

        // The divider starts 200 pixels from the top; a resize weight of 0.7 gives 70% of any
        // extra height to the history and 30% to the input.
        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane1.setResizeWeight(0.7);

        txtMessage.setColumns(20);
        txtMessage.setLineWrap(true);
        txtMessage.setRows(5);
        txtMessage.setWrapStyleWord(true);
        jScrollPane1.setViewportView(txtMessage);

        jSplitPane1.setBottomComponent(jScrollPane1);

        // Read-only, but given a text cursor so users can still see that text can be selected and
        // copied.
        historyTextPane.setEditable(false);
        historyTextPane.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        jScrollPane2.setViewportView(historyTextPane);

        // In a vertical split the left component is the top one, so the history sits above the
        // input.
        jSplitPane1.setLeftComponent(jScrollPane2);

        lblHeader.setVerticalAlignment(javax.swing.SwingConstants.TOP);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The split pane prefers 357 pixels of width and, in the vertical group, 336 of height,
        // and may grow without limit; the header keeps its natural size.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 357, Short.MAX_VALUE)
                .addComponent(lblHeader))
                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblHeader)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 336, Short.MAX_VALUE)
                .addContainerGap())
                );

        pack();
    }

    /**
     * Holds its own StyleContext and styled document; each entry is appended as a styled sender
     * prefix followed by the message in the main style.
     */
    private class MessageHistoryTextPane extends JTextPane {

        private StyleContext sc;
        private DefaultStyledDocument doc;
        /**
         * Kept up to date by the caret listener so the popup and appendMessage can check for a
         * selection without querying the pane.
         */
        private boolean selected;
        private String selectedText;
        private Style defaultStyle, mainStyle, toStyle, fromStyle;

        public MessageHistoryTextPane() {
            this.sc = new StyleContext();
            this.doc = new DefaultStyledDocument(sc);
            this.selected = false;
            this.defaultStyle = sc.getStyle(StyleContext.DEFAULT_STYLE);
            // mainStyle inherits from the default style and sets the font; the to and from styles
            // have no parent and only add bold and a color for the sender prefix.
            this.mainStyle = sc.addStyle("MainStyle", defaultStyle);
            this.toStyle = sc.addStyle("ToStyle", null);
            this.fromStyle = sc.addStyle("FromStyle", null);

            this.setDocument(doc);

            StyleConstants.setFontFamily(mainStyle, "arial");
            StyleConstants.setFontSize(mainStyle, 12);
            StyleConstants.setForeground(toStyle, new Color(0xE96B10));
            StyleConstants.setBold(toStyle, true);
            StyleConstants.setForeground(fromStyle, new Color(0x7D9100));
            StyleConstants.setBold(fromStyle, true);
            // Applies mainStyle as the logical style of the paragraph at offset 0.
            doc.setLogicalStyle(0, mainStyle);

            this.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent e) {
                    // A selection exists when dot and mark differ; with dot 10 and mark 4, six
                    // characters are selected and the flag becomes true.
                    MessageHistoryTextPane.this.selected = e.getDot() != e.getMark();
                }
            });
        }

        public String getSelected() {
            return getSelectedText();
        }

        public boolean isSelected() {
            return this.selected;
        }

        /**
         * The label is the sender's full name, with the broadcasted suffix after a space in a
         * broadcast window; the prefix uses fromStyle when the sender equals the local user and
         * toStyle otherwise.
         */
        private void appendMessage(MTUserHeader sender, String message) {
            appendMessage(sender.getFullName() + (isBroadcast()
                    ? ' ' + Babel.getInstance().getString("MessageDialog.broadcasted")
                    : ""), message, sender.equals(model.me()) ? fromStyle : toStyle);
        }

        private void appendMessage(String from, String message, Style style) {
            try {
                // A line break goes before every entry but the first, so an empty document gets no
                // leading blank line; appending "X: hi" and then "Y: yo" gives "X: hi\nY: yo".
                doc.insertString(doc.getLength(), String.format("%s%s: ", doc.getLength() != 0 ? "\n" : "", from), style);

                // The message body is written in mainStyle, so only the sender prefix is bold and
                // colored.
                doc.insertString(doc.getLength(), String.format("%s", message), mainStyle);

                // Keep scrolling to the newest message unless the user is selecting text
                if (!selected) {
                    // Moving the caret would also drop the user's selection, which is why the step
                    // is skipped while text is selected.
                    setCaretPosition(doc.getLength());
                }
            } catch (BadLocationException ex) {
                Logger.getLogger(MessageDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
