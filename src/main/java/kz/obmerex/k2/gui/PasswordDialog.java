/*
 * Asks for a password in a modal dialog and reports whether the user confirmed it. Showing the
 * dialog clears the field and the confirmation flag, then blocks until the dialog is hidden.
 * Pressing Enter in the field or the OK button sets the flag, while Cancel or closing the window
 * clears it. The caller then reads getPassword, which returns the typed text only when the flag is
 * set.
 */
package kz.obmerex.k2.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kz.obmerex.k2.gui.components.BottomButtonPanel;
import kz.obmerex.k2.gui.util.GUIUtilities;

public class PasswordDialog extends javax.swing.JDialog {
    private javax.swing.JPasswordField pass;
    /**
     * Each listener sets this flag before hiding the dialog, so the value is already in place when
     * the blocked show call returns.
     */
    private boolean okPressed = false;
    private ResourceBundle bundle;

    public PasswordDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        setAlwaysOnTop(true);
        setModal(true);
        setTitle(bundle.getString("form.enterpassword.title"));
        setLocationRelativeTo(null);
        setFocusable(true);
        setResizable(false);
        Container container = getContentPane();
        container.setBackground(GUIUtilities.FORM_COLOR);
        container.setLayout(new BorderLayout());
        JPanel panel = new JPanel();
        panel.setBackground(GUIUtilities.FORM_COLOR);
        container.add(panel, BorderLayout.CENTER);
        container.add(createButtonPanel(), BorderLayout.SOUTH);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new javax.swing.border.EmptyBorder(10, 5, 10, 5));

        JLabel message = new JLabel(bundle.getString("form.enterpassword.title"));
        panel.add(message);

        pass = new javax.swing.JPasswordField();
        pass.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14));
        // Pressing Enter in the field counts the same as the OK button.
        pass.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okPressed = true;
                setVisible(false);
            }
        });

        panel.add(pass);

        panel.add(Box.createVerticalGlue());
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // Closing the window counts as cancel, so getPassword returns null afterwards.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                okPressed = false;
                setVisible(false);
            }
        });
        pack();
        setFrameToScreenCenter();
    }


    private JPanel createButtonPanel() {
        BottomButtonPanel buttonPanel = GUIFabric.createOkBottomButtonPanel();
        buttonPanel.addFirstButtonActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                okPressed = true;
                setVisible(false);
            }
        });

        buttonPanel.addSecondButtonActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                okPressed = false;
                setVisible(false);
            }
        });
        return buttonPanel;
    }


    private void setFrameToScreenCenter() {
        Dimension d = getToolkit().getScreenSize();
        setLocation((d.width / 2) - (getWidth() / 2), (d.height / 2) - (getHeight() / 2));
    }

    public Boolean isOkPressed() {
        return okPressed;
    }

    /**
     * Showing the dialog clears the previous password and result, so the shared instance never
     * returns stale input.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            pass.setText("");
            pass.selectAll();
            pass.requestFocus();
            okPressed = false;

        }
        super.setVisible(visible);
    }

    /**
     * This returns null unless the last showing ended with OK or Enter. An empty field confirmed
     * with OK gives "".
     */
    public String getPassword() {
        if (okPressed) return new String(pass.getPassword());
        return null;
    }
}
