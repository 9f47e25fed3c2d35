/*
 * Shows a modal, always-on-top dialog that lists the strings given to setKeys as one column of
 * buttons above a Cancel button, and records which one was clicked. The caller sets the keys, then
 * calls setVisible(true), which blocks because the dialog is modal. Each click stores its key, or
 * null for Cancel, and hides the dialog, after which getSelectedKey reports the choice. Every
 * showing rebuilds the key buttons from the current array.
 */
package kz.obmerex.k2.gui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kz.obmerex.k2.gui.components.TButton;
import kz.obmerex.k2.gui.util.GUIUtilities;

public class SelectKeyDialog extends JDialog {

    private ResourceBundle bundle;
    private String selectedKey;
    private JPanel keysPanel;
    private String[] keys;

    /**
     * The bundle must supply form.keyselect.title and button.cancel, both read while the
     * components are built.
     */
    public SelectKeyDialog(ResourceBundle bundle) {
        this.bundle = bundle;
        initComponents();
    }

    private void initComponents() {
        setAlwaysOnTop(true);
        setModal(true);
        setLocationRelativeTo(null);
        setFocusable(true);
        setTitle(bundle.getString("form.keyselect.title"));
        setResizable(false);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        setBackground(GUIUtilities.FORM_COLOR);

        mainPanel.add(createKeyPanel());
        mainPanel.setBackground(GUIUtilities.FORM_COLOR);

        getContentPane().add(mainPanel);
        pack();
    }

    /**
     * Must be given a non-null array before the dialog is first shown, because showing it reads
     * keys.length; an empty array leaves only the Cancel button.
     */
    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // Cleared on every showing so that closing the window with its title-bar button, which
            // only hides it, reports null rather than an earlier choice.
            selectedKey = null;
            refreshKeysPanel();
        }
        super.setVisible(b);
    }

    private JPanel createKeyPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(GUIUtilities.FORM_COLOR);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(3, 3, 3, 3));
        panel.add(createSelectKeysPanel());
        panel.add(Box.createRigidArea(new Dimension(0, 5)));
        JButton cancelButton = new TButton(bundle.getString("button.cancel"));
        cancelButton.setMargin(new Insets(5, 5, 5, 0));
        cancelButton.addActionListener(e -> {
            selectedKey = null;
            setVisible(false);
        });
        panel.add(cancelButton);
        panel.add(Box.createRigidArea(new Dimension(0, 5)));
        return panel;
    }

    private void refreshKeysPanel() {
        keysPanel.removeAll();
        for (int i = 0, n = keys.length; i < n; i++) {
            JButton button = new TButton(keys[i]);
            // The lambda needs an effectively final copy of the loop index.
            final int finalI = i;
            button.addActionListener(e -> {
                selectedKey = keys[finalI];
                setVisible(false);
            });
            button.setFocusPainted(true);
            button.setMargin(new Insets(5, 3, 5, 3));
            button.setBorderPainted(true);
            keysPanel.add(button);
        }
        // Resizes the window to fit however many key buttons were just added.
        pack();
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    private JPanel createSelectKeysPanel() {
        keysPanel = new JPanel();
        keysPanel.setBackground(GUIUtilities.FORM_COLOR);
        // Zero rows with one column lets the grid grow one row per button, stacking the keys
        // vertically with 3 pixels between them.
        GridLayout gridLayout = new GridLayout(0, 1, 5, 3);
        keysPanel.setLayout(gridLayout);
        return keysPanel;
    }
}
