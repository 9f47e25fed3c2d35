/*
 * Lets the user pick one object from a caller-supplied list in a modal dialog, with one button per
 * object labeled by its toString. The caller sets the title key and the values, then shows the
 * dialog. That call blocks until a button is clicked or the window is closed. Afterwards
 * getSelectedValue returns the clicked object, or null if the window was closed. GUIFabric keeps
 * one instance, and each showing rebuilds the buttons and clears the previous choice.
 */
package kz.obmerex.k2.gui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kz.obmerex.k2.gui.components.TButton;
import kz.obmerex.k2.gui.util.GUIUtilities;

public class SelectContainerDialog extends JDialog {
    private ResourceBundle bundle;
    private Object selectedValue;
    private JPanel containersPanel;
    private List<? extends Object> valueList;

    public SelectContainerDialog(ResourceBundle resourceBundle) {
        this.bundle = resourceBundle;
        initComponents();
    }

    /**
     * The argument is a bundle key, not the literal title. A key missing from the bundle makes
     * getString throw MissingResourceException.
     */
    public void setDialogTitle(String title) {
        setTitle(bundle.getString(title));

    }

    private void initComponents() {
        setAlwaysOnTop(true);
        setModal(true);
        setLocationRelativeTo(null);
        setFocusable(true);
        setResizable(false);
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        setBackground(GUIUtilities.FORM_COLOR);
        mainPanel.add(createContainersPanel());
        mainPanel.setBackground(GUIUtilities.FORM_COLOR);
        getContentPane().add(mainPanel);
        pack();
    }

    /**
     * This must be set before the dialog is shown, because refreshContainersPanel iterates the
     * list. An empty list shows no buttons, so only closing the window ends the dialog.
     */
    public void setValues(List<? extends Object> values) {
        valueList = values;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            selectedValue = null;
            refreshContainersPanel();
        }
        super.setVisible(visible);
    }

    private void refreshContainersPanel() {
        containersPanel.removeAll();
        for (Object s : valueList) {
            JButton button = new TButton(s.toString());
            // The original object is stored, not its label, so the caller gets back the exact item
            // it passed in.
            button.addActionListener(e -> {
                selectedValue = s;
                setVisible(false);
            });
            button.setFocusPainted(true);
            button.setMargin(new Insets(5, 3, 5, 3));
            button.setBorderPainted(true);
            containersPanel.add(button);
        }

        pack();
    }

    public Object getSelectedValue() {
        return selectedValue;
    }

    private JPanel createContainersPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(3, 3, 3, 3));
        panel.setBackground(GUIUtilities.FORM_COLOR);
        panel.add(createSelectContainerPanel());
        // Two fixed gaps, 1 and 5 pixels high, follow the button list.
        panel.add(Box.createRigidArea(new Dimension(0, 1)));

        panel.add(Box.createRigidArea(new Dimension(0, 5)));
        return panel;
    }

    private JPanel createSelectContainerPanel() {


        containersPanel = new JPanel();
        containersPanel.setBackground(GUIUtilities.FORM_COLOR);
        containersPanel.setLayout(new GridLayout(0, 1, 5, 3));
        return containersPanel;

    }

}
