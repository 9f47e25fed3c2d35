/*
 * Shows one text message at a time in a modal dialog with a single close button. GUIFabric keeps
 * one instance. Each call to showMessage replaces the label, picks a title from the message type,
 * resizes and centers the dialog, and then blocks until the user closes it.
 */
package kz.obmerex.k2.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.obmerex.k2.gui.components.BottomButtonPanel;
import kz.obmerex.k2.gui.util.GUIUtilities;

public class MessageDialog extends javax.swing.JDialog {
    private JLabel messageText;
    private ResourceBundle bundle;
    /**
     * These are the message types accepted by showMessage. Only ERROR_MESSAGE gets a different
     * title.
     */
    public static final int ERROR_MESSAGE = 0;
    public static final int WARNING = 1;
    public static final int INFORMATION = 2;
    private JPanel panel = new JPanel();

    public MessageDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        setAlwaysOnTop(true);
        setModal(true);
        setLocationRelativeTo(null);
        setFocusable(true);
        setResizable(false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        Container container = getContentPane();
        container.setBackground(GUIUtilities.FORM_COLOR);
        container.setLayout(new BorderLayout());
        panel.setBackground(GUIUtilities.FORM_COLOR);
        container.add(panel, BorderLayout.CENTER);
        container.add(createButtonPanel(), BorderLayout.SOUTH);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new javax.swing.border.EmptyBorder(10, 5, 10, 5));


    }

    private JPanel createButtonPanel() {

        BottomButtonPanel buttonPanel = GUIFabric.createCloseBottomButtonPanel();
        // The close button hides the dialog, which lets the blocked showMessage call return.
        buttonPanel.addFirstButtonActionListener(e -> setVisible(false));
        return buttonPanel;
    }

    public void showMessage(String message, int messageType) {
        String title;

        // ERROR_MESSAGE uses the "joption.pane.title" key. WARNING, INFORMATION and any unknown
        // value all use "joption.pane.attention".
        switch (messageType) {
            case ERROR_MESSAGE:
                title = bundle.getString("joption.pane.title");
                break;
            case WARNING:
                title = bundle.getString("joption.pane.attention");
                break;
            case INFORMATION:
                title = bundle.getString("joption.pane.attention");
                break;
            default:
                title = bundle.getString("joption.pane.attention");
                break;
        }
        setTitle(title);
        messageText = new JLabel(message);
        // Removing the old label first keeps only the current message in the panel.
        panel.removeAll();
        panel.add(messageText);
        this.pack();
        setFrameToScreenCenter();
        setVisible(true);
    }

    /**
     * The dialog is centered after pack because its size depends on the message. For example, on a
     * 1920x1080 screen a 300x120 dialog is placed at (810, 480).
     */
    private void setFrameToScreenCenter() {
        Dimension d = getToolkit().getScreenSize();
        setLocation((d.width / 2) - (getWidth() / 2), (d.height / 2) - (getHeight() / 2));
    }

}
